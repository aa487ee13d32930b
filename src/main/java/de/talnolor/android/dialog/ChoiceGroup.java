/*
 * Puts a title and a list of choices in a ScrollView, to be used as one section of a dialog. Mode
 * 1 builds radio buttons in a RadioGroup with the first one checked; any other mode builds
 * separate check boxes. Buttons are kept in label order, so fillChecked reports each label's state
 * at its index. Every change goes to onCheckedChanged, which passes it on to the owning dialog's
 * listener.
 */
package de.talnolor.android.dialog;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import de.talnolor.android.ViewBuilder;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;

import java.util.Vector;

public final class ChoiceGroup extends DialogSection implements CompoundButton.OnCheckedChangeListener
{

	private LinearLayout container = null;

	/**
	 * Package-visible so ChoiceGroupScrollInitializer can assign it; getView returns it, so the
	 * title and buttons scroll together.
	 */
	ScrollView scrollView = null;

	private TextView titleView = null;
	private RadioGroup radioGroup = null;

	private Vector<CompoundButton> buttons = new Vector<CompoundButton>();

	AppContext context;

	private int mode;

	public ChoiceGroup(AppContext context,String title, int mode, String[] labels, CachedImage[] images)
	{
		this.context = context;
		this.mode = mode;

		// creates scrollView before it is used below
		context.getTalnolorApp().runOnUiThreadAndWait(new ChoiceGroupScrollInitializer(this));

		container = new LinearLayout(this.context.getTalnolorApp());
		container.setOrientation(LinearLayout.VERTICAL);

		titleView = ViewBuilder.createTextView(this.context.getTalnolorApp(), title, "B", true);
		container.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// mode 1: exclusive choice with radio buttons, otherwise check boxes
		if(this.mode == 1)
		{
			radioGroup = new RadioGroup(this.context.getTalnolorApp());
			container.addView(radioGroup, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		if(labels != null)
		{
			for(int i = 0; i < labels.length; i++)
			{
				if(this.mode == 1)
				{
					RadioButton rb = ViewBuilder.createRadioButton(this.context.getTalnolorApp(), labels[i]);
					rb.setOnCheckedChangeListener(this);
					buttons.addElement(rb);

					radioGroup.addView(rb, new RadioGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					// Checking the first radio calls onCheckedChanged at once, but getDialog() is
					// still null while the constructor runs, so no listener hears of it.
					if(i == 0)  rb.setChecked(true);
				}
				else
				{
					CheckBox cb = ViewBuilder.createCheckBox(this.context.getTalnolorApp(), labels[i]);
					cb.setOnCheckedChangeListener(this);
					buttons.addElement(cb);

					container.addView(cb, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				}
			}
		}

		scrollView.addView(container);
	}

	public int getCount()
	{
		return buttons.size();
	}

	/**
	 * Writes one flag for each slot of selections and returns how many are true. Slots past the
	 * button count become false, and buttons past the array length are ignored. Example: three
	 * buttons, the second checked, and an array of length 5 give {false, true, false, false,
	 * false} and return 1.
	 */
	public int fillChecked(boolean[] selections)
	{
		int checked = 0;

		for(int i = 0; i < selections.length; i++)
		{
			if(i < buttons.size() && buttons.elementAt(i).isChecked())
			{
				selections[i] = true;
				++checked;
			}
			else
			{
				selections[i] = false;
			}
		}

		return checked;
	}

	@Override
	protected View getView()
	{
		return scrollView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The dialog is null until a SectionDialog adds this group, and its listener may be unset;
		// in either case the change is dropped.
		if(getDialog() != null && getDialog().getListener() != null)
		{
			getDialog().getListener().onSectionChanged(this);
		}
	}

}
