/*
 * Checks that PolylineDecoder turns an encoded route line into int pairs in micro-degrees,
 * longitude first. Null and empty input give an empty list.
 */
package de.talnolor.hci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class PolylineDecoderTest {
	/** Two points, (38.5, -120.2) then (40.7, -120.95), encoded by hand: deltas are summed, lng comes first. */
	@Test
	public void decodesRouteLineIntoMicroDegrees() {
		// The first pair encodes (38.5, -120.2). The second adds the deltas (2.2, -0.75), giving
		// (40.7, -120.95). Each value times 1,000,000 gives the ints asserted.
		List<int[]> points = new PolylineDecoder().decodePolyline("_p~iF~ps|U_ulLnnqC");
		assertEquals(2, points.size());
		assertArrayEquals(new int[] { -120200000, 38500000 }, points.get(0));
		assertArrayEquals(new int[] { -120950000, 40700000 }, points.get(1));
	}

	@Test
	public void emptyOrNullLineHasNoPoints() {
		// Null returns an empty list rather than throwing.
		assertEquals(0, new PolylineDecoder().decodePolyline(null).size());
		assertEquals(0, new PolylineDecoder().decodePolyline("").size());
	}
}
