package de.talnolor.android;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a message of the native code on the UI thread and wakes the waiting thread once the
 * dialog is closed.
 */
class ErrorDialogRunnable implements Runnable, DialogInterface.OnDismissListener {

	private final String title;

	private final String text;

	private final Object waitLock;

	ErrorDialogRunnable(String title, String text, Object waitLock) {
		this.title = title;
		this.text = text;
		this.waitLock = waitLock;
	}

	@Override
	public void run() {
		// This must run on the UI thread, since it builds and shows a dialog.
		AlertDialog dialog = new AlertDialog.Builder(JNICallback.activity.getTalnolorApp())
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(JNICallback.okText, null)
				.create();
		// Any dismissal, by the button or otherwise, wakes the waiting thread. The button has no
		// listener of its own.
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The flag is set under the lock before notifying, so a waiter that checks it does not
		// miss the wake-up.
		synchronized (waitLock) {
			JNICallback.responded = true;
			waitLock.notifyAll();
		}
	}
}
