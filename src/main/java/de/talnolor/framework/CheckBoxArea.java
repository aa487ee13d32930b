/*
 * Builds a list row holding one checkbox, with the label either drawn on the checkbox itself or,
 * when alignment is 1, in a separate text view (with an optional icon) before the checkbox. The
 * checked state lives in the checked field and is mirrored as "1" or "0" into the second slot of a
 * two-element String[] tag whose first slot is the caller's tag. Call build first, because it
 * creates the views and rebuildLayout assembles them. setKeyHandler must follow, because it
 * dereferences checkBox and stores the screen that onClick later uses to select this row's tab and
 * send okCommand.
 */
package de.talnolor.framework;

import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.ViewBuilder;
import de.talnolor.android.dbzugradarpv.R;

/**
 * ListItem to represent an area containing one checkbox where the checkbox can
 * be placed before or after the label
 */
public class CheckBoxArea extends ListItem implements View.OnClickListener {
	/**
	 * Recreated on every rebuildLayout, so listeners and enabled state from setKeyHandler apply
	 * only to the current instance; null until the first build.
	 */
	private CheckBox checkBox = null;

	/**
	 * Only assigned when alignment is 1; setTitles writes to it in that case, so build must have
	 * run first.
	 */
	private TextView textView = null;

	/**
	 * Shown left of the label, and only in the alignment 1 layout.
	 */
	private CachedImage icon = null;

	/**
	 * Screen given to setKeyHandler; onClick needs it to select the tab and dispatch okCommand.
	 */
	private TabbedScreen item = null;

	/**
	 * Survives rebuilds and is copied onto each new checkbox; kept equal to tag[1] ("1" when
	 * true).
	 */
	private boolean checked = false;

	/**
	 * Written by setInnerEnabled, read only in setKeyHandler, so a change shows after the next
	 * setKeyHandler call.
	 */
	private boolean enabled = true;

	/**
	 * 1 puts the label in its own text view before a text-less checkbox; any other value lets the
	 * checkbox carry the label.
	 */
	private int alignment = 0;

	private String label;

	public CheckBoxArea(AppContext host, String itemText, String itemStyle,
			String tag) {
		super(host, itemText);
		alignment = host.getTalnolorApp().getResources().getInteger(
				R.haf_alignCheckbox.DEFAULT);
		label = itemText;
		setSelection(itemStyle);
		// Slot 1 starts at "0" to match checked being false.
		setTag(new String[] { tag, "0" });

	}

	@Override
	public void setEnabledState(boolean enabled) {
		// Despite its name this sets the checked state; nothing happens when the value is
		// unchanged, so the tag is only rewritten on a real change.
		if (checked != enabled) {
			checked = enabled;
			String[] tags = (String[]) getTag();
			tags[1] = checked ? "1" : "0";
			setTag(tags);
			// Before build there is no checkbox; rebuildLayout later applies checked to the new
			// one.
			if (checkBox != null)
				checkBox.setChecked(checked);
		}
	}

	@Override
	public LinearLayout build(int itemIndex) {
		return build(itemIndex, false);
	}

	@Override
	public LinearLayout build(int itemIndex, boolean duplicateState) {
		rowLayout = null;
		// layoutId is reused as the id of the inner row and as the tab index in onClick.
		layoutId = itemIndex;

		// container des Eintrags
		outerLayout = new LinearLayout(host.getTalnolorApp());
		outerLayout.setGravity(Gravity.CENTER_VERTICAL);
		outerLayout.setId(itemIndex);
		if (this.getBackgroundRes() != 0)
			outerLayout.setBackgroundResource(this.getBackgroundRes());
		// With no separate inner container, innerLayout and outerLayout are the same object.
		innerLayout = outerLayout;

		rowLayout = new LinearLayout(host.getTalnolorApp());

		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setGravity(gravityLeft ? Gravity.LEFT : Gravity.RIGHT);
		rowLayout.setId(itemIndex);

		// Pfeile erzeugen
		leftArrow = new ImageView(host.getTalnolorApp());
		leftArrow.setBackgroundResource(getLeftIconRes());
		// leftArrow's visibility follows hasRightIcon() and rightArrow's follows hasLeftIcon().
		if (hasRightIcon())
			leftArrow.setVisibility(View.VISIBLE);
		else
			leftArrow.setVisibility(View.GONE);

		rightArrow = new ImageView(host.getTalnolorApp());
		rightArrow.setBackgroundResource(getRightIconRes());
		if (hasLeftIcon())
			rightArrow.setVisibility(View.VISIBLE);
		else
			rightArrow.setVisibility(View.GONE);

		// Assembles the children; rowLayout is the root handed back to the caller.
		rebuildLayout();

		return rowLayout;
	}

	/**
	 * fuellt die Enthaltenen Layout-Elemente nach den Einstellungen neu
	 * zusammen
	 */
	@Override
	protected void rebuildLayout() {
		// A no-op until build has created rowLayout.
		if (rowLayout != null) {
			// Every container is emptied first because Android refuses to add a view that still
			// has a parent, and these views are re-added below.
			rowLayout.removeAllViews();
			if (contentWrapper != null)
				contentWrapper.removeAllViews();
			innerLayout.removeAllViews();
			outerLayout.removeAllViews();

			LinearLayout topView;
			topView = new LinearLayout(host.getTalnolorApp());
			topView.setGravity(Gravity.CENTER_VERTICAL);
			topView.setId(layoutId);

			// add view with image and text
			if (alignment == 1) {
				textView = ViewBuilder.createTextViewWithSize(host.getContext(),
						label, null, true, getTextColor(), 10);
				if (icon != null) {
					ImageView imgView = new ImageView(host.getTalnolorApp());
					imgView.setImageBitmap(icon.getBitmap());
					imgView.setPadding(2, 0, 2, 0);
					topView.addView(imgView, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.FILL_PARENT));
				}
				topView.addView(textView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));

				checkBox = ViewBuilder.createCheckBox(host.getContext(), null);

			} else {
				checkBox = ViewBuilder.createCheckBox(host.getContext(), label);
			}

			// The checkbox is new on every rebuild, so the stored state has to be restored.
			checkBox.setChecked(checked);
			topView.addView(checkBox, new LinearLayout.LayoutParams(
					alignment == 1 ? LinearLayout.LayoutParams.WRAP_CONTENT
							: LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0));
			topView.setEnabled(false);

			// Width 0 with weight 1 makes the row take all remaining horizontal space in
			// outerLayout.
			outerLayout.addView(topView, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.FILL_PARENT, 1));

			// Without subItems the content is innerLayout itself. With subItems, innerLayout goes
			// before them when reverseOrder is set and after them otherwise; equalWeights splits
			// the width evenly, otherwise subItems wrap their content and innerLayout takes the
			// rest.
			if (subItems == null)
				contentWrapper = innerLayout;
			else {
				contentWrapper = new LinearLayout(host.getTalnolorApp());
				contentWrapper.setOrientation(LinearLayout.HORIZONTAL);

				contentWrapper.setBaselineAligned(false);
				if (equalWeights) {
					if (reverseOrder)
						contentWrapper.addView(innerLayout,
								new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT,
										LinearLayout.LayoutParams.FILL_PARENT,
										1));
					for (int btn = 0; btn < subItems.length; btn++)
						contentWrapper
								.addView(
										subItems[btn].build(0),
										new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.FILL_PARENT,
												LinearLayout.LayoutParams.FILL_PARENT,
												1));
					if (!reverseOrder)
						contentWrapper.addView(innerLayout,
								new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT,
										LinearLayout.LayoutParams.FILL_PARENT,
										1));
				} else {
					if (reverseOrder)
						contentWrapper.addView(innerLayout,
								new LinearLayout.LayoutParams(0,
										LinearLayout.LayoutParams.FILL_PARENT,
										1));
					for (int btn = 0; btn < subItems.length; btn++)
						contentWrapper
								.addView(
										subItems[btn].build(0),
										new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.WRAP_CONTENT,
												LinearLayout.LayoutParams.FILL_PARENT,
												0));
					if (!reverseOrder)
						contentWrapper.addView(innerLayout,
								new LinearLayout.LayoutParams(0,
										LinearLayout.LayoutParams.FILL_PARENT,
										1));
				}
			}

			// rowLayout is vertical, so leftArrow sits above the content and rightArrow below it.
			rowLayout
					.addView(leftArrow, 0,
							new LinearLayout.LayoutParams(
									isFillContent() ? LinearLayout.LayoutParams.FILL_PARENT
											: LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
			rowLayout
					.addView(
							contentWrapper,
							new LinearLayout.LayoutParams(
									isFillContent() ? LinearLayout.LayoutParams.FILL_PARENT
											: LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
			rowLayout
					.addView(
							rightArrow,
							new LinearLayout.LayoutParams(
									isFillContent() ? LinearLayout.LayoutParams.FILL_PARENT
											: LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void setKeyHandler(TabbedScreen item) {
		// Stored before anything else so that onClick can use it; checkBox must already exist from
		// build.
		this.item = item;
		super.setKeyHandler(item);

		checkBox.setOnClickListener(this);
		// A disabled item stays disabled; otherwise the checkbox is usable only while the screen
		// is not loading.
		if (enabled)
			checkBox.setEnabled(!item.isLoading());
		else
			checkBox.setEnabled(false);

		if (textView != null) {
			textView.setOnClickListener(this);
			if (enabled)
				textView.setEnabled(!item.isLoading());
			else
				textView.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		// A click on the label toggles the checkbox by hand, while the checkbox widget toggles
		// itself; any other view goes to the superclass and skips the state update.
		if (v == textView)
			checkBox.setChecked(!checkBox.isChecked());
		else if (v != checkBox) {
			super.onClick(v);
			return;
		}
		// tag[1] and checked are refreshed from the widget, then this row's tab is selected and
		// okCommand goes to the screen's menu listener.
		String[] tags = (String[]) getTag();
		tags[1] = checkBox.isChecked() ? "1" : "0";
		setTag(tags);
		checked = checkBox.isChecked();
		item.selectTab(layoutId);
		item.getMenuListener().onCommand(TabbedScreen.okCommand, item);
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public void setTitles(String[] titles) {
		super.setTitles(titles);
		// Only the first title is used, and it is written to whichever view currently shows the
		// label.
		label = titles[0];
		if (alignment == 1)
			textView.setText(label);
		else
			checkBox.setText(label);
	}

	@Override
	public String[] getTitles() {
		return new String[] { label };
	}

	@Override
	public void setInnerEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTextIcon(CachedImage image) {
		this.icon = image;
	}

	public void setAlignmentResource(int alignmentRes) {
		// Takes effect at the next rebuildLayout, since the current views are not rearranged here.
		alignment = host.getTalnolorApp().getResources().getInteger(alignmentRes);
	}
}
