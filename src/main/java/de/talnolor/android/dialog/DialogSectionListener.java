/*
 * Callback that a section such as ChoiceGroup calls through its dialog's listener when its input
 * changes.
 */
package de.talnolor.android.dialog;

public interface DialogSectionListener
{
	public void onSectionChanged(DialogSection section);
}
