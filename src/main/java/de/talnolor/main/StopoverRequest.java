/*
 * Fetches details for one section, given by index, of a JourneySections connection. buildRequest
 * chooses the path from a controller setting. With HCI enabled, it loads and applies journey
 * details through HCIJourneyDetailsHandler. Otherwise it parses a stop list with StopListHandler,
 * which writes the stops back into the connection. On success the same connection is wrapped in a
 * RouteSet. queryStopover makes a separate TID fetch that yields a StopoverResult. The handlers
 * write errorCode and cancelled into this object while parsing, and executeUrl reads errorCode
 * afterwards.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.MarketUpdateHandler;
import de.talnolor.framework.Texts;
import de.talnolor.hci.HCIJourneyDetailsHandler;

import java.util.Vector;

/**
 * Retrieves detailed stopover information for one section of a connection
 */
public class StopoverRequest extends RequestBase {
	AppContext context;
	JourneySections connection;
	int index;
	private String label;
	/**
	 * Filled from Err tags by either handler, and compared with the market id after each fetch.
	 */
	String errorCode;
	/**
	 * Set by StopListHandler when any stop's delay is "cancel", and reset at the start of each
	 * stop-list parse.
	 */
	boolean cancelled = false;
	
	public StopoverRequest(AppContext ctx, ConnectionRequest req, 
			JourneySections con, int idx, boolean useFromText) {
		super(req);
		context = ctx;
		connection = con;
		index = idx;
		// The label is sent as the TEXTF URL value and used in status messages.
		label = useFromText ? connection.getFromText(index, 0) : connection
				.getDisplayName(index);
	}
	
	public StopoverRequest(AppContext ctx, ConnectionRequest req, 
			JourneySections con, int idx) {
		this(ctx, req, con, idx, false);
	}

	public RouteSet buildRequest(FeedCallback feed) {
		RouteSet ret = null;
		// Only one helper runs, depending on the HCI setting. The helpers report their own
		// failures, so this method just returns null.
		if ((context.getController().isHciEnabled() && !checkTrainAvailability(feed)) 
				|| (!context.getController().isHciEnabled() && !validateStopover(feed))) {
			return ret;
		}
		Vector res = new Vector();
		// The RouteSet wraps the same connection object that the helper just filled.
		res.add(connection);
		LocalConnections lc = new LocalConnections(request, res);
		ret = new RouteSet(request, lc, null, null);
		return ret;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public StopoverResult queryStopover(FeedCallback feed) {
		StopoverResult ret = null;
		StopoverHandler handler = new StopoverHandler(this);
		UrlConfig url = buildTidUrl();
		if (executeUrl(feed, url, handler)) {
			ret = handler.getResult();
			// Here the fetch itself succeeded but the response had no complete JHandle. Fetch
			// failures were already reported inside executeUrl.
			if (ret == null) {
				feed.onStatus(-1, label + " not found");
			}
		}
		return ret;
	}

	private boolean validateStopover(FeedCallback feed) {
		boolean ret = false;
		// Load the stop list of the section
		if (context.getController().hasTrServer()) {
			StopListHandler handler = new StopListHandler(this);
			UrlConfig url = buildTrainUrl();
			if (executeUrl(feed, url, handler)) {
				// publish returns false when the parse kept no stops.
				if (!handler.publish()) {
					feed.onStatus(-1, Texts
							.getText("STOPOVER_ERR"));
				} else {
					ret = true;
				}
			}
		}
		return ret;
	}
	
	private boolean checkTrainAvailability(FeedCallback feed) {
		boolean ret = false;
		if (context.getController().isHciEnabled()) {
			HCIJourneyDetailsHandler hciHandler = new HCIJourneyDetailsHandler(context);
			if (hciHandler.loadJourneyDetails(feed, connection, index)) {
				if (!hciHandler.applyJourneyDetails(connection, index)) {
					feed.onStatus(-1, Texts
							.getText("STOPOVER_ERR"));
				} else {
					ret = true;
				}
			} else if (!feed.getConnection().isCancelled()) {
				// the journey details could not be fetched or read
				feed.onStatus(-1, Texts.getText("STOPOVER_ERR"));
			}
		}
		return ret;
	}
	

	private UrlConfig buildTrainUrl() {
		String help = connection.getHelp(index);
		if ((help == null) || (help.length() == 0)) {
			// Without a help code, a URL_TR_ URL is built, in departure mode when the section time
			// is non-negative. With a help code, a train-info URL keyed by that code is built
			// instead.
			boolean departure = connection.getTimeMinutes(index) >= 0;
			return buildUrl(departure, "URL_TR_");
		} else {
			return buildTrainInfoUrl(help);
		}
	}

	private UrlConfig buildTidUrl() {
		boolean departure = connection.getTimeMinutes(index) >= 0;
		return buildUrl(departure, "URL_TID_");
	}

	private UrlConfig buildUrl(boolean departure, String prefix) {
		UrlConfig url = new UrlConfig(context, prefix, "");
		url.setValue("BOARDTYPE", context.getController().getConfig(
				departure ? prefix + "VAL_AB" : prefix + "VAL_AN"));
		int aTime = connection.getAddedTime(index);
		int sTime = connection.getSurcharge(index);
		// MenuItemData connections are identified by the start station's name. Other connections
		// use "#" plus the boarding id for departures or the alighting id for arrivals.
		if (connection instanceof MenuItemData) {
			url.setValue("STATION", request.getStart().getName());
		} else {
			url.setValue("STID", "#" + (departure ? aTime : sTime));
		}
		// LOCF_STID carries the opposite end's id, and only when that id is non-zero.
		if (departure && (sTime != 0)) {
			url.setValue("LOCF_STID", "" + sTime);
		} else if (!departure && (aTime != 0)) {
			url.setValue("LOCF_STID", "" + aTime);
		}
		url.setValue("TEXTF", label);
		// Departures use getTimeMinutes and arrivals use getTimeValue, both combined with the
		// connection's day offset.
		TalnolorDateTime date = TalnolorDateTime.fromDateAndHhmm(connection.getDayOffset(),
				departure ? connection.getTimeMinutes(index) : connection
						.getTimeValue(index));
		int time = date.getHhmm();
		StringBuffer tmh = new StringBuffer();
		// The hour is taken modulo 24 and both parts are zero-padded. Example: 905 gives hour 9
		// and minute 5, which format as "09:05".
		if ((time / 100) % 24 < 10) {
			tmh.append("0");
		}
		tmh.append((time / 100) % 24);
		tmh.append(":");
		if (time % 100 < 10) {
			tmh.append("0");
		}
		tmh.append(time % 100);
		url.setValue("TIME", tmh.toString());
		url.setValue("DATE", date.formatDateFor(context));
		return url;
	}
	
	private UrlConfig buildTrainInfoUrl(String code) {
		UrlConfig url = new UrlConfig(context, "URL_TRAININFO_", '/' + code);
		TalnolorDateTime date = request.getFilterTime();
		if (date != null) {
			url.setValue("DATE", date.formatDateFor(context));
		}
		url.setEnabled(true);
		return url;
	}

	private boolean executeUrl(FeedCallback feed, UrlConfig url,
			RequestHandler handler) {
		boolean ret = false;
		try {
			// This local variable shadows the inherited request field within the try block.
			String request = ConfigResolver.applyLanguage(context, url.getUrl());
			feed.getConnection().fetch(request, null,
					new XmlStreamParser(handler), url.isAvailable());
		} catch (TalnolorException he) {
			if (!feed.getConnection().isCancelled()) {
				feed.onError(he);
			}
			return ret;
		} catch (Exception e) {
			if (!feed.getConnection().isCancelled()) {
				feed
						.onStatus(-1, Texts
								.getText("STOPOVER_ERR"));
			}
			return ret;
		}
		// Even after a successful fetch, an Err code equal to the market id turns into status -3
		// and a false result.
		if (MarketUpdateHandler.marketId.equals(errorCode)) {
			feed.onStatus(-3, MarketUpdateHandler.marketId);
		} else {
			ret = true;
		}
		return ret;
	}

}
