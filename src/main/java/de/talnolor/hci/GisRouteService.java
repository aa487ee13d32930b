/*
 * Builds a GIS_ROUTE request from a context string and turns the answer into segment rows and
 * coordinate pairs. parseGisRoute goes through the inherited parseResult, which also updates the
 * shared session id. fillRouteSegments then appends to the caller's vectors without clearing them.
 */
package de.talnolor.hci;

import de.talnolor.framework.AppContext;
import de.talnolor.hci.model.HCICoreError;
import de.talnolor.hci.model.HCIGisRoute;
import de.talnolor.hci.model.HCIGisRouteSegment;
import de.talnolor.hci.model.HCIRequest;
import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceMethod;
import de.talnolor.hci.model.HCIServiceRequestFrame;
import de.talnolor.hci.model.HCIServiceRequest_GisRoute;
import de.talnolor.hci.model.HCIServiceResult_GisRoute;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class GisRouteService extends HciServiceBase {

	public GisRouteService(AppContext context) {
		super(context);
	}

	public String buildGisRouteRequest(String ctxRecon) {
		HCIRequest req = buildRequest();
		List<HCIServiceRequestFrame> reqL = new LinkedList<HCIServiceRequestFrame>();

		HCIServiceRequestFrame svcReq = new HCIServiceRequestFrame();

		svcReq.setCfg(buildRequestConfig());
		svcReq.setMeth(HCIServiceMethod.GIS_ROUTE);

		HCIServiceRequest_GisRoute gisReq = new HCIServiceRequest_GisRoute();

		gisReq.setGisCtx(ctxRecon);
		gisReq.setDesc(true);
		gisReq.setPoly(true);

		svcReq.setReq(gisReq);

		reqL.add(svcReq);

		req.setSvcReqL(reqL);

		return gson.toJson(req);
	}

	public void parseGisRoute(byte[] src, Vector<String[]> desc, Vector<int[]> poly) {
		HCIResult res = parseResult(src);
		// Nothing is appended unless the core error is OK and a service result exists. The cast
		// relies on ServiceResultFrameAdapter choosing the result class from the frame's meth
		// value.
		if (res.getErr() == HCICoreError.OK && res.getSvcResL().size() > 0) {
			HCIServiceResult_GisRoute gisRes = (HCIServiceResult_GisRoute) res.getSvcResL().get(0).getRes();

			// Only the first connection's first section is read.
			HCIGisRoute route = gisRes.getConL().get(0).getSecL().get(0).getGis();

			fillRouteSegments(route, desc, poly);
		}
	}

	public static void fillRouteSegments(HCIGisRoute route, Vector<String[]> desc, Vector<int[]> poly) {
		if (route != null) {
			for (HCIGisRouteSegment seg : route.getSegL()) {
				// Each segment gives six strings. Null texts and a distance of 0 become "", so a 0
				// m segment has an empty last cell.
				desc.addElement(new String[] { seg.getMan().toString(), (seg.getName() == null ? "" : seg.getName()),
						(seg.getManTx() == null ? "" : seg.getManTx()), seg.getPolyS() + "", seg.getPolyE() + "",
						(seg.getDist() == 0 ? "" : seg.getDist() + "") });
			}

			if (route.getPoly() != null) {
				List<int[]> list = new PolylineDecoder().decodePolyline(route.getPoly().getCrdEncYX());

				poly.addAll(list);
			}
		}
	}
}
