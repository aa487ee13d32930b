package de.talnolor.android.livemap2;

import android.view.View;
import android.view.animation.Animation;

/**
 * At the end of the fly-out the content is taken off screen: GONE for top and bottom panels,
 * INVISIBLE for side panels, which keep their space.
 */
class FlyOutAnimationListener implements Animation.AnimationListener {
	final MapFlyout owner;

	FlyOutAnimationListener(MapFlyout flyout) {
		this.owner = flyout;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// INVISIBLE keeps the content's space in the layout, while GONE gives it up. The owner's
		// hidden flag chooses between them.
		owner.contentView.setVisibility(owner.hidden ? View.GONE : View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
