/*
 * Builds the ordered array of ItemSnapshot points that the live map draws for a route; each point
 * carries coordinates, a title and styling values, and the point where a leg starts carries that
 * leg's colour in zoomLevel. The points come from one of three sources: a JSON list of x/y pairs,
 * a whole journey or one of its sections (stopover and span data are fetched on demand), or a
 * single section drawn only from its bounds. The journey constructor works in two passes. It first
 * counts the points it needs, then allocates the array and fills it, so both passes must follow
 * the same rules. Instances compare equal by journey identity, section index and reverse flag,
 * never by their points.
 */
package de.talnolor.android.livemap2;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.JourneyListModel;
import de.talnolor.framework.ListItem;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.HciTripConnection;
import de.talnolor.main.JourneyConnection;
import de.talnolor.main.JourneySections;
import de.talnolor.main.Location2;
import de.talnolor.main.RouteSet;
import de.talnolor.main.StopoverInfoScreen;
import de.talnolor.main.TrainInfoBuilder;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LiveMapRoute {
	/**
	 * Points in drawing order; null until a constructor fills it, and still null if the JSON
	 * constructor reads neither an object nor an array.
	 */
	private ItemSnapshot[] stops = null;
	private JourneySections route;
	private int routeIndex;
	private boolean reverse;
	/**
	 * For each section, the slot in stops of the point just before that section's points; one slot
	 * per section when which is -1, otherwise a single slot.
	 */
	private int stopIndexes[] = null;
	
	/**
	 * Sets only the fields used by equals and hashCode; stops and stopIndexes stay null.
	 */
	LiveMapRoute(JourneySections route, int routeIndex, boolean reverse) {
		this.route = route;
		this.routeIndex = routeIndex;
		this.reverse = reverse;
	}
	
	/**
	 * Accepts either an object whose "stops" array holds x/y objects or a bare array of [x, y]
	 * pairs, and passes y before x, as the other constructors pass path[1] before path[0]. Each
	 * point's zoomLevel gets the route colour resource. With no journey and index 0, any two
	 * instances built here compare equal.
	 */
	public LiveMapRoute(JSONTokener tokener, AppContext talnolorContext) throws JSONException {
		Object obj = tokener.nextValue();
		if(obj instanceof JSONObject) {
			JSONArray points = ((JSONObject)obj).getJSONArray("stops");
			int count = points.length();
			stops = new ItemSnapshot[count];
			for(int p = 0; p < count; p++) {
				JSONObject point = points.getJSONObject(p);
				int x = point.getInt("x");
				int y = point.getInt("y");
				stops[p] = new ItemSnapshot(y,x,0,null,null);
				stops[p].zoomLevel = talnolorContext.getTalnolorApp().getResources().getColor(R.color.haf_livemaproute);
			}
		}
		else if(obj instanceof JSONArray) {
			JSONArray points = (JSONArray)obj;
			int count = points.length();
			stops = new ItemSnapshot[count];
			for(int p = 0; p < count; p++) {
				JSONArray point = points.getJSONArray(p);
				int x = point.getInt(0);
				int y = point.getInt(1);
				stops[p] = new ItemSnapshot(y,x,0,null,null);
				stops[p].zoomLevel = talnolorContext.getTalnolorApp().getResources().getColor(R.color.haf_livemaproute);
			}
		}
	}
	
	/**
	 * Builds points for every section when which is -1, or otherwise for section which alone. The
	 * delegated call stores justStations as the reverse flag, and that flag later picks how the
	 * leading point is titled.
	 */
	public LiveMapRoute(RouteSet cf, JourneySections journey, HttpRequestTask screen, int which, boolean justStations, boolean dontLoadPaths, AppContext talnolorContext, TalnolorFragment talnolorApp, LiveMapScreen liveMapView) {
		this(journey, which, justStations);
		
		// liveBahn decides whether span lists from findRgPoints replace the per-stop paths of
		// sections whose getType2 is not 1.
		boolean liveBahn = talnolorContext.getController().hasRealtimeServer();
		Location2 sourceStation = new Location2();
		sourceStation.setType(2);
		Location2 destinationStation = new Location2();
		destinationStation.setType(1);
		
		int points = 0;
		int pointsCount = journey.getSize();
		this.stopIndexes = new int[which==-1?pointsCount:1];

		// first and last bound the main section loop; a type-1 section at either end is taken out
		// of that loop and handled by the head or tail block.
		int first = 1;
		int last = pointsCount - 1; 
		// Type-1 head: reserves its priority count of bound points, or 2 (start and arrival) when
		// priority is 0; otherwise the head stays in the loop and one point is reserved for the
		// leading marker.
		if(which == 0 || which == -1) {
			if(journey.getType2(0) == 1) {
				points = journey.getPriority(0);
				if(points == 0) points = 2;
			} else {
				first = 0;
				points++;
			}
		}
		// Type-1 tail, only with more than one section: reserves priority - 1 points, or 1 when
		// priority is 0, to match the tail block; e.g. priority 4 gives bounds 1 to 3.
		if(which == -1 || which == pointsCount - 1) {
			if(journey.getType2(pointsCount - 1) == 1 && pointsCount > 1) {
				last--;
				int priority = journey.getPriority(pointsCount - 1);
				if(priority == 0) priority = 1;
				else priority--;
				points += priority;
			}
		}

		// nötige punkte zählen
		if(!justStations && journey.isLive() && !(journey instanceof JourneyListModel)) {
			for(int n = first; n <= last; n++) {
				if(which != -1 && which != n) continue;
				if(liveBahn && journey.getType2(n) != 1) {
					StopoverInfoScreen stopoverScreen = new StopoverInfoScreen(talnolorContext, journey, cf, null);
					stopoverScreen.setSuppressErrors(true);
					if(journey.getSpanList(n, justStations) == null) {
						// Missing spans are fetched and stored on the journey, so the fill pass
						// reads the same list.
						journey.setSpans(stopoverScreen.findRgPoints(talnolorApp, screen, n, justStations), n);
					}
					if(journey.getSpanList(n, justStations) != null) {
						// A span section yields spanEnd - spanStart points: the fill writes
						// indices spanStart+1 to spanEnd-1 plus the arrival marker, e.g. start 3,
						// end 7 gives 3 + 1 = 4; an empty span still reserves one.
						points += journey.getSpanEnd(n) - journey.getSpanStart(n); 
						if(journey.getSpanEnd(n) - journey.getSpanStart(n) == 0) points++;
					}
				}
				if(journey.getSpanList(n, justStations) != null) continue;
				
				if(which != -1 && which != n) continue;
	
				// This filter test must stay identical to the one that builds paths2 in the fill
				// pass.
				for(int i = 0; i < journey.getDistance(n); i++) {
					if(!talnolorContext.getController().isFilterEnabled() || (journey.findIndex(n, i, false, false) != -1 || journey.findIndex(n, i, false, true) != -1)) points++;
				}
				points++; // sp (station point)
			}
		} else {
			for(int n = first; n <= last; n++) {
				Vector<ListItem> stops2 = null;
				
				if(which != -1 && which != n) continue;
	
				// Stops come, in order of preference, from data already loaded, from the list
				// model, or from a stopover request; type-1 sections get none.
				if(journey.hasStops(n) && journey.getPaths(n) != null || journey.getType2(n) == 1) {
					stops2 = journey.getType2(n) != 1 ? journey.getStops(n) : null;
				} else if(journey instanceof JourneyListModel) {
					((JourneyListModel)journey).loadStops(talnolorContext);
					stops2 = journey.getStops(n);
				} else {
					StopoverInfoScreen stopoverScreen = new StopoverInfoScreen(talnolorContext, journey, cf, null);
					stopoverScreen.setSuppressErrors(true);
					stopoverScreen.requestStopover(talnolorApp, screen, n);
					stops2 = journey.getStops(n);
				}
				
				// punkte in spans berücksichtigen
				if(liveBahn && journey.getType2(n) != 1) {
					StopoverInfoScreen stopoverScreen2 = new StopoverInfoScreen(talnolorContext, journey, cf, null);
					stopoverScreen2.setSuppressErrors(true);
					if(journey.getSpanList(n, justStations) == null) {
						journey.setSpans(stopoverScreen2.findRgPoints(talnolorApp, screen, n, justStations), n);
					}
					if(journey.getSpanList(n, justStations) != null) {
						// A span list of size s reserves s - 1 points, matching the justStations
						// fill range 1 to s-1.
						points += journey.getSpanList(n, justStations).size() - 1;
					}
				}
				if(journey.getSpanList(n, justStations) != null) continue;
				
				Vector<int[]> paths2 = journey.getPaths(n);
				
				if(stops2 != null && paths2 != null) {
					// With justStations the range is 1 to size-2, otherwise getArrTime to
					// getDepTime inclusive; e.g. 2 and 5 count up to four non-null paths.
					for(int p = justStations?1:journey.getArrTime(n); p < (justStations?paths2.size()-1:journey.getDepTime(n)+1); p++) {
						if(paths2.get(p) != null) points++;
					}
					points++; // sp (station point)
				} else 
					points++;
			}
		}

		// A single non-head section still needs the leading marker written by the else branch
		// below.
		if(which != 0 && which != -1) points++;
		
		// punkte installieren
		stops = new ItemSnapshot[points];
		// p is the next free slot; after each p++, stops[p-1] is the point just written.
		int p = 0;
		
		// p starts at 0, so stops[0] gets the source-station icon and departure label; the point
		// at p-1 after the loop gets the destination icon and arrival.
		if(first == 1 && (which == 0 || which == -1)) {
			int priority = journey.getPriority(0);
				
			if(priority == 0) {
				// simple strecke
				int[] path = journey.getPath(0); // abfahrt
				stops[p++] = new ItemSnapshot(path[1],path[0],2,null,"");
				// anchorX holds the section's getType2 value elsewhere; this section is type 1,
				// hence the literal.
				stops[p-1].anchorX = 1;
				
				int[] range = journey.getRange(0); // ankunft
				stops[p++] = new ItemSnapshot(range[1],range[0],1,null,"");
				stops[p-1].anchorX = 1;
			}
	
			for(int i = 0; i < priority; i++) {
				int[] bounds = journey.getBounds(0,i);
				stops[p++] = new ItemSnapshot(bounds[1],bounds[0],2,null,"");
				stops[p-1].anchorX = 1;
			}
			stops[0].icon = TalnolorUtils.stationImage(talnolorContext, sourceStation).getBitmap(); 
			stops[0].title = journey.getTimeLabel(0);
			stops[p-1].icon = TalnolorUtils.stationImage(talnolorContext, destinationStation).getBitmap();
			stops[p-1].title = journey.getArrival(0);
			stops[0].zoomLevel = TalnolorUtils.productColorOf(talnolorContext, journey, 0);
		} else {
			// Leading marker at stops[0]; the branch taken follows the reverse field, which holds
			// justStations here.
			int[] path;
			String title = "";
			if(!reverse) {
				path = journey.getPath(0); // abfahrt
				title = journey.getTimeLabel(0); 
			} else {
				// erster punkt des pfades, sonst abfahrt des abschnitts
				if(journey.getPaths(which).get(0) != null) 
					path = (int[]) journey.getPaths(which).get(0);
				else 
					path = journey.getPath(which);
				// The title is element 0 of the first stop's tag; any failure while reading it
				// leaves the title empty.
				try {
					Vector<?> tag = (Vector<?>)((ListItem) journey.getStops(which).elementAt(0)).getTag();
					String at = (String)tag.elementAt(0);
					title = at;
				} catch(Exception e) {}
			}
			stops[0] = new ItemSnapshot(path[1],path[0],1,null,title);
			stops[0].style = journey.getAddedTime(0);
			stops[0].anchorY = 0;
			stops[0].index = journey.getTimeMinutes(0);
			stops[0].anchorX = journey.getType2(0);
			stops[0].zoomLevel = TalnolorUtils.productColorOf(talnolorContext, journey, 0);
			stops[0].icon = TalnolorUtils.stationImage(talnolorContext, destinationStation).getBitmap(); 
			p = 1;
		}
		
		for(int n = first; n <= last; n++) {
			// index des abschnittsbeginns merken
			if(n != which && which != -1) continue;
			// Records the slot of the point this section starts from.
			stopIndexes[which==-1?n:0] = p - 1;

			// wenn eine strecke gezeichnet wird...
			int from = 0, to = 0;
			Vector<int[]> paths2 = null;
			Vector<ListItem> stops2 = null; 
			// Same test as in the counting pass, so both passes take a section's points from the
			// same source.
			if(!justStations && journey.isLive() && !(journey instanceof JourneyListModel)) {
				// Keeps only the line-path slices that pass the filter, exactly as counted above.
				paths2 = new Vector<int[]>();
				// am linienpfad vorbeiarbeiten und pfad notieren
				for(int i = 0; i < journey.getDistance(n); i++) {
					if(!talnolorContext.getController().isFilterEnabled() || (journey.findIndex(n, i, false, false) != -1 || journey.findIndex(n, i, false, true) != -1)) 
						paths2.addElement(journey.getSlice(n, i));
				}
				stops2 = TrainInfoBuilder.buildRows(talnolorContext, journey, n);
				from = 0;
				to = stops2.size();
			} else {
				paths2 = journey.getPaths(n);
				stops2 = journey.getStops(n);

				if(justStations && stops2 != null) {
					from = 1;
					to = stops2.size();
				} else {
					from = journey.getArrTime(n);
					to = journey.getDepTime(n) + 1;
				}
			}
			// With spans, the span list replaces the paths, and stop rows with no time in tag
			// element 2 are dropped, so that rows are used up in order as labelled points appear.
			if(liveBahn && journey.getSpanList(n, justStations) != null && journey.getType2(n) != 1) {
				paths2 = journey.getSpanList(n, justStations);
				
				// nur halte mit zeitangabe behalten
				for(Iterator<ListItem> it = stops2.iterator(); it.hasNext();) {
					ListItem item = it.next();
					if(((TalnolorDateTime)((Vector<?>)item.getTag()).elementAt(2)) == null) it.remove();
				}

				from = justStations?1:journey.getSpanStart(n)+1;
				to = justStations?paths2.size():journey.getSpanEnd(n);
			}

			// spans auslesen 
			int type = journey.getType2(n);
			if(liveBahn && journey.getSpanList(n, justStations) != null && journey.getType2(n) != 1) {
				// index des ersten halts in stops2
				int arrTime = justStations?1:((journey instanceof JourneyConnection || journey instanceof HciTripConnection)?0:journey.getArrTime(n)); 
				// position nach dem zuletzt beschrifteten punkt
				int labeled = p;
				
				// A span point takes a label from the next stop row while rows remain and either
				// its third value is 1 or it is last in range; title, style, anchorY and index
				// come from tag elements 0, 1, 4 and 5.
				for(int n2 = from; paths2 != null && n2 < to; n2++) {
					int path[] = paths2.get(n2);
					if(path != null) {
						stops[p++] = new ItemSnapshot(path[1],path[0],1,null,"");
						if(stops2.size() > arrTime && (path.length > 2 && path[2] == 1 || n2 == to - 1)) {
							ListItem item = stops2.get(arrTime++);
							stops[p-1].title = (String)((Vector<?>)item.getTag()).elementAt(0);
							stops[p-1].style = (Integer)((Vector<?>)item.getTag()).elementAt(1);
							stops[p-1].anchorY = (Integer)((Vector<?>)item.getTag()).elementAt(4);
							stops[p-1].index = (Integer)((Vector<?>)item.getTag()).elementAt(5);
							stops[p-1].anchorX = type;
							// Colours the previous labelled point, or for the first label the
							// point before the section, then moves the marker to this point.
							stops[labeled-1].zoomLevel = TalnolorUtils.productColorOf(talnolorContext, journey, n);
							labeled = p;
						}
					}
				}
				// Colours the last labelled point too, so the stretch after it carries this
				// section's colour.
				stops[labeled-1].zoomLevel = TalnolorUtils.productColorOf(talnolorContext, journey, n);
			} else {
				// paths zeichnen
				for(int n2 = from; paths2 != null && n2 < to; n2++) {
					int path[] = paths2.get(n2);
					if(path != null) {
						ListItem item = stops2.get(n2);
						stops[p++] = new ItemSnapshot(path[1],path[0],1,null,(String)((Vector<?>)item.getTag()).elementAt(0));
						stops[p-1].style = (Integer)((Vector<?>)item.getTag()).elementAt(1);
						stops[p-1].anchorY = (Integer)((Vector<?>)item.getTag()).elementAt(4);
						stops[p-1].index = (Integer)((Vector<?>)item.getTag()).elementAt(5);
						stops[p-1].anchorX = type;
						stops[p-2].zoomLevel = TalnolorUtils.productColorOf(talnolorContext, journey, n);
					}
				}
			}
			
			// finalen marker (ankunft) setzen
			int range[] = journey.getRange(n);
			
			// && binds tighter than ||: the arrival marker is added when justStations is off and a
			// range exists, or when there are no paths or the last path is null.
			if(!justStations && range != null || paths2 == null || paths2.get(paths2.size()-1) == null) {
				stops[p++] = new ItemSnapshot(range[1],range[0],1,null,journey.getArrival(n));
				stops[p-1].style = journey.getSurcharge(n);
				stops[p-1].anchorX = type;
				stops[p-2].zoomLevel = TalnolorUtils.productColorOf(talnolorContext, journey, n);
				stops[p-1].anchorY = n;
				stops[p-1].index = journey.getTimeValue(n);
			}
			// Whatever point ends the section gets the destination-station icon.
			stops[p-1].icon = TalnolorUtils.stationImage(talnolorContext, destinationStation).getBitmap();
		}
		
		// und nun noch das letzte teilstück
		if(last == pointsCount - 2 && (which == -1 || which == pointsCount - 1)) {
			stopIndexes[which==-1?pointsCount-1:0] = p - 1;
			int walkStart = p;

			int priority = journey.getPriority(pointsCount - 1);
			
			if(priority == 0) {
				// simple strecke
				int[] range = journey.getRange(pointsCount - 1); // ankunft
				stops[p++] = new ItemSnapshot(range[1],range[0],1,null,journey.getArrival(pointsCount - 1));
				stops[p-1].anchorX = 1;
			}
	
			for(int i = 1; i < priority; i++) {
				int[] bounds = journey.getBounds(pointsCount - 1,i);
				stops[p++] = new ItemSnapshot(bounds[1],bounds[0],2,null,"");
				stops[p-1].anchorX = 1;
			}
			// Colours the point the tail starts from; the array's last slot gets the
			// source-station icon and the arrival title.
			stops[walkStart-1].zoomLevel = TalnolorUtils.productColorOf(talnolorContext, journey, pointsCount - 1);
			stops[points-1].icon = TalnolorUtils.stationImage(talnolorContext, sourceStation).getBitmap(); 
			stops[points-1].title = journey.getArrival(pointsCount - 1);
		}
	}

	/**
	 * Builds one section from its bounds only: two points (path start and range end) when priority
	 * is 0, otherwise one point per bound. At each end a nonzero getAddedTime (start) or
	 * getSurcharge (end) gives third value 1 and the destination icon, zero gives 2 and the source
	 * icon. reverse is false here.
	 */
	public LiveMapRoute(RouteSet cf, JourneySections journey, int which, AppContext talnolorContext, LiveMapScreen liveMapView) {
		this(journey, which, false);
		
		Location2 sourceStation = new Location2();
		sourceStation.setType(2);
		Location2 destinationStation = new Location2();
		destinationStation.setType(1);

		int priority = journey.getPriority(which);
		int sa = journey.getAddedTime(which);
		int se = journey.getSurcharge(which);
		
		if(priority == 0) {
			// simple strecke
			this.stops = new ItemSnapshot[2];
			
			int[] path = journey.getPath(which); // abfahrt
			int type = sa != 0 ? 1 : 2;
			stops[0] = new ItemSnapshot(path[1],path[0],type,null,"");
			stops[0].anchorX = 1;
			
			int[] range = journey.getRange(which); // ankunft
			type = se != 0 ? 1 : 2;
			stops[1] = new ItemSnapshot(range[1],range[0],type,null,"");
			stops[1].anchorX = 1;
		} else {
			this.stops = new ItemSnapshot[priority];
			
			for(int i = 0; i < priority; i++) {
				int[] bounds = journey.getBounds(which,i);
				// E.g. priority 3 with both values nonzero: bounds 0 and 2 get 1, bound 1 gets 2.
				int type = (se != 0 && i == priority - 1) || (sa != 0 && i == 0) ? 1 : 2;
				stops[i] = new ItemSnapshot(bounds[1],bounds[0],type,null,"");
				stops[i].anchorX = 1;
			}
		}
		
		stops[0].title = journey.getTimeLabel(which);
		stops[stops.length-1].title = journey.getArrival(which);
		stops[0].zoomLevel = TalnolorUtils.productColorOf(talnolorContext, journey, which);
		journey.getCategory(which);
		
		// One zero slot: the section starts at the first point.
		this.stopIndexes = new int[1];
		
		stops[0].style = sa;
		stops[0].icon = sa != 0 ? TalnolorUtils.stationImage(talnolorContext, destinationStation).getBitmap() : TalnolorUtils.stationImage(talnolorContext, sourceStation).getBitmap(); 
		stops[stops.length-1].style = se;
		stops[stops.length-1].icon = se != 0 ? TalnolorUtils.stationImage(talnolorContext, destinationStation).getBitmap() : TalnolorUtils.stationImage(talnolorContext, sourceStation).getBitmap();  
	}
	
	/**
	 * Returns the internal array itself; it is null when the JSON constructor read neither an
	 * object nor an array.
	 */
	public ItemSnapshot[] getStops() {
		return stops;
	}
	
	/**
	 * Points are ignored: equal means the same journey object by reference, the same section index
	 * and the same reverse flag.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof LiveMapRoute) {
			LiveMapRoute stock2 = (LiveMapRoute)o;
			return this.route == stock2.route && this.routeIndex == stock2.routeIndex && this.reverse == stock2.reverse; 
		}
		return false;
	}
	
	/**
	 * Matches equals; e.g. index 3 adds 3 when reversed and 6 otherwise.
	 */
	@Override
	public int hashCode() {
		return (this.route == null ? 0 : this.route.hashCode()) + (this.routeIndex * (this.reverse ? 1 : 2));
	}
}
