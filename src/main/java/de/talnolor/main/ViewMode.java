package de.talnolor.main;

/**
 * what the pending request should show
 *
 */
enum ViewMode {
    /**
     * set before any request
     */
    UNDEF,

    /**
     * display the stops on the line
     */
    LINE,

    /**
     * show the route on the map
     */

    MAP,
    /**
     * change to connection dialog
     */
    SOT,

    /**
     * show the route on the map, forced
     */
    MAPFORCE,
}
