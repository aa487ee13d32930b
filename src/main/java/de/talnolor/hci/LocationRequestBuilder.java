package de.talnolor.hci;

import de.talnolor.framework.AppContext;
import de.talnolor.hci.model.HCICoord;
import de.talnolor.hci.model.HCIGeoRect;
import de.talnolor.hci.model.HCIGeoRing;
import de.talnolor.hci.model.HCILocation;
import de.talnolor.hci.model.HCILocationField;
import de.talnolor.hci.model.HCILocationInput;
import de.talnolor.hci.model.HCILocationState;
import de.talnolor.hci.model.HCILocationType;
import de.talnolor.hci.model.HCIRequest;
import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceMethod;
import de.talnolor.hci.model.HCIServiceRequestFrame;
import de.talnolor.hci.model.HCIServiceRequest_LocGeoPos;
import de.talnolor.hci.model.HCIServiceRequest_LocMatch;
import de.talnolor.hci.model.HCIServiceResultFrame;
import de.talnolor.hci.model.HCIServiceResult_LocGeoPos;
import de.talnolor.hci.model.HCIServiceResult_LocMatch;
import de.talnolor.main.Location2;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Ermöglicht den Zugriff auf den LocMatch- und LocGeoPos-Service.
 */

public class LocationRequestBuilder extends HciServiceBase {

	public LocationRequestBuilder(AppContext context) {
		super(context);
	}

	/**
	 * Stellt HTTP-Content für eine Ortssuch-Nachfrage zusammen.
	 * 
	 * @param searchLoc
	 *            Location-Objekt mit der Eingabe des Nutzers
	 * 
	 * @return LocMatch-String für die Anfrage an die HCI-Schnittstelle
	 */

	public String buildMatchRequest(Location2 searchLoc) {
		HCIRequest req = buildRequest();

		List<HCIServiceRequestFrame> reqL = new LinkedList<HCIServiceRequestFrame>();

		HCIServiceRequestFrame locMatchL = new HCIServiceRequestFrame();

		locMatchL.setCfg(buildRequestConfig());
		locMatchL.setMeth(HCIServiceMethod.LOC_MATCH);

		HCIServiceRequest_LocMatch locMatchReq = new HCIServiceRequest_LocMatch();
		HCILocationInput locMatchRI = new HCILocationInput();
		locMatchRI.setField(HCILocationField.S);

		HCILocation locInputL = new HCILocation();
		locInputL.setName(searchLoc.getName());
		locInputL.setType(locationTypeFromIndex(searchLoc.getType()));

		locMatchRI.setLoc(locInputL);

		// The server is asked for at most 30 matches.
		locMatchRI.setMaxLoc(30);

		locMatchReq.setInput(locMatchRI);

		locMatchL.setReq(locMatchReq);

		reqL.add(locMatchL);

		req.setSvcReqL(reqL);

		return gson.toJson(req);
	}

	/**
	 * Stellt HTTP-Content für die Suche von Orten in einem rechteckigen Gebiet zusammen.
	 * 
	 * @param lCrdX
	 *            X-Koordinate von Ort 1
	 * @param rCrdX
	 *            X-Koordinate von Ort 2
	 * @param lCrdY
	 *            Y-Koordinate von Ort 1
	 * @param rCrdY
	 *            Y-Koordinate von Ort 2
	 * 
	 * @return LocGeoPos-String für die Anfrage an die HCI-Schnittstelle
	 */

	public String buildGeoRectRequest(int lCrdX, int rCrdX, int lCrdY, int rCrdY) {
		// Parameter order is x1, x2, y1, y2: (lCrdX, lCrdY) becomes the lower-left corner and
		// (rCrdX, rCrdY) the upper-right one.
		HCIRequest req = buildRequest();
		List<HCIServiceRequestFrame> reqL = new LinkedList<HCIServiceRequestFrame>();

		HCIServiceRequestFrame locGeoPosL = new HCIServiceRequestFrame();

		locGeoPosL.setCfg(buildRequestConfig());
		locGeoPosL.setMeth(HCIServiceMethod.LOC_GEO_POS);

		HCIServiceRequest_LocGeoPos locGeoPosRI = new HCIServiceRequest_LocGeoPos();

		HCIGeoRect locGeoPosRect = new HCIGeoRect();

		HCICoord locGROCee = new HCICoord();
		locGROCee.setX(lCrdX);
		locGROCee.setY(lCrdY);
		locGeoPosRect.setLlCrd(locGROCee);

		HCICoord locGRUCee = new HCICoord();
		locGRUCee.setX(rCrdX);
		locGRUCee.setY(rCrdY);
		locGeoPosRect.setUrCrd(locGRUCee);

		locGeoPosRI.setRect(locGeoPosRect);

		locGeoPosL.setReq(locGeoPosRI);

		reqL.add(locGeoPosL);

		req.setSvcReqL(reqL);

		return gson.toJson(req);
	}

	/**
	 * Stellt HTTP-Content für die Suche von Orten in der Nähe einer Koordinatenangabe zusammen.
	 * 
	 * @param cenCoord
	 *            Location2-Objekt als Koordinate
	 * @param type
	 *            gesuchte Ortsarten (2 Haltestellen, 4 POIs, 6 beide)
	 * @param cat
	 *            gesuchte POI-Kategorien, mit "|" getrennt
	 * 
	 * @return LocGeoPos-String für die Anfrage an die HCI-Schnittstelle
	 */

	public String buildGeoRingRequest(Location2 cenCoord, int type, String cat) {
		HCIRequest req = buildRequest();
		List<HCIServiceRequestFrame> reqL = new LinkedList<HCIServiceRequestFrame>();

		HCIServiceRequestFrame geoRingL = new HCIServiceRequestFrame();

		geoRingL.setCfg(buildRequestConfig());
		geoRingL.setMeth(HCIServiceMethod.LOC_GEO_POS);

		HCIServiceRequest_LocGeoPos locGPos = new HCIServiceRequest_LocGeoPos();
		// Only the center is set; the ring carries no radius here.
		HCIGeoRing geoRing = new HCIGeoRing();

		/* C */
		HCICoord locGRCee = new HCICoord();
		locGRCee.setX(cenCoord.getOriginX());
		locGRCee.setY(cenCoord.getOriginY());
		geoRing.setCCrd(locGRCee);

		locGPos.setRing(geoRing);
		// the POI form's mode: 2 stations, 4 POIs, 6 both; the ticked categories as "code|code"
		locGPos.setType(type == 4 ? HCILocationType.P : type == 6 ? HCILocationType.SP : HCILocationType.S);
		if (cat != null && cat.length() > 0) {
			locGPos.setCat(cat);
		}

		geoRingL.setReq(locGPos);

		reqL.add(geoRingL);

		req.setSvcReqL(reqL);

		return gson.toJson(req);
	}

	/**
	 * Parst die Rückantwort eines Locations-Services
	 * @param content
	 *            Inhalt der Rückantwort
	 *            
	 * @param sort
	 *            true: auch bereits enthaltene Orte übernehmen; false: doppelte Orte auslassen
	 * 
	 * @return Vektor mit allen Orten, die mit dem Suchbegriff übereinstimmen
	 */

	public Vector<Location2> parseLocations(byte[] content, boolean sort) {
		/* Locations */
		Vector<Location2> locs = new Vector<Location2>();

		HCIResult res = parseResult(content);
		// Without a service result there are no locations.
		if (res.getSvcResL().isEmpty()) {
			return locs;
		}
		HCIServiceResultFrame resHCIResultL = res.getSvcResL().get(0);

		List<HCILocation> locL = null;

		if (resHCIResultL.getRes() instanceof HCIServiceResult_LocMatch) {
			locL = ((HCIServiceResult_LocMatch) resHCIResultL.getRes()).getMatch().getLocL();
		} else if (resHCIResultL.getRes() instanceof HCIServiceResult_LocGeoPos) {
			locL = ((HCIServiceResult_LocGeoPos) resHCIResultL.getRes()).getLocL();
		}

		if (locL != null) {
			Location2 loc;

			for (HCILocation extLoc : locL) {
				loc = new Location2();
				loc.setIndex(extLoc.getDist());
				loc.setName(extLoc.getName());
				loc.setType(locationTypeToIndex(extLoc.getType()));
				if (extLoc.getCrd() != null) {
					loc.setOriginX(extLoc.getCrd().getX());
					loc.setOriginY(extLoc.getCrd().getY());
				}
				loc.setSerialized(extLoc.getLid());
				// Only locations with state M are marked as selected, which findLocations uses to
				// trigger a follow-up match.
				loc.setSelected(extLoc.getState() == HCILocationState.M);
				loc.setAccuracy(extLoc.getPCls());

				if (sort || !locs.contains(loc)) {
					locs.add(loc);
				}
			}
		}

		return locs;
	}

}
