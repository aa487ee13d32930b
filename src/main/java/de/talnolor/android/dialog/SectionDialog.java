/*
 * Stacks DialogSection views under an optional title in a scrollable body, with OK and back or
 * abort commands shown as a row of buttons beneath. The view tree is root > ScrollView > body >
 * (section column with weight 1, button row). addMenuItem and removeMenuItem keep positiveCommand
 * and negativeCommand in step with those buttons, and onClick sends the commands when the buttons
 * are tapped inline. onCreateDialog instead moves the root into an AlertDialog, takes out the
 * button row, and gives the dialog its own buttons with the same texts and commands.
 */
package de.talnolor.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.talnolor.android.ViewBuilder;
import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.Texts;

import java.util.Vector;

public class SectionDialog extends TalnolorFragment implements View.OnClickListener
{

	private Vector<DialogSection> sections = new Vector<DialogSection>();
	/**
	 * Sections such as ChoiceGroup reach this through getListener to send onSectionChanged.
	 */
	private DialogSectionListener listener;

	private LinearLayout sectionLayout = null;

	private LinearLayout bodyLayout = null;
	private LinearLayout buttonLayout = null;
	private LinearLayout rootLayout;

	/**
	 * Package-visible so SectionDialogScrollInitializer can assign it.
	 */
	ScrollView scrollView = null;

	private Button positiveButton = null;
	private Button negativeButton = null;

	/**
	 * Package-visible so the AlertDialog listener classes can read the current commands; null
	 * while no matching button is set.
	 */
	Command positiveCommand = null;
	Command negativeCommand = null;

	public SectionDialog(AppContext context, String title, DialogSection[] items)
	{
		super(context);

		rootLayout = new LinearLayout(context.getTalnolorApp());
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		buttonLayout = new LinearLayout(context.getTalnolorApp());
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

		bodyLayout = new LinearLayout(context.getTalnolorApp());
		bodyLayout.setOrientation(LinearLayout.VERTICAL);

		// creates scrollView before it is used below
		context.getTalnolorApp().runOnUiThreadAndWait(new SectionDialogScrollInitializer(this));
		scrollView.addView(bodyLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		sectionLayout = new LinearLayout(context.getTalnolorApp());
		sectionLayout.setPadding(5, 10, 5, 10);
		sectionLayout.setOrientation(LinearLayout.VERTICAL);

		if(title != null && title.length() > 0)
		{
			TextView titleView = ViewBuilder.createTextView(context.getTalnolorApp(), title, "B", true);
			titleView.setBackgroundResource(R.haf_drawable.TITLE);
			sectionLayout.addView(titleView);
		}

		if(items != null)
		{
			for(int i = 0; i < items.length; i++)
			{
				// Linking each section first lets it reach getListener() once its input changes.
				items[i].setDialog(this);
				sections.add(items[i]);
				sectionLayout.addView(items[i].getView(), new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}

		// Height 0 with weight 1 lets the section column take the height left over after the
		// button row.
		bodyLayout.addView(sectionLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1f));
		bodyLayout.addView(buttonLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		rootLayout.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootLayout.setBackgroundResource(R.color.haf_background);

		positiveButton = new Button(context.getTalnolorApp());
		positiveButton.setTextColor(context.getTalnolorApp().getResources().getColor(R.haf_color.TA_EDIT));
		positiveButton.setBackgroundResource(R.drawable.haf_button_inset);

		negativeButton = new Button(context.getTalnolorApp());
		negativeButton.setTextColor(context.getTalnolorApp().getResources().getColor(R.haf_color.TA_EDIT));
		negativeButton.setBackgroundResource(R.drawable.haf_button_inset);
	}

	public SectionDialog(AppContext context, String title)
	{
		this(context, title, null);
	}

	/**
	 * Returns the new section's index for getSection; with two sections already present, this call
	 * returns 2.
	 */
	public int addSection(DialogSection section)
	{
		section.setDialog(this);
		sections.add(section);

		sectionLayout.addView(section.getView(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		return sections.size() - 1;
	}

	public int addTextField(String label)
	{
		// Type 0 adds no password field, so the label and the text field are the only children,
		// and removeTextField leaves a section that shows only the label.
		TextInputSection inSection = new TextInputSection(talnolorContext, label, null, 0, 0);
		inSection.removeTextField();

		return addSection(inSection);
	}

	@Override
	public void addMenuItem(Command command)
	{
		if(command.getType() == Command.OK)
		{
			positiveCommand = command;
			positiveButton.setText(Texts.getText("CMD_OK"));
			positiveButton.setOnClickListener(this);

			// A view that already has a parent cannot be added again, so a repeated OK command
			// only updates the command and the text.
			if(positiveButton.getParent() == null)
			{
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
				// 5 dp margins converted to pixels: at density 2.0 they become 10 px, and the cast
				// drops any fraction.
				params.leftMargin = (int)(5 * talnolorContext.getTalnolorApp().getResources().getDisplayMetrics().density);
				params.rightMargin = (int)(5 * talnolorContext.getTalnolorApp().getResources().getDisplayMetrics().density);

				// Index 0 keeps OK to the left of the negative button, whichever is added first.
				buttonLayout.addView(positiveButton, 0, params);
			}
		}
		else if(command.getType() == Command.BACK || command.getType() == Command.TYPE_ABORT)
		{
			negativeCommand = command;
			negativeButton.setText(command.getType() == Command.BACK ?
				Texts.getText("CMD_BACK") : Texts.getText("CMD_ABORT"));
			negativeButton.setOnClickListener(this);

			if(negativeButton.getParent() == null)
			{
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
				params.leftMargin = (int)(5 * talnolorContext.getTalnolorApp().getResources().getDisplayMetrics().density);
				params.rightMargin = (int)(5 * talnolorContext.getTalnolorApp().getResources().getDisplayMetrics().density);

				buttonLayout.addView(negativeButton, params);
			}
		}

		// Other command types get no button here but still reach the base class.
		super.addMenuItem(command);
	}

	@Override
	public void removeMenuItem(Command command)
	{
		if(command.getType() == Command.OK)
		{
			positiveCommand = null;
			// Removing a button that is not in the row leaves the layout unchanged.
			buttonLayout.removeView(positiveButton);
		}
		else if(command.getType() == Command.BACK || command.getType() == Command.TYPE_ABORT)
		{
			negativeCommand = null;
			buttonLayout.removeView(negativeButton);
		}

		super.removeMenuItem(command);
	}

	public DialogSection getSection(int id)
	{
		// Throws ArrayIndexOutOfBoundsException for an id that addSection did not return.
		return sections.get(id);
	}

	public void setListener(DialogSectionListener listener)
	{
		this.listener = listener;
	}

	public DialogSectionListener getListener()
	{
		return listener;
	}

	@Override
	public View getContentView()
	{
		return (d() ? null : rootLayout);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(talnolorContext.getTalnolorApp());

		// The AlertDialog supplies its own buttons below, so the inline row is taken out; it is
		// not put back afterwards.
		bodyLayout.removeView(buttonLayout);

		// rootLayout may still sit in the content parent, and a view can have only one parent, so
		// it is detached before setView.
		if(rootLayout.getParent() != null)
		{
			ViewGroup parent = (ViewGroup)rootLayout.getParent();
			parent.removeView(rootLayout);
		}

		builder.setView(rootLayout)
			.setOnCancelListener(new SectionDialogCancelListener(this));

		if(positiveCommand != null)
		{
			// The AlertDialog's button reuses the inline button's text, which addMenuItem set.
			builder.setPositiveButton(positiveButton.getText(), new SectionDialogPositiveListener(this));
		}

		if(negativeCommand != null)
		{
			builder.setNegativeButton(negativeButton.getText(), new SectionDialogNegativeListener(this));
		}

		if(title != null && title.length() > 0)
		{
			builder.setTitle(title);
		}

		return builder.create();
	}

	@Override
	public void onClick(View v)
	{
		// Only taps on the inline buttons arrive here; a command cleared by removeMenuItem is
		// ignored.
		if(getMenuListener() != null && positiveCommand != null && v == positiveButton)
		{
			getMenuListener().onCommand(positiveCommand, this);
		}
		else if(getMenuListener() != null && negativeCommand != null && v == negativeButton)
		{
			getMenuListener().onCommand(negativeCommand, this);
		}
	}
}
