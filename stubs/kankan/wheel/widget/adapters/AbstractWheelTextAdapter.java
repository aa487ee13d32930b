/*
 * Stands in for the android-wheel library's AbstractWheelTextAdapter (kankan.wheel.widget.adapters):
 * the items' count and texts that DateWheelAdapter gives and the text view layout that it extends.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
	/**
	 * Context is ignored here; the library keeps it.
	 */
	protected AbstractWheelTextAdapter(Context context) {
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	protected void configureTextView(TextView view) {
		view.setTextColor(Color.BLACK);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(24);
		view.setLines(1);
	}
}
