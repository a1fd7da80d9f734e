/*
 * Supplies the list view and click handling for a single-choice list shown inside a dialog.
 * getList inflates a new ListView bound to one shared adapter and records the preselected index.
 * The adapter builds or recycles rows, each holding a CustomRadioButton in its tag. A click on a
 * row or its radio button checks that row, unchecks the previous visible one, saves the index and
 * runs the runnable from setRunnable. setRunnable and getList must therefore both be called before
 * any click.
 */
package com.zalnodor.scamp.prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalnodor.scamp.R;

/**
 * <p>
 * Custom implementation of a radio group. Primarily for use with a dialog box as
 * the container. Provides the view and handles all click logic.
 * </p>
 *
 */
public class CustomRadioGroup {

	final LayoutInflater inflater;
	final String[] entries;
	final String[] descriptions;
	private final RadioGroupAdapter adapter;

	/**
	 * Index of the checked entry, shared by the adapter, every row and getSelectedItem; getList
	 * overwrites it each time the list is shown.
	 */
	int selectedIndex;
	ListView elements;
	Runnable dismissRunnable;

	/**
	 * descriptions may be null, which selects the row layout without a description. When given, it
	 * is indexed like entries, so it needs at least as many elements.
	 */
	CustomRadioGroup(Context context, String[] entries, String[] descriptions) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.entries = entries;
		this.descriptions = descriptions;
		adapter = new RadioGroupAdapter();
	}

	public final void setRunnable(Runnable runnable) {
		dismissRunnable = runnable;
	}

	public final int getSelectedItem() {
		return selectedIndex;
	}

	public final ListView getList(int selectedItem) {
		selectedIndex = selectedItem;
		elements = (ListView)inflater.inflate(R.layout.preference_custom_radio_group, null);
		elements.setAdapter(adapter);
		return elements;
	}

	class RadioGroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entries.length;
		}

		@Override
		public Object getItem(int position) {
			return entries[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomRadioButton row;
			// A new row wires both the row and its radio button to handleClick on the same
			// CustomRadioButton, so a click on a recycled row reports whatever position was last
			// bound to it.
			if(convertView == null) {
				if(descriptions == null) {
					convertView = inflater.inflate(R.layout.custom_radio_button, null);
				} else {
					convertView = inflater.inflate(R.layout.custom_radio_button_description, null);
				}

				final CustomRadioButton button = row = new CustomRadioButton(convertView, position);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						button.handleClick();
					}
				});
				convertView.setTag(button);
			} else {
				row = (CustomRadioButton)convertView.getTag();
			}
			// A recycled row takes the position it now shows, and its checked state with it.
			row.position = position;
			row.button.setChecked(position == selectedIndex);

			row.setEntry(entries[position]);
			if(descriptions != null) {
				row.setDescription(descriptions[position]);
			}
			return convertView;
		}
	}

	class CustomRadioButton {
		private final View.OnClickListener radioClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClick();
			}
		};

		private final TextView entry;
		private final TextView description;
		private final RadioButton button;
		private int position;

		CustomRadioButton(View view, int position) {
			this.position = position;
			entry = (TextView)view.findViewById(R.id.entry);
			description = (TextView)view.findViewById(R.id.description);
			button = (RadioButton)view.findViewById(R.id.custom_radio_button);
			button.setOnClickListener(radioClickListener);
			// The checked state is set here and again each time getView binds the row.
			if(position == selectedIndex) {
				button.setChecked(true);
			}
		}

		/**
		 * Unchecks the old row only when it has a child view: with selectedIndex 7 and first
		 * visible position 5, it unchecks child 2. Rows off screen get the right state when
		 * getView rebinds them.
		 */
		public final void handleClick() {
			// Child views are counted from the first visible row; a row scrolled out of view has none.
			View selectedRow = elements.getChildAt(selectedIndex - elements.getFirstVisiblePosition());
			if(selectedRow != null) {
				((RadioButton)selectedRow.findViewById(R.id.custom_radio_button)).setChecked(false);
			}
			button.setChecked(true);
			selectedIndex = position;
			dismissRunnable.run();
		}

		final void setEntry(String entryString) {
			entry.setText(entryString);
		}

		final void setDescription(String descString) {
			description.setText(descString);
		}
	}
}
