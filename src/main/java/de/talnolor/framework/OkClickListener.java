/*
 * Click handler for the countdown button of a wait dialog. It marks the result as the second
 * button and sends the abort command.
 */
package de.talnolor.framework;

import android.content.DialogInterface;
import android.view.View;

class OkClickListener implements View.OnClickListener
{
  final DialogSetupTask owner;

	OkClickListener(DialogSetupTask owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View view)
	{
		// BUTTON2 is -2, the value WaitDialog.run checks, so after the abort it calls the dialog's
		// okListener instead of reporting cancelCode.
		owner.owner.resultCode = DialogInterface.BUTTON2;
    owner.owner.onCommand(owner.owner.abortButton, owner.owner);
	}
}
