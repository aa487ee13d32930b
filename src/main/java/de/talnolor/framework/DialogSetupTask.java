/*
 * Finishes building a WaitDialog on the UI thread: its dialog, its buttons, its menu, its message
 * slots and its toast. It must have run before the dialog's onShowContent, which uses
 * dialogBuilder.
 */
package de.talnolor.framework;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Vector;

class DialogSetupTask implements Runnable
{
  final WaitDialog owner;

	final String text;

	final long timeout;

	final String extra;

	final DialogInterface.OnCancelListener cancelListener;

	final ActionListener listener;

	DialogSetupTask(WaitDialog owner, String text, long timeout, String extra,
	                DialogInterface.OnCancelListener cancelListener, ActionListener listener)
	{
		this.owner = owner;
		this.text = text;
		this.timeout = timeout;
		this.extra = extra;
		this.cancelListener = cancelListener;
		this.listener = listener;
	}

	@Override
	public void run()
	{
    owner.dialogBuilder = new de.talnolor.android.TimedDialogHelper(owner.talnolorContext.getTalnolorApp());
		owner.dialogBuilder.setPrimaryButton(Texts.getText("CMD_BACK"), new CancelClickListener(this));

    // With no button text, the dialog has only the back button and no countdown button.
    if (text != null)
		{
      owner.dialogBuilder.setSecondaryButton(text, new OkClickListener(this), timeout, extra);
		}

    owner.dialogBuilder.setContent(owner.layout);
    owner.dialog = owner.dialogBuilder.createDialog();
    owner.dialog.setTitle(owner.title);
		owner.dialog.setOnCancelListener(cancelListener);

		owner.addMenuItem(owner.okButton);
		owner.addMenuItem(owner.cancelButton);

		owner.setMenuListener(listener);

		// setSize fills five null slots; ProgressUpdater skips nulls, and setStatusText's size
		// check sees 5 from here on.
		owner.messages = new Vector(5);
		owner.messages.setSize(5);

		owner.toast = Toast.makeText(owner.talnolorContext.getTalnolorApp(), "", Toast.LENGTH_SHORT);

    // State 0 means waiting for OK; WaitDialog.onCommand starts the work only from this state.
    owner.state = 0;
  }
}
