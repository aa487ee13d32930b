/*
 * Sends the dialog's negativeCommand to its menu listener when the AlertDialog from onCreateDialog
 * is cancelled, for example with the back key.
 */
package de.talnolor.android.dialog;

import android.content.DialogInterface;

class SectionDialogCancelListener implements DialogInterface.OnCancelListener
{

	final SectionDialog outer;

	SectionDialogCancelListener(SectionDialog outer)
	{
		this.outer = outer;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		outer.getMenuListener().onCommand(outer.negativeCommand, outer);
	}
}
