/*
 * Builds a TabbedScreen's scrollable content area. It inflates haf_content_view as the screen's
 * contentView, wraps it in a ScrollView that fills its parent, and appends that ScrollView to
 * rootLayout.
 */
package de.talnolor.framework;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.talnolor.android.dbzugradarpv.R;

class ContentViewInflater implements Runnable {

	final TabbedScreen owner;

	ContentViewInflater(TabbedScreen owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		ScrollView scrollView = new ScrollView(owner.talnolorContext.getTalnolorApp());
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Inflating with a null root returns the layout's own root view, and the cast needs that
		// root to be a LinearLayout.
		owner.contentView = (LinearLayout) owner.talnolorContext.getTalnolorApp().getLayoutInflater()
				.inflate(R.layout.haf_content_view, null);
		scrollView.addView(owner.contentView);

		owner.rootLayout.addView(scrollView);
	}
}
