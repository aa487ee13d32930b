/*
 * Turns journey data into the JourneySections view model, built from one of three sources. A Leg
 * makes each of its journeys a section, while one Profile entry or one LegRef trip becomes a
 * single section plus text lines from its route data. Each section is a ConnectionSummary, and
 * most index accessors ask the summary at that position. For sections whose mode is not 2 they
 * answer "---", "", null or 0. Handles read in the constructors are closed or released once their
 * values are taken, and loadStops fills the superclass stop vectors and times for mode 2 sections.
 */
package de.talnolor.framework;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

import de.talnolor.android.ConnectionSummary;
import de.talnolor.android.TalnolorConverter;
import de.talnolor.android.StopEntry;
import de.talnolor.handle.Journey;
import de.talnolor.handle.Leg;
import de.talnolor.handle.LegRef;
import de.talnolor.handle.Location2;
import de.talnolor.handle.Platform;
import de.talnolor.handle.Profile;
import de.talnolor.handle.RouteRef;
import de.talnolor.handle.Route;
import de.talnolor.handle.Stop;
import de.talnolor.handle.StopRef;
import de.talnolor.handle.Station;
import de.talnolor.main.JourneySections;

public class JourneyListModel extends JourneySections {

	/**
	 * Route text lines from buildSectionTexts; this stays null for a Leg, and getLineCount then
	 * returns 0.
	 */
	private String[] lines;
	
	/**
	 * Encoded start and end times; the Profile and LegRef constructors set both to the first
	 * departure time.
	 */
	private int startValue,endValue;
	
	private int index,firstIndex,lastIndex;
	
	private String title;
	
	/**
	 * Maps id strings to integers copied from each summary. Only the Leg constructor creates it,
	 * so for other sources indexOfName returns -1.
	 */
	private Hashtable indexById;

	ArrayList<ConnectionSummary> sections;

	public JourneyListModel(Leg leg,int index) {
		this.index = index;
		
		Station origin = leg.getVehicle();
		this.dayOffset = TalnolorConverter.encodeDate(origin);
		origin.close();
		
		Platform date = leg.getPlatform();
		// Negative encoded times are clamped to 0.
		firstIndex = Math.max(0, TalnolorConverter.encodeTime(date));
		date.close();
		
		lastIndex = (int) leg.getDistance();
		
		Platform endTime = leg.getEnd();
		endValue = TalnolorConverter.encodeTime(endTime);
		endTime.close();
		
		Platform startTime = leg.getStart();
		startValue = TalnolorConverter.encodeTime(startTime);
		startTime.close();
		
		loadTitle(leg);
		loadSections(leg);
	}
	
	public JourneyListModel(Profile profile,int index, de.talnolor.main.TalnolorDateTime date) {
		this.index = index;
		
		Platform departure = profile.getPlatform(index);
		int time = TalnolorConverter.encodeTime(departure);
		departure.close();
		
		// Every full 2400 of the encoded time adds a day to the date, so a time of 2530 moves the
		// day offset on by one.
		dayOffset = date.getDaysSince1980() + time / 2400;
 		startValue = time;
		endValue = startValue;
 		// The title has to be set before buildSectionTexts, which compares names against
 		// getDescription.
 		title = "";
		
		 sections = new ArrayList<ConnectionSummary>();
		
		// The single section has to exist before buildSectionTexts, which adds its entries to
		// section 0.
		ConnectionSummary departureSummary = new ConnectionSummary(profile, index);
		sections.add(departureSummary);
		
		de.talnolor.handle.StopRef ref = profile.getRoute(index);
		
		buildSectionTexts(ref);
		
		ref.release();
	}
	
	public JourneyListModel(LegRef ref,int index, de.talnolor.main.TalnolorDateTime date) {
		this.index = index;
		title = TalnolorConverter.decodeString(ref.getChange(index));
		
		sections = new ArrayList<ConnectionSummary>();
		
		// When date is null, true is passed to the summary and dayOffset is left untouched.
		ConnectionSummary departureSummary = new ConnectionSummary(ref, index, date == null);
		sections.add(departureSummary);
		
		startValue = departureSummary.getFirstTime();
		endValue = startValue;
		
		if(date != null) {
			// As in the Profile constructor, whole multiples of 2400 in the first time become
			// extra days.
			int time = endValue / 2400;
			int millis = date.getDaysSince1980();
			dayOffset = millis + time;
		}
		
		de.talnolor.handle.StopRef stopRef = ref.getTrip(index);
		buildSectionTexts(stopRef);
		stopRef.release();
	}
	
	private void buildSectionTexts(StopRef stopRef) {

		// An invalid ref leaves lines null and section 0 without entries.
		if(stopRef.isValid()) {
			RouteRef rRef = new RouteRef(stopRef);
			if(rRef.rebuildLayout()) {
				int lc = rRef.getTitles();
				lines = new String[lc];
				// One-element arrays act as out parameters for collectInto and checkArrays and are
				// reused across both loops.
				int[] fromRouteId = new int[1];
				int[] toRouteId = new int[1];
				for(int i=0;i<lc;i++) {
					StringBuilder b = new StringBuilder();

					if(rRef.collectInto(i, fromRouteId, toRouteId)) {
						Route fromRoute = rRef.build(fromRouteId[0]);
						Route toRoute = rRef.build(toRouteId[0]);
						// The "from --> to: " prefix is left out when the ids span 0 to
						// isSelectable() - 1. Equal ids give just "from: ".
						if(fromRoute.isValid() && toRoute.isValid() && !(fromRouteId[0] == 0 && toRouteId[0] == rRef.isSelectable() - 1)) {
							Stop fromStop = fromRoute.getStop();
							b.append(TalnolorConverter.locationToMatch(fromStop).getName());
							fromStop.close();
							if(fromRouteId[0]!=toRouteId[0]) {
								b.append(" --> ");
								Stop toStop = toRoute.getStop();
								b.append(TalnolorConverter.locationToMatch(toStop).getName());
								toStop.close();
							}
							b.append(": ");
						}
						fromRoute.close();
						toRoute.close();
					}
					
					// Only a valid location is decoded into the line; an invalid one is closed,
					// and the line keeps just its prefix, which may be empty.
					Location2 loc = rRef.setAlignmentResource(i);
					if(loc.isValid()) {
						b.append(TalnolorConverter.decodeString(loc));
					} else {
						loc.close();
					}
					lines[i] = b.toString();
				}

				int ic = rRef.getSize();
				for(int i=0;i<ic;i++) {
					
					Location2 posLocation = rRef.getPoint(i);
					Location2 infoLocation = rRef.setBackgroundRes(i);
					if(posLocation.isValid() && infoLocation.isValid()) {
						StringBuilder b = new StringBuilder();
						b.append(TalnolorConverter.decodeString(infoLocation));
						Location2 nameLocation = rRef.setLeftIconRes(i);
						// The name is appended only when it differs from the title, so a name
						// equal to getDescription is not repeated.
						if(nameLocation.isValid() && !nameLocation.isEmpty()) {
							String name = TalnolorConverter.decodeString(nameLocation);
							if(!name.equals(getDescription())){
								b.append(", ");
								b.append(name);
							}
						} else {
							nameLocation.close();
						}

						if(rRef.checkArrays(i, fromRouteId, toRouteId)) {
							
							// When only one end is known (-1 marks a missing one), it stands for
							// both and gives a single stop name. When both are -1, nothing is
							// appended.
							if(fromRouteId[0]==-1) {
								fromRouteId[0] = toRouteId[0];
							}
							
							if(toRouteId[0]==-1) {
								toRouteId[0] = fromRouteId[0];
							}
							
							if(fromRouteId[0] != -1 && toRouteId[0] != -1 && !(fromRouteId[0] == 0 && toRouteId[0] == rRef.isSelectable() - 1)) {
								Route fromRoute = rRef.build(fromRouteId[0]);
								Route toRoute = rRef.build(toRouteId[0]);
								if(fromRoute.isValid() && toRoute.isValid()) {
									b.append(", ");
									Stop fromStop = fromRoute.getStop();
									b.append(TalnolorConverter.locationToMatch(fromStop).getName());
									fromStop.close();
									if(fromRouteId[0]!=toRouteId[0]) {
										b.append(" --> ");
										Stop toStop = toRoute.getStop();
										b.append(TalnolorConverter.locationToMatch(toStop).getName());
										toStop.close();
									}
								}
								fromRoute.close();
								toRoute.close();
							}
						}
						// Entries always go to section 0, carrying the decoded position location
						// and the built text.
						sections.get(0).addEntry(0, i,TalnolorConverter.decodeString(posLocation), b.toString(), -1);
					} else {
						posLocation.close();
						infoLocation.close();
					}
				}
				
			}
			rRef.release();
		}
	}

	public void loadStops(AppContext c) {
		for (int i = 0; i < sections.size(); i++) {
			ConnectionSummary s = sections.get(i);
			// Only mode 2 sections get stop vectors. With both indices known, the arrival time
			// goes to the stop after the first index and the departure time to the one before the
			// last, so indices 2 and 6 give 3 and 5.
			if(s.getMode() == 2){
				setStopVectors(s.toResults(c,this,i), s.getCoordinates(this,i),i);
				if(s.getFirstIndex() != -1 && s.getLastIndex() != -1){
					setArrTime(s.getFirstIndex() + 1, i);
					setDepTime(s.getLastIndex() - 1, i);					
				}
			}
		}
	}
	
	private void loadSections(Leg leg){
		sections = new ArrayList<ConnectionSummary>();
		indexById = new Hashtable<String, Integer>();
		
		for (int i = 0; i < leg.getIndex(); i++) {
			Journey way = leg.getStopAt(i);
			// A missing journey is logged and skipped, so later section positions shift down
			// against the leg's indices.
			if(way == null){
				Log.e(getClass().getSimpleName(), "Why is this null here?");
				continue;
			}
			ConnectionSummary cs = new ConnectionSummary(way);			
			cs.copyExtrasTo(indexById);
			sections.add(cs);
			way.close();
		}
	}
	
	private void loadTitle(Leg leg){
		String t = TalnolorConverter.decodeString(leg.getTrack());
		if(t!=null){
			title = t;
		}else{
			title = "";
		}
	}

	@Override
	public int getSize() {
		return sections.size();
	}

	@Override
	public int findIndex(int index, int offset, boolean exit, boolean getIds) {
		ConnectionSummary cs = sections.get(index);
		// offset counts from the section's first index; getIds selects the departure time,
		// otherwise the arrival time.
		StopEntry se = cs.getStop(cs.getFirstIndex() + offset);
		
		return getIds ? se.getDepartureTime() : se.getArrivalTime();
	}

	@Override
	public String getStopName(int index) {
		ConnectionSummary cs = sections.get(index);
		String name;
		// A mode 2 section without a subtitle takes the description of the first mode 2 section
		// from this one on. Other modes give an empty name.
		if(cs.getMode() == 2) {
			name = cs.getSubtitle();
			if(name == null) {
				name = getDescriptionAt(findTrainSection(index));
			}
		} else {
			name = "";
		}
		return name;
	}
	
	/**
	 * The index of the first train section (mode 2) from the given one on, or the given index
	 * when none follows.
	 */
	private int findTrainSection(int index) {
		for (int i = index; i < sections.size(); i++) {
			if (sections.get(i).getMode() == 2) {
				return i;
			}
		}
		return index;
	}

	@Override
	public String getDescriptionAt(int index) {
		ConnectionSummary cs = sections.get(index);
		if(cs.getMode() == 2) {
			String section = cs.getDescription();
			if(section != null && !section.equals("")) {
				return section;
			}
		}
		return "---";
	}

	@Override
	public String getTimeLabel(int index) {
		return sections.get(index).getFirstStopName();
	}

	@Override
	public String getArrival(int index) {
		return sections.get(index).getLastName();
	}

	@Override
	public String getDeparture(int index) {
		// Inserts spaces at the first space until the text is 8 characters long, so "S 1" becomes
		// "S", six spaces and "1". Text without a space is returned unchanged.
		StringBuffer b = new StringBuffer(sections.get(index).getDescription());

		int offset = b.indexOf(" ");
		if (offset != -1) {
			while (b.length() < 8) {
				b.insert(offset, " ");
			}
		}
		return b.toString();
	}
	
	@Override
	public int getType2(int index) {
		return sections.get(index).getMode();
	}

	@Override
	public String getDescription() {
		return title;
	}

	@Override
	public int getTimeValue(int index) {
		// The last section reports endValue instead of its own last time, just as getTimeMinutes
		// uses startValue for section 0.
		return index == getSize() - 1 ? endValue : sections.get(index).getLastTime();
	}

	@Override
	public int getFirstIndex() {
		return firstIndex;
	}

	@Override
	public String getLabel(int index) {
		ConnectionSummary cs = sections.get(index);
		if(cs.getMode() == 2) {
			String line = cs.getHeaderText();
			if(line != null && !line.equals("")) {
				return line;
			}
		}
		return "---";
	}

	public int getSectionValue(int index) {
		ConnectionSummary cs = sections.get(index);
		return cs.getMode() == 2 ? cs.getStartDate() : 0;
	}

	@Override
	public int getColumn(int index) {
		return sections.get(index).getEntryCount();
	}

	@Override
	public int getCategory(int index){
		ConnectionSummary cs = sections.get(index);
		// Counts the stops strictly between the first and last index, so indices 2 and 6 give 3.
		return cs.getLastIndex() - cs.getFirstIndex() - 1;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public int getSectionExtra(int index) {
		ConnectionSummary cs = sections.get(index);
		return cs.getMode() == 2 ? cs.getLastLocationId() : 0;
	}

	@Override
	public int getTimeMinutes(int index) {
		return index == 0 ? startValue : sections.get(index).getFirstTime();
	}

	@Override
	public String getDirection(int index) {
		ConnectionSummary cs = sections.get(index);
		return cs.getMode() == 2 ? cs.getRemark() : null;
	}

	@Override
	public String getStopNameAt(int section, int index) {
		return sections.get(section).getEntry(index);
	}

	public int getSectionIndex(int index) {
		return sections.get(index).getFirstLocationId();
	}

	@Override
	public String getHeader2(int index) {
		return getSectionTitle(index);
	}

	@Override
	public int[] getRange(int index) {
		return sections.get(index).getFirstCoords();
	}

	@Override
	public int[] getPath(int index) {
		return sections.get(index).getLastCoords();
	}

	public int getLineCount() {
		return lines != null ? lines.length : 0;
	}

	public String getLine(int index) {
		return lines != null ? lines[index] : "";
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
	
	@Override
	public int indexOfName(String id){
		// Returns -1 for unknown ids and for models not built from a Leg.
		return indexById != null && indexById.containsKey(id) ? ((Integer)indexById.get(id)).intValue() : -1;
	}

	public String getSectionTitle(int index) {
		return sections.get(index).getFirstName();
	}
	
}
