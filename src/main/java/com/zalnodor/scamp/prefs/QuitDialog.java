/*
 * Preference row that, when tapped, shows a titled dialog with an inflated quit layout and one
 * button that only closes it.
 */
package com.zalnodor.scamp.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.zalnodor.scamp.R;

/**
 * <p>
 * Quit dialog preference. Displays the quit dialog when clicked
 * </p>
 *
 */
public class QuitDialog extends Preference {

	/**
	 * Obtained once in the constructor and reused on each click.
	 */
	private final LayoutInflater inflater;
	private static final DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	public QuitDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_recognition_tips_widget);
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected void onClick() {
		// The only button sits in the positive slot with the cancel label; its listener does
		// nothing, so pressing it just closes the dialog.
		new AlertDialog.Builder(getContext())
			.setTitle(R.string.preference_title_quit)
			.setIcon(R.drawable.icon_cancel)
			.setView(inflater.inflate(R.layout.preference_quit, null))
			.setPositiveButton(R.string.button_cancel, emptyClickListener)
			.setInverseBackgroundForced(true)
			.show();
	}
}
