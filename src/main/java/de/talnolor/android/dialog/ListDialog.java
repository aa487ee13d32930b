/*
 * Shows strings in a ListView inside an AlertDialog and reports a tap to the menu listener as
 * SELECT_COMMAND, with the position kept in selectedIndex. The ListView is made on the calling
 * thread, but the AlertDialog is built by a setup runnable posted to the UI thread. Until that
 * runnable runs, getDialog returns null. Every addItem rebuilds the adapter from a copy of items.
 */
package de.talnolor.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.DialogContent;

import java.util.Vector;

public class ListDialog extends DialogContent implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener
{

	AlertDialog dialog = null;

	ListView listView = null;
	private Vector<String> items = new Vector<String>();
	/**
	 * Stays -1 until an item is tapped or setSelected(id, true) is called.
	 */
	private int selectedIndex = -1;

	public static final Command SELECT_COMMAND = new Command("",Command.CANCEL,0);

	public ListDialog(AppContext context, String title, int style)
	{
		super(context);

		listView = new ListView(talnolorContext.getTalnolorApp());
		listView.setBackgroundResource(R.color.haf_transparent);

		talnolorContext.getTalnolorApp().runOnUiThread(new ListDialogSetup(this, title, this, this));
	}

	public ListDialog(AppContext context, String title, int style, String[] items, CachedImage[] images)
	{
		super(context);

		listView = new ListView(talnolorContext.getTalnolorApp());
		listView.setBackgroundResource(R.color.haf_transparent);

		talnolorContext.getTalnolorApp().runOnUiThread(new ListDialogSetupWithItems(this, title, this, this, items, images));
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public String getItem(int index)
	{
		return items.elementAt(index);
	}

	public void addItem(String item, CachedImage image)
	{
		items.addElement(item);
		updateAdapter();
	}

	/**
	 * With mode false nothing changes, so this method cannot reset selectedIndex to -1.
	 */
	public void setSelected(int id, boolean mode)
	{
		if(mode)
		{
			selectedIndex = id;
			listView.setSelection(id);
		}
	}

	/**
	 * Builds a fresh ArrayAdapter over a snapshot array; later changes to items show only after
	 * another call.
	 */
	final void updateAdapter()
	{
		String[] array = new String[items.size()];
		items.copyInto(array);

		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(talnolorContext.getTalnolorApp(),
			R.layout.haf_simple_list_item, array);

		listView.setAdapter(listAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// ArrayAdapter uses the position as the item id, so id equals position here.
		selectedIndex = (int)id;
		ActionListener listener = getMenuListener();

		if(listener != null)
		{
			listener.onCommand(SELECT_COMMAND, this);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		ActionListener listener = getMenuListener();

		if(listener != null)
		{
			dispatchPendingItem();
		}
	}

	@Override
	public Dialog getDialog()
	{
		return dialog;
	}

}
