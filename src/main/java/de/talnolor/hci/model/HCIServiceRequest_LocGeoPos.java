package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/**
 * This service returns stops near a given position. The function returns at
 * least one of the following:
 * <ul>
 * <li>Exact stop coordinates (based on Locations)</li>
 * <li>Centroids of stop areas (based on LocationPools)</li>
 * <li>Geographic center of the requested rectangle or ring</li>
 * </ul>
 * Generally, returned stop coordinates will be sorted by the distance from
 * their centers to that of the given rectangle or ring, where the closest stops
 * will be returned first. However, for a variety of reasons, the provider may
 * choose not to adhere to this sort order.
 * 
 */

public class HCIServiceRequest_LocGeoPos
        extends HCIServiceRequest
{

    /**
     * The center of the bounding-box within which all found locations will be
     * located. At least one of rect or ring must be specified. If both are
     * present ring takes precedent.
     * 
     */
    @Expose
    private HCIGeoRect rect;
    /**
     * The center and radius of a bounding-circle within which all found
     * locations will be located. At least one of rect or ring must be
     * specified. If both are present ring takes precedent.
     * 
     */
    @Expose
    private HCIGeoRing ring;
    /**
     * Maximum number of returned stops. The value 0 will cause no stops to be
     * returned, but can be used for testing in order to generate pilot
     * timetables.
     * 
     */
    @Expose
    private int maxLoc = 1000;
    /**
     * The kinds of location asked for (stations, POIs or both, from the POI form's mode); none asks for stations.
     */
    @Expose
    private HCILocationType type;
    /**
     * The POI categories asked for: the codes of the POI form's ticked boxes, joined with "|".
     */
    @Expose
    private String cat;

    /**
     * The center of the bounding-box within which all found locations will be
     * located. At least one of rect or ring must be specified. If both are
     * present ring takes precedent.
     * 
     */
    public HCIGeoRect getRect() {
        return rect;
    }

    /**
     * The center of the bounding-box within which all found locations will be
     * located. At least one of rect or ring must be specified. If both are
     * present ring takes precedent.
     * 
     */
    public void setRect(HCIGeoRect value) {
        this.rect = value;
    }

    /**
     * The center and radius of a bounding-circle within which all found
     * locations will be located. At least one of rect or ring must be
     * specified. If both are present ring takes precedent.
     * 
     */
    public HCIGeoRing getRing() {
        return ring;
    }

    /**
     * The center and radius of a bounding-circle within which all found
     * locations will be located. At least one of rect or ring must be
     * specified. If both are present ring takes precedent.
     * 
     */
    public void setRing(HCIGeoRing value) {
        this.ring = value;
    }

    /**
     * Maximum number of returned stops. The value 0 will cause no stops to be
     * returned, but can be used for testing in order to generate pilot
     * timetables.
     * 
     */
    public int getMaxLoc() {
        return maxLoc;
    }

    /**
     * Maximum number of returned stops. The value 0 will cause no stops to be
     * returned, but can be used for testing in order to generate pilot
     * timetables.
     * 
     */
    public void setMaxLoc(int value) {
        this.maxLoc = value;
    }

    public void setType(HCILocationType value) {
        this.type = value;
    }

    public void setCat(String value) {
        this.cat = value;
    }

}
