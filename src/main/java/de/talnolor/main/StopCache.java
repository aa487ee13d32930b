/*
 * Keeps stations in the persistent bhflist store, keyed by station name with the delimited
 * Location2 form as value, and their last-use times as millisecond text under bhftime. The
 * constructor seeds bhflist from the station text table loaded through Texts when the store is
 * empty. The static methods look up, save, delete, rename and list stations in those stores.
 * saveStation also keeps a ring of recently saved active stations in temploc and evicts the
 * non-favorite station in the slot it reuses. Two static timestamps record the last content change
 * and the last use-time write, and getLastUpdate reports them.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.Texts;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StopCache {
    /**
     * Both start at 1. lastUpdateTime changes on every import, save, delete, clean or rename;
     * lastTimestampWrite changes on every use-time write.
     */
    private static long lastUpdateTime = 1;
    private static long lastTimestampWrite = lastUpdateTime;

    private AppContext context;
    private RecordStoreCache stationStore;

    public StopCache(AppContext context) {
        this.context = context;

        stationStore = RecordStoreCache.getInstance(this.context, "bhflist");
        if (stationStore.isEmpty()) {
            importStations();
        }
    }

    /**
     * Parses the text table line by line: the first § on a line ends the name, later § characters
     * in the rest become newlines, and the line is stored only when both parts are non-empty after
     * trimming. Example: Foo§a§b gives name Foo with value a, newline, b. A final line without a
     * trailing newline is not stored, and names are cut before the first character with code 181.
     */
    private void importStations() {
        String station = Texts.loadTextTableAsString(this.context, "station");
        if (station != null) {
            Hashtable newStations = new Hashtable();
            String name = "";
            char ch;
            StringBuffer sb = new StringBuffer(50);
            for (int i = 0; i < station.length(); i++) {
                ch = station.charAt(i);
                if (ch == '\u00a7' && name.equals("")) {
                    name = sb.toString().trim();
                    sb.setLength(0);
                } else if (ch == '\n') {
                    String ser = sb.toString().trim().replace('\u00a7', '\n');
                    sb.setLength(0);
                    if (name.length() > 0 && ser.length() > 0) {
                        int pos = name.indexOf(181);
                        if (pos != -1) {
                            name = name.substring(0, pos);
                        }
                        newStations.put(name, ser);
                    }
                    name = "";
                } else {
                    sb.append(ch);
                }
            }
            stationStore.populate(newStations);
        }
        // Counts as a content change even when the table could not be loaded.
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * gibt die Station unter dem übergebenen Namen zurück
     */
    public static Location2 getStation(AppContext context, String name) {
        return findStation(context, name, true);
    }

    /**
     * Only a found station has its use time refreshed, and only when touch is true; for an unknown
     * name fromDelimited receives a null value.
     */
    public static Location2 findStation(AppContext context, String name, boolean touch) {
        RecordStoreCache stationStore = RecordStoreCache.getInstance(context, "bhflist");
        String ser = stationStore.getString(name);
        if (ser != null && touch) {
            touchTimestamp(context, name);
        }

        return Location2.fromDelimited(name, ser);
    }

    public static void saveStation(AppContext context, Location2 station) {
        RecordStoreCache stationStore = RecordStoreCache.getInstance(context, "bhflist");
        RecordStoreCache stationTimeStore = RecordStoreCache.getInstance(context, "bhftime");

        // A missing or non-numeric MAX_TMPLOC leaves maxSize at 0, which turns the
        // temporary-station ring off.
        int maxSize = 0;
        try {
            String maxSizeConfig = context.getController().getConfig("MAX_TMPLOC");
            maxSize = Integer.parseInt(maxSizeConfig);
        } catch (Exception e) {
            // not a number or not set
        }

        // temploc holds slot keys 0 to maxSize-1 with station names and a counter key with the
        // next slot. The counter is reduced modulo maxSize first, so a smaller configured size
        // still maps into range. Example with maxSize 3 and stored counter 2: the station in slot
        // 2 is deleted unless it is a favorite, slot 2 gets the new name, and counter is saved as
        // 0.
        if ((maxSize > 0) && (station.getActive())) {
            RecordStoreCache tempLocStore = RecordStoreCache.getInstance(context, "temploc");
            String counterStr = tempLocStore.getString("counter");
            int counter = 0;
            if (counterStr != null) {
                counter = Integer.parseInt(counterStr);
            }
            counter %= maxSize;
            String oldServStr = tempLocStore.getString("" + counter);
            if (oldServStr != null) {
                Location2 oldStation = StopCache.getStation(context, oldServStr);
                if ((oldStation != null) && (!FavoritesScreen.containsStation(context, oldStation))) {
                    deleteStation(context, oldStation);
                }
            }
            tempLocStore.putString("" + counter, station.getName());
            counter++;
            tempLocStore.putString("counter", "" + (counter % maxSize));
        }
        // Every save, inside the ring or not, writes the station and refreshes its use time.
        stationStore.putString(station.getName(), station.toDelimitedString());
        touchTimestamp(context, station.getName());
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * löscht die übergebene Station
     */
    public static void deleteStation(AppContext context, Location2 station) {
        RecordStoreCache stationStore = RecordStoreCache.getInstance(context, "bhflist");
        RecordStoreCache stationTimeStore = RecordStoreCache.getInstance(context, "bhftime");

        // Relations and favorite entries are removed before the station's own records.
        RelationList.deleteRelationsFor(context, station);

        FavoritesScreen.removeStationEverywhere(context, station);

        stationStore.remove(station.getName());
        stationTimeStore.remove(station.getName());
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * löscht alle gespeicherten Stationen
     */
    public static void cleanAllStations(AppContext context) {
        RecordStoreCache stationStore = RecordStoreCache.getInstance(context, "bhflist");
        RecordStoreCache stationTimeStore = RecordStoreCache.getInstance(context, "bhftime");

        // Applies the deleteStation steps to every stored station, but sets lastUpdateTime only
        // once at the end.
        Enumeration stationKeys = stationStore.keys();
        while (stationKeys.hasMoreElements()) {
            String stationKey = (String) stationKeys.nextElement();
            Location2 station = Location2.fromDelimited(stationKey, stationStore.getString(stationKey));

            RelationList.deleteRelationsFor(context, station);

            FavoritesScreen.removeStationEverywhere(context, station);

            stationStore.remove(station.getName());
            stationTimeStore.remove(station.getName());
        }

        lastUpdateTime = System.currentTimeMillis();
    }

    public static void renameStation(AppContext context, String oldName, String newName) {
        RecordStoreCache stationStore = RecordStoreCache.getInstance(context, "bhflist");

        // Copies the data to newName with a fresh use time; the entry under oldName and its time
        // are left in place.
        stationStore.putString(newName, stationStore.getString(oldName));
        touchTimestamp(context, newName);
        lastUpdateTime = System.currentTimeMillis();
    }

    public static boolean hasStation(AppContext context, String stationName) {
        RecordStoreCache stationArchiveStore = RecordStoreCache.getInstance(context, "bhflist");
        return stationArchiveStore.getString(stationName) != null;
    }

    /**
     * With includeTouches the later of the two timestamps is returned, so lookups that refresh use
     * times also count as updates.
     */
    public static synchronized long getLastUpdate(boolean includeTouches) {
        if (includeTouches) {
            return Math.max(lastUpdateTime, lastTimestampWrite);
        } else {
            return lastUpdateTime;
        }
    }

    /**
     * Milliseconds of the last save or touch, or 0 for a station that was never touched.
     */
    public static long getStationTime(AppContext context, String stationName) {
        RecordStoreCache stationTimeStore = RecordStoreCache.getInstance(context, "bhftime");

        if (stationTimeStore.contains(stationName)) {
            return Long.parseLong(stationTimeStore.getString(stationName));
        } else {
            return 0;
        }
    }

    /**
     * Stores the current time as the station's use time and records when this write happened.
     */
    private static void touchTimestamp(AppContext context, String stationName) {
        RecordStoreCache timeStore = RecordStoreCache.getInstance(context, "bhftime");
        timeStore.putString(stationName, String.valueOf(System.currentTimeMillis()));
        lastTimestampWrite = System.currentTimeMillis();
    }

    /**
     * With types null every station is listed; otherwise a station is kept when its type equals
     * any entry, so an empty array lists none. Any Throwable while reading the store makes the
     * method return null.
     */
    public static String[] getStationNames(AppContext context, int[] types) {
        String[] stationNames = null;
        try {
            Vector v = new Vector();
            RecordStoreCache stationStore = RecordStoreCache.getInstance(context, "bhflist");
            String ser;
            boolean add;
            Location2 location;
            Enumeration e = stationStore.keys();
            while (e.hasMoreElements()) {
                ser = (String) e.nextElement();
                location = Location2.fromDelimited(ser, stationStore.getString(ser));
                if (types != null) {
                    add = false;
                    for (int i = 0; i < types.length; i++) {
                        if (location.getType() == types[i]) {
                            add = true;
                        }
                    }
                    if (!add) {
                        continue;
                    }
                }
                v.add(location.getName());
            }
            stationNames = new String[v.size()];
            try {
                v.copyInto(stationNames);
            } catch (Throwable pt) {
            }
        } catch (Throwable pt) {
        }
        return stationNames;
    }

    /**
     * Same filter as getStationNames but returns Location2 objects; on any Throwable it returns
     * the stations collected so far, never null.
     */
    public static Vector<Location2> getStations(AppContext context, int[] types) {
        Vector<Location2> v = new Vector<Location2>();
        try {
            RecordStoreCache stationStore = RecordStoreCache.getInstance(context, "bhflist");
            String ser;
            boolean add;
            Location2 location;
            Enumeration e = stationStore.keys();
            while (e.hasMoreElements()) {
                ser = (String) e.nextElement();
                location = Location2.fromDelimited(ser, stationStore.getString(ser));
                if (types != null) {
                    add = false;
                    for (int i = 0; i < types.length; i++) {
                        if (location.getType() == types[i]) {
                            add = true;
                        }
                    }
                    if (!add) {
                        continue;
                    }
                }
                v.add(location);
            }
        } catch (Throwable pt) {
        }
        return v;
    }
}
