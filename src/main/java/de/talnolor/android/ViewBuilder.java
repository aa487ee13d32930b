package de.talnolor.android;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import de.talnolor.framework.ListItem;

/**
 * Builds the plain widgets of the rows and dialogs.
 * <p>
 * A format string reads: char 0 the font style ('B' bold, 'P' plain), char 1 the alignment
 * ('L', 'R', 'C'), the rest a width template whose measured width is the minimum width of the
 * text, so that columns line up across rows. The size is relative, 10 being the normal size.
 */
public final class ViewBuilder {

	private ViewBuilder() {
	}

	public static TextView createTextView(Context context, String text, String format, boolean wrap) {
		// Colour 0 keeps the theme colour, size 10 is the normal size, and the text is left
		// aligned.
		return createTextViewWithAlignment(context, text, format, wrap, 0, 10, 0);
	}

	public static TextView createTextViewWithSize(Context context, String text, String format, boolean wrap,
			int color, int size) {
		return createTextViewWithAlignment(context, text, format, wrap, color, size, 0);
	}

	/**
	 * @param align 1 aligns right, anything else left; an alignment in the format wins
	 */
	public static TextView createTextViewWithAlignment(Context context, String text, String format, boolean wrap,
			int color, int size, int align) {
		TextView tv = new TextView(context);
		tv.setText(text != null ? text : "");
		// 0 means no colour given, so fully transparent black cannot be chosen here.
		if (color != 0) {
			tv.setTextColor(color);
		}
		if (ListItem.getFontScale() > 0) {
			// For example, scale 16 and size 12 give 19.2 sp. Without a positive scale the theme
			// size stays.
			tv.setTextSize(ListItem.getFontScale() * size / 10f);
		}
		if (!wrap) {
			// Text that does not fit is cut with an ellipsis at the end instead of wrapping.
			tv.setSingleLine(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
		}

		int gravity = align == 1 ? Gravity.RIGHT : Gravity.LEFT;
		if (format != null && format.length() > 0) {
			if (format.charAt(0) == 'B') {
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			}
			if (format.length() > 1) {
				// Any other character keeps the alignment from align.
				switch (format.charAt(1)) {
				case 'L':
					gravity = Gravity.LEFT;
					break;
				case 'R':
					gravity = Gravity.RIGHT;
					break;
				case 'C':
					gravity = Gravity.CENTER_HORIZONTAL;
					break;
				}
			}
			if (format.length() > 2) {
				// This is measured with this view's paint after size and typeface are set, so both
				// count. Keep that order.
				tv.setMinWidth((int) Math.ceil(tv.getPaint().measureText(format.substring(2))));
			}
		}
		// Text is always centred vertically, whatever the horizontal alignment.
		tv.setGravity(gravity | Gravity.CENTER_VERTICAL);
		return tv;
	}

	public static LinearLayout createTextViewColumn(Context context, String[] lines, String format, boolean wrap,
			int color, int size, int align) {
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		// A null array gives an empty column.
		for (int i = 0; lines != null && i < lines.length; i++) {
			column.addView(createTextViewWithAlignment(context, lines[i], format, wrap, color, size, align),
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return column;
	}

	/**
	 * Shows the given HTML lines one below the other in the given text colour.
	 */
	public static WebView createWebView(Context context, String id, String[] html, int color) {
		WebView web = new WebView(context);
		// A transparent background, so what lies behind the view shows through.
		web.setBackgroundColor(0);
		StringBuilder page = new StringBuilder();
		// Only the low 24 bits count, so alpha is dropped. For example, 0xff336699 gives #336699.
		page.append("<html><body style=\"margin:0;color:#")
				.append(String.format("%06x", color & 0xffffff)).append("\"><div id=\"")
				.append(id).append("\">");
		for (int i = 0; html != null && i < html.length; i++) {
			if (i > 0) {
				page.append("<br>");
			}
			// Null lines show as empty, still separated by <br>.
			page.append(html[i] != null ? html[i] : "");
		}
		page.append("</div></body></html>");
		// The page is built in memory and loaded as UTF-8 HTML.
		web.loadDataWithBaseURL(null, page.toString(), "text/html", "UTF-8", null);
		return web;
	}

	public static CheckBox createCheckBox(Context context, String label) {
		CheckBox box = new CheckBox(context);
		// A null label leaves the box without text.
		if (label != null) {
			box.setText(label);
		}
		return box;
	}

	public static RadioButton createRadioButton(Context context, String label) {
		RadioButton radio = new RadioButton(context);
		if (label != null) {
			radio.setText(label);
		}
		return radio;
	}

	public static Button createButton(Context context, String label) {
		Button button = new Button(context);
		// Unlike the check box and radio helpers, a null label is passed straight to setText.
		button.setText(label);
		return button;
	}

	/**
	 * A single line field with suggestions after a pause in typing.
	 */
	public static EditText createInputField(Context context, String text, String hint) {
		DelayedAutoCompleteTextView field = new DelayedAutoCompleteTextView(context);
		field.setSingleLine(true);
		field.setText(text);
		field.setHint(hint);
		return field;
	}

	public static EditText createEditText(Context context, String text, String hint) {
		EditText field = new EditText(context);
		field.setSingleLine(true);
		field.setText(text);
		field.setHint(hint);
		return field;
	}

	/**
	 * @param mode 2 numeric, bit 0x10000 password, bit 4 capitalised words
	 */
	public static EditText createEditTextWithInputType(Context context, String text, String hint, int mode) {
		EditText field = createEditText(context, text, hint);
		int type;
		// Only the low 16 bits choose the class. Numeric fields ignore the password and
		// capitalisation bits.
		if ((mode & 0xffff) == 2) {
			type = InputType.TYPE_CLASS_NUMBER;
		} else {
			type = InputType.TYPE_CLASS_TEXT;
			// The password and capitalised-words bits apply to text fields only and can be
			// combined.
			if ((mode & 0x10000) == 0x10000) {
				type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
			if ((mode & 4) == 4) {
				type |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			}
		}
		field.setInputType(type);
		return field;
	}

	/**
	 * @param maxLength the longest text the field takes, 0 or less for no limit
	 */
	public static EditText createEditTextWithLimit(Context context, String text, String hint, int mode, int maxLength) {
		EditText field = createEditTextWithInputType(context, text, hint, mode);
		if (maxLength > 0) {
			// Replaces the field's filters with the single length limit.
			field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		return field;
	}

	public static ProgressBar createProgressBar(Context context, int styleAttr) {
		// styleAttr is a theme attribute, such as android.R.attr.progressBarStyleSmall.
		return new ProgressBar(context, null, styleAttr);
	}

	public static ProgressBar createSmallProgressBar(Context context) {
		return createProgressBar(context, android.R.attr.progressBarStyleSmall);
	}

	public static ProgressBar createLargeProgressBar(Context context) {
		return createProgressBar(context, android.R.attr.progressBarStyleLarge);
	}

	public static ProgressBar createHorizontalProgressBar(Context context) {
		return createProgressBar(context, android.R.attr.progressBarStyleHorizontal);
	}
}
