package com.zalnodor.scamp.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnodor.scamp.R;

/**
 * <p>
 * DialogPreference that holds a list of choices for the maximum length of email.
 * The length is stored as an int, which represents the number of representations of the length option
 * For e.g - Short, medium and long has a length option of 25, 50 and 75 respectively. When long is
 * chosen, the preference actually persists 3, denoting 25 * 3 = 75.
 * For unlimited length repetition, 0 is stored.
 */

public class EmailLengthPreference extends DialogPreference {
	/**
	 * Slider steps: 0 means unlimited, 3 means 75 words.
	 */
	private int lengthSteps;
	private TextView lengthText;

	private SeekBar bar;

	private final SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Text updates while dragging; the value is saved only if the dialog closes
			// positively.
			lengthSteps = progress;
			updateText();
		}
	};

	public EmailLengthPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.preference_email_length);
		// This summary uses lengthSteps before any value loads; onSetInitialValue sets it again.
		updateSummary();
	}

	protected void updateText() {
		lengthText.setText(
				(lengthSteps == 0) ? 
				"Unlimited" : Integer.toString(getLengthOption(lengthSteps)));
	}

	protected void updateSummary() {
		setSummary(
				(lengthSteps == 0) ? 
				"Unlimited" : Integer.toString(getLengthOption(lengthSteps)) + " words");
	}

	/**
	 * 25 words per step; for example, 2 gives 50.
	 */
	public static final int getLengthOption(int value) {
		return 25 * value;
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		builder.setInverseBackgroundForced(true);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		bar = (SeekBar)view.findViewById(R.id.words_slider);
		lengthText = (TextView)view.findViewById(R.id.num_words);

		updateText();

		// The layout may lack the slider; the text still updates.
		if(bar != null) {
			bar.setProgress(lengthSteps);
			bar.setOnSeekBarChangeListener(barListener);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			lengthSteps = bar.getProgress();
			persistInt(lengthSteps);
			updateSummary();
		}

		super.onDialogClosed(positiveResult);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		// Stores the xml default in lengthSteps, 0 if missing.
		lengthSteps = typedArray.getInt(index, 0);
		return super.onGetDefaultValue(typedArray, index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if(restorePersistedValue) {
			// 0 (unlimited) when nothing is stored.
			lengthSteps = getPersistedInt(0);
		} else {
			lengthSteps = (Integer)defaultValue;
			persistInt(lengthSteps);
		}
		updateSummary();
	}
}
