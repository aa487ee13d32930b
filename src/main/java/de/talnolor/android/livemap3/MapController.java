/*
 * Puts the map library behind the MapView2 interface: the class owns the MapView, creates it in
 * writeState, and keeps two hashtables that link each stop marker and its Location2 in both
 * directions, plus one that links polylines to their LiveMapRoute. Work on map objects is wrapped
 * in small Runnable tasks posted with runOnUiThread, which read and write the package-private
 * fields activeMarker, pendingUpdate and tileOverlays. addOverlay, zoomOnItem, centerOn and
 * restoreState all route through moveCamera, which counts updates in animationDepth; isMapReady
 * combines that count with mapReady to choose how CameraMoveTask applies an update. The a and b
 * overloads called back by the map turn markers, positions and camera data into MapCallback calls,
 * consulting the optional TrainOverlay first.
 */
package de.talnolor.android.livemap3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.a_2;
import com.google.android.gms.maps.b.t;
import com.google.android.gms.maps.b.u;
import com.google.android.gms.maps.b.z;
import com.google.android.gms.maps.b_2;

import de.talnolor.android.livemap.TrainProvider;
import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.android.livemap2.LiveMapRoute;
import de.talnolor.android.livemap2.MapCallback;
import de.talnolor.android.livemap2.MapView2;
import de.talnolor.android.overlay.TileSource;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.DialogContent;
import de.talnolor.framework.GpsLocationTracker;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.main.Location2;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class MapController implements com.google.android.gms.maps.h, com.google.android.gms.maps.i,
        com.google.android.gms.maps.j, com.google.android.gms.maps.k, com.google.android.gms.maps.l, MapView2
{
    /**
     * Each camera change goes to the TrainOverlay first. The listener then gets arg.c, arg.e_2 and
     * arg.d, the same fields saveState writes under the zoom, bearing and tilt keys.
     */
    @Override
    public void a(com.google.android.gms.maps.b.c arg) {
   		if (this.overlayHelper != null)
   			this.overlayHelper.onCameraChanged(arg);
   		if (this.listener != null) {
   			this.listener.moveTo(arg.c, arg.e_2, arg.d);
      }
    }

	@Override
	public DialogContent createLayer(AppContext application, TalnolorFragment frame) {
		LayerDialogContent fragment = null;		
		try { 
			com.google.android.gms.maps.r.a(application.getContext());
		} catch (Throwable e) { 
			fragment=new LayerDialogContent(this,frame);
		}  		
		return fragment;
	}

	@Override
	public float getZoom() {
		// Stays 0 while the view or its map object is not available.
		float zoom = 0F;
		if (mapView != null) {
			com.google.android.gms.maps.c map = mapView.a();
			if (map != null)
				zoom = map.a().c;
		}
		return zoom;
	}


    @Override
    public Point getScreenPoint(int lat, int lon) {
    	com.google.android.gms.maps.c map = this.mapView.a();
    	// A missing map object yields new Point(), that is (0, 0). E6 input such as 48137000 is
    	// divided down to 48.137 first.
    	return map == null ? new Point() : map.f().a(new com.google.android.gms.maps.b.k(lat / 1e6, lon / 1e6));
    }
    
    MapView mapView;
    
    /**
     * Set only by AddActiveMarkerTask and cleared only by RemoveActiveMarkerTask, both on the UI
     * thread. updateItem adds a marker only while this field is null.
     */
    com.google.android.gms.maps.b.o activeMarker;
  
    /**
     * Stop from the last accepted updateItem call; cancelPending resets it.
     */
    private Location2 pendingStop;
    
    /**
     * markerToStop and stopToMarker are kept in step: showItemImage adds to both, while removeItem
     * and clearMarkersAndPolylines remove from both. The string key is always getName() +
     * getSerialized() of the Location2.
     */
    private Hashtable<com.google.android.gms.maps.b.o, Location2> markerToStop = new Hashtable<com.google.android.gms.maps.b.o, Location2>();
    
    private Hashtable<String, com.google.android.gms.maps.b.o> stopToMarker = new Hashtable<String, com.google.android.gms.maps.b.o>();
    
    /**
     * Several polylines may map to one route. setItemListener adds them, and removeOverlayItem
     * drops every polyline whose route is equal.
     */
    private Hashtable<t, LiveMapRoute> polylineToSection = new Hashtable<t, LiveMapRoute>();
    
    /**
     * Only autoPan has an initialiser; the other three flags start false.
     */
    private boolean overlayEnabled, locationEnabled, trafficEnabled, autoPan = true;
    
    /**
     * Last marker passed to b(marker) or hideItem. The position callback a(latLng) clears it, and
     * getCurrentItem maps it back to a stop.
     */
    private com.google.android.gms.maps.b.o selectedMarker;
    
    private MapCallback listener;
    
    
    /**
     * the depth of animations (not interleaved)
     */
    int animationDepth = -1;
    
    /**
     * this flag indicates if the map view is ready
     */
    private boolean mapReady = AppHelper.busy;   
    
    /**
     * Update handed to the map together with this controller. The a() callback or the next
     * getSelection call sets it back to null.
     */
    a_2 pendingUpdate = null;
    
    /**
     * Created in setVisible or writeState only while overlays are enabled, so every use is
     * null-checked.
     */
    private TrainOverlay overlayHelper = null;
    
    /**
     * Filled by AddTileOverlayTask and keyed by TileSource; the show and hide tasks read it. A
     * second insert of the same source replaces the stored layer.
     */
    Hashtable<TileSource, z> tileOverlays = new Hashtable<TileSource, z>();

    public MapController(AppContext mapContext) {
        super();        
        this.activityContext = mapContext;
    }        
    
    /**
     * the application context that created this map view
     */
    AppContext activityContext;
    
    /**
     * Example: after one moveCamera from the initial -1 the depth is 0, so the result then depends
     * only on mapReady. dispose also sets the depth to 0.
     */
    final boolean isMapReady() {
    	return this.mapReady && this.animationDepth >= 0;
    }
    
    @Override
	public View getMapView() {
		return this.mapView;
	}
	
	@Override
	public void resume() {
		// mapView.b() runs before the TrainOverlay is started. This is also where a TrainOverlay
		// created before the map object existed gets started.
		if (this.mapView != null) {
			this.mapView.b();
		}
		if (this.overlayHelper != null)
			this.overlayHelper.start();
	}
	
	@Override
	public void dispose() {
		if (this.mapView != null) {
			// With the depth at 0, isMapReady depends on mapReady alone for any CameraMoveTask
			// that still runs.
			this.animationDepth = 0;
			com.google.android.gms.maps.c map = this.mapView.a();
			if (map != null)
				map.a(false);
			this.mapView.c();
			this.clearMarkersAndPolylines();
			if (this.overlayHelper != null)
				this.overlayHelper.stop();			
		}
	}
	
    /**
     * Calls a() on every stop marker and polyline before emptying the three tables. cancelPending
     * then clears pendingStop and, if an active marker exists, posts its removal. This method runs
     * directly from dispose and through ClearMarkersTask from updateLayout.
     */
    final void clearMarkersAndPolylines() {    	
    	for (com.google.android.gms.maps.b.o obj : this.markerToStop.keySet()) {
    		obj.a();
    	}	
    	this.markerToStop.clear();
    	this.stopToMarker.clear();
    	for (t line : this.polylineToSection.keySet()) {
    		line.a();
    	}	
    	this.polylineToSection.clear();	
    	
    	this.cancelPending();
       
    }
    
    @Override
	public ItemSnapshot[] getSelections() {
    	ItemSnapshot[] selections = null;
        if (this.mapView != null) {
	        com.google.android.gms.maps.c map = this.mapView.a();
	        if (map != null) {
	        	// Two snapshots are returned, built from bounds.c and then bounds.b. The cast
	        	// truncates, so 13.4049999 becomes 13404999. The result is null while the view or
	        	// map object is missing.
	        	com.google.android.gms.maps.b.l bounds = map.f().a().f;
	        	//--- talnolor works by way of rounded positions in e6!
	        	selections = new ItemSnapshot[] {new ItemSnapshot((int) (bounds.c.b*1e6), (int) (bounds.c.c*1e6),0,null,null), new ItemSnapshot((int) (bounds.b.b*1e6), (int) (bounds.b.c*1e6),0,null,null)};
	        }
        }
        return selections;
    }

    @Override
	public boolean isReady() {    	
        return false;
    }    
    
    @Override
    public void setMode(int mode) {
        if (this.mapView != null) {
            com.google.android.gms.maps.c map = this.mapView.a();
            if (map != null) {
                // Modes 0, 1 and 2 are passed on as 1, 4 and 0. Any other mode is ignored and
                // nothing is passed to the map.
                if (mode == 0) {
                    map.a(1);
                }
                else if (mode == 1) {
                    map.a(4);
                }
                else if (mode == 2) {
                    map.a(0);
                }
            }
        }
    }
    
    @Override
    public ItemSnapshot getSelection()
    {
    	ItemSnapshot selection = null;
    	
    	if (this.mapView != null)
    	{
    		com.google.android.gms.maps.c map = this.mapView.a();
    		if (map != null)
    		{
    			// A queued pendingUpdate is first handed to map.a and cleared, so the position is
    			// read after that update. saveState with freeze reaches this code through
    			// getSelection.
    			if (this.pendingUpdate != null) {
    				map.a(this.pendingUpdate);
    				this.pendingUpdate=null;
    			}
    			com.google.android.gms.maps.b.c proj = map.a();
    	    	//--- talnolor works by way of rounded positions in e6!
    	    	selection =new ItemSnapshot((int) (proj.b.b*1e6), (int) (proj.b.c*1e6), 0, null, null);
    		}
    	}
    	return selection;
    }
    
    @Override
    public void removeItem(Location2 location) {
    	// Uses the same name + serialized key as showItemImage; an unknown stop is ignored.
    	com.google.android.gms.maps.b.o marker = this.stopToMarker.get(location.getName() + location.getSerialized());
    	if (marker != null)
    	{
    		marker.a();
    		this.stopToMarker.remove(location.getName() + location.getSerialized());
    		this.markerToStop.remove(marker);
    	}
    	
    	
    }
    
    @Override
    public void removeOverlayItem(LiveMapRoute route)
    {
    	// Matching keys are collected first, because removing from the Hashtable while iterating
    	// its entry set would make the fail-fast iterator throw.
    	Vector<t> toRemove = new Vector<t>();
    	for (Map.Entry<t, LiveMapRoute> line : this.polylineToSection.entrySet())
    	{
    		if (line.getValue().equals(route)) {
    			line.getKey().a();
    			toRemove.add(line.getKey());
    		}
    	}
    	for (t obj : toRemove)
    	{
    		this.polylineToSection.remove(obj);
    	}
    	
    	toRemove.clear();
    }

    @Override
	public Location2 getCurrentItem() {    	
    	// Null when nothing is selected or when the selected marker has no stop entry, for example
    	// activeMarker.
    	return this.selectedMarker == null ? null : this.markerToStop.get(this.selectedMarker);
	}

	@Override
	public void hideItem(Location2 location) {
		if (location != null) {
			com.google.android.gms.maps.b.o marker = this.stopToMarker.get(location.getName() + location.getSerialized());    	
	    	if (marker != null) {
	    		this.selectedMarker = marker;
	    		// With autoPan the marker's own c() is called; otherwise the listener is told
	    		// about the selection instead.
	    		if (this.isAutoPan())
	    			this.selectedMarker.c();
	    		else if (this.listener != null)
	        		this.listener.onItemSelected(location, true);
	    	}
		}
	}

	@Override
	public void refresh() {		
		 if (this.mapView != null) {
		        com.google.android.gms.maps.c map = this.mapView.a();
		        if (map != null)
		        	map.b(b_2.b());		
		 }
		
	}

	@Override
	public void reset() {
		if (this.mapView != null) {
	        com.google.android.gms.maps.c map = this.mapView.a();
	        if (map != null)
	        	map.b(b_2.a());		
		}
		
	}

	public boolean isAutoPan() {		
		return this.autoPan;
	}

	@Override
	public boolean hasItems() {		
		// hasItems and setAnimated share locationEnabled, and the flag has no other effect in this
		// class.
		return this.locationEnabled;
	}
	
	@Override
	public void setAnimated(boolean visible) {
		this.locationEnabled = visible;
	}

	@Override
	public void setTouchEnabled(boolean visible) {
		if (this.overlayHelper != null)
			this.overlayHelper.setPaused(visible);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		if (this.mapView != null) {
	        com.google.android.gms.maps.c map = this.mapView.a();
	        if (map != null) {
	        	map.a(left, top, right, bottom);
	        }
		}
		
	}

	@Override
	public boolean hasOverlays() {		
		return this.trafficEnabled;
	}

	@Override
	public void setLocked(boolean traffic) {
		// The value is forwarded to the TrainOverlay, when present, and stored for hasOverlays.
		if (this.overlayHelper != null)
			this.overlayHelper.updateSelectedMarker(traffic);
		this.trafficEnabled=traffic;		
	}

	@Override
	public void updateItem(Location2 pendingItem) {
		// A new active marker is posted only while none exists and the map object is available; a
		// null item is ignored. activeMarker itself is assigned only once the posted task has run.
		if (this.mapView != null && this.mapView.a() != null && pendingItem != null && this.activeMarker == null)
		{
			this.activityContext.getTalnolorApp().runOnUiThread(new AddActiveMarkerTask(this, pendingItem));
			this.pendingStop = pendingItem;					
		}
	}

	@Override
	public void cancelPending() {
		this.pendingStop = null;		
		// Removal is posted to the UI thread, and RemoveActiveMarkerTask clears the field there.
		if (this.activeMarker != null) { 						
			this.activityContext.getTalnolorApp().runOnUiThread(new RemoveActiveMarkerTask(this));			
		}
	}
	
	@Override
	public void addOverlay(int latE6sw, int lonE6sw, int latE6ne,
            int lonE6ne, View controls) {
		// A missing view or map object drops the request. A view with no width yet retries the fit
		// from CameraFitLayoutListener after layout.
		if (this.mapView != null) {
			com.google.android.gms.maps.c map = this.mapView.a();
			if (map != null) {
				//--- requires that layout has been done
				if (this.mapView.getWidth() <= 0)
					this.mapView.getViewTreeObserver().addOnGlobalLayoutListener(new CameraFitLayoutListener(this,latE6sw, lonE6sw, latE6ne, lonE6ne, controls));
				else {
				    //--- should consider view offset
					a_2 cameraUp = b_2.a(new com.google.android.gms.maps.b.l(new com.google.android.gms.maps.b.k(latE6sw / 1e6,lonE6sw / 1e6), new com.google.android.gms.maps.b.k(latE6ne / 1e6, lonE6ne / 1e6)), this.mapView.getWidth() - controls.getHeight(), this.mapView.getHeight() - controls.getHeight() * 3 / 2, 0);
					this.moveCamera(cameraUp, false);
				}
			}
		}
		
	}   
    
	/**
	 * Posts the update for the UI thread and counts it in animationDepth at once, before the task
	 * runs. A null update or a missing map object is dropped without being counted.
	 */
	private void moveCamera(final a_2 update, final boolean animate) 
	{
		if (this.mapView != null) {
			final com.google.android.gms.maps.c map = this.mapView.a();
			if (map != null && update != null)
			{
				this.activityContext.getTalnolorApp().runOnUiThread(new CameraMoveTask(this, animate, update, map));
				this.animationDepth++;
			}
		}
	}
    
    @Override
    public void showItem(Location2 location, boolean visible) {
    	if (location != null) {
			com.google.android.gms.maps.b.o marker = this.stopToMarker.get(location.getName() + location.getSerialized());
	    	if (marker != null) {
	    		marker.a(visible);
	    	}
		}
	}
    
    
    @Override
    public void zoomOnItem(Location2 stop, float zoom, boolean animated) {
    	if (this.mapView != null) {
			com.google.android.gms.maps.c map = this.mapView.a();
			if (map != null) {
				// getOriginY gives the first coordinate and getOriginX the second, both in E6.
				a_2 update =b_2.a(new com.google.android.gms.maps.b.k(stop.getOriginY() / 1e6, stop.getOriginX() / 1e6), zoom);
				this.moveCamera(update, animated);
			}
		}
    	
    }

    @Override
    public void zoomTo(int lat, int lon, float zoom, boolean animated) {
    	// Wraps the E6 pair in a Location2 with a null name and defers to zoomOnItem.
    	this.zoomOnItem(new Location2(null, lon, lat), zoom, animated);
    }
   
	@Override
    public void centerOn (Location2 location)
    {
		if (this.mapView != null) {
			com.google.android.gms.maps.c map = this.mapView.a();
			if (map != null) {
				a_2 cameraUp = b_2.a(new com.google.android.gms.maps.b.k(location.getOriginY() / 1e6,location.getOriginX() / 1e6));
				this.moveCamera(cameraUp, false);
			}
		}
    }
       
	@Override
	public void setVisible(boolean locations) {
	
		this.overlayEnabled = locations;
		// Disabling stops and drops the TrainOverlay. Enabling creates one only when
		// AppHelper.busy is true and none exists, and starts it only if the map object is already
		// there; otherwise resume starts it later.
		if (!locations && this.overlayHelper != null) {			
			this.overlayHelper.stop(); //--- remove the train markers
			this.overlayHelper = null;
		}
		if (locations && this.overlayHelper == null && AppHelper.busy) {
			this.overlayHelper = new TrainOverlay(this, this.activityContext);
			//--- in some cases the view is not yet initalized
			if (this.mapView != null && this.mapView.a() != null)
				this.overlayHelper.start();

		}	
	}
    
    /**
     * camera animation callback: drops the pending camera update
     */
    @Override
	public void a() {
    	this.pendingUpdate=null;
    	
    }

    /**
     * the other camera animation callback, nothing to do here
     */
    @Override
    public void b() {
    }
    
    @Override
    public void writeState(Bundle state) {
	    com.google.android.gms.maps.n options = new com.google.android.gms.maps.n();
	    	    
	    options.c(false);
	    
		// Each call assigns a new MapView, and state is passed straight to its a(Bundle).
		this.mapView = new MapView(this.activityContext.getContext(),options);
								
		this.mapView.a(state);		
		
		com.google.android.gms.maps.c map = this.mapView.a();
    	if (map !=null) {    		
    		map.a(1);
    		map.e().a(false);
    		map.e().b(false);
    		
    		// The casts pick one overload of map.a per listener interface. This class implements
    		// all of them, so an uncast call would be ambiguous.
    		map.a((com.google.android.gms.maps.j)this);
    		map.a((com.google.android.gms.maps.i)this);
    		map.a((com.google.android.gms.maps.l)this);
    		map.a((com.google.android.gms.maps.k)this);
    	}
    	// Recreates the TrainOverlay when overlays were enabled before the view existed. It is not
    	// started here; resume does that.
    	if (this.overlayEnabled && this.overlayHelper == null) {
    		this.overlayHelper = new TrainOverlay(this, this.activityContext);
    	}
		
	}
    
    @Override
    public void setInteractive(boolean interactive)
    {
    	this.autoPan=interactive;
    }

	 @Override
	 public Bundle saveState(boolean freeze) {		
		 Bundle outState = new Bundle();
		 if (this.mapView != null) {					
				
				com.google.android.gms.maps.c map = this.mapView.a();
				if (map != null) {					
					com.google.android.gms.maps.b.c proj = map.a();
					// These keys are shared with restoreState and setBoundsWithPadding: proj.c,
					// proj.e_2 and proj.d go under zoom, bearing and tilt.
					outState.putDouble("hafascameraposlatitude", proj.b.b);
					outState.putDouble("hafascameraposlongitude", proj.b.c);
					outState.putFloat("hafascameraposzoom",proj.c);
					outState.putFloat("hafascameraposbearing",proj.e_2);
					outState.putFloat("hafascamerapostilt",proj.d);
					outState.putInt("hafascameraposmaptype",map.b());
					// With freeze, TrainProvider also receives the position from getSelection,
					// which applies any pendingUpdate first. It then gets the floats in the order
					// zoom, tilt, bearing, each truncated, so zoom 14.7 is stored as 14.
					if (freeze) {
						TrainProvider.getInstance(this.activityContext).storeCameraPosition(this.getSelection(), (int) proj.c, (int) proj.d, (int) proj.e_2);
					}
	    		}
		 }			
		return outState;		
	 }

	@Override
	public void setBoundsWithPadding(int lat, int lon, int padding, int zoom, int tilt) {
		if (this.mapView != null) {
			com.google.android.gms.maps.c map = this.mapView.a();
			if (map != null) {
				//--- convert into bundle for current setup
				Bundle state = new Bundle();
 				// lat and lon arrive in E6, so 52520000 becomes 52.52. padding is stored under the
 				// zoom key, zoom under bearing and tilt under tilt, then restoreState applies the
 				// bundle.
 				state.putDouble("hafascameraposlatitude", (double) lat / 1e6D);
				state.putDouble("hafascameraposlongitude", (double) lon / 1e6D);
				state.putFloat("hafascameraposzoom", padding);
				state.putFloat("hafascameraposbearing", zoom);
				state.putFloat("hafascamerapostilt", tilt);
				state.putInt("hafascameraposmaptype", map.b());
				this.restoreState(state);
			}
		}
		
	}

	 @Override
	 public void restoreState(Bundle inState) {
	    	if (inState != null && this.mapView != null) {
				
				
				com.google.android.gms.maps.c map = this.mapView.a();				
				if (map != null) {					
					com.google.android.gms.maps.b.c proj = map.a();
				 
					// Each key falls back to the current camera value, so a bundle without the
					// tilt key keeps the present tilt.
					double latitude = inState.getDouble("hafascameraposlatitude", proj.b.b);
					double longitude = inState.getDouble("hafascameraposlongitude", proj.b.c);
					float zoom = inState.getFloat("hafascameraposzoom", proj.c);
					float bearing = inState.getFloat("hafascameraposbearing", proj.e_2);
					float tilt = inState.getFloat("hafascamerapostilt", proj.d);
					int mapType = inState.getInt("hafascameraposmaptype", map.b());
					
					// The decrement offsets the increment moveCamera makes, so a restore leaves
					// animationDepth where it was.
					this.animationDepth--;
					this.moveCamera(b_2.a(new com.google.android.gms.maps.b.c(new com.google.android.gms.maps.b.k(latitude, longitude), zoom, tilt, bearing)), false);
					map.a(mapType);					
					
				}
	    	}
	 }

    public MapCallback getListener() {
		return listener;
	}

	@Override
	public void setListener(MapCallback listener) {
		this.listener = listener;
	}

	@Override
	public void setItemListener(LiveMapRoute section) {
    	if (this.mapView != null) {
	        com.google.android.gms.maps.c map = this.mapView.a();
	        if (map != null) {
	        	Context ctx = this.activityContext.getTalnolorApp();
	        	float scale = ctx.getResources().getDisplayMetrics().density;
	        	ItemSnapshot[] geolocations = section.getStops();
	        	u line = null;
	        	// Widths scale with display density, so 7 and 5 become 21 and 15 px at density 3.
	        	// The black middle line runs through every point.
	        	u middle = new u().a(7 * scale).a(true).a(Color.BLACK);
	        	middle.b(0.1F);
	        	// intensity holds the last non-zero colour. After the first point, a zoomLevel of
	        	// 0 never starts a segment, so the current colour continues.
	        	int intensity=0;
	        	
	        	//--- a new coloured segment starts wherever the colour changes
	        	for (int i=0,a = geolocations.length; i < a; i++) {
	        		// Example with colours 0x00FF00, 0, 0x00FF00, 0xFF0000: point 0 opens a green
	        		// line and points 1 and 2 extend it. Point 3 extends the green line to itself,
	        		// adds it, and opens a red line that also starts at point 3.
	        		if (i == 0 || (geolocations[i].zoomLevel != 0 && geolocations[i].zoomLevel != intensity)) {
	        			//--- connect the previous segment to this point
	        			if (line != null)
	        				line.a(new com.google.android.gms.maps.b.k(geolocations[i].getWidth() / 1e6, geolocations[i].getHeight() / 1e6));
	        			// At i == 0 there is no previous line to add yet.
	        			if (i > 0)
	        				this.polylineToSection.put(map.a(line), section);
	        			// OR-ing in 0xFF000000 makes the colour fully opaque, so a first point
	        			// with zoomLevel 0 gives opaque black.
	        			line = new u().a(5 * scale).a(true).a(0xFF000000 | geolocations[i].zoomLevel);
	        			if (geolocations[i].zoomLevel != 0)
	        				intensity = geolocations[i].zoomLevel;
	        			line.b(0.2F);        			
	        		} 		
	    			// getWidth supplies the first coordinate and getHeight the second, both in E6.
	    			line.a(new com.google.android.gms.maps.b.k(geolocations[i].getWidth() / 1e6, geolocations[i].getHeight() / 1e6));
	    			middle.a(new com.google.android.gms.maps.b.k(geolocations[i].getWidth() / 1e6, geolocations[i].getHeight() / 1e6));
	        	}
		       	// The last coloured line and then the middle line are added only if there was at
		       	// least one point; an empty stop array adds nothing.
		       	if (line != null) {
		    		
		    	  this.polylineToSection.put(map.a(line), section);
		    	  this.polylineToSection.put(map.a(middle), section);
		        }	
		    }
    	}
		
	}

	/**
	 * this method adds a geolocation with a bitmap icon to the view
	 */
	@Override
	public void showItemImage(final Location2 location, Bitmap image, boolean cancelable) {
		if (this.mapView != null) {
	        com.google.android.gms.maps.c map = this.mapView.a();
	        // A stop already present under its name + serialized key is not added again.
	        if (map != null && !this.stopToMarker.containsKey(location.getName() + location.getSerialized())) {
	        	com.google.android.gms.maps.b.k myLatLng = new com.google.android.gms.maps.b.k(location.getOriginY() / 1e6, location.getOriginX() / 1e6);
    			// With a bitmap and a priority other than 2 or 3, the value after 0.5f is 0.5F;
    			// otherwise it is 1.0F. A null image is passed on as null.
    			com.google.android.gms.maps.b.p options = new com.google.android.gms.maps.b.p().a(myLatLng).a(location.getName()).a(image != null ? com.google.android.gms.maps.b.b.a(image) : null).a(0.5f, image != null && location.getPriority() != 3 && location.getPriority() != 2 ? 0.5F : 1.0F).a(true);
    		    com.google.android.gms.maps.b.o marker = map.a(options);
    		    this.markerToStop.put(marker, location);
    		    this.stopToMarker.put(location.getName() + location.getSerialized(), marker);
	        }
	        
	        
		}
    	
    	
	}

	/**
	 * marker callback: reports the stop or the train of the marker to the listener
	 */
	@Override
	public void a(com.google.android.gms.maps.b.o marker) {
		// A stop marker takes precedence: getTrainIdForMarker is asked only when markerToStop has
		// no entry, and a null text shows nothing.
		if (this.listener != null) {
			Location2 location = this.markerToStop.get(marker);
			if (location != null)
				this.listener.onItemSelected(location, true);
			else if (this.overlayHelper != null) {
				String trainInfo = this.overlayHelper.getTrainIdForMarker(marker);
				if (trainInfo != null) this.listener.showMessage(trainInfo);
				
			}

		}
		
	}

	@Override
	public boolean b(com.google.android.gms.maps.b.o marker) {
		// Both branches record the marker and return !autoPan. Only when the TrainOverlay does not
		// claim the marker and autoPan is off does a stop marker produce onItemSelected(item,
		// false) followed by onItemRemoved(item).
		if (this.overlayHelper == null || !this.overlayHelper.selectMarker(marker)) {
			this.selectedMarker = marker;
			if (!this.autoPan && this.listener != null) {
				Location2 item = this.markerToStop.get(marker);
	    		if (item != null)
	        		this.listener.onItemSelected(item, false);
	    		if (item != null)
	    			this.listener.onItemRemoved(item);
			}
	    	return this.autoPan ? false : true;
		}
		else {
			this.selectedMarker = marker;
			return	!this.autoPan;
		}
		
    }
	
	@Override
	public void a(com.google.android.gms.maps.b.k latLng) {
		 // Whether a marker was selected is captured before it is cleared, so a call that only
		 // clears a selection is never turned into a scrollBy.
		 boolean isSelection = this.selectedMarker != null;
		 if (this.selectedMarker != null) {
        	this.selectedMarker = null;
        	if (!this.autoPan && this.listener != null) {
        		this.listener.onStop();
        	}
         }
        // The TrainOverlay may consume the position first. Otherwise it goes to scrollBy in E6, so
        // 52.52 becomes 52520000.
        if (this.overlayHelper == null || !this.overlayHelper.selectPosition(latLng, isSelection)) {
	        if (this.listener != null && !isSelection) {
	        	this.listener.scrollBy((int) (latLng.b*1e6f), (int) (latLng.c*1e6f));	
	        }
        }
	}

	@Override
	public ItemSnapshot getLastSelection() {		
		ItemSnapshot result = null;
    	if (this.mapView != null) {
	        com.google.android.gms.maps.c map = this.mapView.a();
	        if (map != null) {
	        	// map.a(true) is called whenever map.c() is false, before map.d() is read.
	        	if (!map.c()) 
	        		map.a(true);
	        	Location current = map.d();
				if (current != null)
					result = new ItemSnapshot((int) (current.getLatitude()*1e6), (int) (current.getLongitude()*1e6),0,null,null);
				else {
					//-- fall back to the last position known to the tracker
	    			GpsLocationTracker tracker = GpsLocationTracker.getInstance(this.activityContext);
	    			
    				// A 0,0 position counts as no fix. The tracker is asked for its last known
    				// position and read again, and if both values are still 0 the result stays
    				// null.
    				if (tracker.getLatitudeE6() == 0 && tracker.getLongitudeE6() == 0 )
    					tracker.requestLastKnown();
    				int longC = tracker.getLongitudeE6();
    				int latC = tracker.getLatitudeE6();
    				if (longC != 0 || latC != 0)
    					result = new ItemSnapshot(latC, longC,0,null,null);
	    		}
	        }
	    	
    	}		
	    return result;
	}
	

    
    @Override
    public String getTitle(AppContext context) { 
  	    // The map services' licence text, shown as legal notices, is returned while the services
  	    // are usable (no map session layer is needed); otherwise the title is null.
  	    return this.createLayer(context,null)   == null  ? com.google.android.gms.common.b.b(context.getContext()) : null;
    }

    @Override
    public boolean containsItem(Location2 location) {
		
		com.google.android.gms.maps.c map = this.mapView.a();
		// The stop's E6 position is converted and tested against the bounds, read through the same
		// path getSelections uses.
		return map == null ? false : map.f().a().f.a(new com.google.android.gms.maps.b.k(location.getOriginY() / 1e6, location.getOriginX() / 1e6));
	}

	@Override
	public void updateLayout() {
		// Clearing runs on the UI thread through ClearMarkersTask, which calls
		// clearMarkersAndPolylines.
		this.activityContext.getTalnolorApp().runOnUiThread(new ClearMarkersTask(this));
	}
	
	@Override
	public void pause() {
		if (this.mapView != null) {
	        com.google.android.gms.maps.c map = this.mapView.a();
	        if (map != null) {
	        	com.google.android.gms.maps.b.c proj = map.a();
	        	map.b(b_2.a(new com.google.android.gms.maps.b.c(proj.b, proj.c, 0.0F, 0.0F)));
		    }
		}
		
	}
	
	@Override
	public void insertLayer(TileSource overlay, int pos) {
		// The provider takes its tile size from the source. Adding the layer is posted to the UI
		// thread, so tileOverlays gets its entry only when that task runs.
		TalnolorTileProvider provider = new TalnolorTileProvider(this, overlay.getTileWidth(), overlay.getTileHeight(), overlay);
		this.activityContext.getTalnolorApp().runOnUiThread(new AddTileOverlayTask(this, overlay, provider, pos));
    }

	@Override
	public void removeLayer(TileSource type) {		
		// removeLayer and addLayer post tasks that call a() or b() on the stored layer; neither
		// deletes the tileOverlays entry.
		this.activityContext.getTalnolorApp().runOnUiThread(new HideTileOverlayTask(this, type));
	}
    
	@Override
	public void addLayer(TileSource type) {
		this.activityContext.getTalnolorApp().runOnUiThread(new ShowTileOverlayTask(this, type));
	}

	@Override
	public boolean isAnimating() {
		return true;
	}

	@Override
	public void invalidate() {
		if (this.mapView != null)
			this.mapView.d();	
		
	}

	@Override
	public void loadState(Bundle state) {
		// loadState, invalidate and recycle pass straight to the MapView and do nothing before
		// writeState has created it.
		if (this.mapView != null)
			this.mapView.b(state);
		
	}

	@Override
	public void recycle() {
		if (this.mapView != null)
			this.mapView.e();	
		
	}
}
