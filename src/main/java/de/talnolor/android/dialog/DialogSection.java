/*
 * Base for one part of a dialog: it keeps the owning SectionDialog, which that dialog sets when it
 * adds the section, and makes subclasses supply the view placed in the dialog.
 */
package de.talnolor.android.dialog;

import android.view.View;

public abstract class DialogSection
{

	private String title = "";
	private SectionDialog parentDialog;

	public DialogSection()
	{
	}

	public SectionDialog getDialog()
	{
		return parentDialog;
	}

	public void setDialog(SectionDialog dialog)
	{
		parentDialog = dialog;
	}

	protected abstract View getView();
}
