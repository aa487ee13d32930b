/*
 * Fetches the stop list of one journey section from the HCI server and stores it in a
 * JourneySections object. loadJourneyDetails sends a single JOURNEY_DETAILS request keyed by the
 * section's journey id. It turns each kept stop into a list row plus a coordinate pair, and finds
 * the section's start and end positions. It also decodes the route polyline, flags points that
 * match a stop, and passes the polyline to the journey. The rows, coordinates and indices stay in
 * this handler's fields until applyJourneyDetails, called afterwards, copies them into the
 * journey.
 */
package de.talnolor.hci;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.ListItem;
import de.talnolor.hci.model.HCICoreError;
import de.talnolor.hci.model.HCIJourneyStop;
import de.talnolor.hci.model.HCILocation;
import de.talnolor.hci.model.HCIRequest;
import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceMethod;
import de.talnolor.hci.model.HCIServiceRequestFrame;
import de.talnolor.hci.model.HCIServiceRequest_JourneyDetails;
import de.talnolor.hci.model.HCIServiceResultFrame;
import de.talnolor.hci.model.HCIServiceResult_JourneyDetails;
import de.talnolor.main.FeedCallback;
import de.talnolor.main.TrainInfoBuilder;
import de.talnolor.main.ConfigResolver;
import de.talnolor.main.JourneySections;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class HCIJourneyDetailsHandler extends HciServiceBase {

	private int index = -1;
	private Vector stops = null;
	private Vector<int[]> coords = null;
	private Vector<int[]> polyline = null;
	/**
	 * Both stay -1 until a matching stop is found. startIndex is the matched stop's position plus
	 * one, and endIndex is the matched stop's position minus one.
	 */
	private int startIndex = -1;
	private int endIndex = -1;

	public HCIJourneyDetailsHandler(AppContext appContext) {
		super(appContext);
		this.stops = new Vector();
		this.coords = new Vector();
		this.polyline = new Vector();
	}

	/**
	 * Returns false if the connection is already cancelled, the fetch or parse throws, the server
	 * error is not OK, the result count is not one, or the shared location list is null. The
	 * stops, coords and index fields are created once in the constructor and only appended to
	 * here, so a second call on the same handler adds to the first call's data.
	 */
	public boolean loadJourneyDetails(FeedCallback feedCallback,
			JourneySections journey, int sectionIndex) {
		ConfigResolver configResolver = new ConfigResolver(
				this.context.getController().getConfig("URL_HCI_SERVER"),
				this.context.getController().getConfig("URL_HCI_DOCUMENT"));
		HCIRequest request = buildRequest();

		List<HCIServiceRequestFrame> serviceRequestList = new LinkedList();
		HCIServiceRequestFrame serviceRequest = new HCIServiceRequestFrame();

		serviceRequest.setCfg(buildRequestConfig());
		serviceRequest.setMeth(HCIServiceMethod.JOURNEY_DETAILS);

		HCIServiceRequest_JourneyDetails req = new HCIServiceRequest_JourneyDetails();
		// The journey id sent to the server is whatever getHelp returns for this section.
		req.setJid(journey.getHelp(sectionIndex));
		serviceRequest.setReq(req);
		serviceRequestList.add(serviceRequest);
		request.setSvcReqL(serviceRequestList);
		// The cancellation check happens once, before the network call; a cancelled connection
		// falls through to the final return false.
		if (!feedCallback.getConnection().isCancelled()) {
			HCIResult result;
			try {
				// The JSON request travels in the query string after the language-adjusted base
				// URL.
				result = parseResult(feedCallback.getConnection().fetch(
						ConfigResolver.applyLanguage(this.context, configResolver.build())
								+ "?" + this.gson.toJson(request)));
				// One request frame was sent, so exactly one result frame is expected; any other
				// count is a failure.
				if ((result.getErr() != HCICoreError.OK)
						|| (result.getSvcResL().size() != 1)) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
			HCIServiceResultFrame resultFrame = (HCIServiceResultFrame) result
					.getSvcResL().get(0);
			HCIServiceResult_JourneyDetails details = (HCIServiceResult_JourneyDetails) resultFrame
					.getRes();
			List<HCILocation> locations = null;
			if (details.getCommon() != null) {
				locations = details.getCommon().getLocL();
			}
			if (locations == null)
				return false;
			int i = 0;
			while (i < details.getJourney().getStopL().size()) {
				HCIJourneyStop stop = (HCIJourneyStop) details.getJourney()
						.getStopL().get(i);
				// Stops do not carry their own location; getLocX is an index into the shared
				// location list of the result.
				HCILocation location = (HCILocation) locations.get(stop
						.getLocX());

				// This loop is outside the try block, so a NumberFormatException from a
				// non-numeric extId leaves the method instead of returning false.
				int extId = Integer.parseInt(location.getExtId());
				String name = location.getName();
				String aTimeS = stop.getATimeS();
				String dTimeS = stop.getDTimeS();
				// Missing real-time values and the departure platform become empty strings, while
				// aPlatfS is passed on exactly as received.
				String aTimeR = "";

				if (stop.getATimeR() != null) {
					aTimeR = stop.getATimeR();
				}
				String dTimeR = "";
				if (stop.getDTimeR() != null) {
					dTimeR = stop.getDTimeR();
				}
				String aPlatfS = stop.getAPlatfS();
				String dPlatfS = "";
				if (stop.getDPlatfS() != null) {
					dPlatfS = stop.getDPlatfS();
				}
				// A stop is kept when hiding is switched off, or when it has at least one
				// non-empty scheduled time.
				if ((!this.context.getController().hideStopsWithNoTimes())
						|| ((aTimeS != null) && (!aTimeS.equals("")))
						|| ((dTimeS != null) && (!dTimeS.equals("")))) {
					ListItem item = TrainInfoBuilder
							.buildConnectionRow(this.context,
									extId, name,
									parseTime(aTimeS),
									parseTime(dTimeS),
									aTimeR,
									dTimeR,
									aPlatfS, dPlatfS, "",
									journey.getAddedTime(sectionIndex),
									journey.getSurcharge(sectionIndex),
									journey, sectionIndex,
									false, false);
					this.stops.addElement(item);

					// When the location has no usable coordinate, the exception turns the pair
					// into null; the null is still added, so coords stays index-aligned with
					// stops.
					int[] coordinate = new int[2];
					try {
						coordinate[0] = location.getCrd().getX();
						coordinate[1] = location.getCrd().getY();
					} catch (Exception e) {
						coordinate = null;
					}
					this.coords.addElement(coordinate);
					// The start matches when getAddedTime equals this stop's extId and the parsed
					// departure time equals getTimeMinutes. For a stop added at position 3,
					// startIndex becomes 4.
					if ((journey.getAddedTime(sectionIndex) == extId)
							&& (parseTime(dTimeS) == journey
									.getTimeMinutes(sectionIndex))) {
						this.startIndex = this.stops.size();
					}
					// The end is only taken after a start exists. Once set, endIndex is size minus
					// 2, which never exceeds a later size minus 1, so the first match after the
					// start wins.
					if ((journey.getSurcharge(sectionIndex) == extId)
							&& (this.startIndex != -1)
							&& ((this.endIndex > this.stops.size() - 1) || (this.endIndex == -1))) {
						this.endIndex = (this.stops.size() - 2);
					}
				}
				++i;
			}

			// The decoded polyline replaces the field, so only this call's route is kept.
			this.polyline = new Vector<int[]>(
					new PolylineDecoder()
							.decodePolyline(details
									.getJourney().getPoly()
									.getCrdEncYX()));

			// Mark polyline points that coincide with a stop
			for (int[] crd : this.coords) {
				boolean found = false;
				int k = 0;
				// Null coordinates are skipped. Each stop flags at most its first matching point.
				// Matching divides both axes by 10 with integer division, so x values 1234567 and
				// 1234561 both give 123456 and count as equal.
				while ((crd != null) && (k < this.polyline.size()) && (!found)) {

					int n = this.polyline.get(k)[0];
					int m = this.polyline.get(k)[1];
					if ((crd[0] / 10 == n / 10) && (crd[1] / 10 == m / 10)) {
						found = true;
						// Removing and re-adding at k replaces the pair in place with a triple
						// whose third value 1 is the stop flag, keeping point order.
						this.polyline.remove(k);
						this.polyline.add(k, new int[] { n, m, 1 });
					}
					k++;
				}
			}
			// Appends a trailing pair {0, last point index}, computed before this element is
			// added; for 50 decoded points it is {0, 49}.
			this.polyline.addElement(new int[] { 0,
					this.polyline.size() - 1 });
			// The polyline vector itself, including the trailing pair, is handed to the journey.
			journey.setSpans(this.polyline, sectionIndex);
			return true;
		}
		return false;
	}

	/**
	 * Meant to run after loadJourneyDetails. Without a successful load it stores empty vectors and
	 * -1 indices, because stops is set in the constructor.
	 */
	public boolean applyJourneyDetails(JourneySections journey,
			int sectionIndex) {
		if (this.stops == null) {
			journey.reset();
			return false;
		}
		journey.setStopVectors(this.stops, this.coords, sectionIndex);
		// The section's stops run from startIndex to endIndex; JourneySections keeps the two as its
		// arrival and departure index (StopListBuilder and LiveMapRoute read the range so).
		journey.setArrTime(this.startIndex, sectionIndex);
		journey.setDepTime(this.endIndex, sectionIndex);
		return true;
	}

	// Converts "DdHH:MM" (or "HH:MM" as day 0) into D * 2400 + HH * 100 + MM, or -1 for null or empty
	private int parseTime(String time) {
		int parsedTime = -1;
		if ((time == null) || time.equals("")) {
			return parsedTime;
		}
		// For "1d08:15" the parts are "1" and "08:15", giving 2400 + 800 + 15 = 3215. "08:15" has
		// no "d", so it becomes day 0 and gives 815. Malformed text throws here, uncaught.
		String[] parts = time.split("d");
		if (parts.length < 2) {
			parts = new String[] { "0", parts[0] };
		}

		int i = Integer.parseInt(parts[0]) * 2400;

		int j = 100 * Integer.parseInt(parts[1].split(":")[0]);

		int k = Integer.parseInt(parts[1].split(":")[1]);

		parsedTime = i + j + k;
		return parsedTime;

	}
}
