/*
 * Builds the JSON body of a TRIP_SEARCH request from a ConnectionRequest. Start, target and via
 * points are sent only by their serialized ids. They go together with the direction, date and
 * time, change limits, a product filter, and route options read from configuration keys tied to
 * the chosen VAO profile. The request base comes from the inherited buildRequest, so a session id
 * from an earlier parsed answer is included. An optional context string is passed as ctxScr.
 */
package de.talnolor.hci;

import de.talnolor.framework.AppContext;
import de.talnolor.hci.model.HCIGisFilter;
import de.talnolor.hci.model.HCIGisFilterMode;
import de.talnolor.hci.model.HCIGisFilterType;
import de.talnolor.hci.model.HCIJourneyFilter;
import de.talnolor.hci.model.HCIJourneyFilterMode;
import de.talnolor.hci.model.HCIJourneyFilterType;
import de.talnolor.hci.model.HCILocation;
import de.talnolor.hci.model.HCILocationField;
import de.talnolor.hci.model.HCILocationInput;
import de.talnolor.hci.model.HCIRequest;
import de.talnolor.hci.model.HCIServiceMethod;
import de.talnolor.hci.model.HCIServiceRequestFrame;
import de.talnolor.hci.model.HCIServiceRequest_TripSearch;
import de.talnolor.main.ConnectionOptionsScreen;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.Location2;

import java.util.LinkedList;
import java.util.List;

public class TripSearchRequestBuilder extends HciServiceBase {

	public TripSearchRequestBuilder(AppContext context) {
		super(context);
	}

	public String buildTripSearch(ConnectionRequest connOpt, TalnolorDateTime date) {
		// Without a context string, the ctxScr field is left unset.
		return buildTripSearch(connOpt, date, null);
	}

	public String buildTripSearch(ConnectionRequest connOpt, TalnolorDateTime date, String ctxRecon) {
		HCIRequest req = buildRequest();

		List<HCIServiceRequestFrame> reqL = new LinkedList<HCIServiceRequestFrame>();
		HCIServiceRequestFrame svcReq = new HCIServiceRequestFrame();
		svcReq.setCfg(buildRequestConfig());
		svcReq.setMeth(HCIServiceMethod.TRIP_SEARCH);

		HCIServiceRequest_TripSearch tripReq = new HCIServiceRequest_TripSearch();

		HCILocationInput locI = new HCILocationInput();
		locI.setField(HCILocationField.S);

		/* SRC */
		HCILocation locS = new HCILocation();
		locS.setLid(connOpt.getStart().getSerialized());

		List<HCILocation> srcLocL = new LinkedList<HCILocation>();
		srcLocL.add(locS);
		tripReq.setDepLocL(srcLocL);

		/* DST */
		HCILocation locD = new HCILocation();
		locD.setLid(connOpt.getTarget().getSerialized());

		List<HCILocation> dstLocL = new LinkedList<HCILocation>();
		dstLocL.add(locD);
		tripReq.setArrLocL(dstLocL);

		/* Suchrichtung */
		tripReq.setFrwd(connOpt.isDeparture());

		/* Startzeit */
		TalnolorDateTime searchDate = date != null ? date : connOpt.getRequestTime();
		// With no time chosen, the search falls back to a fresh TalnolorDateTime instead of failing
		// on null.
		if (searchDate == null) {
			searchDate = new TalnolorDateTime();
		}
		tripReq.setOutDate(searchDate.formatDate());
		tripReq.setOutTime(searchDate.formatTime());

		/* Zwischenziele */
		List<HCILocation> viaLocL = new LinkedList<HCILocation>();
		Location2 locV;
		// Empty via slots are skipped, so vias set in slots 0 and 2 give a list of two in that
		// order. A list left empty is not sent at all.
		for (int i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
			locV = connOpt.getViaLocation(i);
			if (locV != null) {
				HCILocation locViaL = new HCILocation();
				locViaL.setLid(locV.getSerialized());
				viaLocL.add(locViaL);
			}
		}
		if (viaLocL.size() > 0) {
			tripReq.setViaLocL(viaLocL);
		}

		/* Umstiegsdauer */
		if (connOpt.getMinChangeTime() != 0) {
			tripReq.setMinChgTime(connOpt.getMinChangeTime());
		}

		/* Anzahl Umstiege */
		if (connOpt.getMaxChangeCount() != -1) {
			tripReq.setMaxChg(connOpt.getMaxChangeCount());
		}
		// Direct connections override any change count set above: a count of 3 with isDirect true
		// ends as 0.
		if (connOpt.isDirect()) {
			tripReq.setMaxChg(0);
		}

		/* VAO-spezifische RP_IV- und RP_PT-Parameter */
		if (connOpt.getVaoProfile() != null && context.getController().hasKey("VAO_" + connOpt.getVaoProfile() + "_RP_IV")) {
			// Only the exact value "1" gives true, and any other value gives false. An absent key
			// leaves the flag unset.
			tripReq.setGetIV("1".equals(context.getController().getConfig("VAO_" + connOpt.getVaoProfile() + "_RP_IV")));
		}
		if (connOpt.getVaoProfile() != null && context.getController().hasKey("VAO_" + connOpt.getVaoProfile() + "_RP_PT")) {
			tripReq.setGetPT("1".equals(context.getController().getConfig("VAO_" + connOpt.getVaoProfile() + "_RP_PT")));
		}

		/* Verkehrsmittelfilter */
		List<HCIJourneyFilter> gisFltrL = new LinkedList<HCIJourneyFilter>();
		if (connOpt.getProducts() != null) {
			HCIJourneyFilter gisFltr = new HCIJourneyFilter();
			gisFltr.setType(HCIJourneyFilterType.PROD);
			gisFltr.setMode(HCIJourneyFilterMode.BIT);

			gisFltr.setValue(connOpt.getProducts());
			gisFltrL.add(gisFltr);
		}
		// Unlike the via list, the product filter list is always sent, and it is empty when no
		// products are chosen.
		tripReq.setJnyFltrL(gisFltrL);

		/* VAO-spezifische Filter */
		List<HCIGisFilter> gisFilterL = new LinkedList<HCIGisFilter>();
		int i = 0;
		// Filters are read for indices 0, 1, 2 and so on until the first missing TYPE key, so with
		// TYPE_0, TYPE_1 and TYPE_3 present only two filters result. MODE and META for an index
		// are read without checking that they exist.
		while (connOpt.getVaoProfile() != null && context.getController().hasKey("VAO_" + connOpt.getVaoProfile() + "_RP_FILTER_TYPE_" + i)) {
			HCIGisFilter gisFilter = new HCIGisFilter();
			gisFilter.setType(HCIGisFilterType.fromValue(context.getController().getConfig(
					"VAO_" + connOpt.getVaoProfile() + "_RP_FILTER_TYPE_" + i)));
			gisFilter.setMode(HCIGisFilterMode.fromValue(context.getController().getConfig(
					"VAO_" + connOpt.getVaoProfile() + "_RP_FILTER_MODE_" + i)));
			gisFilter.setMeta(context.getController().getConfig("VAO_" + connOpt.getVaoProfile() + "_RP_FILTER_META_" + i));
			gisFilterL.add(gisFilter);
			i++;
		}
		tripReq.setGisFltrL(gisFilterL);

		tripReq.setGetPolyline(true);
		tripReq.setGetPasslist(true);
		tripReq.setGetTariff(true);

		if (ctxRecon != null) {
			tripReq.setCtxScr(ctxRecon);
		}

		svcReq.setReq(tripReq);

		reqL.add(svcReq);
		req.setSvcReqL(reqL);

		return gson.toJson(req);
	}

}
