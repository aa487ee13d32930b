/*
 * Wraps one place as a suggestion row whose kind flags come from a numeric level and can be
 * widened by merging; priority ranks rows by those flags.
 */
package de.talnolor.android;

import android.graphics.Bitmap;

import de.talnolor.main.TalnolorUtils;

class LocationItem {
    final LocationResultAdapter host;
    de.talnolor.main.Location2 place;
    /**
     * Kept so reset can rebuild the flags from it: 0 favorite, 1 recent, 2 nearby, 3 pinned, any
     * other value none.
     */
    private int level;
    String name, subtitle;
    Bitmap icon;
    boolean favorite, recent, nearby, pinned, done;
    int hits;

    public LocationItem(LocationResultAdapter host, String name, String subtitle,
                        Bitmap icon, de.talnolor.main.Location2 place, int level) {
        this.host = host;
        this.name = name;
        this.subtitle = subtitle;
        this.icon = icon;
        this.place = place;
        this.level = level;
        applyLevel();
    }

    public LocationItem(LocationResultAdapter host, de.talnolor.main.Location2 place, int level) {
        this(host, place.getName(), null,
                TalnolorUtils.stationImage(host.context, place).getBitmap(),
                place, level);
    }

    private void applyLevel() {
        favorite = pinned = recent = nearby = false;
        switch (level) {
            case 0:
                favorite = true;
                break;
            case 1:
                recent = true;
                break;
            case 2:
                nearby = true;
                break;
            case 3:
                pinned = true;
        }
    }

    /**
     * Drops flags merged in by LocationItemList.mergeItem, e.g. a level-1 item that gained
     * favorite goes back from priority 4 to 2.
     */
    public void reset() {
        applyLevel();
        done = false;
        hits = 0;
    }

    public int priority() {
        // done outranks everything; among the rest nearby ranks above recent even though its level
        // number is higher.
        if (done) return 100;
        if (favorite) return 4;
        if (nearby) return 3;
        if (recent) return 2;
        if (pinned) return 1;
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
