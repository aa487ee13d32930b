/*
 * Requests a departure or arrival board for one station from the HCI server and turns each
 * returned journey into a MenuItemData row. fetchStationBoard builds a single STATION_BOARD
 * request through the private buildRequest and sends it as JSON in the query string. It then hands
 * the one result frame to parseStationBoard. Failures produce an empty vector rather than null.
 * Times are encoded by parseTime as day * 2400 + HHMM, and missing platforms are shown as "---".
 */
package de.talnolor.hci;

import android.util.Log;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.Texts;
import de.talnolor.hci.model.HCICoreError;
import de.talnolor.hci.model.HCIJourney;
import de.talnolor.hci.model.HCIJourneyFilter;
import de.talnolor.hci.model.HCIJourneyFilterMode;
import de.talnolor.hci.model.HCIJourneyFilterType;
import de.talnolor.hci.model.HCIJourneyStop;
import de.talnolor.hci.model.HCILocation;
import de.talnolor.hci.model.HCIProduct;
import de.talnolor.hci.model.HCIRequest;
import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceMethod;
import de.talnolor.hci.model.HCIServiceRequestFrame;
import de.talnolor.hci.model.HCIServiceRequest_StationBoard;
import de.talnolor.hci.model.HCIServiceResultFrame;
import de.talnolor.hci.model.HCIServiceResult_StationBoard;
import de.talnolor.hci.model.HCIStationBoardType;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.ConfigResolver;
import de.talnolor.main.FeedCallback;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.JourneySections;
import de.talnolor.main.MenuItemData;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class HCIStationBoardHandler extends HciServiceBase {
    
    public HCIStationBoardHandler(AppContext aContext) {
        super(aContext);
    }
    
    /**
     * Returns an empty vector when the fetch or parse throws, the server error is not OK, or the
     * result count is not one. Only exceptions are logged.
     */
    public Vector<JourneySections> fetchStationBoard(ConnectionRequest connReq, TalnolorDateTime date, FeedCallback feedCallback) {
        ConfigResolver conf = new ConfigResolver(context.getController().getConfig("URL_HCI_SERVER"), context.getController().getConfig("URL_HCI_DOCUMENT"));
        HCIRequest request = buildRequest(connReq, date);
        try {
            HCIResult result = parseResult(feedCallback.getConnection().fetch(ConfigResolver.applyLanguage(context, conf.build()) + "?" + gson.toJson(request)));
            // Only one request frame was sent, so exactly one result frame is expected.
            if (result.getErr() == HCICoreError.OK && result.getSvcResL().size()==1) {
                return parseStationBoard(result, connReq);
            }
        } 
        catch (Exception e) {
            Log.e("HCIStationBoardHandler", "downloadAndParse failed", e);
            return new Vector<JourneySections>();
        }
        return new Vector<JourneySections>();
    }

    /**
     * Starts from the base request of the no-argument buildRequest and adds one STATION_BOARD
     * frame. Null start or null serialized id are tolerated by sending no station location.
     */
    private HCIRequest buildRequest(ConnectionRequest connReq, TalnolorDateTime aDate) {
        HCIRequest request = buildRequest();
        
        List<HCIServiceRequestFrame> serviceRequestList = new LinkedList<HCIServiceRequestFrame>();
        HCIServiceRequestFrame serviceRequest = new HCIServiceRequestFrame();
        
        serviceRequest.setCfg(buildRequestConfig());
        serviceRequest.setMeth(HCIServiceMethod.STATION_BOARD);
        
        HCIServiceRequest_StationBoard req = new HCIServiceRequest_StationBoard();
        
        // A null date is replaced by a new TalnolorDateTime before the date and time strings are
        // formatted.
        if(aDate == null) {
            aDate = new TalnolorDateTime();
        }
        req.setDate(aDate.formatDate());
        req.setTime(aDate.formatTime());
        
        // The departure flag of the request decides whether the server returns departures or
        // arrivals.
        req.setType(connReq.isDeparture() ? HCIStationBoardType.DEP : HCIStationBoardType.ARR);
        
        if(connReq.getStart()!= null && connReq.getStart().getSerialized()!=null) {
            HCILocation stbLoc = new HCILocation();
            stbLoc.setLid(connReq.getStart().getSerialized());
            req.setStbLoc(stbLoc);
        }
        
        List<HCIJourneyFilter> jnyFltrL = new LinkedList<HCIJourneyFilter>();
        
        // ProduktFilter
        HCIJourneyFilter prodFilter = new HCIJourneyFilter();
        prodFilter.setType(HCIJourneyFilterType.PROD);
        prodFilter.setMode(HCIJourneyFilterMode.BIT);
        
        // The product string goes out as a bitwise PROD filter. A null or empty string is replaced
        // by the fixed default value.
        if (connReq.getProducts() != null && !connReq.getProducts().equals(""))
            prodFilter.setValue(connReq.getProducts());
        else
            prodFilter.setValue("11111111111111");
            
        
        jnyFltrL.add(prodFilter);
        req.setJnyFltrL(jnyFltrL);
        
        // Direction
        if (connReq.getPossibleDestinations() !=null) {
            HCILocation direction = new HCILocation();
            direction.setLid(connReq.getPossibleDestinations()[0].getSerialized());
            req.setDirLoc(direction);
        }
        
        serviceRequest.setReq(req);
        serviceRequestList.add(serviceRequest);
        
        request.setSvcReqL(serviceRequestList);
        return request;
    }
    
    
    /**
     * Builds one row per journey, in server order. The line name and class come from the shared
     * product list, indexed by the journey's prodX.
     */
    private Vector<JourneySections> parseStationBoard(HCIResult result, ConnectionRequest connRequest) {
        Vector<JourneySections> journeys = new Vector<JourneySections>();
        
        TalnolorDateTime today = new TalnolorDateTime();
        String noVtInfo = Texts.getText("NO_VT_INFO");
        // The start station's name is shown on every row; here getStart() must not be null.
        String stationName = connRequest.getStart().getName();
        today.getMillis();
        
        HCIServiceResultFrame serviceResultFrame = (HCIServiceResultFrame) result.getSvcResL().get(0);
        HCIServiceResult_StationBoard sbResult = (HCIServiceResult_StationBoard) serviceResultFrame.getRes();
        sbResult.getCommon().getLocL();
        // A list of all lines:
        List<HCIProduct> allProducts = sbResult.getCommon().getProdL();
        sbResult.getCommon().getRemL();
        
        for (final HCIJourney journey : sbResult.getJnyL()) {
            // (1) the direction
            String direction = journey.getDirTxt();
            // (2) the line
            String line = allProducts.get(journey.getProdX()).getName();
            // (3) the platform
            HCIJourneyStop stbStop = journey.getStbStop();
            // Departure boards show the departure platform and arrival boards the arrival
            // platform; null becomes "---".
            String platform = valueOrDash(connRequest.isDeparture() ? stbStop.getDPlatfS() : stbStop.getAPlatfS());
            
            // (4) the time (s)
            int depTime = parseTime(stbStop.getDTimeS());
            int arrTime = parseTime(stbStop.getATimeS());
            // The board type picks which time is shown. The arrival time is also passed separately
            // to the row.
            int usedTime = connRequest.isDeparture() ? depTime : arrTime;
            
            String cls = ""+allProducts.get(journey.getProdX()).getCls();
            // (5) the date
            int date = TalnolorDateTime.fromDateAndHhmm(TalnolorDateTime.parseIso8601(journey.getDate()).getDaysSince1980(), usedTime).getDaysSince1980();
            
            // The "---" strings and Integer.MIN_VALUE fill row fields for which the board has no
            // data.
            MenuItemData item= new MenuItemData(stationName, direction, line, platform, date, usedTime, arrTime, "---", Integer.MIN_VALUE, "---",  noVtInfo, null, cls, null, null, 0, 0, null, null, null, false);
            
            
            // The server's journey id is kept on the row through setTitle at index 0.
            item.setTitle(journey.getJid(), 0);
            journeys.add(item);
        }
        return journeys;
    }
    // Converts "[D]d]HH:MM" into D * 2400 + HH * 100 + MM, or -1 if missing or invalid
    private int parseTime(String time) {
        int parsedTime = -1;
        if(time != null && !time.equals("")) {
            try {
                String[] dayPieces = time.split("d");
                
                int offset = 0;
                int dayOffset = 0;
                // "1d00:30" splits into "1" and "00:30", giving 2400 + 0 + 30 = 2430. "14:05" has
                // one piece, giving 1405.
                if (dayPieces.length == 2) {
                    dayOffset = Integer.parseInt(dayPieces[0]) * 2400;
                    offset = 1;
                } 
                
                parsedTime = dayOffset + 100 * Integer.parseInt(dayPieces[offset].split(":")[0]) +  Integer.parseInt(dayPieces[offset].split(":")[1]);
             
            } catch (Exception e) {
                // Parse failures are logged and leave the result at -1.
                Log.i("ConnectionHCI", time + " can not be converted", e);
            }
        }
        return parsedTime;
    }
    
    /**
     * Only null maps to "---"; an empty platform string passes through unchanged.
     */
    private String valueOrDash(final String targetPlatform) {
        return targetPlatform == null ? "---" : targetPlatform;
    }
}
