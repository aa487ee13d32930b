/*
 * Builds a single-tab screen for one stored push subscription. The screen shows an info box with
 * start, target and either the stored additional info or the request date, then the received push
 * messages grouped by receive time, then a timetable row and an edit button. The subscription key
 * is passed to PushSubscriptionScreen helpers to look up the route, the additional info and the
 * stored event JSON. Building the message list also writes the newest receive time through
 * markSeen. Menu commands and the ok action hand control to connection search, the edit task or
 * the calling fragment.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.TableRowLayout;
import de.talnolor.framework.Texts;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows push messages of a single subscription
 * 
 */
public final class PushHistoryScreen extends TabbedScreen implements ActionListener, PageListener {

	/**
	 * Delete and refresh are handed to the calling fragment, which onCommand casts to
	 * PushSubscriptionScreen, so this screen expects to be opened from one.
	 */
	private Command deleteCommand = new Command(Texts.getText("CMD_DELETE"), Command.TYPE_DELETE, 9);
	private Command refreshCommand = new Command(Texts.getText("CMD_CR_UPDATE"), Command.REFRESH, 7);
	private TalnolorFragment callback;
	/**
	 * Key of the stored subscription, passed unchanged to every PushSubscriptionScreen lookup; the
	 * edit action also parses it as an int id.
	 */
	private String subscriptionJson;
	/**
	 * Route read once in the constructor; the timetable action later overwrites its request time
	 * before searching with it.
	 */
	private ConnectionRequest connection;

	public PushHistoryScreen(AppContext app, String subscriptionJson, TalnolorFragment callback) {
		super(app);
		this.callback = callback;
		this.subscriptionJson = subscriptionJson;
		// Must run before the info box below, which reads the start and target names from this
		// route.
		this.connection = PushSubscriptionScreen.getRoute(talnolorContext, subscriptionJson);
		addMenuItem(okCommand);
		addMenuItem(backCommand);
		addMenuItem(deleteCommand);
		addMenuItem(refreshCommand);
		AppHelper.applyIcon(deleteCommand, new CachedImage(talnolorContext, "haf_options", "DELETE"));
		AppHelper.applyIcon(refreshCommand, new CachedImage(talnolorContext, "haf_action_refresh"));
		setMenuListener(this);
		Vector vFields = new Vector();

		ListItem[] left = new ListItem[] { new ListItem(talnolorContext, Texts.getText("CR_START")),
				new ListItem(talnolorContext, Texts.getText("CR_ZIEL")), new ListItem(talnolorContext, "") };
		ListItem[] right = new ListItem[] { new ListItem(talnolorContext, connection.getStart().getName()),
				new ListItem(talnolorContext, connection.getTarget().getName()), new ListItem(talnolorContext, "") };
		TableRowLayout ti = new TableRowLayout(talnolorContext, left, right, backCommand, this);
		ti.setStyle("TA_INFOBOX_TOP");
		ti.setSelection("no select");
		vFields.addElement(ti);

		String addInfo = PushSubscriptionScreen.getAddInfo(talnolorContext, subscriptionJson);
		// When the stored additional info is an empty string, the route's request date is shown
		// instead.
		ListItem item = new ListItem(talnolorContext, (addInfo.length() == 0 ? Texts.formatDate(talnolorContext, connection
				.getRequestTime()) : addInfo));
		item.setDescriptions(new String[] { " L" });
		item.setStyle("TA_INFOBOX_LAST");
		item.setSelection("no select");
		vFields.addElement(item);

		// The same separator item is reused as the divider between each section of the list.
		ListItem sep = new ListItem(talnolorContext, "");
		sep.setSelectable(false);
		sep.setSelection("no select");
		sep.setStyle("TA_SEPARATOR");
		vFields.addElement(sep);

		// Splices in the message groups, or the single placeholder row when there are none.
		vFields.addAll(updateCurrentLayout());

		vFields.addElement(sep);

		item = new ListItem(talnolorContext, Texts.getText("FAHRPLAN"));
		item.setSelection("fahrplan");
		item.setStyle("TA_SHOW");
		vFields.addElement(item);

		vFields.addElement(sep);

		item = new ListItem(talnolorContext, Texts.getText("EDIT"), null, "BC");
		item.setSelection("edit");
		item.setStyle("TA_BUTTON_TYPE2");
		vFields.addElement(item);

		ListItem[] liFields = new ListItem[vFields.size()];
		vFields.copyInto(liFields);
		showTabs(liFields);
		setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState, Texts.getText("ABO_CAP")));
	}

	/**
	 * Returns rows for the stored push events. Each event becomes a TA_GROUP_TOP header inserted
	 * at index 0, followed by its non-empty descriptions at indexes 1..count, so later array
	 * entries push earlier groups down. For example, events A then B with two and one lines give
	 * [B, b1, A, a1, a2]. The row at index count gets TA_GROUP_LAST, which is the header itself
	 * when an event yields no lines.
	 */
	private Vector updateCurrentLayout() {
		Vector vFields = new Vector();

		// Placeholder used only if no rows were produced, either because no event JSON is stored
		// or because parsing failed before the first event.
		ListItem item = new ListItem(talnolorContext, Texts.getText("NO_PUSH_MESSAGE"));
		item.setSelection("no select");
		item.setStyle("TA_LIST_INFO");

		if (PushSubscriptionScreen.getEventJson(talnolorContext, subscriptionJson) != null) {
			try {
				JSONArray vEvents = (JSONArray) new JSONTokener(PushSubscriptionScreen.getEventJson(talnolorContext,
						subscriptionJson)).nextValue();
				// Largest receive time in milliseconds so far, passed to markSeen after the loop;
				// stays 0 if the array is empty.
				long last = 0;
				for (int i = 0; i < vEvents.length(); i++) {
					JSONObject event = vEvents.getJSONObject(i);
					TalnolorDateTime received = TalnolorDateTime.parseIso8601(event.getString("received"));
					item = new ListItem(talnolorContext, Texts.formatDate(talnolorContext, received) + ", "
							+ Texts.formatClockOf(received));
					item.setSelection("no select");
					item.setStyle("TA_GROUP_TOP");
					vFields.insertElementAt(item, 0);
					last = (received.getMillis() > last ? received.getMillis() : last);
					JSONArray infos = event.getJSONObject("rtConnectionEvent").getJSONArray("rtConsectionInfos");
					int count = 0;
					for (int j = 0; j < infos.length(); j++) {
						JSONObject eventJ = infos.getJSONObject(j);
						String text = describeEvent(eventJ);
						// Entries that describeEvent turns into null or blank text add no row and
						// do not advance count.
						if (text == null || text.trim().length() == 0)
							continue;
						item = new ListItem(talnolorContext, text);
						item.setDescriptions(new String[] { " L" });
						item.setSelection("no select");
						item.setStyle("TA_GROUP_MEMBER");
						count++;
						vFields.insertElementAt(item, count);
					}
					item = (ListItem) vFields.get(count);
					item.setStyle("TA_GROUP_LAST");
				}
				// Only reached when every event parsed; a JSONException skips this call and keeps
				// the rows built before it.
				PushSubscriptionScreen.markSeen(talnolorContext, subscriptionJson, Long.toString(last));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (vFields.size() == 0) {
			vFields.addElement(item);
		}
		return vFields;
	}

	/**
	 * Turns one section entry into display text, testing cases in a fixed order and returning the
	 * first that applies. The order is the xj flag (journey), then xc (changing at the target),
	 * then xb and xa (boarding at start, alighting at target), and finally a three-line summary.
	 * Flags go through Boolean.parseBoolean, so only "true" in any case means not possible, and
	 * any other string means possible. A missing c, nr, ssName, dsName, st or dt throws
	 * JSONException to the caller.
	 */
	private String describeEvent(JSONObject eventJ) throws JSONException {
		String train = eventJ.getString("c") + " " + eventJ.getString("nr");
		String start = eventJ.getString("ssName");
		String target = eventJ.getString("dsName");
		String message = null;

		try {
			boolean rc = Boolean.parseBoolean(eventJ.getString("xj"));
			message = (rc ? Texts.getFormattedText("JOURNEY_NOT_POSSIBLE", new String[] { start, target, train })
					: Texts.getFormattedText("JOURNEY_POSSIBLE", new String[] { start, target, train }));
			return message;
		} catch (JSONException e) {
			// fall through
		}

		try {
			boolean rc = Boolean.parseBoolean(eventJ.getString("xc"));
			message = (rc ? Texts.getFormattedText("CHANGING_NOT_POSSIBLE", new String[] { target })
					: Texts.getFormattedText("CHANGING_POSSIBLE", new String[] { target }));
			return message;
		} catch (JSONException e) {
			// fall through
		}

		// Boarding and alighting share this buffer; either may be missing without skipping the
		// other.
		StringBuffer buffer = new StringBuffer();
		String xboard, xalight;

		try {
			xboard = eventJ.getString("xb"); // boarding
			boolean rc = Boolean.parseBoolean(xboard);
			if (rc)
				buffer.append(Texts.getFormattedText("BOARDING_NOT_POSSIBLE", new String[] { train, start }));
			else
				buffer.append(Texts.getFormattedText("BOARDING_POSSIBLE", new String[] { train, start }));
		} catch (JSONException e) {
			xboard = null;
			// fall through
		}

		try {
			xalight = eventJ.getString("xa");
			// Adds the newline only when a boarding line was written, so a lone alighting line
			// starts without one.
			if (buffer.length() > 0)
				buffer.append("\n");
			boolean rc = Boolean.parseBoolean(xalight);
			if (rc)
				buffer.append(Texts.getFormattedText("ALIGHTING_NOT_POSSIBLE", new String[] { train, target }));
			else
				buffer.append(Texts.getFormattedText("ALIGHTING_POSSIBLE", new String[] { train, target }));
		} catch (JSONException e) {
			xalight = null;
			// fall through
		}

		if ((xboard != null || xalight != null) && buffer.length() > 0) {
			message = buffer.toString();
			return message;
		}

		// Reuses the buffer for the summary: train on the first line, then start with optional
		// platform, departure time and deviation, then target likewise.
		buffer.setLength(0);
		buffer.append(train).append("\n");
		buffer.append(start);

		String strack = null;
		try {
			strack = eventJ.getString("sp");
			buffer.append(", ").append(Texts.getText("PLATF")).append(" ").append(strack);
		} catch (JSONException e) {
			// fall through
		}
		String time = eventJ.getString("st");
		TalnolorDateTime timeObject = TalnolorDateTime.parseIso8601(time);
		buffer.append(" ").append(Texts.getText("PUSH_AB")).append(" ").append(Texts.formatClockOf(timeObject));
		String startDeviation;
		try {
			startDeviation = eventJ.getString("sd");
			// A deviation without a sign gets a plus, so "5" becomes " +5", while "-3" stays "
			// -3".
			if (startDeviation.startsWith("-") || startDeviation.startsWith("+"))
				buffer.append(" ");
			else
				buffer.append(" +");
			buffer.append(startDeviation);
		} catch (JSONException e) {
			startDeviation = null;
			// fall through
		}
		buffer.append("\n");
		buffer.append(target);
		String ttrack = null;
		try {
			ttrack = eventJ.getString("dp");
			buffer.append(", ").append(Texts.getText("PLATF")).append(" ").append(ttrack);
		} catch (JSONException e) {
			// fall through
		}
		time = eventJ.getString("dt");
		timeObject = TalnolorDateTime.parseIso8601(time);
		buffer.append(" ").append(Texts.getText("PUSH_AN")).append(" ").append(Texts.formatClockOf(timeObject));
		String targetDeviation;
		try {
			targetDeviation = eventJ.getString("dd");
			if (targetDeviation.startsWith("-") || targetDeviation.startsWith("+"))
				buffer.append(" ");
			else
				buffer.append(" +");
			buffer.append(targetDeviation);
		} catch (JSONException e) {
			targetDeviation = null;
			// fall through
		}
		// With no platform or deviation present, message stays null and updateCurrentLayout drops
		// the line.
		if (strack != null || ttrack != null || startDeviation != null || targetDeviation != null) {
			message = buffer.toString();
		}
		return message;
	}

	@Override
	public void onCommand(Command cmd, TalnolorFragment calledObj) {
		// Back returns to the fragment that opened this screen, using the same navigation code 9
		// as the page handler.
		if (cmd == backCommand) {
			talnolorContext.getTalnolorApp().navigateInCurrentStack(callback, this, 9);
		} else if (cmd == okCommand) {
			ListItem current = getCurrentTab();

			if (current.getSelection() != null && current.getSelection().equals("fahrplan")) {
				// Replaces the stored route's time with the selected service day closest to now,
				// so the search runs for that day.
				TalnolorDateTime nearestSelectedDate = PushSubscriptionScreen2.findNearestSelectedDate(talnolorContext,
						this.subscriptionJson);
				connection.setRequestTime(nearestSelectedDate);
				ConnectionRequestScreen crs = new ConnectionRequestScreen(talnolorContext);
				crs.setRequest(connection);
				// Opens the request screen in the connection stack and starts the search there
				// with the same request object.
				talnolorContext.getTalnolorApp().navigateTo(crs, null, "connection", 12);
				talnolorContext.getTalnolorApp().openStackLater("connection");
				ConnectionRequestTask.startConnectionSearch(talnolorContext, connection, crs, null, "connection");
			} else if (current.getSelection() != null && current.getSelection().equals("edit")) {
				int id = Integer.parseInt(subscriptionJson);
				PushSubscriptionScreen.startEventTask(talnolorContext, id, this);
			}
		} else if (cmd == refreshCommand) {
			((PushSubscriptionScreen) callback).startLoad(this.subscriptionJson);

		} else if (cmd == deleteCommand) {
			((PushSubscriptionScreen) callback).startSingleLoad(this.subscriptionJson);
		}

	}

	@Override
	public void onShowContent() {
		super.onShowContent();
	}

	@Override
	public void onPageChanged(int pageId) {
		// Page 0 keeps this screen and page 1 returns to the calling fragment; other ids do
		// nothing.
		switch (pageId) {
		case 0:
			talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
			break;
		case 1:
			talnolorContext.getTalnolorApp().navigateInCurrentStack(callback, this, 9);
			break;
		default:
		}
	}

}
