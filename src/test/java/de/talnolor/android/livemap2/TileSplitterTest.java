package de.talnolor.android.livemap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class TileSplitterTest {

	/** The live map asks the train positions per grid cell: at most four cells, which together cover the asked area. */
	@Test
	public void anAreaSplitsIntoAtMostFourCellsCoveringIt() {
		// the map area of the configuration (micro-degrees; start is the north-west corner)
		PathSegment area = new PathSegment(new Coordinate(13330000, 52610000), new Coordinate(13570000, 52440000), null);
		List<PathSegment> cells = new TileSplitter().split(area);
		assertTrue(cells.size() >= 1 && cells.size() <= 4);
		int west = Integer.MAX_VALUE, east = Integer.MIN_VALUE, north = Integer.MIN_VALUE, south = Integer.MAX_VALUE;
		for (PathSegment cell : cells) {
			// Each cell runs west to east and north to south, with start as its north-west corner.
			assertTrue("cell " + cell.start.x + ".." + cell.end.x, cell.start.x < cell.end.x && cell.end.y < cell.start.y);
			west = Math.min(west, cell.start.x);
			east = Math.max(east, cell.end.x);
			north = Math.max(north, cell.start.y);
			south = Math.min(south, cell.end.y);
		}
		// Together the cells must reach all four edges of the area.
		assertTrue(west <= 13330000 && east >= 13570000 && north >= 52610000 && south <= 52440000);
		// cells are much smaller than the whole grid for an area this small
		assertTrue(east - west < (17050806 - 1669947) / 4);
	}

	/** An area reaching outside the grid is asked as one cell, the whole grid. */
	@Test
	public void anAreaOutsideTheGridIsAskedAsTheWholeGrid() {
		PathSegment area = new PathSegment(new Coordinate(-1000000, 52610000), new Coordinate(13570000, 52440000), null);
		List<PathSegment> cells = new TileSplitter().split(area);
		// A west edge of -1000000 lies outside the grid's 1669947, so no split is tried.
		assertEquals(1, cells.size());
		assertEquals(1669947, cells.get(0).start.x);
		assertEquals(17050806, cells.get(0).end.x);
	}
}
