package de.talnolor.android;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;

import de.talnolor.main.JourneySections;
import de.talnolor.main.Location2;

/**
 * One station near the user in the AR view: its location (whose index holds the walking distance
 * in metres), its look, its place on the ring, the lines and the departures loaded for it.
 */
/* package private */ class StationItem {
    private final Location2 journey;
    private final TransportStyle style;
    /** bearing from the user in degrees, 0..359 */
    private int index;
    /** -2000 means not placed yet, -1000 no room found */
    private int offsetX = -2000;
    private int offsetY = -2000;
    private LinearLayout view;
    private String[] lines;
    /** null while not loaded */
    private ArrayList<JourneySections> departures;

    /**
     * The style is fixed. Offsets start at -2000 (not placed), and departures start at null.
     */
    StationItem(Location2 journey, TransportStyle style) {
        this.journey = journey;
        this.style = style;
    }

    public Location2 getJourney() {
        return journey;
    }

    /**
     * Returns the TransportStyle given at construction.
     */
    public TransportStyle getStation() {
        return style;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The caller's bearing is stored in index, within 0..359.
     */
    public void setIndex(int bearing) {
        index = bearing;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Both coordinates are set together, so a placed item never has only one of them left at
     * -2000.
     */
    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Null until setView is called.
     */
    public View getView() {
        return view;
    }

    public void setView(LinearLayout view) {
        this.view = view;
    }

    /**
     * Null until setLines is called.
     */
    public String[] getLines() {
        return lines;
    }

    public void setLines(HashSet<String> names) {
        // The set's iteration order gives the array's order; the names are not sorted.
        lines = names.toArray(new String[names.size()]);
    }

    public ArrayList<JourneySections> getDepartures() {
        return departures;
    }

    public void setDepartures(ArrayList<JourneySections> departures) {
        this.departures = departures;
    }
}
