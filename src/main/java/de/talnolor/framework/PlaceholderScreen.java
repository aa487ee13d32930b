/*
 * A TabbedScreen whose constructor only passes the context up, whose content view is null and
 * whose static layout query always returns 1.
 */
package de.talnolor.framework;

import android.view.View;

import de.talnolor.main.StationSelectListener;

public class PlaceholderScreen extends TabbedScreen {

	public PlaceholderScreen(AppContext c,
			TalnolorFragment pageInfo, StationSelectListener listener,
			int nameResource, boolean showFavBox) {
		super(c);
	}

	public static int updateCurrentLayout() {
		return 1;
	}

	@Override
	public View getContentView() {
		return null;
	}

}
