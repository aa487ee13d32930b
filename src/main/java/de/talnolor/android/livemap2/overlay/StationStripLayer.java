/*
 * Builds a horizontal strip of two toggle buttons in the control bar and passes this panel's show,
 * hide and camera events on to a nested locations layer. The trains button switches the trains
 * panel at once. The layers button only opens the settings page; its checked state follows the
 * location layer config when that page reports a mode change, which also refreshes the traffic
 * panel.
 */
package de.talnolor.android.livemap2.overlay;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import de.talnolor.android.detail.LocationLayerConfig;
import de.talnolor.android.detail.TrafficSituationSettings;
import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.android.livemap2.MapView2;
import de.talnolor.android.overlay.OverlayBase;
import de.talnolor.android.overlay.TrafficLayer;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.Texts;

/**
 * A strip in the control bar of the mobility map with two switches: the live trains, and the
 * layers (traffic situation and location layers), which opens their settings. It also shows the
 * locations of the enabled location layers.
 */
public class StationStripLayer extends OverlayBase implements View.OnClickListener, ActionListener {

	private final TrainsLayer trainsPanel;
	private final TrafficLayer trafficPanel;
	private ToggleButton trainsButton;
	private ToggleButton trafficButton;
	private final TrainListLayer locations;

	public StationStripLayer(LiveMapScreen screen, AppContext appContext, MapView2 mapView,
			TrainsLayer trainsPanel, TrafficLayer trafficPanel) {
		super(screen, appContext, mapView);
		this.trainsPanel = trainsPanel;
		this.trafficPanel = trafficPanel;
		this.locations = new TrainListLayer(screen, appContext, mapView);
	}

	@Override
	public void onShow() {
		super.onShow();
		// This runs after the base marks the strip as shown, so the nested layer loads while its
		// owner counts as shown. onHide reverses the order.
		locations.onShow();
	}

	@Override
	public void onHide() {
		locations.onHide();
		super.onHide();
	}

	@Override
	public void moveTo(float zoom, float bearing, float tilt) {
		// Camera moves go only to the locations layer, and the base method is not called.
		locations.moveTo(zoom, bearing, tilt);
	}

	public void attachTo(ViewGroup controlBar) {
		LinearLayout strip = new LinearLayout(appContext.getContext());
		strip.setOrientation(LinearLayout.HORIZONTAL);
		trainsButton = createButton(strip, "LIVEMAP_TRAINS", trainsPanel.isEnabled());
		// The button is checked when the config's current group is zero or more, so a negative
		// group counts as no layer chosen.
		trafficButton = createButton(strip, "LIVEMAP_TRAFFIC", LocationLayerConfig.getInstance(appContext).getCurrentGroup() >= 0);
		controlBar.addView(strip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private ToggleButton createButton(LinearLayout strip, String textKey, boolean checked) {
		ToggleButton button = new ToggleButton(appContext.getContext());
		button.setTextOn(Texts.getText(textKey));
		button.setTextOff(Texts.getText(textKey));
		button.setChecked(checked);
		button.setOnClickListener(this);
		// A width of zero with weight 1 makes the two buttons share the strip's width equally.
		strip.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	@Override
	public void onClick(View v) {
		if (v == trainsButton) {
			// A ToggleButton has already flipped its checked state when the click listener runs,
			// so isChecked is the new wanted state.
			trainsPanel.setEnabled(trainsButton.isChecked());
		} else if (v == trafficButton) {
			// This undoes the automatic flip, so the button keeps showing the config state until
			// the settings page reports a change. The page is given the current zoom, cut to an
			// int.
			trafficButton.setChecked(!trafficButton.isChecked());
			appContext.getTalnolorApp().navigateInCurrentStack(new TrafficSituationSettings(appContext, screen, this, (int) mapView.getZoom()), screen, 7);
		}
	}

	/**
	 * A change on the layer settings: the traffic situation is drawn anew at once; the location
	 * layers are loaded anew when the map is shown again.
	 */
	@Override
	public void onCommand(Command cmd, TalnolorFragment page) {
		if (cmd == TrafficSituationSettings.MODE_CHANGED_EVENT) {
			trafficButton.setChecked(LocationLayerConfig.getInstance(appContext).getCurrentGroup() >= 0);
			trafficPanel.refresh();
		}
	}
}
