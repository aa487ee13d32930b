/*
 * Stands in for the support library's ViewPager (android.support.v4.view): the platform's own copy of it
 * in android-all (com.android.internal.widget.ViewPager) under the support name.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class ViewPager extends com.android.internal.widget.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnPageChangeListener extends com.android.internal.widget.ViewPager.OnPageChangeListener {
	}
}
