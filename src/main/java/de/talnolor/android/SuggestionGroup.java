/*
 * Pairs a lookup key with the location items reachable through it, each group starting with one
 * item.
 */
package de.talnolor.android;

class SuggestionGroup {
    final LocationResultAdapter host;
    String key;
    LocationItemList items;

    public SuggestionGroup(LocationResultAdapter host, String key, LocationItem item) {
        this.host = host;
        this.key = key;
        LocationItemList l = new LocationItemList(host);
        // mergeItem on an empty list always appends, so the group holds exactly this item.
        l.mergeItem(item);
        items = l;
    }

    public SuggestionGroup(LocationResultAdapter host, String key, de.talnolor.main.Location2 place, int level) {
        this.host = host;
        this.key = key;
        LocationItemList l = new LocationItemList(host);
        l.addPlace(place, level);
        items = l;
    }
}
