/*
 * Grid level and inclusive cell ranges that TileSplitter refines; every field starts at zero.
 */
package de.talnolor.android.livemap2;

class SearchState {
    final TileSplitter owner;
    int minX;
    int maxX;
    int minY;
    int maxY;
    int level;

    SearchState(TileSplitter owner) {
        this.owner = owner;
    }
}
