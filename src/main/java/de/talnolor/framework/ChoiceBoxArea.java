/*
 * Shows a label with the chosen option as subtitle, keeping the chosen value in the tag; names and
 * values are parallel arrays with the same indexes. setEnabledState opens a ListDialog of the
 * names with the current value preselected. Picking an entry stores its value and name, sends
 * emptyCommand to the target screen's menu listener and navigates back to target. Back only
 * navigates.
 */
package de.talnolor.framework;

import android.util.Log;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.android.dialog.ListDialog;

public class ChoiceBoxArea extends ListItem implements ActionListener {
	/**
	 * onCommand compares against this exact instance, so the dialog must carry this object.
	 */
	private Command backCommand = new Command(Texts.getText("CMD_BACK"),
			Command.BACK, 1);

	private ListDialog optionsDialog;

	private String[] values;

	private String[] names;

	// the screen to return to when the user selects to go back or ok
	private TalnolorFragment target;

	private int alignment = 0;

	private String label;

	public ChoiceBoxArea(AppContext host, String itemText, String itemStyle,
			String[] listItems, String[] listValues, String preselect,
			TalnolorFragment targetScreen) {
		super(host, itemText);
		setStyle("TA_CHOICEBOX");
		setDescriptions(new String[] { "BL", " R" });

		Log.w("ChoiceBoxArea", "Optionsliste, label: " + itemText
				+ " Optionen (Namen): " + listItems + " Optionen (Werte): "
				+ listValues + " Vorauswahl: " + preselect);
		setSelection(itemStyle);
		label = itemText;
		target = targetScreen;
		// values and names are assigned before any setTag call below, because the overridden
		// setTag reads both arrays.
		values = listValues;
		names = listItems;
		alignment = host.getTalnolorApp().getResources().getInteger(
				R.haf_alignCheckbox.DEFAULT);

		// An empty preselect, or one matching no value, falls back to the first option. Example:
		// values {"a","b"} with preselect "c" ends the loop at i == 2, so the subtitle is names[0]
		// and the tag is "a"; preselect must not be null and the lists must not be empty.
		if (!preselect.equals("")) {
			int i;
			for (i = 0; i < listValues.length; i++) {
				if (listValues[i].equals(preselect)) {
					setSubtitle(listItems[i]);
					setTag(preselect);
					break;
				}
			}
			if (i == listValues.length) {
				setSubtitle(listItems[0]);
				setTag(listValues[0]);
			}
		} else {
			setSubtitle(listItems[0]);
			setTag(listValues[0]);
		}

		// The list icon is shown only when there is a real choice, as the primary icon for
		// alignment 0 and as the secondary icon otherwise.
		if (listItems.length > 1) {
			CachedImage optionsIcon = new CachedImage(host, "haf_buttons",
					"LISTE");
			if (alignment == 0)
				setIcon(optionsIcon);
			else
				setSecondaryIcon(optionsIcon);
		}
	}

	@Override
	public void setEnabledState(boolean enabled) {
		Log.w("ChoiceBoxArea.setSelected", "neue Optionsliste: " + label);
		// A new dialog is built on every call, and the entry whose value equals the current tag is
		// marked selected.
		optionsDialog = new ListDialog(host, label, 3,
				names, null);
		optionsDialog.setMenuListener(this);
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals((String) tag)) {
				optionsDialog.setSelected(i, true);
				break;
			}
		}
		optionsDialog.addMenuItem(backCommand);
		host.getTalnolorApp().dispatchAction(optionsDialog);
	}

	@Override
	public void onCommand(Command command, TalnolorFragment transmitter) {
		// Checking the transmitter ignores commands coming from any dialog but this item's own.
		if ((command == backCommand) && (transmitter == optionsDialog)) {
			host.getTalnolorApp().navigateInCurrentStack(target, target, 9);
		} else if ((command == ListDialog.SELECT_COMMAND)
				&& (transmitter == optionsDialog)) {
			setTag(values[optionsDialog.getSelectedIndex()]);
			setSubtitle(names[optionsDialog.getSelectedIndex()]);
			if ((target != null) && (target.getMenuListener() != null))
				(target.getMenuListener()).onCommand(TabbedScreen.emptyCommand,
						target);

			host.getTalnolorApp().navigateInCurrentStack(target, target, 9);
		}
	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		// Keeps the subtitle in step with the tag; an unknown value leaves the subtitle as it was,
		// and a null tag throws.
		for (int i = 0; i < values.length; i++) {
			if (tag.equals(values[i])) {
				setSubtitle(names[i]);
				break;
			}
		}
	}
}
