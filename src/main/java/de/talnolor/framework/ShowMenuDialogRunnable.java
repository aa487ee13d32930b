/*
 * Creates and shows the menu dialog from the builder StationFlyout hands over, on the UI thread.
 */
package de.talnolor.framework;

import android.app.AlertDialog;

class ShowMenuDialogRunnable implements Runnable {
	final StationFlyout flyout;
	final AlertDialog.Builder builder;

	ShowMenuDialogRunnable(StationFlyout parent, AlertDialog.Builder menu){
		flyout = parent;
		builder = menu;
	}

	@Override
	public void run(){
		builder.create().show();
	}
}
