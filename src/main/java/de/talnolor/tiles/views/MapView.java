/*
 * Draws the tiles of the current zoom level that cover the view, then the overlays, on a canvas
 * whose origin is moved to the map's centre. Tiles come from a CompositeTileLayer created on the
 * first setTileSource call. MapController changes the scroll offset, and computeScroll steps it
 * while the Scroller animates. Touch events go to the pinch detector first, and to the gesture
 * detector only when no pinch is running.
 */
package de.talnolor.tiles.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import de.talnolor.framework.AppContext;
import de.talnolor.tiles.common.TileKey;
import de.talnolor.tiles.geo.GeoPoint;
import de.talnolor.tiles.layers.CompositeTileLayer;
import de.talnolor.tiles.layers.provider.TileProvider;
import de.talnolor.tiles.views.overlays.Overlay;
import de.talnolor.tiles.views.overlays.OverlayManager;

import java.util.List;

/**
 * View showing a tile pyramid. The scroll offset is the position of the view's centre in map
 * pixels of the current zoom level, with the origin at the map's centre.
 */
public class MapView extends View {

	private final AppContext appContext;
	private final MapController controller;
	private final OverlayManager overlayManager = new OverlayManager();
	private final TileProjection projection;
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private final Rect screenRect = new Rect();
	/**
	 * Null until setTileSource is called; until then onDraw draws nothing and both zoom limits
	 * fall back to minZoomLevel.
	 */
	private CompositeTileLayer tileLayer;
	private int zoomLevel;
	private int minZoomLevel;

	public MapView(Context context) {
		super(context);
		// The context passed in must be an AppContext, or this cast throws.
		this.appContext = (AppContext) context;
		this.projection = new TileProjection(this, 256);
		this.scroller = new Scroller(context);
		this.controller = new MapController(this);
		this.gestureDetector = new GestureDetector(context, new MapGestureListener(this));
		this.scaleDetector = new ScaleGestureDetector(context, new MapScaleListener(this));
	}

	public void setTileSource(TileProvider provider) {
		if (tileLayer == null)
			tileLayer = new CompositeTileLayer(appContext, provider, this);
		else
			tileLayer.setProvider(provider);
		// Clamps the current zoom into the new provider's range; setZoom does nothing if it
		// already fits.
		controller.setZoom(zoomLevel);
		postInvalidate();
	}

	public void setMinZoomLevel(int zoomLevel) {
		this.minZoomLevel = zoomLevel;
		if (this.zoomLevel < zoomLevel)
			controller.setZoom(zoomLevel);
	}

	public int getMinZoomLevel() {
		if (tileLayer == null)
			return minZoomLevel;
		return Math.max(minZoomLevel, tileLayer.getProvider().getMinZoom());
	}

	public int getMaxZoomLevel() {
		if (tileLayer == null)
			return minZoomLevel;
		// Never below the minimum, so the clamp in setZoom always has a valid range, even when a
		// provider's maximum is lower.
		return Math.max(getMinZoomLevel(), tileLayer.getProvider().getMaxZoom());
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * Sets the zoom level, keeping the point in the view's centre there.
	 */
	void setZoomLevel(int zoomLevel) {
		// Each level doubles the map, so the offset is scaled by 2^shift: offset (300,-100) at
		// zoom 3 becomes (1200,-400) at zoom 5 and (75,-25) at zoom 1.
		int shift = zoomLevel - this.zoomLevel;
		// a running animation is taken to its end first, so a zoom after animateTo keeps its target
		int x = scroller.isFinished() ? getScrollX() : scroller.getFinalX();
		int y = scroller.isFinished() ? getScrollY() : scroller.getFinalY();
		this.zoomLevel = zoomLevel;
		// Stopped after its final position is read, so computeScroll does not keep moving the view
		// with the old level's numbers.
		scroller.forceFinished(true);
		if (shift > 0)
			scrollTo(x << shift, y << shift);
		else
			scrollTo(x >> -shift, y >> -shift);
		postInvalidate();
	}

	public MapController getController() {
		return controller;
	}

	public OverlayManager getOverlayManager() {
		return overlayManager;
	}

	public List<Overlay> getOverlays() {
		return overlayManager;
	}

	public TileProjection getProjection() {
		return projection;
	}

	public Scroller getScroller() {
		return scroller;
	}

	/**
	 * @return the visible part of the map in map pixels, origin at the map's centre
	 */
	public Rect getScreenRect(Rect reuse) {
		Rect out = reuse == null ? new Rect() : reuse;
		int halfWidth = getWidth() / 2;
		int halfHeight = getHeight() / 2;
		// A 480x800 view scrolled to (100,50) sees left -140, top -350, right 340, bottom 450.
		out.set(getScrollX() - halfWidth, getScrollY() - halfHeight, getScrollX() + halfWidth, getScrollY() + halfHeight);
		return out;
	}

	public GeoPoint getMapCenter() {
		return projection.fromPixels(getWidth() / 2f, getHeight() / 2f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tileLayer == null)
			return;
		int tileSize = projection.getTileSize();
		// half converts between centre-origin pixels and corner-origin ones; count is the number
		// of tiles along each side, 2^zoom.
		int half = projection.mapSize(zoomLevel) / 2;
		int count = 1 << zoomLevel;
		Rect visible = getScreenRect(screenRect);

		canvas.save();
		// the canvas is already shifted by the scroll offset; this moves the map's centre to the
		// view's centre
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		// Adding half before dividing gives tile indices: with tileSize 256 and half 256, a
		// visible x range from -100 to 300 gives columns 156/256 = 0 to 556/256 = 2, and at zoom 1
		// the upper one is clamped to count - 1 = 1.
		int firstX = Math.max(0, (visible.left + half) / tileSize);
		int lastX = Math.min(count - 1, (visible.right + half) / tileSize);
		int firstY = Math.max(0, (visible.top + half) / tileSize);
		int lastY = Math.min(count - 1, (visible.bottom + half) / tileSize);
		for (int x = firstX; x <= lastX; x++) {
			for (int y = firstY; y <= lastY; y++) {
				// A tile that is not available yet comes back null, and its cell stays empty in
				// this frame.
				Drawable tile = tileLayer.getTile(new TileKey(zoomLevel, x, y));
				if (tile != null) {
					// Turns the tile index back into centre-origin pixels, the inverse of the
					// index computation above.
					int left = x * tileSize - half;
					int top = y * tileSize - half;
					tile.setBounds(left, top, left + tileSize, top + tileSize);
					tile.draw(canvas);
				}
			}
		}
		// Drawn before restore, so overlays get the same centre-origin translation as the tiles.
		overlayManager.draw(canvas, this);
		canvas.restore();
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset stays true while the animation runs; each step moves the view and
		// asks for a new frame, which calls computeScroll again.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event so it can follow the pointers; single-finger
		// gestures are ignored during a pinch. Returning true keeps the rest of the gesture coming
		// to this view.
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress())
			gestureDetector.onTouchEvent(event);
		return true;
	}
}
