package de.talnolor.framework;

import android.widget.LinearLayout;

import de.talnolor.android.ArrowView;
import de.talnolor.main.Location2;

/**
 * List item whose icon column shows an arrow pointing from the current position to a location;
 * the distance to it can be shown as the subtitle. Coordinates are micro degrees (X longitude,
 * Y latitude).
 */
public class DirectionArrowPanel extends ListItem {

	private final boolean arrowVisible;

	private final int alpha;

	private Location2 source = null;

	private boolean distanceVisible = false;

	public DirectionArrowPanel(AppContext host, CachedImage icon, String title, boolean arrowVisible, int alpha) {
		super(host, icon, title);
		this.arrowVisible = arrowVisible;
		this.alpha = alpha;
	}

	public void setLocationSource(Location2 source) {
		this.source = source;
		updateDistance();
	}

	public void setDistanceVisible(boolean visible) {
		distanceVisible = visible;
		updateDistance();
	}

	private void updateDistance() {
		double[] way = measure();
		// When the distance is hidden, or there is no position, the subtitle keeps its previous
		// text.
		if (distanceVisible && way != null) {
			int meters = (int) Math.round(way[1]);
			// Example: 999 m shows as 999m and 1234 m as 1.2km. The decimal sign follows the
			// default locale.
			setSubtitle(meters < 1000 ? meters + "m" : String.format("%.1f", Float.valueOf(meters / 1000.0f)) + "km");
		}
	}

	/**
	 * Bearing in degrees from north and distance in metres from the current position to the
	 * source, or null without a position or source.
	 */
	private double[] measure() {
		GpsLocationTracker tracker = GpsLocationTracker.getInstance(host);
		// A coordinate of exactly 0,0 counts as having no position.
		if (source == null || (tracker.getLatitudeE6() == 0 && tracker.getLongitudeE6() == 0)
				|| (source.getOriginX() == 0 && source.getOriginY() == 0)) {
			return null;
		}
		double lat1 = Math.toRadians(tracker.getLatitudeE6() / 1e6);
		double lat2 = Math.toRadians(source.getOriginY() / 1e6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((source.getOriginX() - tracker.getLongitudeE6()) / 1e6);

		// This is the initial great-circle bearing. atan2 gives -180 to 180, which is folded to 0
		// to 360 below, so -90 becomes 270.
		double bearing = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
				Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// This is the haversine distance with an earth radius of 6371 km.
		double distance = 6371000 * 2 * Math.asin(Math.sqrt(h));
		return new double[] { (bearing + 360) % 360, distance };
	}

	@Override
	protected void onBeforeLeftIcons() {
		double[] way = measure();
		// Without a position or source, no arrow is added.
		if (way != null) {
			ArrowView arrow = new ArrowView(host);
			arrow.setAlpha(alpha);
			arrow.setOrientation((float) way[0]);
			arrow.setArrowVisible(arrowVisible);
			leftIconsLayout.addView(arrow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
}
