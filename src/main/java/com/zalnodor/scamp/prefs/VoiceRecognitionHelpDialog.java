/*
 * A preference row with its own widget layout that, when tapped, opens a dialog with a title, an
 * icon and an inflated tips layout. Its one button only closes the dialog.
 */
package com.zalnodor.scamp.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.zalnodor.scamp.R;

public class VoiceRecognitionHelpDialog extends Preference {

	private final LayoutInflater inflater;

	/**
	 * Shared by every instance; an AlertDialog button dismisses the dialog by itself, so this
	 * listener exists only to give the button.
	 */
	private static final DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	public VoiceRecognitionHelpDialog(Context context, AttributeSet attrs) {
		super(context, attrs);

		setWidgetLayoutResource(R.layout.preference_recognition_tips_widget);

		// Fetched once here and reused on every click.
		inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected void onClick() {
		// Builds a new dialog and freshly inflates the tips view with no parent on each tap.
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.preference_title_stt_help)
				.setIcon(R.drawable.icon_mic)
				.setView(
						inflater.inflate(R.layout.preference_recognition_tips,
								null))
				.setPositiveButton(R.string.button_cancel, emptyClickListener)
				.setInverseBackgroundForced(true).show();
	}
}
