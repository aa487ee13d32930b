/*
 * Runnable that creates SectionDialog's ScrollView and stores it in the package-visible scrollView
 * field, which the constructor then fills.
 */
package de.talnolor.android.dialog;

import android.widget.ScrollView;

class SectionDialogScrollInitializer implements Runnable
{
	final SectionDialog outer;

	SectionDialogScrollInitializer(SectionDialog outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
		outer.scrollView = new ScrollView(outer.talnolorContext.getTalnolorApp());
	}
}
