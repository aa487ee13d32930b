package de.talnolor.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import de.talnolor.android.livemap2.LiveMapScreen;

/**
 * A custom animation manager for sliding and aligning the panels correctly.
 */
public class SlideAnimation extends Animation {
	/**
	 * The view that has to be sized according to mdpc ratio.
	 */
	View target;
	/**
	 * The inset whose margins follow the size of the target.
	 */
	LiveMapScreen insets;
	/**
	 * The orientation of the device.
	 * @see Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT
	 */
	private final int orientation;
	/**
	 * Half the size of the action bar in pixels.
	 */
	private final int actionBarHeight;
	/**
	 * The size of the whole screen in pixels. Either it's the width (in landscape mode) or the height (otherwise).
	 */
	private final int screenSize;
	/**
	 * The size of the target when the animation starts.
	 */
	private final int startSize;
	/**
	 * The change in size of the target from when animation starts over the duration.
	 */
	private final int delta;

	/**
	 * Builds up a new animation manager for updating the panel proportionately into the container.
	 * @param target The panel to be modified.
	 * @param insets The inset whose margins follow the size of the target.
	 * @param mdpc The map part of the proportion.
	 * @param dpc The dashboard part of the proportion.
	 * @param orientation The current used orientation.
	 */
	public SlideAnimation(View target, LiveMapScreen insets, float mdpc, float dpc, int orientation) {
		super();
		// get arguments from caller
		this.target = target;
		this.insets = insets;
		this.orientation = orientation;
		// get the height of the action bar and halve it
		TypedArray attrs = target.getContext().getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		// The cast binds before the division, so the pixel size is truncated first and then
		// halved, e.g. 56.7px gives 56/2 = 28.
		this.actionBarHeight = (int) attrs.getDimension(0, 0)/2;
		attrs.recycle();
		// look for the screen size
		Display display = ((WindowManager) target.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// depending on the orientation, we take the width (landscape) or the height (otherwise)
		this.screenSize = orientation != Configuration.ORIENTATION_LANDSCAPE ? height : width;
		// we use the proportion of map/dashboard to split the screen
		int targetSize = (int) (this.screenSize*(mdpc/(mdpc+dpc)));
		// the animation starts from the current width in landscape mode, or the current height otherwise
		this.startSize = this.orientation == Configuration.ORIENTATION_LANDSCAPE ? target.getWidth() : target.getHeight();
		// the delta to animate equals to our new size minus the starting size
		this.delta = targetSize - this.startSize; 
	}
	
	
	/**
	 * Applies the animation of changing the size of the view (width or height depending on orientation) to the given transformation.
	 * Also calculates the size of the insets.
	 * @param interpolatedTime The current time of the animation playing. 0 means start of animation; 1 means end. 
	 */
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// look for the layout of the target and let the computations begin
		RelativeLayout.LayoutParams lpTarget = (RelativeLayout.LayoutParams) target.getLayoutParams();
		// Interpolates linearly from startSize toward startSize+delta as interpolatedTime goes
		// from 0 to 1.
		int newSize = (int) (this.startSize + this.delta*interpolatedTime);
		if(this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// when landscape, just update the width
			lpTarget.width = newSize;
			this.insets.setMargins(newSize, 0, 0, 0);
		} else {
			// otherwise update the height, reduced by half the action bar
			lpTarget.height = Math.max(0, newSize - this.actionBarHeight);
			// The insets start where the target ends, so they must follow the clamped height and
			// not newSize.
			this.insets.setMargins(0, lpTarget.height, 0, 0);
		}
		// apply the changes now
		target.setLayoutParams(lpTarget);
		// request a new layout so the changes take effect
		target.getParent().requestLayout();
	}
	
	/**
	 * Only indicates this animation will change the bounds of its viewing element.
	 */
	public boolean willChangeBounds() {
		return true;
	}
}
