/*
 * Shows a location's name in one text line that is added to a given overlay group and starts
 * hidden. attachTo must run first, since show and hide do nothing until the view exists.
 */
package de.talnolor.android.livemap2.overlay;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.android.livemap2.MapView2;
import de.talnolor.android.overlay.OverlayBase;
import de.talnolor.framework.AppContext;
import de.talnolor.main.Location2;

/**
 * A line of information about one location, in the flyout's additional area of the map.
 */
public class InfoLayer extends OverlayBase {

	private TextView infoView;

	public InfoLayer(LiveMapScreen screen, AppContext appContext, MapView2 mapView) {
		super(screen, appContext, mapView);
	}

	public void attachTo(ViewGroup mapOverlay) {
		infoView = new TextView(appContext.getContext());
		infoView.setVisibility(View.GONE);
		mapOverlay.addView(infoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void show(Location2 location) {
		// Without an attached view, or with a null location, the call is ignored and the line
		// keeps its current state.
		if (infoView != null && location != null) {
			infoView.setText(location.getName());
			infoView.setVisibility(View.VISIBLE);
		}
	}

	public boolean isVisible() {
		return infoView != null && infoView.getVisibility() == View.VISIBLE;
	}

	public void hide() {
		if (infoView != null)
			infoView.setVisibility(View.GONE);
	}

	@Override
	public void onHide() {
		// The line is hidden before the base marks the panel as not shown.
		hide();
		super.onHide();
	}
}
