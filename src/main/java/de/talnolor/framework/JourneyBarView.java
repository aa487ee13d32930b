/*
 * Draws the journey bar of a JourneyOverviewArea by reading its package-visible parallel vectors
 * directly. Minute offsets are scaled to pixels, adjusted so sections neither overlap nor run past
 * the bar, and each section becomes a coloured line with its icon at the start. The height comes
 * from owner.barHeight, and the icon list must not be empty.
 */
package de.talnolor.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

class JourneyBarView extends View {
	final JourneyOverviewArea owner;
	JourneyBarView(JourneyOverviewArea owner, Context c) {
		super(c);
		this.owner = owner;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint p = new Paint();
		DisplayMetrics metrics=owner.host.getTalnolorApp().getResources().getDisplayMetrics();
		float density=metrics.density;
		p.setStrokeWidth(4.0f*density);
		// One icon width plus 4 px is held back so the last icon still fits; minutes map to pixels
		// as offset * width / scale, e.g. 30 min with width 600 and scale 120 gives 150 px.
		int width = getWidth() - getPaddingLeft() - getPaddingRight()
				- (owner.icons.elementAt(0).getWidth()+4);
		int realWidth = owner.endOffsets.elementAt(owner.endOffsets.size()-1).intValue()
				* width / owner.scale;
		int offsets[] = new int[owner.icons.size()+1];
		int lastEnd=0;
		for (int i = 0; i < owner.icons.size(); i++) {
			offsets[i] = owner.startOffsets.elementAt(i).intValue()
					* width / owner.scale;
			// The forward pass starts each section no earlier than the previous end and makes it
			// at least as wide as its own icon.
			if(lastEnd > offsets[i])
				offsets[i] = lastEnd;
			offsets[i+1] = owner.endOffsets.elementAt(i).intValue()
				* width / owner.scale;
			if(i+1 < owner.icons.size())
				offsets[i+1] = owner.startOffsets.elementAt(i+1).intValue()
					* width / owner.scale;
			// each section is at least as wide as its icon
			if(offsets[i+1] - offsets[i] < owner.icons.elementAt(i).getWidth())
				offsets[i+1] = offsets[i]+owner.icons.elementAt(i).getWidth();
			lastEnd = offsets[i+1];
		}
		// The backward pass caps offsets at the scaled end of the journey and pulls each earlier
		// offset at least one icon width to the left of its successor, e.g. realWidth 300 and icon
		// width 20 cap the last two offsets at 300 and 280.
		lastEnd = realWidth;
		for(int i=owner.icons.size(); i>= 0; i--) {
			if(offsets[i] > lastEnd)
				offsets[i] = lastEnd;
			lastEnd = offsets[i]-owner.icons.elementAt(0).getWidth();
		}
		// The backward pass can push offsets[0] below zero, so everything is shifted until the bar
		// starts at 0.
		int minx = -offsets[0];
		for(int i=0; i<=owner.icons.size(); i++)
			offsets[i]+=minx;
		int x = getPaddingLeft(), y = getPaddingTop();
		for (int i = 0; i < owner.icons.size(); i++) {
			p.setColor(owner.colors.elementAt(i).intValue());
			// Lines run through the vertical centre of the icon row, from icon centre to icon
			// centre.
			canvas.drawLine(x+offsets[i]+(owner.icons.elementAt(0).getWidth()+4)/2, y+(owner.icons.elementAt(0).getHeight()+4)/2,
					x+offsets[i+1]+(owner.icons.elementAt(0).getWidth()+4)/2, y+(owner.icons.elementAt(0).getHeight()+4)/2, p);
		}
		for (int i = 0; i < owner.icons.size(); i++) {
			// Icons are drawn after all lines so they sit on top; +2 matches the 4 px margin added
			// to the widths.
			canvas.drawBitmap(owner.icons.elementAt(i), x + offsets[i]+2, y+2, p);
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		int width = getMeasuredWidth();
		// Only the height is overridden; the width stays whatever the parent's spec gave.
		int height = getPaddingBottom() + getPaddingTop() + owner.barHeight;
		setMeasuredDimension(width, height);
	}
}
