/*
 * Preference row with a small widget layout that, when tapped, opens a titled dialog showing an
 * inflated launch layout and a single cancel button.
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
 * Launch dialog preference. Displays the launch dialog when clicked
 * </p>
 *
 */
public class LaunchDialog extends Preference {
	/**
	 * Fetched once; onClick inflates a fresh view for each dialog because one view cannot sit in
	 * two parents.
	 */
	private final LayoutInflater inflater;
	/**
	 * Does nothing; the dialog closes itself after the button is pressed.
	 */
	private static final DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	public LaunchDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_recognition_tips_widget);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected void onClick() {
		new AlertDialog.Builder(getContext())
			.setTitle(R.string.preference_title_launch)
			.setIcon(R.drawable.ic_stat_on_white)
			.setView(inflater.inflate(R.layout.preference_launch, null))
			.setNegativeButton(R.string.button_cancel, emptyClickListener)
			.setInverseBackgroundForced(true)
			.show();
	}
}
