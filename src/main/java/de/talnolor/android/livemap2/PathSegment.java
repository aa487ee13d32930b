/*
 * Segment between two coordinates carrying a TalnolorDateTime; TileSplitter reads and creates
 * these.
 */
package de.talnolor.android.livemap2;

import de.talnolor.main.TalnolorDateTime;

public class PathSegment {
    public Coordinate start;
    public Coordinate end;
    /**
     * May be null; TileSplitter.split then uses a new TalnolorDateTime.
     */
    TalnolorDateTime meta;

    public PathSegment(Coordinate start, Coordinate end, TalnolorDateTime meta) {
        this.start = start;
        this.end = end;
        this.meta = meta;
    }
}
