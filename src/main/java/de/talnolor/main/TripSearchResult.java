/*
 * Turns an HCI result into a sorted list of trip connections. The constructor collects every
 * trip-search service result and wraps each of its outgoing connections as an HciTripConnection.
 * It then sorts the list by first-stop departure for departure requests and by last-stop arrival
 * otherwise. getContextScroll pages forward from the last collected search and backward from the
 * first. getNextTrip returns the anchor time, which setAnchorTime can replace.
 */
package de.talnolor.main;

import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceResultFrame;
import de.talnolor.hci.model.HCIServiceResult_TripSearch;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TripSearchResult
    implements TripModel
{

    public TripSearchResult(ConnectionRequest request, DirectRequestData requestData, TalnolorDateTime hdt)
    {
        firstStopComparator = new FirstStopComparator(this);
        lastStopComparator = new LastStopComparator(this);
        
        // Non-HCI data is rejected before any list is built.
        if(!(requestData instanceof HCIResult))
            throw new IllegalArgumentException("no hci data format");
        // Keeps a copy of the request, not the caller's request object.
        settings = new ConnectionRequest(request.toBytes());
        result = (HCIResult)requestData;
        origin = hdt;
        tripSearches = new LinkedList();
        connections = new LinkedList();

        // Connections are added in frame order and then by index; Collections.sort is stable, so
        // equal times keep that order.
        if(result.getSvcResL().size() > 0)
        	for(Iterator i = result.getSvcResL().iterator(); i.hasNext();) {
        		HCIServiceResultFrame svcResFr = (HCIServiceResultFrame)i.next();
        		if(svcResFr.getRes() instanceof HCIServiceResult_TripSearch) {
        			tripSearches.add((HCIServiceResult_TripSearch)svcResFr.getRes());
        			for (int k = 0; k < ((HCIServiceResult_TripSearch)svcResFr.getRes()).getOutConL().size(); ++k) {
        				connections.add(new HciTripConnection((HCIServiceResult_TripSearch)svcResFr.getRes(), k));
        			}
        		}
        	}
        Collections.sort(connections, settings.isDeparture() ? firstStopComparator : lastStopComparator);
    }

    public String getContextScroll(boolean flag)
    {
        // true returns the forward scroll context of the last search, false the backward context
        // of the first. At least one trip search must exist, or get throws.
        return flag ? ((HCIServiceResult_TripSearch)tripSearches.get(tripSearches.size() - 1)).getOutCtxScrF() : ((HCIServiceResult_TripSearch)tripSearches.get(0)).getOutCtxScrB();
    }

    @Override
    public JourneySections getElementAt(int idx)
    {
        return (JourneySections)connections.get(idx);
    }

    @Override
    public TalnolorDateTime getCurrentTrip()
    {
        return null;
    }

    @Override
    public int getCount()
    {
    	return connections.size();
    }

    @Override
    public boolean addTrip(TalnolorDateTime hdt)
    {
        return false;
    }

    @Override
    public TalnolorDateTime getPreviousTrip()
    {
        return null;
    }

    @Override
    public ConnectionRequest getRoute()
    {
        return settings;
    }

    @Override
    public TalnolorDateTime getNextTrip()
    {
        return origin;
    }

    @Override
    public DirectRequestData getData()
    {
        return result;
    }

    private Comparator firstStopComparator;
    private Comparator lastStopComparator;
    private ConnectionRequest settings;
    private HCIResult result;
    /**
     * Replaces the time that getNextTrip returns.
     */
    @Override
    public void setAnchorTime(TalnolorDateTime anchorTime)
    {
        origin = anchorTime;
    }

    private TalnolorDateTime origin;
    private List tripSearches;
    private List connections;
}
