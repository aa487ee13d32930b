/*
 * Builds the input row of an InputScreen on the UI thread and stores the new views in the screen's
 * fields. With withButtons set it makes a horizontal row of input field, OK button and, if the
 * controller asks for it, a plus button. Otherwise, with inlineInput set, it makes a single edit
 * text wired to the screen's key listener. Either row goes to index 0 of contentView, above the
 * rest. With neither flag, nothing is built and inputField keeps its value.
 */
package de.talnolor.framework;

import android.widget.LinearLayout;

import de.talnolor.android.ViewBuilder;

class InputViewBuilder implements Runnable {
	InputViewBuilder (InputScreen aScreen) {
		this.owner = aScreen;
	}
	
	@Override
	public void run() {
		try 
		{
			LinearLayout hl = null;
			if (owner.withButtons)
			{
				hl = new LinearLayout (owner.talnolorContext.getTalnolorApp());
                hl.setOrientation (LinearLayout.HORIZONTAL);
                // The field has weight 1, so it takes the spare width, while the buttons with
                // weight 0 keep their own size.
                owner.inputField = ViewBuilder.createInputField (owner.talnolorContext.getTalnolorApp(), owner.text,
                        "< "+Texts.getText ("SL_INPUT_INIT_HELP"));
                hl.addView (owner.inputField, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                owner.okButton = ViewBuilder.createButton (owner.talnolorContext.getTalnolorApp(), Texts.getText ("CMD_OK"));
                hl.addView (owner.okButton, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                // The plus button is created and stored even when the controller leaves it out of
                // the row.
                owner.plusButton = ViewBuilder.createButton (owner.talnolorContext.getTalnolorApp(), " + ");
                if (owner.talnolorContext.getController().hasPlusButton())
                {
                    hl.addView (owner.plusButton, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                }
                owner.contentView.addView (hl, 0, new LinearLayout.LayoutParams (
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			else if (owner.inlineInput)
			{
				// Only this branch hooks the screen's key listener to the field; the button-row
				// field gets none here.
				owner.inputField = ViewBuilder.createEditText (owner.talnolorContext.getTalnolorApp(), owner.text,
                        "< "+Texts.getText ("SL_INPUT_INIT_HELP"));
                owner.inputField.setOnKeyListener (owner);
                owner.contentView.addView (owner.inputField, 0, new LinearLayout.LayoutParams (
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		catch (Exception ex) {}
	}
	
	final InputScreen owner;
}
