/*
 * Builds a section with an optional label over an EditText whose input type is set from a flag
 * word. setInputMode reads bit 2 for numbers, bit 4 for capitalised words and 0x10000 for masked
 * input; the constructor applies only bit 4 itself. In password mode a hidden plain second field
 * is also added. setInputMode then switches between the masked main field and the plain one,
 * copying the text across.
 */
package de.talnolor.android.dialog;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.ViewBuilder;
import de.talnolor.framework.AppContext;

public class TextInputSection extends DialogSection
{

	private EditText textField = null;
	private EditText passwordField = null;
	private LinearLayout layout = null;
	private TextView labelView = null;

	/**
	 * Set only in the constructor, and true exactly when passwordField exists.
	 */
	private boolean passwordMode;

	public TextInputSection(AppContext context, String label, String preset, int capacity, int type)
	{
		layout = new LinearLayout(context.getTalnolorApp());
		layout.setOrientation(LinearLayout.VERTICAL);

		if(label != null)
		{
			labelView = ViewBuilder.createTextViewWithSize(context.getTalnolorApp(),
				label, "B", true, 0xff000000, 10);

			layout.addView(labelView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		// Child order is label, text field, then the optional second field; removeTextField
		// depends on that order.
		textField = ViewBuilder.createEditTextWithInputType(context.getTalnolorApp(), preset, null, type);
		layout.addView(textField, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// bit 0x10000 requests password input; a second, plain field is kept hidden for switching
		if((type & 0x10000) == 0x10000)
		{
			passwordMode = true;
			// Type 0 is passed, so this field has no password flags of its own.
			passwordField = ViewBuilder.createEditTextWithInputType(context.getTalnolorApp(), preset, null, 0);
			passwordField.setVisibility(View.GONE);

			layout.addView(passwordField, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		// Starts from the type ViewBuilder set and changes only the word-capitals flag.
		int inType = textField.getInputType();

		if((type & 4) == 4)
		{
			inType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		}
		else
		{
			inType &= ~InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		}

		textField.setInputType(inType);
	}

	public String getText()
	{
		// Reads textField only, even while it is hidden and the plain field is shown.
		return textField.getText().toString();
	}

	public void setInputMode(int mode)
	{
		if((!passwordMode && ((mode & 0x10000) == 0x10000)))
		{
			// crash prevention
			System.err.println("Please set PASSWORD constraints in constructor!");
			return;
		}

		int inType = textField.getInputType();

		// without the numeric bit, text class and auto completion are set
		if((mode & 2) == 0)
		{
			inType |= InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_CLASS_TEXT;
		}
		else
		{
			inType &= ~(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_CLASS_TEXT);
		}

		// With the step above, the field keeps exactly one class: mode 2 leaves TYPE_CLASS_NUMBER
		// without auto completion, and mode 0 leaves TYPE_CLASS_TEXT with it.
		if((mode & 2) == 2)
		{
			inType |= InputType.TYPE_CLASS_NUMBER;
		}
		else
		{
			inType &= ~InputType.TYPE_CLASS_NUMBER;
		}

		if((mode & 4) == 4)
		{
			inType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		}
		else
		{
			inType &= ~InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		}

		textField.setInputType(inType);

		// Both fields get the same type, so switching between them keeps the number and capital
		// settings.
		if(passwordField != null)
		{
			passwordField.setInputType(inType);
		}

		if((mode & 0x10000) == 0x10000)
		{
			if(passwordField.getVisibility() == View.VISIBLE)
			{
				// Copying from the visible plain field keeps what was typed when masking is turned
				// on.
				textField.setText(passwordField.getText());
			}

			passwordField.setVisibility(View.GONE);
			textField.setVisibility(View.VISIBLE);

			if(textField.getTransformationMethod() != PasswordTransformationMethod.getInstance())
			{
				textField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		}
		else
		{
			// Plain mode does not remove the mask from textField. It hides that field and shows
			// the unmasked second field with the copied text. Without passwordMode, only the input
			// type changes.
			if(passwordMode)
			{
				if(textField.getVisibility() == View.VISIBLE)
				{
					passwordField.setText(textField.getText());
				}

				textField.setVisibility(View.GONE);
				passwordField.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected View getView()
	{
		return layout;
	}

	/**
	 * Removes child 1: with a label, the text field, so that only the label shows. It throws if
	 * only one child exists.
	 */
	protected void removeTextField()
	{
		layout.removeViewAt(1);
	}

	public void setSelectAllOnFocus(boolean mode)
	{
		// Applies to textField only, not to the second field.
		textField.setSelectAllOnFocus(mode);
	}
}
