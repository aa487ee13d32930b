package de.talnolor.android;

import java.util.Comparator;

/* package private */ class ItemOrderComparator implements Comparator {
    final ARActivity activity;

    ItemOrderComparator(ARActivity pParent) { activity = pParent; }

    public int compare(Object pItem1, Object pItem2) {
        // Casts throw ClassCastException for anything but StationItem.
        return compareItems((StationItem) pItem1, (StationItem) pItem2);
    }

    /**
     * Compares two stations by their position in the activity's list, or by their distance if that is equal.
     *
     * @param pItem1 First station to be checked.
     * @param pItem2 Second station to be checked.
     * @return negative, if the first station comes first; positive, if the second does; 0 otherwise.
     */
    public int compareItems(StationItem pItem1, StationItem pItem2) {
        // get index of each station in the list and return the ordinal difference
        int pos1 = activity.lineStyles.indexOf(pItem1.getStation());
        int pos2 = activity.lineStyles.indexOf(pItem2.getStation());
        // Stations missing from lineStyles give index -1 and sort first; equal positions are
        // ordered by distance, nearest first.
        return (pos1 == pos2) ? (pItem1.getJourney().getIndex() - pItem2.getJourney().getIndex()) : (pos1 - pos2);
    }
}
