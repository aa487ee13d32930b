/*
 * Stands in for Google Maps API v2's TileProvider under its obfuscated name com.google.android.gms.maps.b.ae
 * (the map is a plain stand-in that keeps its objects as state; see com.google.android.gms.maps.c).
 */
package com.google.android.gms.maps.b;

public interface ae {
}
