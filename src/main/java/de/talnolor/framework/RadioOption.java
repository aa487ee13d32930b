package de.talnolor.framework;

import android.widget.LinearLayout;
import android.widget.RadioButton;

import de.talnolor.android.ViewBuilder;

import java.util.Vector;

/**
 * List item with a radio button; exactly one option of its group is selected. The tag is the
 * option's value while it is selected and null otherwise.
 */
public class RadioOption extends ListItem {

	private final String value;

	/**
	 * Shared with the other options of the group; every option built with the same Vector joins
	 * it.
	 */
	private final Vector group;

	private boolean selected;

	private RadioButton radioButton = null;

	/**
	 * Adds itself to group; it starts selected when value equals selectedValue.
	 */
	public RadioOption(AppContext host, String label, String selectionKey, String value, String selectedValue,
			Vector group) {
		super(host, label);
		setSelection(selectionKey);
		this.value = value;
		this.group = group;
		// value must not be null; a null selectedValue just leaves the option unselected.
		this.selected = value.equals(selectedValue);
		// The group holds options in creation order; setEnabledState walks all of them.
		group.addElement(this);
	}

	@Override
	public Object getTag() {
		return selected ? value : null;
	}

	/**
	 * Selects this option and clears the others of its group, whatever the argument is.
	 */
	@Override
	public void setEnabledState(boolean state) {
		// Compared by identity, so two options with equal values are still told apart.
		for (int i = 0; i < group.size(); i++) {
			((RadioOption) group.elementAt(i)).setChecked(group.elementAt(i) == this);
		}
	}

	private void setChecked(boolean checked) {
		selected = checked;
		// The button exists only after rebuildLayout; until then the state lives in selected and
		// is applied when the button is built.
		if (radioButton != null) {
			radioButton.setChecked(checked);
		}
	}

	@Override
	protected void rebuildLayout() {
		super.rebuildLayout();
		if (rowLayout != null) {
			// The button only shows the state; a tap on it goes to the row.
			radioButton = ViewBuilder.createRadioButton(host.getContext(), null);
			radioButton.setChecked(selected);
			radioButton.setClickable(false);
			radioButton.setFocusable(false);
			outerLayout.addView(radioButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
}
