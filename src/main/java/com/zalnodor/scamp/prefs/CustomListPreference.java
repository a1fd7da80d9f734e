package com.zalnodor.scamp.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.zalnodor.scamp.R;

/**
 * <p>
 * Implemented identically to <code>ListPreference</code> but uses a custom dialog layout and
 * optional description. To add a description, define a <code>string-array</code> with the
 * same number of elements as the corresponding list of entries and reference it using the
 * <code>android:descriptions</code> attribute in xml.
 * </p>
 *
 */
public class CustomListPreference extends DialogPreference {

	final CustomRadioGroup items;
	String[] values;
	String[] entries;
	String[] descriptions;
	String defVal;

	int itemIndex;
	int previousItemIndex;

	private final AlertDialog.Builder dialogBuilder;

	/**
	 * Attributes are matched by raw name, and only resource references count, except for
	 * defaultValue.
	 */
	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set the dialog defaults
		dialogBuilder =
			new AlertDialog.Builder(context)
				.setNegativeButton(
					R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					})
				.setInverseBackgroundForced(true);

		// Extract the required elements from the xml
		boolean dialogTitle = false;
		for(int i = 0; i < attrs.getAttributeCount(); i++) {
			String attrName = attrs.getAttributeName(i);
			if(attrName.equals("descriptions")) {
				int res = attrs.getAttributeResourceValue(i, -1);
				// -1 is returned when the attribute is not a resource reference.
				if(res > -1) {
					descriptions = context.getResources().getStringArray(res);
				}
			} else if(attrName.equals("entries")) {
				int res = attrs.getAttributeResourceValue(i, -1);
				if(res > -1) {
					entries = context.getResources().getStringArray(res);
				}
			} else if(attrName.equals("entryValues")) {
				int res = attrs.getAttributeResourceValue(i, -1);
				if(res > -1) {
					values = context.getResources().getStringArray(res);
				}
			} else if(attrName.equals("dialogIcon")) {
				int res = attrs.getAttributeResourceValue(i, -1);
				if(res > -1) {
					dialogBuilder.setIcon(res);
				}
			} else if(attrName.equals("dialogTitle")) {
				int res = attrs.getAttributeResourceValue(i, -1);
				if(res > -1) {
					dialogTitle = true;
					dialogBuilder.setTitle(res);
				}
			} else if(attrName.equals("title")) {
				int res = attrs.getAttributeResourceValue(i, -1);
				// dialogTitle wins over title in either attribute order.
				if(res > -1 && !dialogTitle) {
					dialogBuilder.setTitle(res);
				}
			} else if(attrName.equals("defaultValue")) {
				defVal = attrs.getAttributeValue(i);
			}
		}

		// entryValues is required; without defaultValue the first value is used.
		if(defVal == null) {
			defVal = values[0];
		}
		// defaultValue must match an entryValue, and entries must line up with values by index.
		itemIndex = lookupIndex(defVal);
		setSummary(entries[itemIndex]);
		items = new CustomRadioGroup(context, entries, descriptions);
	}

	/**
	 * Retrieve the selected entry. Do not call before persist() has completed
	 * @return the entry of the currently selected item
	 */
	public final String getEntry() {
		return entries[itemIndex];
	}

	@Override
	protected void showDialog(Bundle state) {

		// The index is read from the stored value each time the dialog opens.
		itemIndex = lookupIndex(getPersistedString(defVal));

		dialogBuilder.setView(items.getList(itemIndex));
		final AlertDialog dialog = dialogBuilder.show();
		items.setRunnable(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				// Keeps the index from before this pick for getPreviousSelectionIndex().
				previousItemIndex = itemIndex;
				itemIndex = items.getSelectedItem();

				// Saves the value and shows the entry at the same index as the summary.
				persistString(values[itemIndex]);
				setSummary(entries[itemIndex]);
			}
		});
	}

	private final int lookupIndex(String value) {
		// Scans from the end, so with duplicate values the highest index wins; returns -1 if none
		// matches.
		for(int i = values.length - 1; i > -1; i--) {
			if(value.equals(values[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Retrieve the index of the previously selected choice
	 * @return index of the enties array of the previously selected entry
	 */
	public final int getPreviousSelectionIndex() {
		return previousItemIndex;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if(restorePersistedValue) {
			// A stored value that is no longer in the list falls back to the first value.
			itemIndex = lookupIndex(getPersistedString(values[0]));
			if(itemIndex == -1) {
				persistString(values[0]);
				itemIndex = lookupIndex(values[0]);
			}
		} else {
			String temp = (String)defaultValue;
			persistString(temp);
			itemIndex = lookupIndex(temp);
		}

		System.out.println("index = " + itemIndex);
		setSummary(entries[itemIndex]);
	}
}
