/*
 * Stands in for the android-wheel library's OnWheelChangedListener (kankan.wheel.widget).
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
