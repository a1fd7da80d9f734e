/*
 * A dialog preference that stores a whole number picked on a seek bar, persists it as an int and
 * shows a label from a string array as its summary. The framework reads the XML default in
 * onGetDefaultValue, then onSetInitialValue restores the persisted value or applies that default.
 * Opening the dialog binds the bar to the current value, and the listener relabels it while
 * dragging. Only a positive close writes the bar's progress and refreshes the summary.
 */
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

public class StopBarPreference extends DialogPreference {

	private int numMinutes;
	private SeekBar bar;
	private TextView minutesText;

	private final SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Updated on every move, but stored only when the dialog is closed with the positive
			// button.
			numMinutes = progress;
			// Indexes directly by progress / 10, so progress 15 shows options[1].
			minutesText.setText(options[progress / 10]);
		}
	};

	final String[] options;

	public StopBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.preference_stop_time);

		options = getContext().getResources().getStringArray(
				R.array.entries_stop_bar);
		// numMinutes is still 0 here, so the summary shows options[0] until onSetInitialValue sets
		// the real value.
		setSummary(getCurrentSelection());
	}

	public final String getCurrentSelection() {
		return options[getStopOption(numMinutes)];
	}

	/**
	 * Maps a value to a label index by tens, capped at 2: 7 gives 0, 25 gives 2, and 40 gives 4,
	 * which is capped to 2.
	 */
	public final static int getStopOption(int value) {
		int val = value / 10;
		if (val > 2) {
			val = 2;
		}
		return val;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Set before the base class builds the dialog from this builder.
		builder.setInverseBackgroundForced(true);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		bar = (SeekBar) view.findViewById(R.id.stop_time);
		minutesText = (TextView) view.findViewById(R.id.num_minutes);

		minutesText.setText(options[getStopOption(numMinutes)]);

		if (bar != null) {
			bar.setProgress(numMinutes);
			bar.setOnSeekBarChangeListener(barListener);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			numMinutes = bar.getProgress();
			persistInt(numMinutes);
			setSummary(getCurrentSelection());
		}
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Keeps the XML default in numMinutes, with 0 if the attribute is absent.
		numMinutes = a.getInt(index, 0);
		return super.onGetDefaultValue(a, index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		if (restorePersistedValue) {
			// 10 is used when nothing has been persisted yet.
			numMinutes = getPersistedInt(10);
		} else {
			numMinutes = (Integer) defaultValue;
			persistInt(numMinutes);
		}

		setSummary(getCurrentSelection());
	}
}
