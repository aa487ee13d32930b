/*
 * Edits and submits a push subscription built from JSON. The constructor parses the configuration
 * JSON and prefills the lead-time and delay choice boxes from it. It then lays out the form with a
 * weekday repeat selector and a save button. Saving creates a SearchScreen and starts it, passing
 * this screen. run() then writes the user and device fields, the chosen values and a service-day
 * bitmask into the parsed JSON, subscribes, stores the result and opens the subscription list. The
 * static helpers build the subscription JSON from journey sections and find the nearest selected
 * service day of a stored subscription.
 */
package de.talnolor.main;

import de.talnolor.android.PushSubscriptions;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.ChoiceBoxArea;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.ProgressHelper;
import de.talnolor.framework.SearchScreen;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PushSubscriptionScreen2 extends TabbedScreen implements ActionListener, PageListener, Runnable {

	/**
	 * Parsed configuration that run() mutates in place and sends as the subscription body; it is
	 * null when the constructor could not parse it, and save then shows an error dialog instead.
	 */
	JSONObject subscriptionJson;

	/**
	 * Assigned on save; run() takes the connection for the subscribe call from it, so run()
	 * depends on the save path having run first.
	 */
	private CancellableRequest pushClient;

	/**
	 * Passed unchanged to saveSubscription together with titleKey.
	 */
	String connectionInfo;

	private String titleKey;

	private ConnectionRequest connectionModel;

	/**
	 * Fragment that back and page 1 return to.
	 */
	private TalnolorFragment callback;

	/**
	 * These prefixes drive createBeforeField, which reads the config keys VOR0, VOR1, … and DEL0,
	 * DEL1, ….
	 */
	private final String beforeType = "VOR";
	private final String delayType = "DEL";
	private final String repeatType = "REPEAT";

	/**
	 * Compared by identity in onCommand to detect the save row.
	 */
	private final ListItem saveButton;

	private ChoiceBoxArea beforeField;

	private ChoiceBoxArea delayField;

	private WeekdayFilterPage repeatSelector;

	/**
	 * Row that opens repeatSelector; updateCurrentLayout refreshes its subtitle.
	 */
	private final ListItem repeatItem;

	public PushSubscriptionScreen2(AppContext app, String configJson, String titleKey, String connectionInfo,
			ConnectionRequest connectionModel, TalnolorFragment callback) {
		super(app);

		String begin = "";
		String minDeviation = "";

		// Reads the stored lead time and minimum deviation so the choice boxes can start on them.
		// A missing key stops the remaining reads, keeps "" for any value not yet read and nulls
		// subscriptionJson.
		try {
			subscriptionJson = (JSONObject) new JSONTokener(configJson).nextValue();
			JSONObject subscription = (JSONObject) subscriptionJson.get("subscription");
			begin = (String) subscription.get("begin");
			JSONObject con = (JSONObject) subscription.get("connection");
			JSONObject serviceProfile = (JSONObject) con.get("serviceDays");
			minDeviation = (String) serviceProfile.get("minDeviationInterval");
		} catch (JSONException e) {
			e.printStackTrace();
			this.subscriptionJson = null;
		}

		this.titleKey = titleKey;
		this.connectionModel = connectionModel;
		this.callback = callback;
		this.connectionInfo = connectionInfo;

		addMenuItem(okCommand);
		addMenuItem(backCommand);
		setMenuListener(this);
		saveButton = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_menu", "PUSH"),
				Texts.getText("PUSH_ABO"));

		Vector vFields = new Vector();

		ListItem item = new ListItem(talnolorContext, Texts.getText("PUSH_VORLAUF_INFO"));
		item.setSelection("no select");
		item.setStyle("TA_INFOBOX_TOP");
		vFields.addElement(item);
		beforeField = createBeforeField(Texts.getText("PUSH_VORLAUF"), beforeType, begin);
		beforeField.setStyle("TA_INFOBOX_LAST");
		vFields.addElement(beforeField);

		item = new ListItem(talnolorContext, Texts.getText("PUSH_DELAY_INFO"));
		item.setSelection("no select");
		item.setStyle("TA_INFOBOX_TOP");
		vFields.addElement(item);
		delayField = createBeforeField(Texts.getText("PUSH_DELAY"), delayType, minDeviation);
		delayField.setStyle("TA_INFOBOX_LAST");
		vFields.addElement(delayField);

		this.repeatSelector = new WeekdayFilterPage(this, talnolorContext, Texts.getText("PUSH_REPEAT"),
				Texts.getText("PUSH_REPEAT_INFO"), repeatType, this);
		repeatItem = new ListItem(talnolorContext, Texts.getText("PUSH_REPEAT"));
		repeatItem.setStyle("TA_INFOBOX_LAST");
		repeatItem.setIcon(new CachedImage(talnolorContext, "haf_buttons", "LISTE"));
		vFields.addElement(repeatItem);

		String pushImportantInfo = Texts.getText("PUSH_IMPORTANT_INFO");
		// Each lookup is compared with its own key, so a hint row is added only when the lookup
		// returns something other than the key.
		if (!"PUSH_IMPORTANT_INFO".equals(pushImportantInfo)) {
			item = new ListItem(talnolorContext, Texts.getText("PUSH_IMPORTANT_INFO"));
			item.setSelection("no select");
			item.setStyle("TA_SEPARATOR");
			vFields.addElement(item);
		}

		item = new ListItem(talnolorContext, "");
		item.setSelection("no select");
		item.setStyle("TA_SEPARATOR");
		vFields.addElement(item);

		pushImportantInfo = Texts.getText("ALARM_HINT");
		if (!"ALARM_HINT".equals(pushImportantInfo)) {
			item = new ListItem(talnolorContext, Texts.getText("ALARM_HINT"));
			item.setSelection("no select");
			item.setStyle("TA_SEPARATOR");
			vFields.addElement(item);
		}

		saveButton.setStyle("TA_SHOW");
		vFields.addElement(saveButton);

		ListItem[] liFields = new ListItem[vFields.size()];
		vFields.copyInto(liFields);
		showTabs(liFields);

		setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState, Texts.getText("PUSHSUBS_CAP")));

		if (com.google.android.c2dm.a.d(talnolorContext.getContext()).equals("") && AppHelper.supportsNewUi(talnolorContext)) {
			// no user id yet: register with the configured PUSH_MAIL value
			String mailValue = talnolorContext.getController().getConfig("PUSH_MAIL");
			com.google.android.c2dm.a.a(talnolorContext.getContext(), mailValue);
		}

	}

	/**
	 * Builds a choice box from numbered config entries type+0, type+1, … and stops at the first
	 * missing key. Each entry has the form value:textKey, so an entry "30:X" offers value 30
	 * labelled with the text for key X. Entries with fewer than two parts are skipped but still
	 * advance the index.
	 */
	private ChoiceBoxArea createBeforeField(String caption, String type, String minDeviation) {

		int i = 0;
		Vector vValues = new Vector();
		Vector vTexts = new Vector();
		while (talnolorContext.getController().hasKey(type + i)) {
			String vorlauf = talnolorContext.getController().getConfig(type + i);
			String[] splits = TalnolorUtils.split(vorlauf, ":");
			if (splits != null && splits.length >= 2) {
				vTexts.addElement(Texts.getText(splits[1]));
				vValues.addElement(splits[0]);
			}
			i++;
		}

		String[] sTexts = new String[vTexts.size()];
		String[] sValues = new String[vValues.size()];
		vTexts.copyInto(sTexts);
		vValues.copyInto(sValues);

		return new ChoiceBoxArea(this.talnolorContext, caption, type, sTexts, sValues, minDeviation, this);

	}

	@Override
	public void onCommand(Command cmd, TalnolorFragment calledFrom) {
		if (cmd == backCommand) {
			talnolorContext.getTalnolorApp().navigateInCurrentStack(callback, this, 9);
		} else if (cmd == okCommand) {
			ListItem current = this.getCurrentTab();
			// The repeat row opens the weekday page; the save row starts the request only if the
			// configuration parsed.
			if (current == repeatItem) {
				talnolorContext.getTalnolorApp().navigateInCurrentStack(repeatSelector, this, 7);
			} else if (current == saveButton) {
				if (subscriptionJson != null) {
					pushClient = new SearchScreen(talnolorContext, null, null, "", true);
					((SearchScreen) pushClient).setParentPage(this);
					((SearchScreen) pushClient).startSearch("", this, this, true, talnolorContext.getTalnolorApp()
							.getCurrentStackName());
					ProgressHelper.sendWebBug(talnolorContext, 8);
				} else {
					talnolorContext.getTalnolorApp().dispatchAction(
							new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("PUSH_ERROR"),
									this, 0));
				}
			}
		}

	}

	/**
	 * Restricts the full service-day mask to the chosen weekdays. Bit i of fullBitmaskS is day i
	 * counted from commonBegin, so its index in the 7-char bitmaskS is (i mod 7 + begin day mod 7)
	 * mod 7. With an offset of 3, i=0 reads pos 3 and i=5 reads pos 1. The result keeps the length
	 * of fullBitmaskS and has a 1 only where both masks have a 1.
	 */
	private String shiftBitmask(String bitmaskS, String fullBitmaskS, String commonBegin) {
		String modifiedMask = "";
		int offset = TalnolorDateTime.parseIso8601(commonBegin).getDaysSince1980() % 7;
		for (int i = 0; i < fullBitmaskS.length(); i++) {
			int pos = (i % 7) + offset;
			if (pos >= 7) {
				pos -= 7;
			}
			if (fullBitmaskS.charAt(i) == '1' && bitmaskS.charAt(pos) == '1') {
				modifiedMask += "1";
			} else {
				modifiedMask += "0";
			}
		}

		return modifiedMask;
	}

	/**
	 * Confirmation text is the weekday summary if any, otherwise the date of the first section's
	 * departure, followed by that departure's clock time. If the JSON lookup throws, when keeps
	 * its freshly constructed value.
	 */
	private String createMessage() {
		String summaryText = repeatSelector.getSelectionText(true);
		TalnolorDateTime when = new TalnolorDateTime();
		try {
			JSONArray jarr = ((JSONObject) (((JSONObject) subscriptionJson
					.get("subscription")).get("connection")))
					.getJSONArray("consections");
			when = TalnolorDateTime.parseIso8601(
					(String) ((JSONObject) jarr.get(0)).getString("st"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (summaryText.length() == 0 ? Texts.formatDate(talnolorContext, when) : summaryText)
				+ ", " + Texts.formatClockOf(when);
	}

	/**
	 * Builds subscription JSON from the SUBSCRIPTION, CONNECTION and CONNSECTION templates in the
	 * haf_json text table. Only sections whose getType2 is 2 become consections entries. Each
	 * entry holds the line header, number, start and target values and names, and date-time
	 * strings of the form date, "T", clock and ":00". Returns "" if a template fails to parse or a
	 * JSON call throws.
	 */
	public static String buildSubscriptionJson(AppContext app, JourneySections sections) {
		Hashtable jsonTemplates = Texts.loadTextTable(app, "haf_json");

		String jsonSubscription = (String) jsonTemplates.get("SUBSCRIPTION");
		String jsonConnection = (String) jsonTemplates.get("CONNECTION");
		String jsonConnSection = (String) jsonTemplates.get("CONNSECTION");
		JSONObject root;
		try {
			root = (JSONObject) new JSONTokener(jsonSubscription).nextValue();
			JSONObject subscription = root.getJSONObject("subscription");

			////////////// CONNSECTIONS ///////////////////////////////////////////////
			JSONArray consections = new JSONArray();

			for (int i = 0; i < sections.getSize(); i++) {
				if (sections.getType2(i) == 2) {

					JSONObject jsonConnSectionN = (JSONObject) new JSONTokener(jsonConnSection).nextValue();

					jsonConnSectionN.put("c", sections.getHeader(i));
					String nr = sections.getSuffix(i);
					// An empty or null suffix falls back to the compact name.
					if ("".equals(nr) || nr == null) {
						nr = sections.getCompactName(i);
					}
					jsonConnSectionN.put("nr", nr);

					String f1 = String.valueOf(sections.getAddedTime(i));

					jsonConnSectionN.put("ss", f1);

					String f1Name = sections.getTimeLabel(i);
					jsonConnSectionN.put("ssName", f1Name);

					TalnolorDateTime depTime = TalnolorDateTime.fromDateAndHhmm(sections.getDayOffset(),
							sections.getTimeMinutes(i));
					jsonConnSectionN
							.put("st", depTime.formatDate() + "T" + Texts.formatClockOf(depTime) + ":00");

					String f2 = String.valueOf(sections.getSurcharge(i));
					jsonConnSectionN.put("ds", f2);

					String f2Name = sections.getArrival(i);
					jsonConnSectionN.put("dsName", f2Name);

					TalnolorDateTime arrTime = TalnolorDateTime.fromDateAndHhmm(sections.getDayOffset(),
							sections.getTimeValue(i));
					jsonConnSectionN
							.put("dt", arrTime.formatDate() + "T" + Texts.formatClockOf(arrTime) + ":00");

					consections.put(jsonConnSectionN);

				}
			}

			// ///////////// CONNECTION //////////////////////////////////////////////
			JSONObject jsonConnection2 = (JSONObject) new JSONTokener(
					jsonConnection).nextValue();
			// Attached before it is filled; org.json stores the object itself, so the later puts
			// on jsonConnection2 and serviceDays still appear in root.
			subscription.put("connection", jsonConnection2);

			jsonConnection2.accumulate("consections",
					consections);

			JSONObject serviceDays = (JSONObject) jsonConnection2.get("serviceDays");
			String selectable = sections.getTitle();
			serviceDays.put("selectable", selectable);
			// One char per selectable day, with a single 1 at the journey's day relative to the
			// begin date. For example, begin day 100 and day offset 102 give "0010…". An index
			// outside the mask leaves all chars 0.
			char[] selected = new char[selectable.length()];

			int dayInBits = TalnolorDateTime.parseIso8601(sections.getSummary(true)).getDaysSince1980();

			int selIdx = sections.getDayOffset() - dayInBits;
			for (int i = 0; i < selected.length; i++) {
				selected[i] = (i == selIdx ? '1' : '0');
			}

			serviceDays.put("selected", new String(selected));
			serviceDays.put("begin", sections.getSummary(true));
			serviceDays.put("end", sections.getSummary(false));

			return root.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";

	}

	/**
	 * Shows the NEVER text when no weekday is selected, then redraws.
	 */
	void updateCurrentLayout() {
		repeatItem.setSubtitle(
				(repeatSelector.getSelectionText(true).length() == 0 ? Texts.getText("NEVER") : repeatSelector
						.getSelectionText(true)));
		invalidateView();

	}

	@Override
	public void onShowContent() {
		super.onShowContent();
		// Refreshes the repeat subtitle each time the screen is shown, such as after returning
		// from the weekday page.
		updateCurrentLayout();
	}

	@Override
	public void onPageChanged(int pageId) {
		// Pages 0 and 1 match the history screen; page 2 opens the subscription list in the push
		// stack.
		switch (pageId) {
		case 0:
			talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
			break;
		case 1:
			talnolorContext.getTalnolorApp().navigateInCurrentStack(callback, this, 9);
			break;
		case 2:
			talnolorContext.getTalnolorApp().navigateTo(
					new PushSubscriptionScreen(talnolorContext, this), null, "push", 7);

			break;
		default:
		}

	}

	/**
	 * Returns the selected service day closest to now, at the stored route's clock time. Day i of
	 * the selected mask is begin day plus i. For example, begin 100 with mask "0110" tries days
	 * 101 and 102 and keeps the one whose minutes are nearer to now; ties keep the earlier day.
	 * Returns null if the stored JSON lacks a key.
	 */
	public static TalnolorDateTime findNearestSelectedDate(AppContext talnolorContext, String subscription) {

		String configJson = PushSubscriptionScreen.getJson(talnolorContext, subscription);
		String selectedMask;
		int begin = 0;

		try {
			JSONObject subscriptionJson = (JSONObject) new JSONTokener(configJson).nextValue();
			JSONObject jsubscription = (JSONObject) subscriptionJson.get("subscription");
			JSONObject con = (JSONObject) jsubscription.get("connection");
			JSONObject serviceProfile = (JSONObject) con.get("serviceDays");
			selectedMask = (String) serviceProfile.get("selected");
			begin = TalnolorDateTime.parseIso8601((String) serviceProfile.get("begin")).getDaysSince1980();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		TalnolorDateTime dTime = new TalnolorDateTime();

		ConnectionRequest route = PushSubscriptionScreen.getRoute(talnolorContext, subscription);
		int hhmm = route.getRequestTime().getHhmm();

		TalnolorDateTime nearest = new TalnolorDateTime();
		// Starts at millis 0 so that selected days nearer to now replace it; if no bit is set,
		// this value is returned.
		nearest.setMillis(0);

		for (int i = 0; i < selectedMask.length(); i++) {
			TalnolorDateTime candidate = TalnolorDateTime.fromDateAndHhmm((begin + i), hhmm);
			if (selectedMask.charAt(i) == '1' &&
					Math.abs(candidate.getMinutes() - dTime.getMinutes()) < Math.abs(nearest.getMinutes()
							- dTime.getMinutes())) {
				nearest = candidate;
			}
		}
		return nearest;
	}

	/**
	 * Writes the device registration, the chosen lead time and delay, and the service-day mask
	 * into the parsed configuration, then subscribes. The subscribe call sends the JSON before the
	 * returned id is added, while the stored copy includes the id. A PushException shows its
	 * describeError text in an error dialog; any other exception is only printed.
	 */
	@Override
	public void run() {
		JSONObject subscription;

		try {
			subscription = (JSONObject) subscriptionJson
					.get("subscription");
			subscription.put("userId", com.google.android.c2dm.a.d(talnolorContext.getContext()));

			JSONObject notification = (JSONObject) subscription
					.get("notification");
			JSONObject channels = (JSONObject) notification.get("channels");
			JSONObject regObj = (JSONObject) channels.get("PUSH_ANDROID");
			regObj.put("registrationId",
					com.google.android.c2dm.a.a(talnolorContext.getContext()));
			regObj.put("packageName",
					talnolorContext.getContext().getPackageName());

			// The choice boxes' tags hold the selected values.
			subscription.put("begin", beforeField.getTag());
			JSONObject con = (JSONObject) subscription.get("connection");

			JSONObject serviceProfile = (JSONObject) con.get("serviceDays");
			serviceProfile.put("minDeviationInterval", delayField.getTag());

			// With weekdays chosen, all selectable days on those weekdays are kept; otherwise only
			// the connection model's departure day is kept.
			if (repeatSelector.getSelectionText(true).length() != 0) {
				serviceProfile
						.put("selected", shiftBitmask(repeatSelector.getSelectionText(false) /* days to repeat on */,
								(String) serviceProfile.get("selectable"), (String) serviceProfile.get("begin")
										/* common start, offset in bits */));
			} else {
				serviceProfile
						.put("selected", buildSelectionMask(connectionModel.getRequestTime() /* departure datetime */,
								(String) serviceProfile.get("selectable"), (String) serviceProfile.get("begin")
										/* common start, offset in bits */));

			}

			try {
				String subid = String.valueOf(PushSubscriptions.subscribe(this.talnolorContext,
						pushClient.getConnection(), subscriptionJson.toString()));

				subscription.put("id", subid);

				PushSubscriptionScreen.saveSubscription(talnolorContext, subid,
						subscriptionJson.toString(), titleKey, connectionInfo, connectionModel, createMessage() /* message */);

				final PushSubscriptionScreen confirmationDialog = new PushSubscriptionScreen(talnolorContext, null);
				talnolorContext.getTalnolorApp().navigateTo(
						confirmationDialog, null, "push", 12);
			} catch (PushException pe) {
				// show some message
				String message = pe.describeError();
				talnolorContext.getTalnolorApp().dispatchAction(
						new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), message, this, 0));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a single-day mask with one 1 at the day difference between dateSelected and
	 * commonStart. For example, begin day 100, departure day 103 and length 7 give "0001000"; a
	 * difference outside the mask yields all zeros.
	 */
	private String buildSelectionMask(TalnolorDateTime dateSelected, String fullmask, String commonStart) {
		int begin = TalnolorDateTime.parseIso8601(commonStart).getDaysSince1980();
		int idx = dateSelected.getDaysSince1980() - begin;
		char[] selected = new char[fullmask.length()];

		for (int i = 0; i < selected.length; i++) {
			selected[i] = (i == idx ? '1' : '0');
		}

		return new String(selected);
	}

}
