package de.talnolor.android.livemap2.overlay;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import de.talnolor.android.detail.LocationLayerConfig;
import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.android.livemap2.MapView2;
import de.talnolor.android.overlay.OverlayBase;
import de.talnolor.android.overlay.TrafficLayer;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.Texts;

/**
 * A strip in the control bar with two switches: the live trains and the traffic situation.
 */
public class StationStripLayer extends OverlayBase implements View.OnClickListener {

	private final TrainsLayer trainsPanel;
	private final TrafficLayer trafficPanel;
	private ToggleButton trainsButton;
	private ToggleButton trafficButton;

	public StationStripLayer(LiveMapScreen screen, AppContext appContext, MapView2 mapView,
			TrainsLayer trainsPanel, TrafficLayer trafficPanel) {
		super(screen, appContext, mapView);
		this.trainsPanel = trainsPanel;
		this.trafficPanel = trafficPanel;
	}

	public void attachTo(ViewGroup controlBar) {
		LinearLayout strip = new LinearLayout(appContext.getContext());
		strip.setOrientation(LinearLayout.HORIZONTAL);
		trainsButton = createButton(strip, "LIVEMAP_TRAINS", trainsPanel.isEnabled());
		trafficButton = createButton(strip, "LIVEMAP_TRAFFIC", LocationLayerConfig.getInstance(appContext).getCurrentGroup() >= 0);
		controlBar.addView(strip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private ToggleButton createButton(LinearLayout strip, String textKey, boolean checked) {
		ToggleButton button = new ToggleButton(appContext.getContext());
		button.setTextOn(Texts.getText(textKey));
		button.setTextOff(Texts.getText(textKey));
		button.setChecked(checked);
		button.setOnClickListener(this);
		strip.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	@Override
	public void onClick(View v) {
		if (v == trainsButton) {
			trainsPanel.setEnabled(trainsButton.isChecked());
		} else if (v == trafficButton) {
			// group 0 shows the traffic situation of now, -1 none
			LocationLayerConfig.getInstance(appContext).setCurrentGroup(trafficButton.isChecked() ? 0 : -1);
			trafficPanel.refresh();
		}
	}
}
