/*
 * Runnable for the second ListDialog constructor: it does the same setup as ListDialogSetup, then
 * adds the given items on the UI thread once the dialog exists.
 */
package de.talnolor.android.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;

import de.talnolor.framework.CachedImage;

class ListDialogSetupWithItems implements Runnable
{

	final ListDialog dialog;
	final String title;
	final AdapterView.OnItemClickListener itemClickListener;
	final DialogInterface.OnCancelListener cancelListener;
	final String[] items;
	final CachedImage[] listeners;

	ListDialogSetupWithItems(ListDialog dialog, String title, AdapterView.OnItemClickListener itemClickListener, DialogInterface.OnCancelListener cancelListener, String[] items, CachedImage[] listeners)
	{
		this.dialog = dialog;
		this.title = title;
		this.itemClickListener = itemClickListener;
		this.cancelListener = cancelListener;
		this.items = items;
		this.listeners = listeners;
	}

	@Override
	public void run()
	{
		dialog.updateAdapter();

		AlertDialog.Builder builder = new AlertDialog.Builder(dialog.talnolorContext.getTalnolorApp());
		dialog.dialog = builder.setView(dialog.listView).create();
		dialog.dialog.setTitle(title);

		dialog.listView.setScrollingCacheEnabled(false);
		dialog.listView.setOnItemClickListener(itemClickListener);

		dialog.dialog.setOnCancelListener(cancelListener);

		dialog.dialog.setInverseBackgroundForced(true);

		if(items != null)
		{
			for(int i = 0; i < items.length; i++)
			{
				// Each item gets the image at its index, or null when the array is missing or
				// shorter; with 3 items and 2 images the third gets null. Each addItem rebuilds
				// the adapter, so n items build n + 1 adapters, counting the one made above.
				dialog.addItem(items[i], (listeners != null && i < listeners.length ? listeners[i] : null));
			}
		}
	}
}
