/*
 * Stands in for the support library's DrawerLayout (android.support.v4.widget), under the obfuscated
 * method names the app calls. A plain FrameLayout: its children with a start/end (left/right)
 * layout_gravity are drawers, hidden while closed and shown above the content while open; a touch on the
 * content closes an open drawer. The listener hears of every opening and closing.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Drawers open and close at once, with no animation and no edge swipe, so the listener hears
 * onDrawerSlide only once, with 1 or 0, where the support class reports each offset while the
 * drawer moves.
 */
public class DrawerLayout extends FrameLayout {
	public static final int LOCK_MODE_UNLOCKED = 0;
	public static final int LOCK_MODE_LOCKED_CLOSED = 1;
	public static final int LOCK_MODE_LOCKED_OPEN = 2;

	private DrawerListener listener;

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface DrawerListener {
		/** onDrawerSlide */
		void a(View drawerView, float slideOffset);

		/** onDrawerOpened */
		void a(View drawerView);

		/** onDrawerClosed */
		void b(View drawerView);
	}

	public void setDrawerListener(DrawerListener listener) {
		this.listener = listener;
	}

	/**
	 * Draws no shadow, unlike the support class, which draws the given drawable beside an open
	 * drawer.
	 */
	public void setDrawerShadow(int resId, int gravity) {
	}

	public void setDrawerLockMode(int lockMode) {
		setDrawerLockMode(lockMode, Gravity.LEFT);
		setDrawerLockMode(lockMode, Gravity.RIGHT);
	}

	/**
	 * Opens or closes the drawer once and stores no lock mode, where the support class keeps the
	 * mode and stops gestures from moving the drawer.
	 */
	public void setDrawerLockMode(int lockMode, int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null && lockMode == LOCK_MODE_LOCKED_CLOSED) {
			i(drawer);
		} else if (drawer != null && lockMode == LOCK_MODE_LOCKED_OPEN) {
			openDrawer(drawer);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int n = 0; n < getChildCount(); n++) {
			if (isDrawer(getChildAt(n))) {
				getChildAt(n).setVisibility(GONE);
			}
		}
	}

	/** isDrawerOpen */
	public boolean j(View drawer) {
		return drawer.getVisibility() == VISIBLE;
	}

	public boolean isDrawerOpen(int gravity) {
		View drawer = findDrawer(gravity);
		return drawer != null && j(drawer);
	}

	public void openDrawer(View drawer) {
		if (!j(drawer)) {
			drawer.setVisibility(VISIBLE);
			drawer.bringToFront();
			if (listener != null) {
				listener.a(drawer, 1f);
				listener.a(drawer);
			}
		}
	}

	public void openDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null) {
			openDrawer(drawer);
		}
	}

	/** closeDrawer */
	public void i(View drawer) {
		if (j(drawer)) {
			drawer.setVisibility(GONE);
			if (listener != null) {
				listener.a(drawer, 0f);
				listener.b(drawer);
			}
		}
	}

	public void closeDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null) {
			i(drawer);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			for (int n = 0; n < getChildCount(); n++) {
				View child = getChildAt(n);
				if (isDrawer(child) && j(child) && (event.getX() < child.getLeft() || event.getX() >= child.getRight())) {
					i(child);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(event);
	}

	private View findDrawer(int gravity) {
		int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		for (int n = 0; n < getChildCount(); n++) {
			View child = getChildAt(n);
			if (isDrawer(child) && absoluteGravity(child) == side) {
				return child;
			}
		}
		return null;
	}

	private boolean isDrawer(View child) {
		return absoluteGravity(child) == Gravity.LEFT || absoluteGravity(child) == Gravity.RIGHT;
	}

	private int absoluteGravity(View child) {
		int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
		return gravity == LayoutParams.UNSPECIFIED_GRAVITY ? 0
				: Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}
}
