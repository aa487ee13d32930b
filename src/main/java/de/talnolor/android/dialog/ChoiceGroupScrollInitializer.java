/*
 * Runnable that creates the ChoiceGroup's ScrollView with the app as context and stores it in the
 * group's package-visible scrollView field.
 */
package de.talnolor.android.dialog;

import android.widget.ScrollView;

class ChoiceGroupScrollInitializer implements Runnable
{

	final ChoiceGroup outer;

	ChoiceGroupScrollInitializer(ChoiceGroup outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
		outer.scrollView = new ScrollView(outer.context.getTalnolorApp());
	}
}
