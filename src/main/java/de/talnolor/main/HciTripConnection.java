/*
 * Adapts one connection from an HCI trip-search result to the JourneySections accessors, which the
 * rest of the code reads one section index at a time. The constructor picks the connection by
 * position and keeps the result's shared location, product, remark, icon and message lists.
 * Accessors then resolve the locX, prodX, remX and icoX indices of a section through those lists.
 * Time strings become integers through dropLastWord, and several methods compute with them. For an
 * individual-transport first or last section, the constructor decodes GIS route data into a
 * ConnectionLoader in a two-slot array, which the geometry and segment-text accessors read.
 */
package de.talnolor.main;

import android.util.Log;

import de.talnolor.hci.GisRouteService;
import de.talnolor.hci.PolylineDecoder;
import de.talnolor.hci.model.HCIConSection;
import de.talnolor.hci.model.HCIConSectionType;
import de.talnolor.hci.model.HCIConnection;
import de.talnolor.hci.model.HCIHimMessage;
import de.talnolor.hci.model.HCIIcon;
import de.talnolor.hci.model.HCIJourneyRemark;
import de.talnolor.hci.model.HCIJourneyStop;
import de.talnolor.hci.model.HCILocation;
import de.talnolor.hci.model.HCIProduct;
import de.talnolor.hci.model.HCIRemark;
import de.talnolor.hci.model.HCIRemarkType;
import de.talnolor.hci.model.HCIServiceResult_TripSearch;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class HciTripConnection extends JourneySections {

    /**
     * Created lazily by setOptions with two slots. Slot 0 holds the geometry of section 0 and slot
     * 1 holds that of the last section, and the readers below look only at these two positions.
     */
    private ConnectionLoader[] routeGeometries;
    /**
     * Start and end of the timetable period, passed as-is to TalnolorDateTime.parseIso8601 in
     * getTitle through getSummary.
     */
    private String fpBegin;
    private String fpEnd;
    private HCIConnection connection;
    /**
     * Shared lists of the search result; sections refer to their entries by index, so they must
     * stay in step with the connection they came from.
     */
    private List<HCILocation> locations;
    private List<HCIProduct> products;
    private List<HCIRemark> remarks;
    private List<HCIIcon> icons;
    private List<HCIHimMessage> himMessages;

    public HciTripConnection(HCIServiceResult_TripSearch trip, int connectionNr) {

        // Rejects a null result, a missing connection list, or a connectionNr at or beyond the
        // list size before anything is read.
        if (!(trip != null && trip.getOutConL() != null && trip.getOutConL().size() > connectionNr)) {
            throw new IllegalArgumentException();
        }

        this.fpBegin = trip.getFpB();
        this.fpEnd = trip.getFpE();

        connection = trip.getOutConL().get(connectionNr);
        locations = trip.getCommon().getLocL();
        products = trip.getCommon().getProdL();
        remarks = trip.getCommon().getRemL();
        icons = trip.getCommon().getIcoL();
        himMessages = trip.getCommon().getHimL();

        // The first section gets route geometry only when it is individual transport (type 1) and
        // no geometry is stored yet. routeGeometries is still null here, so getPriority yields 0.
        if (getType2(0) == 1 && getPriority(0) == 0) {
            Vector polyline = new Vector();
            Vector tags = new Vector();

            // GisRouteService fills the two vectors in place; ConnectionLoader then wraps them as
            // one geometry.
            GisRouteService.fillRouteSegments(connection.getSecL().get(0).getGis(), polyline, tags);

            setOptions(new ConnectionLoader(polyline, tags), 0);
        }

        int lastSection = getSize() - 1;
        // The lastSection != 0 test keeps a one-section connection from decoding the same GIS data
        // twice into slot 1.
        if (getType2(lastSection) == 1 && getPriority(lastSection) == 0 && lastSection != 0) {
            Vector polyline = new Vector();
            Vector tags = new Vector();

            GisRouteService.fillRouteSegments(connection.getSecL().get(lastSection).getGis(), polyline, tags);

            setOptions(new ConnectionLoader(polyline, tags), lastSection);
        }

    }

    /**
     * Turns a time string into one integer as days*2400 + hours*100 + minutes. Text before a "d"
     * is the day count, and "hh:mm" after it (or the whole string) gives the rest. Null, empty or
     * unparsable input returns -1.
     */
    private int dropLastWord(String x) {
        int k = 1;
        int d = 0;

        if (x != null && !x.equals("")) {
            try {
                String[] z = x.split("d");

                // Only a single "d" gives two parts; any other split result makes the code read
                // part 0 as the clock time.
                if (z.length == 2) {
                    d = Integer.parseInt(z[0]) * 24 * 100;
                }
                else {
                    k = 0;
                }

                // For example "1d08:15" gives 2400 + 800 + 15 = 3215, and "08:15" gives 815.
                d = d + Integer.parseInt(z[k].split(":")[0]) * 100;
                d = d + Integer.parseInt(z[k].split(":")[1]);
            }
            catch (Exception e) {
                // Any parse or index failure is logged and turns into -1 instead of propagating.
                Log.i("ConnectionHCI", x + " can not be converted", e);
                d = -1;
            }
        }
        else {
            d = -1;
        }

        return d;
    }

    private String iconResource(int icoX) {
        // Falls back to an empty string when there are no icons, the index is past the list, or
        // the icon has no resource.
        return (icons != null && icons.size() > icoX) ? (icons.get(icoX).getRes() == null ? "" : icons.get(icoX).getRes()) : "";
    }

    public String getGisContext(int sectionIndex) {
        // Returns the GIS context of the section, or null when the section carries no GIS data.
        return (connection.getSecL().get(sectionIndex).getGis() != null) ? (connection.getSecL().get(sectionIndex).getGis().getCtx()) : null;
    }

    /**
     * Round-trips the date string through TalnolorDateTime to get a day count.
     */
    @Override
    public int getDayOffset() {
        return TalnolorDateTime.parseIso8601(connection.getDate()).getDaysSince1980();
    }

    @Override
    public String getStatus(int sectionIndex) {
        // For a journey section, the product's icon wins and the section's own icon is the
        // fallback; other sections use only their own icon. The result is the lowercased resource
        // name, or null when the chosen icon index is -1.
        return (connection.getSecL().get(sectionIndex).getType() == HCIConSectionType.JNY) ? ((products.get(connection.getSecL().get(sectionIndex).getJny().getProdX()).getIcoX() == -1) ? ((connection.getSecL().get(sectionIndex).getIcoX() == -1) ? (null) : (iconResource(connection.getSecL().get(sectionIndex).getIcoX()).toLowerCase())) : (iconResource(products.get(connection.getSecL().get(sectionIndex).getJny().getProdX()).getIcoX()).toLowerCase())) : ((connection.getSecL().get(sectionIndex).getIcoX() == -1) ? (null) : (iconResource(connection.getSecL().get(sectionIndex).getIcoX()).toLowerCase()));
    }

    @Override
    public String getCompactName(int sectionIndex) {
        // Product name of a journey section, with null replaced by an empty string; non-journey
        // sections also give an empty string.
        return (connection.getSecL().get(sectionIndex).getType() == HCIConSectionType.JNY) ? ((products.get(connection.getSecL().get(sectionIndex).getJny().getProdX()).getName() == null) ? ("") : (products.get(connection.getSecL().get(sectionIndex).getJny().getProdX()).getName())) : "";
    }

    @Override
    public int getTripId() {
        // Encodes the connection duration with dropLastWord, so "01:30" yields 130, and an
        // unparsable value yields -1.
        return dropLastWord(connection.getDur());
    }

    @Override
    public int getIndexAt(int sectionIndex, boolean departure) {
        // Real-time departure or arrival time in dropLastWord form. It is 0 when the stop or the
        // real-time string is missing, unlike the -1 that dropLastWord gives for bad text.
        return (departure && connection.getSecL().get(sectionIndex).getDep() != null && connection.getSecL().get(sectionIndex).getDep().getDTimeR() != null) ? (dropLastWord(connection.getSecL().get(sectionIndex).getDep().getDTimeR())) : ((!departure && connection.getSecL().get(sectionIndex).getArr() != null && connection.getSecL().get(sectionIndex).getArr().getATimeR() != null) ? (dropLastWord(connection.getSecL().get(sectionIndex).getArr().getATimeR())) : (0));
    }

    @Override
    public String getDescription() {
        // Joins the regular service-day text and the irregular one, separated by a newline when
        // the first is present.
        StringBuffer sb = new StringBuffer();

        if (connection.getSDays().getSDaysR() != null) {
            sb.append(connection.getSDays().getSDaysR()).append("\n");
        }

        if (connection.getSDays().getSDaysI() != null) {
            sb.append(connection.getSDays().getSDaysI());
        }

        return sb.toString();
    }

    @Override
    public int getTimeMinutes(int sectionIndex) {
        // Scheduled departure time of the section, encoded like dropLastWord, or 0 when absent.
        return (connection.getSecL().get(sectionIndex).getDep() != null && connection.getSecL().get(sectionIndex).getDep().getDTimeS() != null) ? (dropLastWord(connection.getSecL().get(sectionIndex).getDep().getDTimeS())) : (0);
    }

    @Override
    public int getTimeValue(int sectionIndex) {
        // Scheduled arrival time of the section, encoded the same way, or 0 when absent.
        return (connection.getSecL().get(sectionIndex).getArr() != null && connection.getSecL().get(sectionIndex).getArr().getATimeS() != null) ? (dropLastWord(connection.getSecL().get(sectionIndex).getArr().getATimeS())) : (0);
    }

    @Override
    public int getType2(int sectionIndex) {
        HCIConSection tmpSec = (HCIConSection) connection.getSecL().get(sectionIndex);
        // Order matters: JNY gives 2, WALK without GIS gives 3, and only after that check do WALK,
        // BIKE, KISS, PARK and TAXI give 1. Every other type gives 0.
        return (tmpSec.getType() == HCIConSectionType.JNY) ? (2) : ((tmpSec.getType() == HCIConSectionType.WALK && tmpSec.getGis() == null) ? (3) : ((tmpSec.getType() == HCIConSectionType.WALK || tmpSec.getType() == HCIConSectionType.BIKE || tmpSec.getType() == HCIConSectionType.KISS || tmpSec.getType() == HCIConSectionType.PARK || tmpSec.getType() == HCIConSectionType.TAXI) ? (1) : (0)));
    }

    @Override
    public int getCountInfo() {
        return connection.getChg();
    }

    @Override
    public String getLabel(int sectionIndex) {
        return (connection.getSecL().get(sectionIndex).getType() == HCIConSectionType.JNY) ? (connection.getSecL().get(sectionIndex).getJny().getDirTxt()) : ("---");
    }

    @Override
    public int getColumn(int sectionIndex) {
        // Counts the distinct "code - text" strings of the type-A remarks on a journey section, so
        // a repeated remark is counted once; non-journey sections give 0.
        List<String> tmpList = new LinkedList<String>();
        if (connection.getSecL().get(sectionIndex).getType() == HCIConSectionType.JNY && connection.getSecL().get(sectionIndex).getJny().getRemL() != null) {
            for (HCIJourneyRemark remarkRef : connection.getSecL().get(sectionIndex).getJny().getRemL()) {
                if (remarks.get(remarkRef.getRemX()).getType() == HCIRemarkType.A) {
                    if (!tmpList.contains(remarks.get(remarkRef.getRemX()).getCode() + " - " + remarks.get(remarkRef.getRemX()).getTxtN())) {
                        tmpList.add(remarks.get(remarkRef.getRemX()).getCode() + " - " + remarks.get(remarkRef.getRemX()).getTxtN());
                    }
                }
            }
            return tmpList.size();
        }
        return 0;
    }

    @Override
    public String getStopNameAt(int sectionIndex, int singular) {
        // Builds the same distinct type-A list as getColumn and returns its entry at position
        // singular. It keeps "?? - ???" for non-journey sections, no remarks, or a singular not
        // below the raw remark count.
        String redart = "?? - ???";
        List<String> tmpList = new LinkedList<String>();
        if (connection.getSecL().get(sectionIndex).getType() == HCIConSectionType.JNY && connection.getSecL().get(sectionIndex).getJny().getRemL() != null) {
            if (connection.getSecL().get(sectionIndex).getJny().getRemL().size() > singular) {
                for (HCIJourneyRemark remarkRef : connection.getSecL().get(sectionIndex).getJny().getRemL()) {
                    if (remarks.get(remarkRef.getRemX()).getType() == HCIRemarkType.A) {
                        if (!tmpList.contains(remarks.get(remarkRef.getRemX()).getCode() + " - " + remarks.get(remarkRef.getRemX()).getTxtN())) {
                            tmpList.add(remarks.get(remarkRef.getRemX()).getCode() + " - " + remarks.get(remarkRef.getRemX()).getTxtN());
                        }
                    }
                }
                redart = tmpList.get(singular);
            }
        }
        return redart;
    }

    @Override
    public String getDescriptionAt(int sectionIndex) {
        // Scheduled departure platform, with "---" for a missing stop, a null platform or an empty
        // one.
        return (connection.getSecL().get(sectionIndex).getDep() != null && connection.getSecL().get(sectionIndex).getDep().getDPlatfS() != null && !connection.getSecL().get(sectionIndex).getDep().getDPlatfS().equals("")) ? (connection.getSecL().get(sectionIndex).getDep().getDPlatfS()) : ("---");
    }

    @Override
    public String getPlatform(int sectionIndex) {
        // Scheduled arrival platform, with the same "---" fallback as the departure platform.
        return (connection.getSecL().get(sectionIndex).getArr() != null && connection.getSecL().get(sectionIndex).getArr().getAPlatfS() != null && !connection.getSecL().get(sectionIndex).getArr().getAPlatfS().equals("")) ? (connection.getSecL().get(sectionIndex).getArr().getAPlatfS()) : ("---");
    }

    @Override
    public String getTextFor(int sectionIndex, boolean departure) {
        HCIJourneyStop jny = (departure) ? (connection.getSecL().get(sectionIndex).getDep()) : (connection.getSecL().get(sectionIndex).getArr());
        // Real-time platform of the departure or arrival stop. Unlike the scheduled ones, an empty
        // string is returned as-is and only null becomes "---".
        return (jny != null && ((departure && jny.getDPlatfR() != null) || (!departure && jny.getAPlatfR() != null))) ? ((departure) ? (jny.getDPlatfR()) : (jny.getAPlatfR())) : ("---");
    }

    @Override
    public String getTimeLabel(int sectionIndex) {
        // Name of the departure location, looked up through the stop's locX index.
        return locations.get(connection.getSecL().get(sectionIndex).getDep().getLocX()).getName();
    }

    @Override
    public String getArrival(int sectionIndex) {
        // Name of the arrival location, looked up through the stop's locX index.
        return locations.get(connection.getSecL().get(sectionIndex).getArr().getLocX()).getName();
    }

    @Override
    public String getStopName(int sectionIndex) {
        // Only journey sections (type 2) get a name, derived from the product name through
        // toPlainName.
        return (getType2(sectionIndex) == 2) ? (toPlainName(getCompactName(sectionIndex))) : null;
    }

    @Override
    public String getNote(int sectionIndex) {
        // Product class as a decimal string, with class 0 mapped to null. The section is read as a
        // journey without a type check.
        return (products.get(connection.getSecL().get(sectionIndex).getJny().getProdX()).getCls() == 0) ? (null) : ("" + products.get(connection.getSecL().get(sectionIndex).getJny().getProdX()).getCls());
    }

    @Override
    public String getDeparture(int sectionIndex) {
        // Product name of a journey section, which may be null here, unlike getCompactName.
        return (connection.getSecL().get(sectionIndex).getType() == HCIConSectionType.JNY) ? (products.get(connection.getSecL().get(sectionIndex).getJny().getProdX()).getName()) : ("");
    }

    @Override
    public int getSize() {
        return connection.getSecL().size();
    }

    @Override
    public boolean isLive() {
        boolean isLive = false;
        // True once any journey section lists at least one stop; the loop stops at the first such
        // section.
        for (HCIConSection tmpSection : connection.getSecL()) {
            if(tmpSection.getType() == HCIConSectionType.JNY && tmpSection.getJny().getStopL() != null  && tmpSection.getJny().getStopL().size() > 0) {
                isLive = true;
                break;
            }
        }
        return isLive;
    }

    @Override
    public int getDistance(int sectionIndex) {
        HCIConSection tmpSec = (HCIConSection) connection.getSecL().get(sectionIndex);
        // Number of intermediate stops: the stop list minus its first and last entries, never
        // below 0.
        return (tmpSec.getType() == HCIConSectionType.JNY && tmpSec.getJny().getStopL() != null) ? (Math.max(tmpSec.getJny().getStopL().size() - 2, 0)) : (super.getDistance(sectionIndex));
    }

    @Override
    public int findIndex(int sectionIndex, int singular, boolean realtime, boolean departure) {
        if (connection.getSecL().get(sectionIndex).getType() == HCIConSectionType.JNY) {
            // singular + 1 skips the departure stop, so singular 0 reads the first intermediate
            // stop. The time is chosen between real-time and scheduled, departure and arrival, and
            // encoded by dropLastWord.
            HCIJourneyStop jny = (HCIJourneyStop) connection.getSecL().get(sectionIndex).getJny().getStopL().get(singular + 1);
            return (departure) ? ((realtime) ? (dropLastWord(jny.getDTimeR())) : (dropLastWord(jny.getDTimeS()))) : ((realtime) ? (dropLastWord(jny.getATimeR())) : (dropLastWord(jny.getATimeS())));
        } else {
            return super.findIndex(sectionIndex, singular + 1, realtime, departure);
        }
    }

    @Override
    public String getHeadText(int sectionIndex, int singular) {
        HCIConSection tmpSec = connection.getSecL().get(sectionIndex);
        // Uses the same singular + 1 offset to name an intermediate stop through its location;
        // other sections defer to the superclass with the shifted index.
        return (tmpSec.getType() == HCIConSectionType.JNY && tmpSec.getJny().getStopL() != null) ? (locations.get(tmpSec.getJny().getStopL().get(singular + 1).getLocX()).getName()) : (super.getHeadText(sectionIndex, singular + 1));
    }

    @Override
    public int[] getSlice(int sectionIndex, int singular) {
        HCIConSection tmpSec = connection.getSecL().get(sectionIndex);
        if (tmpSec.getType() == HCIConSectionType.JNY && tmpSec.getJny().getStopL() != null) {
            // Coordinates of the intermediate stop at singular + 1; a location without coordinates
            // falls through to the superclass.
            HCILocation tmpHCILoc = locations.get(tmpSec.getJny().getStopL().get(singular + 1).getLocX());
            if (tmpHCILoc.getCrd() != null) {
                return new int[]{tmpHCILoc.getCrd().getX(), tmpHCILoc.getCrd().getY()};
            }
        }
        return super.getSlice(sectionIndex, singular + 1);
    }

    /**
     * Searches the journey's stops in order and returns the first one whose location name equals
     * loc exactly. The result is a type-1 Location2 carrying the lid and the coordinates when
     * known. Non-journey sections or no match give null.
     */
    public Location2 findStop(int sectionIndex, String loc) {
        HCIConSection tmpSec = connection.getSecL().get(sectionIndex);
        if (tmpSec.getType() == HCIConSectionType.JNY && tmpSec.getJny().getStopL() != null) {
            for (HCIJourneyStop stop : tmpSec.getJny().getStopL()) {
                HCILocation tmpLoc = locations.get(stop.getLocX());
                if (tmpLoc.getName().equals(loc)) {
                    Location2 tmpLoc2 = new Location2(loc, tmpLoc.getLid());
                    tmpLoc2.setType(1);
                    if (tmpLoc.getCrd() != null) {
                        tmpLoc2.setOriginX(tmpLoc.getCrd().getX());
                        tmpLoc2.setOriginY(tmpLoc.getCrd().getY());
                    }
                    return tmpLoc2;
                }
            }
        }
        return null;
    }

    @Override
    public int[] getPath(int sectionIndex) {
        if (connection.getSecL().get(sectionIndex).getDep() != null) {
            // Departure coordinates as {x, y}; a section without a departure stop gives {0, 0}.
            HCILocation tmpLoc = locations.get(connection.getSecL().get(sectionIndex).getDep().getLocX());
            return new int[]{tmpLoc.getCrd().getX(), tmpLoc.getCrd().getY()};
        } else {
            return new int[2];
        }
    }

    @Override
    public int[] getRange(int sectionIndex) {
        if (connection.getSecL().get(sectionIndex).getArr() != null) {
            // Arrival coordinates as {x, y}; a section without an arrival stop gives {0, 0}.
            HCILocation tmpLoc = locations.get(connection.getSecL().get(sectionIndex).getArr().getLocX());
            return new int[]{tmpLoc.getCrd().getX(), tmpLoc.getCrd().getY()};
        } else {
            return new int[2];
        }
    }

    @Override
    public int getAddedTime(int sectionIndex) {
        // The departure location's extId parsed as an integer, or -1 without a departure stop. A
        // non-numeric extId raises NumberFormatException.
        return (connection.getSecL().get(sectionIndex).getDep() != null) ? (Integer.parseInt(locations.get(connection.getSecL().get(sectionIndex).getDep().getLocX()).getExtId())) : (-1);
    }

    @Override
    public int getSurcharge(int sectionIndex) {
        // The same conversion for the arrival location's extId.
        return (connection.getSecL().get(sectionIndex).getArr() != null) ? (Integer.parseInt(locations.get(connection.getSecL().get(sectionIndex).getArr().getLocX()).getExtId())) : (-1);
    }

    @Override
    public String getHelp(int sectionIndex) {
        // Journey id of a journey section, or null for any other section.
        return (connection.getSecL().get(sectionIndex).getType() == HCIConSectionType.JNY) ? (connection.getSecL().get(sectionIndex).getJny().getJid()) : (null);
    }

    @Override
    public int getTrackNumber(int sectionIndex) {
        if (getType2(sectionIndex) != 2) {
            // Works on the scheduled times in dropLastWord form. For example, departure 815 and
            // arrival 902 give (9 - 8) * 60 + (2 - 15) = 47 minutes, and the negative minute part
            // is absorbed by the hour term. Journey sections give -1.
            int sec = dropLastWord((connection.getSecL().get(sectionIndex).getArr().getATimeS()));
            int min = dropLastWord((connection.getSecL().get(sectionIndex).getDep().getDTimeS()));
            int min2 = sec / 100 - min / 100;
            int min3 = sec % 100 - min % 100;

            return min2 * 60 + min3;
        } else {
            return -1;
        }
    }

    @Override
    public Hashtable<String, String> getProperties(int sectionIndex) {
        Hashtable<String, String> properties = null;
        // The sectionIndex >= 0 test keeps a negative index out of getType2. Only
        // individual-transport sections (type 1) get a property table; all others get null.
        if (sectionIndex >= 0 && getType2(sectionIndex) == 1) {
            properties = new Hashtable<String, String>();
            HCIConSection tmpSec = connection.getSecL().get(sectionIndex);

            if (tmpSec.getType() == HCIConSectionType.BIKE) {
                properties.put("GisRoutingType", "BIKE");

            } else if (tmpSec.getType() == HCIConSectionType.KISS ||
                    tmpSec.getType() == HCIConSectionType.PARK ||
                    tmpSec.getType() == HCIConSectionType.TAXI) {
                properties.put("GisRoutingType", "CAR");
            } else { //we suppose, that all other transfers are walks
                properties.put("GisRoutingType", "FOOT");
            }
        }
        return properties;
    }

    @Override
    public int getMode(int sectionIndex) {
        // Maps the section to bike 2, car-like KISS/PARK/TAXI 3, or 1 for the rest. Non-type-1 or
        // negative indices defer to the superclass.
        if (sectionIndex >= 0 && getType2(sectionIndex) == 1) {
            HCIConSection tmpSec = connection.getSecL().get(sectionIndex);
            if (tmpSec.getType() == HCIConSectionType.BIKE) {
                return 2;
            } else if (tmpSec.getType() == HCIConSectionType.KISS ||
                    tmpSec.getType() == HCIConSectionType.PARK ||
                    tmpSec.getType() == HCIConSectionType.TAXI) {
                return 3;
            }
            return 1;
        }
        return super.getMode(sectionIndex);
    }

    @Override
    public int getMaxValue() {
        // A connection made of one individual-transport section reports that section's mode;
        // otherwise the superclass decides.
        return (getSize() == 1 && getType2(0) == 1)
                ? (getMode(0)) : (super.getMaxValue());
    }

    @Override
    public void setOptions(ConnectionLoader routing, int sectionIndex) {
        // Any index other than 0 writes slot 1. The getters only read slot 1 for the last section,
        // so geometry for a middle section would replace the last section's and never be read.
        if (routeGeometries == null) {
            routeGeometries = new ConnectionLoader[2];
        }
        if (sectionIndex == 0) {
            routeGeometries[0] = routing;
        } else {
            routeGeometries[1] = routing;
        }
    }

    @Override
    public int getPriority(int sectionIndex) {
        int rating = 0;
        if (routeGeometries != null) {
            if (sectionIndex == 0 && routeGeometries[0] != null) {
                // Slot 0 is tested first. In a one-section connection, index 0 is also the last
                // index, so slot 1 is not read for it.
                rating = routeGeometries[0].koordCount();
            } else if (sectionIndex == getSize() - 1 && routeGeometries[1] != null) {
                rating = routeGeometries[1].koordCount();
            }
        }
        return rating;
    }

    @Override
    public int[] getBounds(int sectionIndex, int sword) {
        // Coordinate sword of the stored geometry, or {0, 0} when the section has none.
        return (sectionIndex == 0 && routeGeometries != null && routeGeometries[0] != null ? (routeGeometries[0].getKoordinate(sword)) : (sectionIndex == getSize() - 1 && routeGeometries != null && routeGeometries[1] != null ? (routeGeometries[1].getKoordinate(sword)) : (new int[]{0, 0})));
    }

    @Override
    public int getCategory(int sectionIndex) {
        int leaf = 0;

        if (routeGeometries != null) {
            if (sectionIndex == 0 && routeGeometries[0] != null) {
                // Segment count of the stored geometry, or 0 without one.
                leaf = routeGeometries[0].segmentCount();
            } else if (sectionIndex == getSize() - 1 && routeGeometries[1] != null) {
                leaf = routeGeometries[1].segmentCount();
            }
        }
        return leaf;
    }

    @Override
    public String getDisplayText(int sectionIndex, int sword) {
        // Field 0 of segment sword, with an empty string without geometry; the next getters read
        // fields 1, 2 and 5 of the same segment.
        return (sectionIndex == 0 && routeGeometries != null && routeGeometries[0] != null ? (routeGeometries[0].getSegmentField(sword, 0)) : (sectionIndex == getSize() - 1 && routeGeometries != null && routeGeometries[1] != null ? (routeGeometries[1].getSegmentField(sword, 0)) : ("")));
    }

    @Override
    public String getAltText(int sectionIndex, int sword) {
        return (sectionIndex == 0 && routeGeometries != null && routeGeometries[0] != null ? (routeGeometries[0].getSegmentField(sword, 1)) : (sectionIndex == getSize() - 1 && routeGeometries != null && routeGeometries[1] != null ? (routeGeometries[1].getSegmentField(sword, 1)) : ("")));
    }

    @Override
    public String getShortText(int sectionIndex, int sword) {
        return (sectionIndex == 0 && routeGeometries != null && routeGeometries[0] != null ? (routeGeometries[0].getSegmentField(sword, 2)) : (sectionIndex == getSize() - 1 && routeGeometries != null && routeGeometries[1] != null ? (routeGeometries[1].getSegmentField(sword, 2)) : ("")));
    }

    @Override
    public String getLongText(int sectionIndex, int sword) {
        // Unlike its siblings, a section without stored geometry falls back to the superclass
        // instead of an empty string.
        return (sectionIndex == 0 && routeGeometries != null && routeGeometries[0] != null ? (routeGeometries[0].getSegmentField(sword, 5)) : (sectionIndex == getSize() - 1 && routeGeometries != null && routeGeometries[1] != null ? (routeGeometries[1].getSegmentField(sword, 5)) : (super.getLongText(sectionIndex, sword))));
    }

    @Override
    public Vector getSpanList(int sectionIndex, boolean departure) {
        // A cached span list is reused only for departure requests. Arrival requests or a missing
        // cache rebuild it from the journey polyline and store it again through setSpans.
        // Non-journey sections keep whatever the superclass returned.
        Vector span = super.getSpanList(sectionIndex, departure);
        if (span == null || departure == false) {
            if (connection.getSecL().get(sectionIndex).getType() == HCIConSectionType.JNY) {
                span = new Vector();

                PolylineDecoder polylineDecoder = new PolylineDecoder();
                span.addAll(polylineDecoder.decodePolyline(connection.getSecL().get(sectionIndex).getJny().getPoly().getCrdEncYX()));

                // mark the first polyline point near each stop
                for (HCIJourneyStop tmp : connection.getSecL().get(sectionIndex).getJny().getStopL()) {
                    // The stop's location is assumed to have coordinates here.
                    int[] position = new int[]{locations.get(tmp.getLocX()).getCrd().getX(), locations.get(tmp.getLocX()).getCrd().getY()};
                    boolean flag = false;
                    for (int i = 0; i < span.size() && flag == false; i++) {
                        int[] koords = (int[]) span.get(i);
                        // Integer division by 10 compares both coordinates in buckets of ten
                        // units. For example, stop (1234, 5678) matches point (1239, 5670). The
                        // point is replaced at the same index by a three-value copy flagged 1,
                        // which keeps the list order.
                        if (position[0] / 10 == koords[0] / 10 && position[1] / 10 == koords[1] / 10) {
                            span.remove(i);
                            span.add(i, new int[]{koords[0], koords[1], 1});
                            flag = true;
                        }
                    }
                }
                // The size is taken before this pair is added, so it spans the first through the
                // last decoded point.
                span.addElement(new int[]{0, span.size() - 1}); //complete span

                setSpans(span, sectionIndex);
            }
        }
        return span;
    }

    @Override
    public double getRatio() {
        // CO2 value of the connection, or -1 when no eco data exists.
        return (connection.getEco() != null) ? (connection.getEco().getCo2()) : (-1);
    }

    @Override
    public JourneyAttributes getSelectionOf(boolean status) {
        // A fare table is built only when tariff results exist; status is passed through
        // unchanged.
        return (connection.getTrfRes() == null) ? (null) : (new TariffFareTable(connection.getTrfRes(), connection.getOvwTrfRefL(), status));
    }

    @Override
    public String getTitle() {
        char[] tmp;
        String str;
        if (connection.getSDays() != null) {
            str = connection.getSDays().getSDaysB();
            // Each hex digit of the service-day bitmap expands to four binary characters, most
            // significant bit first.
            tmp = new char[str.length() * 4];

            for (int i = 0; i < str.length(); i++) {
                // For example, the digit "5" parses to 5, whose binary "101" is padded to "0101".
                String a = Integer.toBinaryString(Integer.parseInt(String.valueOf(str.charAt(i)), 16));
                while (a.length() < 4) {
                    a = "0" + a;
                }
                for (int j = 3; j >= 0; j--) {
                    tmp[i * 4 + j] = a.charAt(j);
                }
            }
            // Cut to one character per day of the timetable period, from fpBegin through fpEnd
            // inclusive, so a 365-day span keeps 365 characters.
            return new String(tmp).substring(0, TalnolorDateTime.parseIso8601(this.getSummary(false)).getDaysSince1980() - TalnolorDateTime.parseIso8601(this.getSummary(true)).getDaysSince1980() + 1); // Verkehrstage
        }
        return null;
    }

    @Override
    public String getSummary(boolean departure) {
        // Start of the timetable period for true and its end for false.
        return (departure) ? (fpBegin) : (fpEnd);
    }

    @Override
    public String getSubtitle() {
        // Connection id, with an empty or null id reported as null.
        return (connection.getCid() != null && !connection.getCid().equals("")) ? (connection.getCid()) : (null);
    }

    @Override
    public boolean isRunning() {
        // True only for a single section that is not a journey.
        return (getSize() == 1 && getType2(0) != 2);
    }

    @Override
    public int getIndexOf(int index) {
        // Uses the GIS distance when the section has GIS data with a non-zero distance; otherwise
        // the superclass value.
        return (connection.getSecL().get(index) != null
                && connection.getSecL().get(index).getGis() != null
                && connection.getSecL().get(index).getGis().getDist() != 0)
                ? connection.getSecL().get(index).getGis().getDist() : super.getIndexOf(index);
    }
}
