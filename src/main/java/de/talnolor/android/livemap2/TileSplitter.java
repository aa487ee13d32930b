/*
 * Replaces a path segment with tile-aligned segments from a grid over a fixed bounds box whose
 * resolution doubles at each level. split treats the segment's start and end as the corners of an
 * area, computeSearchState narrows down level by level the columns and rows that area touches, and
 * collectSubBoxes turns the last accepted range into boxes through subdivide. An area outside the
 * bounds gets one segment covering the whole bounds.
 */
package de.talnolor.android.livemap2;

import de.talnolor.main.TalnolorDateTime;

import java.util.LinkedList;
import java.util.List;

public class TileSplitter {
    /**
     * Fixed grid box; its topLeft y exceeds its bottomRight y, so rows are counted upward from the
     * bottom edge.
     */
    private TileBox bounds = new TileBox(this, new Coordinate(1669947, 55504938), new Coordinate(17050806, 47310457));

    private void addSegment(List<PathSegment> segs, TileBox box, TalnolorDateTime date) {
        segs.add(new PathSegment(box.topLeft, box.bottomRight, date));
    }

    private TileBox subdivide(int level, TileBox box, int x, int y) {
        int left = box.topLeft.x;
        int right = box.bottomRight.x;
        int top = box.topLeft.y;
        int bottom = box.bottomRight.y;
        // Column x spans x/level to (x+1)/level of the width from the left; row y spans the same
        // fractions upward from the bottom, so the upper row edge goes into the top-left corner.
        // For example, level 2, x 0, y 1 gives the upper-left quarter.
        Coordinate c1 = new Coordinate(interpolate(level, left, right, x), interpolate(level, bottom, top, y + 1));
        Coordinate c2 = new Coordinate(interpolate(level, left, right, x + 1), interpolate(level, bottom, top, y));
        return new TileBox(this, c1, c2);
    }

    private int interpolate(int level, int min, int max, int x) {
        // The scaled offset is truncated before min is added; for example, level 4, min 0, max
        // 100, x 1 gives 25, and x equal to level gives max.
        return (int) (((double) (max - min) * ((double) x / (double) level))) + min;
    }

    /**
     * Returns the index in min..max whose interval holds value, taking the lower cell on a shared
     * edge and max when no interval matches. Over 0..100 at level 2 with min 0 and max 1, value 30
     * or 50 gives 0 and value 70 gives 1.
     */
    private int findBreakIndex(int level, int start, int end, int value, int min, int max) {
        int val1 = interpolate(level, start, end, min);
        for (int i = min + 1; i <= max; i++) {
            int val2 = interpolate(level, start, end, i);
            if (val1 <= value && value <= val2) {
                max = i - 1;
                break;
            }
            val1 = val2;
        }
        return max;
    }

    private int findBoundY(int level, TileBox box, Coordinate c, int min, int max) {
        int left = box.topLeft.x;
        int right = box.bottomRight.x;
        int value = c.x;
        // Works on x values, giving a column index across the box's left-to-right span.
        return findBreakIndex(level, left, right, value, min, max);
    }

    private int findBoundX(int level, TileBox box, Coordinate c, int min, int max) {
        int top = box.bottomRight.y;
        int bottom = box.topLeft.y;
        int value = c.y;
        // Works on y values, counting rows from bottomRight.y up to topLeft.y, in line with
        // subdivide.
        return findBreakIndex(level, top, bottom, value, min, max);
    }

    private SearchState computeSearchState(TileBox area, TileBox box) {
        SearchState state = new SearchState(this);
        int level = 1;
        // Levels run 2, 4, 8, 16, 32. At level 2 each range lies within 0..1, so at most four
        // cells result and level 2 is always accepted.
        for (int i = 1; i <= 5; i++) {
            level *= 2;
            // Each pass searches the child cells of the range accepted so far: range a..b becomes
            // 2a..2b+1 at the next level.
            int minX = findBoundY(level, box, area.topLeft, state.minX * 2, (state.maxX + 1) * 2 - 1);
            int minY = findBoundX(level, box, area.bottomRight, state.minY * 2, (state.maxY + 1) * 2 - 1);
            int maxX = findBoundY(level, box, area.bottomRight, state.minX * 2, (state.maxX + 1) * 2 - 1);
            int maxY = findBoundX(level, box, area.topLeft, state.minY * 2, (state.maxY + 1) * 2 - 1);
            int count = (maxX - minX + 1) * (maxY - minY + 1);
            // Refining stops at the first level where the area touches more than four cells, and
            // the previous level is kept. For example, columns 3..4 by rows 5..6 gives 4 and is
            // accepted, while 3..5 by 5..6 gives 6 and stops.
            if (count > 4) {
                break;
            }
            state.level = level;
            state.minX = minX;
            state.maxX = maxX;
            state.minY = minY;
            state.maxY = maxY;
        }
        return state;
    }

    private List<TileBox> collectSubBoxes(TileBox area, TileBox box) {
        List<TileBox> boxes = new LinkedList<TileBox>();
        SearchState state = computeSearchState(area, box);
        // Columns form the outer loop and rows the inner one, so boxes are listed column by
        // column.
        for (int x = state.minX; x <= state.maxX; x++) {
            for (int y = state.minY; y <= state.maxY; y++) {
                boxes.add(subdivide(state.level, box, x, y));
            }
        }
        return boxes;
    }

    public List<PathSegment> split(PathSegment segment) {
        // Every output segment shares this one date object.
        TalnolorDateTime date = segment.meta != null ? segment.meta : new TalnolorDateTime();
        LinkedList<PathSegment> segs = new LinkedList<PathSegment>();
        TileBox area = new TileBox(this, segment.start, segment.end);
        // The test is inclusive, so an area touching the bounds' edge still gets split, but one
        // reaching past it by a single unit yields the whole-bounds segment.
        if (!bounds.contains(area)) {
            addSegment(segs, bounds, date);
        } else {
            for (TileBox box : collectSubBoxes(area, bounds)) {
                addSegment(segs, box, date);
            }
        }
        return segs;
    }
}
