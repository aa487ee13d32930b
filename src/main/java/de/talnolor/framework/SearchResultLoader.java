/*
 * Runs offline connection searches through OfflinePlans and exposes their results, branching on
 * the request type. Type 2 reads a LegRef route session, type 1 reads a FilteredIndex held here,
 * and any other type reads the kernel status Fare. requestData or requestDataWithFallback sets the
 * filter time and runs the search, and getCount and createAdapter then read the results. Every
 * method except the constructor synchronizes on one static lock, so calls from all loader
 * instances take turns.
 */
package de.talnolor.framework;

import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.JourneySections;
import de.talnolor.handle.Leg;
import de.talnolor.handle.LegRef;
import de.talnolor.handle.Fare;

public class SearchResultLoader {
	
	/**
	 * Static, so every loader shares it and their calls into OfflinePlans never overlap.
	 */
	private static Object lock = new Object();
	
	/**
	 * Result of the last type 1 search; null until a request runs, or when offline data was not
	 * ready.
	 */
	private FilteredIndex currentAdapter = null;
	
	ConnectionRequest settings;
	
	public SearchResultLoader(ConnectionRequest settings) {
		this.settings = settings;
	}
	
	public boolean hasEarlierConnections() {
		synchronized(lock) {
			boolean result = false;
			// Types 2 and 1 never report earlier connections. For other types there are more when
			// the route handle holds more entries than the kernel status.
			if(settings.getType() == 2 || settings.getType() == 1) return result;
			Fare status = OfflinePlans.getKernelStatus();
			int statusCount = status.getAmount();
			int handleCount = OfflinePlans.getRouteHandle().getAmount();
			if(handleCount > statusCount) result = true;
			return result;
		}
	}
	
	public boolean hasLaterConnections() {
		synchronized(lock) {
			boolean result = false;
			if(settings.getType() == 2 || settings.getType() == 1) return result;
			Fare status = OfflinePlans.getKernelStatus();
			int statusCount = status.getAmount();
			// Same test as hasEarlierConnections, but against the primary handle.
			int handleCount = OfflinePlans.getPrimaryHandle().getAmount();
			if(handleCount > statusCount) result = true;
			return result;
		}
	}
	
	public int getCount() {
		int result = 0;
		synchronized(lock) {
			if(settings.getType() == 2) {
				LegRef sections = OfflinePlans.getRouteSession();
				if(sections != null) {
					// The duration of the route session serves as the result count.
					result = (int) sections.getDuration();
				}
			} else if(settings.getType() == 1) {
				result = currentAdapter != null ? currentAdapter.size() : result;
			} else {
				Fare status = OfflinePlans.getKernelStatus();
				if(status != null) {
					result = status.getAmount();
				}
			}
		}
		return result;
	}
	
	public JourneySections createAdapter(int index) {
		JourneySections result = null;
		synchronized(lock) {
			if(settings.getType() == 2) {
				LegRef sections = OfflinePlans.getRouteSession();
				if(sections != null) {
					// Each call builds a new model from the session using the current filter time;
					// the result is null when there is no session.
					result = new JourneyListModel(sections,index,settings.getFilterTime());
				}
			} else if(settings.getType() == 1) {
				result = currentAdapter != null ? currentAdapter.getItem(index) : result;
			} else {
				Fare status = OfflinePlans.getKernelStatus();
				if(status != null) {
					Leg leg = status.getTicket(index);
					result = new JourneyListModel(leg, index);
					// The leg is closed once JourneyListModel has read it.
					leg.close();
				}
			}
		}
		return result;
	}

	/**
	 * Führt die Suche für das angegebene Datum aus und liefert, ob Ergebnisse vorliegen.
	 */
	public boolean requestData(TalnolorDateTime date) {
		boolean result = false;
		synchronized(lock) {
   			// Stored before the search, so the query and later createAdapter calls use this date.
   			settings.setFilterTime(date);
   			if(settings.getType() == 2) {
   				if(OfflinePlans.runQuery(settings)) {
   					LegRef sections = OfflinePlans.getRouteSession();
   					if(sections != null && sections.getDuration() > 0) result = true;
   				}
   			} else if(settings.getType() == 1) {
   				if(!OfflinePlans.isSecondaryOfflineReady(settings)) {
   					currentAdapter = null;
   				} else {
       				FilteredIndex index = new FilteredIndex(this,OfflinePlans.getDataHandle());
       				currentAdapter = index;
   				}
   				if(currentAdapter != null && currentAdapter.size() > 0) {
   					result = true;
   				}
   			} else {
   				if(OfflinePlans.waitForOfflineData(settings)) {
   					Fare status = OfflinePlans.getKernelStatus();
   					if(status != null && status.getAmount() > 0) result = true;
   				}
   			}
		}
		return result;
	}

	/**
	 * Wie requestData, wählt aber je nach Suchrichtung das erste oder das zweite Datum.
	 */
	public boolean requestDataWithFallback(TalnolorDateTime date,TalnolorDateTime alternative) {
		boolean result = false;
		synchronized(lock) {
   			// Departure searches use date and all others use alternative; the rest matches
   			// requestData.
   			if(settings.isDeparture()) {
   	   			settings.setFilterTime(date);
   			} else {
   	   			settings.setFilterTime(alternative);
   			}
   			if(settings.getType() == 2) {
   				if(OfflinePlans.runQuery(settings)) {
   					LegRef sections = OfflinePlans.getRouteSession();
   					if(sections != null && sections.getDuration() > 0) result = true;
   				}
   			} else if(settings.getType() == 1) {
   				if(!OfflinePlans.isSecondaryOfflineReady(settings)) {
   					currentAdapter = null;
   				} else {
       				FilteredIndex index = new FilteredIndex(this,OfflinePlans.getDataHandle());
       				currentAdapter = index;
   				}
   				if(currentAdapter != null && currentAdapter.size() > 0) {
   					result = true;
   				}
   			} else {
   				if(OfflinePlans.waitForOfflineData(settings)) {
   					if(OfflinePlans.getKernelStatus().getAmount() > 0) result = true;
   				}
   			}
		}
		return result;
	}
}
