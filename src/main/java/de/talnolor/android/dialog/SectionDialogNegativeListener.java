/*
 * Listener for the AlertDialog's negative button: it sends the negativeCommand current at click
 * time to the SectionDialog's menu listener.
 */
package de.talnolor.android.dialog;

import android.content.DialogInterface;

class SectionDialogNegativeListener implements DialogInterface.OnClickListener
{
	final SectionDialog outer;

	SectionDialogNegativeListener(SectionDialog outer)
	{
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		outer.getMenuListener().onCommand(outer.negativeCommand, outer);
	}
}
