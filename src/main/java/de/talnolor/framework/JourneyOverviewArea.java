/*
 * Turns a JourneySections connection into parallel lists of icon, colour and start and end
 * minutes, all measured from the first section's start, for JourneyBarView to draw. Consecutive
 * type-1 sections with the same mode merge into one entry, and type-3 sections are dropped when
 * below a configured threshold. build and rebuildLayout place the bar view in the same row, arrow
 * and subItem layout that other list items use.
 */
package de.talnolor.framework;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.JourneySections;

import java.util.Vector;

/** This list item displays a bar representing the sections of a journey */
public class JourneyOverviewArea extends ListItem {
	private JourneySections connection;
	/**
	 * Index i in all four vectors describes the same drawn section.
	 */
	Vector<Bitmap> icons;
	Vector<Integer> colors, startOffsets, endOffsets;
	/**
	 * Minutes spanning the bar width; kept at least 1 because JourneyBarView divides by it.
	 */
	int scale;
	/**
	 * Height of the product image plus 4 px, matching the 2 px icon margin on each side in
	 * JourneyBarView.
	 */
	int barHeight;

	public JourneyOverviewArea(AppContext host, JourneySections connection, int scale) {
		super(host, "");
		barHeight = new CachedImage(host, "haf_products", "fuss", true).getHeight()+4;

		this.connection = connection;
		this.scale = Math.max(scale, 1);

		// Example: a first start of 08:15 and a section from 08:40 to 09:05 give offsets 25 and
		// 50.
		int startMinutes = TalnolorDateTime.fromDateAndHhmm(connection.getDayOffset(),
				connection.getTimeMinutes(0)).getMinutes();

		int startOffset, endOffset;
		icons = new Vector<Bitmap>();
		startOffsets = new Vector<Integer>();
		endOffsets = new Vector<Integer>();
		colors = new Vector<Integer>();
		for (int i = 0; i < connection.getSize(); i++) {
			startOffset = TalnolorDateTime.fromDateAndHhmm(connection
					.getDayOffset(), connection.getTimeMinutes(i)).getMinutes() - startMinutes;
			endOffset = TalnolorDateTime.fromDateAndHhmm(connection
					.getDayOffset(), connection.getTimeValue(i)).getMinutes() - startMinutes;
			
			// In the merge, a mode of 0 on the first section counts as 1 while the following modes
			// are compared unchanged. Each absorbed section advances i, so the outer loop skips
			// it, and its end becomes the entry's end.
			if(connection.getType2(i) == 1) {
				// consecutive sections of type 1 with the same mode are merged into one
				int mode = connection.getMode(i);
				if(mode == 0)
					mode = 1;
				
				while(i+1 < connection.getSize() && connection.getType2(i+1) == 1) {
					if(connection.getMode(i+1) != mode)
						break;
					i++;
					endOffset = TalnolorDateTime.fromDateAndHhmm(connection
							.getDayOffset(), connection.getTimeValue(i)).getMinutes() - startMinutes;
				}
			}
			else if(connection.getType2(i) == 3) {
				// The configuration value is parsed on every type-3 section; a non-numeric value
				// throws NumberFormatException out of the constructor, since this sits outside the
				// try.
				if(host.getController().hasKey("OVERVIEW_TRANSFER_MIN_DURATION_TO_SHOW")) {
					int secs = Integer.parseInt(host.getController().getConfig("OVERVIEW_TRANSFER_MIN_DURATION_TO_SHOW"));
					if(connection.getTrackNumber(i) < secs)
						continue;
				}
			}
			// A failing lookup is printed and that section is simply missing from the bar, while
			// the vectors stay aligned.
			try {
				// Forces full alpha so the segment line is always opaque, whatever alpha the
				// product color carries. Looked up first, so a failing lookup adds no entry.
				int n=TalnolorUtils.productColorOf(host, connection, i)|0xFF000000;
				icons.addElement(TalnolorUtils.productImage(host, connection, i, true).getBitmap());
				startOffsets.addElement(Integer.valueOf(startOffset));
				endOffsets.addElement(Integer.valueOf(endOffset));
				colors.addElement(Integer.valueOf(n));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public LinearLayout build(int itemIndex) {
		return build(itemIndex, false);
	}

	@Override
	public LinearLayout build(int itemIndex, boolean duplicateState) {
		rowLayout = null;
		layoutId = itemIndex;

		// container des Eintrags
		outerLayout = new LinearLayout(host.getTalnolorApp());
		outerLayout.setGravity(Gravity.CENTER_VERTICAL);
		outerLayout.setId(itemIndex);
		innerLayout = outerLayout;

		rowLayout = new LinearLayout(host.getTalnolorApp());

		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setGravity(gravityLeft ? Gravity.LEFT : Gravity.RIGHT);
		rowLayout.setId(itemIndex);

		// Lets the inner and row layouts show the parent's pressed and selected states.
		if (duplicateState) {
			innerLayout.setDuplicateParentStateEnabled(true);
			rowLayout.setDuplicateParentStateEnabled(true);
		}

		// Pfeile erzeugen
		leftArrow = new ImageView(host.getTalnolorApp());
		leftArrow.setBackgroundResource(getLeftIconRes());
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

		rebuildLayout();

		return rowLayout;
	}

	/**
	 * fuellt die Enthaltenen Layout-Elemente nach den Einstellungen neu
	 * zusammen
	 */
	@Override
	protected void rebuildLayout() {
		if (rowLayout != null) {
			rowLayout.removeAllViews();
			if (contentWrapper != null)
				contentWrapper.removeAllViews();
			innerLayout.removeAllViews();
			outerLayout.removeAllViews();

			View topView;
			// A new bar view is created on each rebuild, and the item's background goes onto the
			// bar itself rather than the outer layout.
			topView = new JourneyBarView(this, host.getTalnolorApp());
			topView.setDuplicateParentStateEnabled(true);
			topView.setId(layoutId);
			if (getBackgroundRes() != 0)
				topView.setBackgroundResource(getBackgroundRes());

			// Width 0 with weight 1 lets the bar take all horizontal space in outerLayout.
			outerLayout.addView(topView, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.FILL_PARENT, 1));

			// subItems are arranged as in other list items: innerLayout goes before them with
			// reverseOrder and after them otherwise, and equalWeights decides between equal widths
			// and wrap plus remainder.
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

			// rowLayout is vertical, so the arrows end up above and below the bar.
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

}
