/*
 * Holds location items for a suggestion list. add, addPlace and mergeItem fold an item whose place
 * equals an existing entry's place into that entry; insertPlace and addItems insert without that
 * check.
 */
package de.talnolor.android;

import java.util.ArrayList;
import java.util.Collection;

class LocationItemList extends ArrayList {
    final LocationResultAdapter host;

    LocationItemList(LocationResultAdapter host) {
        this.host = host;
    }

    public void addPlace(de.talnolor.main.Location2 place, int level) {
        mergeItem(new LocationItem(host, place, level));
    }

    public void truncate(int count) {
        // Removes from the end, so the first count items stay; a count at or above size leaves the
        // list as is.
        while (size() > count)
            remove(size() - 1);
    }

    public void insertPlace(int index, de.talnolor.main.Location2 place, int level) {
        super.add(index, new LocationItem(host, place, level));
    }

    public LocationItem findPlace(de.talnolor.main.Location2 place) {
        for (int i = 0; i < size(); i++)
            if (((LocationItem) get(i)).place.equals(place))
                return (LocationItem) get(i);
        return null;
    }

    @Override
    public boolean add(Object object) {
        return mergeItem((LocationItem) object);
    }

    /**
     * Merges the flags into an existing item for the same place; returns false in that case.
     */
    public boolean mergeItem(LocationItem item) {
        LocationItem x = findPlace(item.place);
        if (x != null) {
            // Flags are OR-ed, so merging can set but never clear one; hits and level of the
            // existing item stay as they were.
            x.done = x.done || item.done;
            x.recent = x.recent || item.recent;
            x.favorite = x.favorite || item.favorite;
            x.pinned = x.pinned || item.pinned;
            x.nearby = x.nearby || item.nearby;
            return false;
        } else
            return super.add(item);
    }

    @Override
    public boolean addAll(Collection collection) {
        // An empty list takes the whole collection in one bulk add without merging duplicates
        // inside it; otherwise each item is merged and true is returned whatever changed.
        if (size() == 0) {
            return addItems(collection);
        } else {
            for (Object o : collection)
                mergeItem((LocationItem) o);
            return true;
        }
    }

    public boolean addItems(Collection<? extends LocationItem> collection) {
        return super.addAll(collection);
    }
}
