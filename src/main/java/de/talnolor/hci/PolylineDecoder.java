/*
 * Decodes a polyline string into absolute integer coordinates. Each value is read in 5-bit chunks,
 * its sign is restored, and it is added to a running sum.
 */
package de.talnolor.hci;

import java.util.ArrayList;
import java.util.List;

public class PolylineDecoder {
	public List<int[]> decodePolyline(String poly) {
		int len = (poly == null || poly.equals("") ? 0 : poly.length());
		int index = 0, lat = 0, lng = 0, b, shift, dlat, dlng;
		List<int[]> result = new ArrayList<int[]>();
		while (index < len) {
			shift = 0;
			dlat = 0;
			do {
				b = poly.charAt(index++) - 63;
				dlat |= (b & 31) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The low bit marks a negative delta: dlat 3 gives ~1 = -2, and dlat 4 gives 2.
			lat += (dlat & 1) != 0 ? ~(dlat >> 1) : dlat >> 1;

			shift = 0;
			dlng = 0;
			do {
				b = poly.charAt(index++) - 63;
				dlng |= (b & 31) << shift;
				shift += 5;
			} while (b >= 0x20);
			lng += (dlng & 1) != 0 ? ~(dlng >> 1) : dlng >> 1;

			int x_lat = lat;
			int x_lng = lng;

			/* 5 digits corresponding precision */
			x_lat *= 10;
			x_lng *= 10;
			// Longitude goes first, as x.
			int[] pair = { x_lng, x_lat };
			result.add(pair);

		}
		return result;
	}
}
