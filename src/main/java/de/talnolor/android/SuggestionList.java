/*
 * Keeps suggestion groups in ascending key order and answers prefix queries from that order; a
 * group added with an existing key is merged into it.
 */
package de.talnolor.android;

import java.util.ArrayList;

class SuggestionList extends ArrayList {
    final LocationResultAdapter host;

    SuggestionList(LocationResultAdapter host) {
        this.host = host;
    }

    public void addPlace(String key, de.talnolor.main.Location2 place, int level) {
        // Blank or null keys are dropped instead of creating a group.
        if (key == null || key.trim().length() == 0) return;
        addGroup(new SuggestionGroup(host, key, place, level));
    }

    @Override
    public boolean add(Object object) {
        return addGroup((SuggestionGroup) object);
    }

    public LocationItemList suggest(String text) {
        LocationItemList reply = new LocationItemList(host);
        text = text.trim();
        int length = text.length();

        if (length == 0) return reply;

        for (int i = 0; i < size(); i++) {
            SuggestionGroup group = (SuggestionGroup) get(i);
            String key = group.key;

            if (key.startsWith(text))
                reply.addAll(group.items);

            // Sorted keys let the scan stop at the first key whose leading part sorts after the
            // text: for text "ab" and keys "ab", "ac", the first adds its items and "ac" ends the
            // loop.
            if (text.compareTo(key.substring(0, Math.min(key.length(), length))) < 0)
                return reply;
        }

        return reply;
    }

    @Override
    public void add(int location, Object object) {
        insertGroup(location, (SuggestionGroup) object);
    }

    public void insertGroup(int location, SuggestionGroup el) {
        // The index is not used; placement comes from the key order in addGroup.
        addGroup(el);
    }

    public boolean addGroup(SuggestionGroup group) {
        String key = group.key;
        for (int i = 0; i < size(); i++) {
            SuggestionGroup x = (SuggestionGroup) get(i);
            String currentKey = x.key;
            // An equal key merges the items through LocationItemList.addAll; otherwise the group
            // goes before the first larger key or at the end.
            if (currentKey.equals(key)) {
                x.items.addAll(group.items);
                return true;
            } else if (key.compareTo(currentKey) < 0) {
                super.add(i, group);
                return true;
            }
        }
        super.add(group);
        return true;
    }
}
