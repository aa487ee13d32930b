/*
 * Builds the confirmation dialog for a ConfirmScreen from the texts and listeners passed in, and
 * stores it on that screen.
 */
package de.talnolor.framework;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DialogCreator implements Runnable {
    final DialogInterface.OnCancelListener cancelListener;
	final String message;
	final DialogInterface.OnClickListener clickListener;
	final AppContext context;
	final ConfirmScreen owner;
	final String positiveText;
	final String negativeText;
	final String title;

	DialogCreator(ConfirmScreen owner, AppContext context, String title, String message, String positiveText,
						   DialogInterface.OnClickListener clickListener, String negativeText,
						   DialogInterface.OnCancelListener cancelListener) {
		this.owner = owner;
		this.context = context;
		this.title = title;
		this.message = message;
		this.positiveText = positiveText;
		this.clickListener = clickListener;
		this.negativeText = negativeText;
		this.cancelListener = cancelListener;
	}

	@Override
	public void run() {
		// The dialog is only created and stored here, not shown; owner.dialog stays null until
		// this runs. Both buttons share one click listener, which tells them apart by the button
		// value.
		owner.dialog = new AlertDialog.Builder(
				context.getTalnolorApp()).setTitle(
				title).setMessage(
				message).setPositiveButton(
				positiveText,
				clickListener)
				.setNegativeButton(
						negativeText,
						clickListener)
				.setOnCancelListener(
						cancelListener)
				.create();
	}
}
