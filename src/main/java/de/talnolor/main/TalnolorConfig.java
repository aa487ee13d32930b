/*
 * Read-only view of a string table loaded once from the "haf_config" text resource and queried on
 * every call. The server checks test only whether a key exists. Most feature flags are opt-in and
 * true only for the exact value "1". speechSearchEnabled, gisAvailable and the BRING_ME_HOME_AVAIL
 * part of bringMeHomeAvailable are opt-out: a missing key counts as on and only "0" turns them
 * off. showSettingsInMenu is true unless its key is "1". Instances come only from create.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.framework.Texts;

import java.util.Hashtable;

public class TalnolorConfig {

	/**
	 * Values are cast to String on every read, so a non-String entry would throw
	 * ClassCastException.
	 */
	private final Hashtable config;
	
	/**
	 * The constructor is private so that create is the only way to get an instance.
	 */
	private TalnolorConfig(final AppContext ac) {
		config = Texts.loadTextTable(ac, "haf_config");
	}
	
    /**
     * Returns null for an absent key; use hasKey to tell absent apart from present.
     */
    public String getConfig(String s)
    {
        return (String)config.get(s);
    }

    public boolean hasKey(String s)
    {
        return config.containsKey(s);
    }    	
	
    public boolean isHciEnabled()
    {
        // Only the exact string "1" enables HCI, so "true" or " 1" count as off.
        return "1".equals((String)config.get("HCI_ENABLED"));
    }

    public boolean hasP2wOrTalnolorServer() 
    {
    	// True if either server key is present.
    	return hasP2wServer() || hasTalnolorServer();
    }

    public static final TalnolorConfig create(final AppContext ac) {
    	return new TalnolorConfig(ac);
    }

    /**
     * Like the other has...Server checks, only the key's presence matters, never its value.
     */
    public boolean hasTrServer() {
    	return config.containsKey("URL_TR_SERVER");
    }
    
    public boolean hasFwServer() {
    	return config.containsKey("URL_FW_SERVER");
    }
    
    public boolean hasLocationServer() {
    	return config.containsKey("URL_LOCATION_SERVER");
    }

    public boolean hasPoiServer() {
    	return config.containsKey("URL_POI_SERVER");
    }
    
    public boolean hasTicketServer() {
    	return config.containsKey("URL_TICKET_SERVER");
    }
    
    public boolean hasRealtimeServer() {
    	return config.containsKey("URL_REALTIME_SERVER");
    }
    
    public boolean hasEzServer() {
    	return config.containsKey("URL_EZ_SERVER");
    }

    public boolean hasAbfahrtstafelServer() {
    	return config.containsKey("URL_ABFAHRTSTAFEL_SERVER");
    }

    public boolean hasP2wServer() {
    	return config.containsKey("URL_P2W_SERVER");
    }

    public boolean hasTalnolorServer() {
    	return config.containsKey("URL_TALNOLOR_SERVER");
    }
    
    public boolean isOfflineDataAvailable() {
    	// Needs the USE_OFFLINE_DATA flag and loaded offline plans, and checks both on every call.
    	return useOfflineData() && OfflinePlans.isLoaded();
    }
    
    public boolean hasBicycleKey() {
		return config.containsKey("URL_TALNOLOR_KEY_BICYCLE");
    }
    
	public boolean activateLineLiveMaps() {
		return "1".equals(config.get("ACTIVATE_LINELIVEMAPS"));
	}

	public boolean trainInfoLoadStopoverIfP2w() {
		return "1".equals(config.get("TRAININFO_LOAD_STOPOVER_EVEN_IF_P2W"));
	}

	public boolean hideStopsWithNoTimes() {
		return "1".equals(config.get("HIDE_STOPS_WITH_NO_TIMES"));
	}

	public boolean showFirstTrainTimes() {
		return "1".equals(config.get("OVERVIEW_SHOW_FIRST_TRAIN_TIMES"));
	}

	public boolean useSimpleDescriptionLine() {
		return "1".equals(config.get("OVERVIEW_USE_SIMPLE_DESCRIPTION_LINE"));
	}

	public boolean showTimesOnLeftAndRight() {
		return "1".equals(config.get("OVERVIEW_SHOW_TIMES_ON_LEFT_AND_RIGHT"));
	}

	public boolean useSplitArea() {
		return "1".equals(config.get("DETAILS_USE_SPLIT_AREA"));
	}
	
	public boolean useOfflineStationsOnly() {
		return "1".equals(config.get("USE_OFFLINE_STATIONS_ONLY"));
	}

	public boolean useOfflineData() {
		return "1".equals(config.get("USE_OFFLINE_DATA"));
	}


	public boolean reformatDates() {
		return "1".equals(config.get("DATE_REFORMAT"));
	}
	
	public boolean speechSearchEnabled() {
		// Opt-out: a missing key leaves speech search enabled.
		return !"0".equals(config.get("ENABLE_SPEECH_SEARCH"));
	}
	
	public boolean pushEnabled() {
		return "1".equals(config.get("ENABLE_PUSH"));
	}
	
	public boolean gisAvailable() {
		// Opt-out: GIS counts as available unless GIS_AVAIL is exactly "0".
		return !"0".equals(config.get("GIS_AVAIL"));
	}
	
	/**
	 * A missing BRING_ME_HOME_AVAIL counts as available once the server and GIS checks pass.
	 */
	public boolean bringMeHomeAvailable() {
		// Also needs a P2W or TALNOLOR server and GIS, whatever BRING_ME_HOME_AVAIL says.
		return hasP2wOrTalnolorServer() && gisAvailable() && !"0".equals(config.get("BRING_ME_HOME_AVAIL"));
	}
	
	public boolean showOperator() {
		return "1".equals(config.get("SHOW_OPERATOR"));
	}

	public boolean displayNoRtHint() {
		return "1".equals(config.get("DISPLAY_NO_RT_HINT"));
	}
	
	public boolean separateOptionsView() {
		return "1".equals(config.get("REQ_SEPARATE_OPTIONS_VIEW"));
	}
	
	public int perlMode() {
		// Maps SINGLECOLOR to 2, MULTICOLORSEPARATE to 1 and MULTICOLORSEPARATEWALKDOTS to 0. A
		// missing or unknown value falls back to 2, and matching is case-sensitive.
		return "SINGLECOLOR".equals(config.get("PERL_MODE")) ? 2
			: "MULTICOLORSEPARATE".equals(config.get("PERL_MODE")) ? 1 
			: "MULTICOLORSEPARATEWALKDOTS".equals(config.get("PERL_MODE")) ? 0
			: 2;
	}
	
	public boolean useMapFlyout() {
		return "1".equals(config.get("USE_MAP_FLYOUT"));
	}
	
	public boolean useRealgraph() {
		return "1".equals(config.get("USE_REALGRAPH"));
	}

	public boolean hideAbOnHome() {
		return "1".equals(config.get("HIDE_AB_ON_HOME"));
	}

	public boolean locShowMapBottom() {
		return "1".equals(config.get("LOC_SHOW_MAP_BOTTOM"));
	}
	
	public boolean showSettingsInMenu() {
		// Inverted flag: settings stay in the menu unless REMOVE_SETTINGS_FROM_MENU is "1".
		return !"1".equals(config.get("REMOVE_SETTINGS_FROM_MENU"));
	}

	public boolean askForContacts() {
		return "1".equals(config.get("ASK_FOR_CONTACTS"));
	}

	public boolean groupedDepartures() {
		return "1".equals(config.get("GROUPED_DEPARTURES"));
	}

	public int maxVias() {
		// Defaults to 2 when the key is missing, and "3" gives 3. A non-numeric value throws
		// NumberFormatException.
		String s = (String)config.get("MAX_VIAS");
		return s == null ? 2 : Integer.parseInt(s);
	}

	public boolean disallowAutoExpandFlyout() {
		return "1".equals(config.get("DISALLOW_AUTO_EXPAND_FLYOUT"));
	}

    /**
     * Returns false when request matches one of the colon-separated names in REQ_NOSCROLL, and
     * true otherwise, including when the key is missing. For example, with "a:b", request "b"
     * gives false and "c" gives true.
     */
    public boolean isRequestNoScroll(String request)
    {
        String s = (String)config.get("REQ_NOSCROLL");
        if (s != null) {
            String[] reqs = TalnolorUtils.split(s, ":");
            if (reqs != null) {
                for (int i = 0; i < reqs.length; ++i) {
                    if (reqs[i] != null && reqs[i].equals(request)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
	/**
	 * From here to the end, every flag is opt-in, and a missing key reads as false.
	 */
	public boolean anabRequestResponseCombined() {
		return "1".equals(config.get("ANAB_REQUEST_RESPONSE_COMBINED"));
	}

	public boolean isLivemapEnabled() {
		return "1".equals(config.get("ACTIVATE_LIVEMAPS"));
	}

	public boolean isTablet() {
		return "1".equals(config.get("TABLET_ENABLED"));
	}

	public boolean isOffline() {
		return "1".equals(config.get("OFFLINE_ONLY"));
	}

	public boolean isOnlineLookupEnabled() {
		return "1".equals(config.get("ONLINE_STATIONS_FOR_STATION_TEXTAREA"));
	}

	public boolean loadsDeparturesOnDemand() {
		return "1".equals(config.get("LOAD_DEPARTURES_ON_DEMAND"));
	}

	public boolean isAdvanced() {
		return "1".equals(config.get("ADVANCED_OPTIONS"));
	}

	public boolean skipWalkSections() {
		return "1".equals(config.get("SKIP_WALK_SECTIONS"));
	}

	public boolean isPlanB() {
		return "1".equals(config.get("OFFLINE_PLAN_B"));
	}

	public boolean supportsFilter() {
		return "1".equals(config.get("LOC_FILTER_TYPES"));
	}

	public boolean isConnectionPreloadEnabled() {
		return "1".equals(config.get("CONNECTION_PRELOAD"));
	}

	public boolean isStationBoardPreloadEnabled() {
		return "1".equals(config.get("STBOARD_PRELOAD"));
	}

	public boolean isTalnolorDirectEnabled() {
		return "1".equals(config.get("TALNOLOR_DIRECT"));
	}

	public boolean isStationBoardDirectEnabled() {
		return "1".equals(config.get("STBOARD_DIRECT"));
	}

	public boolean isFilterEnabled() {
		return "1".equals(config.get("LIVEMAP_ROUTE_FILTER"));
	}

	public boolean isFootpathLoadingEnabled() {
		return "1".equals(config.get("OVERVIEW_LOAD_FOOTPATHS"));
	}

	public boolean showDepartureRow() {
		return "1".equals(config.get("OVERVIEW_SHOW_DEPARTURE_ROW"));
	}

	public boolean isRunsEnabled() {
		return "1".equals(config.get("ENABLE_RUNS"));
	}

	public boolean isDepartureAndSyncEnabled() {
		return "1".equals(config.get("ENABLE_DEPARTURE_AND_SYNC"));
	}

	public boolean hasConnectionStore() {
		return "1".equals(config.get("ENABLE_CONNECTION_STORE"));
	}

	public boolean useProviderDepartureBoard() {
		return "1".equals(config.get("LIVEMAP_PROVIDER_DEPARTURES"));
	}

	public boolean useTrainInfoListener() {
		return "1".equals(config.get("LIVEMAP_TRAININFO_LISTENER"));
	}

	public boolean isNewUiEnabled() {
		return "1".equals(config.get("ENABLE_NEW_UI"));
	}

	public boolean hasPlusButton() {
		return "1".equals(config.get("SHOW_PLUS_BUTTON"));
	}

	public boolean useLaterScreen() {
		return "1".equals(config.get("STBOARD_LATER_SCREEN"));
	}

	public boolean isRealtimeTickerEnabled() {
		return "1".equals(config.get("ENABLE_REALTIME_TICKER"));
	}

	public boolean isOfflineDetailsEnabled() {
		return "1".equals(config.get("OFFLINE_DETAILS"));
	}

	public boolean isMultiSearchEnabled() {
		return "1".equals(config.get("LOCATION_MULTI_SEARCH"));
	}

	public boolean isSimpleMode() {
		return "1".equals(config.get("TRAININFO_SIMPLE_MENU"));
	}

	public boolean isSimpleView() {
		return "1".equals(config.get("TRAININFO_SIMPLE_VIEW"));
	}

	public boolean isAliasShown() {
		return "1".equals(config.get("TRAININFO_SHOW_ALIAS"));
	}

	public boolean hideTransitions() {
		return "1".equals(config.get("TRAININFO_HIDE_TRANSITIONS"));
	}
    
}
