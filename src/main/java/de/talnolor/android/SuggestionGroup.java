package de.talnolor.android;

/**
 * All places stored under one suggestion key.
 */
class SuggestionGroup {
    final LocationSearchScreen host;
    String key;
    LocationItemList items;

    public SuggestionGroup(LocationSearchScreen host, String key, LocationItem item) {
        this.host = host;
        this.key = key;
        LocationItemList l = new LocationItemList(host);
        l.mergeItem(item);
        items = l;
    }

    public SuggestionGroup(LocationSearchScreen host, String key, de.talnolor.main.Location2 place, int level) {
        this.host = host;
        this.key = key;
        LocationItemList l = new LocationItemList(host);
        l.addPlace(place, level);
        items = l;
    }
}
