/*
 * Stands in for the android-wheel library's WheelView (kankan.wheel.widget) with the one member that the app
 * calls, d() (getCurrentItem). DateTimePickerDialog, whose wheels these are, is never constructed.
 */
package kankan.wheel.widget;

/**
 * d() always returns 0 here, unlike the library's selected item.
 */
public class WheelView {
	private int current;

	/** getCurrentItem */
	public int d() {
		return current;
	}
}
