/*
 * Click handler for the back button of a wait dialog. It marks the result as the first button and
 * sends the abort command to the dialog.
 */
package de.talnolor.framework;

import android.content.DialogInterface;
import android.view.View;

class CancelClickListener implements View.OnClickListener
{
  final DialogSetupTask owner;

	CancelClickListener(DialogSetupTask owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View view)
	{
		// BUTTON1 (-1) is not the -2 that WaitDialog.run checks, so after the abort that run
		// reports cancelCode to the command listener.
		owner.owner.resultCode = DialogInterface.BUTTON1;
    owner.owner.onCommand(owner.owner.abortButton, owner.owner);
	}
}
