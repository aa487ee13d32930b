/*
 * Runnable that the first ListDialog constructor posts to build its AlertDialog on the UI thread.
 * It sets the adapter, wraps the ListView in a titled dialog, and connects the item-click and
 * cancel listeners, both of which are the ListDialog itself.
 */
package de.talnolor.android.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;

class ListDialogSetup implements Runnable
{

	final ListDialog dialog;
	final String title;
	final AdapterView.OnItemClickListener itemClickListener;
	final DialogInterface.OnCancelListener cancelListener;

	ListDialogSetup(ListDialog dialog, String title, AdapterView.OnItemClickListener itemClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		this.dialog = dialog;
		this.title = title;
		this.itemClickListener = itemClickListener;
		this.cancelListener = cancelListener;
	}

	@Override
	public void run()
	{
		// The adapter is set before the dialog is created, so the list shows any items added
		// before this ran.
		dialog.updateAdapter();

		AlertDialog.Builder builder = new AlertDialog.Builder(dialog.talnolorContext.getTalnolorApp());
		dialog.dialog = builder.setView(dialog.listView).create();
		dialog.dialog.setTitle(title);

		dialog.listView.setScrollingCacheEnabled(false);
		dialog.listView.setOnItemClickListener(itemClickListener);

		dialog.dialog.setOnCancelListener(cancelListener);

		dialog.dialog.setInverseBackgroundForced(true);
	}
}
