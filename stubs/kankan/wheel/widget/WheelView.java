/*
 * Stands in for the android-wheel library's WheelView (kankan.wheel.widget), under the obfuscated name
 * d() for getCurrentItem: a column of its adapter's items around the current one, which a vertical drag
 * turns item by item; every change of the current item is told to the changing listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {
	private static final int VISIBLE_ITEMS = 5;
	private AbstractWheelTextAdapter adapter;
	private int current;
	private boolean cyclic;
	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
	private float lastY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		adapter = viewAdapter;
		showItems();
	}

	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;
		showItems();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	/** getCurrentItem */
	public int d() {
		return current;
	}

	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(count - 1, index));
		if (index != current) {
			int old = current;
			current = index;
			showItems();
			for (OnWheelChangedListener listener : listeners) {
				listener.onChanged(this, old, current);
			}
		}
	}

	private void showItems() {
		removeAllViews();
		int count = adapter == null ? 0 : adapter.getItemsCount();
		for (int n = current - VISIBLE_ITEMS / 2; count > 0 && n <= current + VISIBLE_ITEMS / 2; n++) {
			int index = cyclic ? (n % count + count) % count : n;
			boolean shown = index >= 0 && index < count;
			View item = adapter.getItem(shown ? index : 0, null, this);
			item.setVisibility(shown ? VISIBLE : INVISIBLE);
			item.setAlpha(n == current ? 1f : 0.4f);
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				float itemHeight = getChildCount() > 0 ? getHeight() / (float) getChildCount() : 0;
				int items = itemHeight > 0 ? (int) ((lastY - event.getY()) / itemHeight) : 0;
				if (items != 0) {
					lastY -= items * itemHeight;
					setCurrentItem(current + items);
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
