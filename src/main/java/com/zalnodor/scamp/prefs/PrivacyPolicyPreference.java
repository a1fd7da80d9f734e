/*
 * Preference row that, when tapped, shows the privacy policy string in a dialog with one OK
 * button.
 */
package com.zalnodor.scamp.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.zalnodor.scamp.R;

/**
 * <p>
 * Privacy policy preference. Displays the privacy policy in a simple dialog
 * </p>
 *
 */
public class PrivacyPolicyPreference extends Preference {

	/**
	 * Static no-op listener shared by every instance; pressing OK just lets the dialog close
	 * itself.
	 */
	private static final DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * Uses the same widget layout as the launch and quit rows.
	 */
	public PrivacyPolicyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_recognition_tips_widget);
	}

	@Override
	protected void onClick() {
		new AlertDialog.Builder(getContext())
			.setTitle(R.string.preference_title_privacy_policy)
			.setMessage(R.string.preference_message_privacy_policy)
			.setPositiveButton(R.string.ok, emptyClickListener)
			.setInverseBackgroundForced(true)
			.show();
	}
}
