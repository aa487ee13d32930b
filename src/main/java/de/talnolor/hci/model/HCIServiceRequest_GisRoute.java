package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Request of a GIS route search
 * 
 */
public class HCIServiceRequest_GisRoute
        extends HCIServiceRequest {

    @Expose
    private HCILocation depLoc;
    @Expose
    private HCILocation arrLoc;
    /**
     * Date and time are kept as plain strings and sent unchanged; no format is checked here.
     */
    @Expose
    private String date;
    @Expose
    private String time;
    /**
     * Defaults: a non-continuation search (frwd false) with a description (desc true) and a
     * polyline (poly true).
     */
    @Expose
    private boolean frwd = false;
    @Expose
    private boolean desc = true;
    @Expose
    private boolean poly = true;
    /**
     * Optional gisFilter for each route search.
     * 
     */
    @Expose
    private List<HCIGisFilter> gisFltrL = new ArrayList<>();
    /**
     * This field is to be set if you want to receive only routes from a
     * specific provider or a specific profile type
     * 
     */
    @Expose
    private HCIGisType type = HCIGisType.U;
    /**
     * This field is to be set if you want to calculate routes of a specific
     * type, such as 'Rail': In this case, only rail-based routes are calculated.
     * 
     */
    @Expose
    private HCIGisRouteMode mode = HCIGisRouteMode.U;
    /**
     * Internal context data specific to providers. Use this context for
     * subsequert route search. You will need the context only in combination
     * with 'frwd' set to "true".
     * 
     */
    @Expose
    private String gisCtx;

    public boolean isDesc() {
        return desc;
    }

    public void setDesc(boolean value) {
        this.desc = value;
    }

    public boolean isPoly() {
        return poly;
    }

    public void setPoly(boolean value) {
        this.poly = value;
    }

    public HCILocation getDepLoc() {
        return depLoc;
    }

    public void setDepLoc(HCILocation value) {
        this.depLoc = value;
    }

    public HCILocation getArrLoc() {
        return arrLoc;
    }

    public void setArrLoc(HCILocation value) {
        this.arrLoc = value;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String value) {
        this.date = value;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String value) {
        this.time = value;
    }

    public boolean isFrwd() {
        return frwd;
    }

    public void setFrwd(boolean value) {
        this.frwd = value;
    }

    public List<HCIGisFilter> getGisFltrL() {
        return gisFltrL;
    }

    public void setGisFltrL(List<HCIGisFilter> value) {
        this.gisFltrL = value;
    }

    public HCIGisType getType() {
        return type;
    }

    public void setType(HCIGisType value) {
        this.type = value;
    }

    public HCIGisRouteMode getMode() {
        return mode;
    }

    public void setMode(HCIGisRouteMode value) {
        this.mode = value;
    }

    public String getGisCtx() {
        return gisCtx;
    }

    public void setGisCtx(String value) {
        this.gisCtx = value;
    }

}
