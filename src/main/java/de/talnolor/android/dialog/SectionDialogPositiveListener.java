/*
 * Listener for the AlertDialog's positive button: it sends the positiveCommand current at click
 * time to the SectionDialog's menu listener.
 */
package de.talnolor.android.dialog;

import android.content.DialogInterface;

class SectionDialogPositiveListener implements DialogInterface.OnClickListener
{
	final SectionDialog outer;

	SectionDialogPositiveListener(SectionDialog outer)
	{
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		outer.getMenuListener().onCommand(outer.positiveCommand, outer);
	}
}
