/*
 * Builds the list rows of a train detail screen from a JourneySections model. An instance holds
 * the train and its index, and its public add and show methods append ListItem rows to one shared
 * items Vector. Rows appear in the order the caller invokes those methods, and getItems returns
 * the rows collected so far. showInfoBox builds a header box once and caches it in infoRows. The
 * static buildRows and buildConnectionRow create one TrainLineItem per section, each with a tag
 * Vector; getStopTime and getPassState later read that tag to compare the stop's time with the
 * current time.
 */
package de.talnolor.main;

import android.graphics.Bitmap;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.JourneyListModel;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.Styles;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;
import de.talnolor.framework.TrainLineItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class TrainInfoBuilder {
	
	private AppContext context;
	private RouteSet request;
	private JourneySections train;
	private int trainIndex;

	/**
	 * Stays null until the first showInfoBox call builds it; later calls reuse the same row
	 * objects instead of rebuilding them.
	 */
	private ListItem[] infoRows = null;
	
	/**
	 * Collects every row appended by this builder, in call order. It is only added to, never
	 * cleared, so getItems returns everything appended so far.
	 */
	private Vector items = new Vector();
	
	public TrainInfoBuilder(AppContext context, RouteSet request, JourneySections train, int trainIndex){
		this.context = context;
		this.request = request;
		this.train = train;
		this.trainIndex = trainIndex;
	}

	/**
	 * The rows are built only once, but addRowsToItems runs on every call, so calling this twice
	 * appends the cached box to items twice.
	 */
	public void showInfoBox(String itemId, boolean fuzzySchedule, String prefContent) {
		if (infoRows == null) {
			buildInfoBox(itemId, fuzzySchedule, prefContent);
		}

		if (infoRows != null) {
			addRowsToItems();
		}
	}

	/**
	 * Build the info box into an array of ListItem objects
	 */
	private void buildInfoBox(String itemId, boolean fuzzySchedule, String prefContent) {
		// Collects HTML for the body rows; MessageDialog.parseLinks later splits it into
		// ListItems, so the "<br>" and table markup here shape the row layout.
		StringBuffer sb = new StringBuffer();
		String headSb;
		// A fuzzy schedule uses only getFromText as the header and skips the direction, cancel and
		// attribute parts below.
		if (fuzzySchedule) {
			headSb = train.getFromText(trainIndex,  0);
		}
		else {
			String name = train.getLabel(trainIndex);
			// The header is the compact name plus " / target" when a target exists; hasNoText
			// blanks the name, leaving just " / target" or an empty header.
			if (TalnolorUtils.hasNoText(context, train, trainIndex))
				headSb = "";
			else
				headSb = train.getCompactName(trainIndex);
			
			
			String target = train.getTarget(trainIndex);
			if (target != null) {
				headSb += " / " + target;
			}
			sb.setLength(0);

			// The direction line uses FROM when the request's settings are not in departure mode,
			// else TO (also when there is no request). It prefers the label and falls back to
			// getArrival when the label is "---"; when both are "---" no line is written.
			if (!name.equals("---")) {
				String htmlRes;
				if (request != null && !request.getSettings().isDeparture())
					htmlRes = Texts.getText("FROM");
				else
					htmlRes = Texts.getText("TO");
				htmlRes +=  " " + name;
				sb.append(htmlRes);
				sb.append("<br><br>");
			}
			else if (!train.getArrival(trainIndex).equals("---")) {
				String htmlRes;
				if (request != null && !request.getSettings().isDeparture())
					htmlRes = Texts.getText("FROM");
				else
					htmlRes = Texts.getText("TO");
				htmlRes +=  " " + train.getArrival(trainIndex);
				sb.append(htmlRes);
				sb.append("<br><br>");
			}
			
			// The cancel note is shown only when the model's kind is -2 and its next index points
			// at this train.
			if ((train.getKind() == -2) && (train.getNextIndex() == trainIndex))
			{
				sb.append("<br>");
				sb.append(Texts.getText("RT_CANCEL"));
				sb.append("<br><br>");
			}
		}
		
		// Caller-supplied HTML goes after the direction and cancel lines but before the alias and
		// attributes.
		if (prefContent != null) {
			sb.append(prefContent);
		}
		
		// alias
		String alias = train.getAlias(trainIndex);
		if (alias != null && context.getController().isAliasShown()){
			// remove double spaces + trim
			StringBuffer buf = new StringBuffer(alias);
			// Each pass deletes one space of the first double space, so "A   B" becomes "A  B" and
			// then "A B"; trim then removes any single leading or trailing space.
			while (buf.toString().indexOf("  ") != -1)
				buf.deleteCharAt(buf.toString().indexOf("  "));
			sb.append(buf.toString().trim()).append("<br><br>");
		}
		
		/******** attributes **********/
		if (!fuzzySchedule) {
			int cn = train.getColumn(trainIndex);
			// Bitmaps are in device pixels, so multiplying by 1/density gives HTML size units; at
			// density 2.0 a 48-pixel icon is written as 24.
			float resFactor = 1/context.getTalnolorApp().getResources().getDisplayMetrics().density;
			String stops = "";
			for (int i = 0; i < cn; i++) {
				String trn = train.getStopNameAt(trainIndex, i);
				// An entry is used only if it has at least six characters and the text from index
				// 5 does not start with "???". Its first two characters pick the attribute icon,
				// and the text from index 4 is the visible label.
				if (trn != null && trn.length() >= 6 && !trn.substring(5).startsWith("???")) {
					try {
						// When no icon exists for that key, the "UNKNOWN" icon is used instead.
						CachedImage stopImg = new CachedImage(context, "haf_attrib", trn.substring(0, 2));
						if (stopImg.isBroken()) {
							stopImg = new CachedImage(context, "haf_attrib", "UNKNOWN");
						}
						Bitmap stopBitmap = stopImg.getBitmap();
						ByteArrayOutputStream imgByteOut = new ByteArrayOutputStream();
						// The icon is embedded inline as a base64 PNG data URI, so the HTML needs
						// no external image resource.
						stopBitmap.compress(Bitmap.CompressFormat.PNG, 100, imgByteOut);
						byte bytes[] = new byte[imgByteOut.size()];
						byte[] encodedArray = imgByteOut.toByteArray();
						imgByteOut.close();
						stops += "<tr><td valign=\"top\"><img src=\"data:image/png;base64," + TalnolorUtils.encodeBase64(encodedArray) + "\" width=\""+(int)(stopBitmap.getWidth() * resFactor)+"\"" + " height=\""+(int)(stopBitmap.getHeight() * resFactor)+"\"/>" + "</td><td valign=\"top\">-</td><td valign=\"top\">" + trn.substring(4) + "</td></tr>";
					} catch (IOException e) {
						// If writing the image fails, the row keeps its three-cell layout, with a
						// blank first cell.
						stops += "<tr><td valign=\"top\">&nbsp;</td><td valign=\"top\">-</td><td valign=\"top\">" + trn.substring(4) + "</td></tr>";
					}
				}
			}
			sb.append("<table>" + stops + "</table>");
		}
		
		CachedImage[] provImg = null;
		
		try {
			// A broken product image or any exception leaves provImg null, so the header row is
			// built without an icon.
			provImg = new CachedImage[]{TalnolorUtils.productImage(context, train, trainIndex)};
			if( provImg[0].isBroken())
				provImg = null;
		}
		catch (Exception e)	{
			provImg = null;
		}
		
		Vector<ListItem> trows = MessageDialog.parseLinks(context, sb.toString(), true);
		// Slot 0 is the header row built from headSb; the parsed body rows fill slots 1 onward, so
		// the array is always one longer than trows.
		this.infoRows = new ListItem[trows.size() + 1];
		this.infoRows[0] = new ListItem(context, provImg, new String[] { headSb }, new String[] { "BL" });
		
		this.infoRows[0].setSelection(itemId);
		
		for (int i = 0; i < trows.size(); i++)
			this.infoRows[i+1] = trows.elementAt(i);
	}

	private void addRowsToItems() {
		// Styles depend only on position: one row gets TA_INFOBOX; with three rows the styles are
		// TOP, MEMBER, LAST; with two rows they are TOP and LAST.
		for (int i = 0; i < infoRows.length; i++) {
			// adjust style
			if (infoRows.length == 1) {
				infoRows[i].setStyle("TA_INFOBOX");
			}
			else if (i == 0) {
				infoRows[i].setStyle("TA_INFOBOX_TOP");
			}
			else if (i == infoRows.length - 1) {
				infoRows[i].setStyle("TA_INFOBOX_LAST");
			}
			else {
				infoRows[i].setStyle("TA_INFOBOX_MEMBER");
			}
			
			items.addElement(infoRows[i]);
		}
	}
	
	/**
	 * Walks a chain of indices held in the model: it starts at getWeight(0) and follows
	 * getWeight(index) until it reaches 0. Only entries whose getCode2 index has the same compact
	 * name as this train are rendered.
	 */
	public void addFavoriteLegend() {
		int index;
		String trainNumber;

		index = train.getWeight(0);
		trainNumber = train.getCompactName(trainIndex);
		
		while (index != 0){
			if (trainNumber.equals(train.getCompactName(train.getCode2(index)))){
				// The icon key comes from getColor; if that image is broken, "him" is used
				// instead.
				CachedImage image = new CachedImage(context, "haf_rt", train.getColor(index));
				if(image.isBroken())
					image = new CachedImage(context, "haf_rt", "him");
				String line = train.getOperator(index);
				String satext = train.getRemark(index);

				// Entries with an empty operator text are skipped completely, remark and link
				// table included.
				if (line.length() != 0){
					//item
					ListItem item = new ListItem(context, image, line);
                    item.setStyleRes(1);
					item.setSelection("no select");
					item.setStyle("FAV_LEGEND");

					items.addElement(item);

					//item 2
					StringBuffer sb = new StringBuffer();

					// A remark of "---" is treated as absent, so only the link table (if any) is
					// rendered.
					if (!satext.equals("---")) {
						sb.append(satext.trim());
					}
					
					//table
					String [][] table = train.getDetailTable(index);
					if (table != null){
						sb.append("<br><br>");
						for (int k = 0; k < table.length; k++) {
							String txt = table[k][0];
							String url = table[k][1];
							sb.append("<a href=\""+url+"\">");
							// A link with a null or empty label shows its URL as the text.
							sb.append((txt != null && txt.length() != 0) ? txt : url);
							sb.append("</a><br>");
						}
					}
					
					Vector<ListItem> trows = MessageDialog.parseLinks(context, sb.toString(), true);
					for (int k = 0; k < trows.size(); k++){
						ListItem trow = trows.elementAt(k);
						trow.setStyle("FAV_LEGEND");
						items.addElement(trow);
					}
				}
			}
			index = train.getWeight(index);
		}
	}

	public void addStopsToggleButton(String touchLessName, String formatName, boolean hasStops) {
		// The toggle appears only when the view is not simple, a request exists with fallback on,
		// the train is not a JourneyListModel and the controller has an Ez server.
		if(!context.getController().isSimpleView() && /*show stops control*/
				request != null && request.isFallbackOn() && 
				!(train instanceof JourneyListModel) && 
				context.getController().hasEzServer()) {

			ListItem stops;
			// When stops are shown, the button reads TRAIN_AUS with the STOPS_ON icon and
			// selection touchLessName; otherwise it reads TRAIN_EIN with STOPS_OFF and selection
			// formatName.
			if (hasStops && train.hasStops(trainIndex)) {
				stops = addStyledRow(Texts.getText("TRAIN_AUS"), "TA_BUTTON_TYPE1", touchLessName); //item
				stops.setSecondaryIcon(new CachedImage(context, "haf_buttons", "STOPS_ON"));
			}
			else {
				stops = addStyledRow(Texts.getText("TRAIN_EIN"), "TA_BUTTON_TYPE1", formatName); //item
				stops.setSecondaryIcon(new CachedImage(context, "haf_buttons", "STOPS_OFF"));
			}

			stops.setLongClickAction(TabbedScreen.okCommand);
		}
	}

	public void addGroupDetails(boolean isDisabled) {
		// Groups
		if (train.hasStops(trainIndex)){
			Vector stopvector = train.getStops(trainIndex);
			if (stopvector != null){
				TalnolorDateTime currentTime = new TalnolorDateTime();
				// Starts as NOT_YET_PASSED and changes only when a row yields a known state, so a
				// row without a stop time takes the state of the row before it. This value is
				// therefore never UNKNOWN when it reaches setStopIcon.
				PassState passState = PassState.NOT_YET_PASSED;
				
				for (int i = 0; i < stopvector.size(); i++){
					TrainLineItem item = (TrainLineItem) stopvector.elementAt(i);

					//extra styles
					if (i == 0){
						item.setStyle("TA_GROUP_DETAIL_TOP");

						String [] str = item.getTexts();
						str[0] = "";
						item.storeDescriptions(str);
					}
					else
						if (i == stopvector.size() - 1){
							item.setStyle("TA_GROUP_DETAIL_LAST");

							String [] str = item.getTexts();
							str[1] = "";
							item.storeDescriptions(str);
						}
						else
							item.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");

					// The selection is replaced before getPassState runs, and a "no select" row
					// fails isTrackRow, so disabled rows report UNKNOWN and keep the carried-over
					// state.
					if (isDisabled)
						item.setSelection("no select");

					if (getPassState(item, currentTime) != PassState.UNKNOWN) {
						passState = getPassState(item, currentTime);
					}
					
					setStopIcon(item, i, stopvector.size(), passState);

					items.addElement(item);
				}
			}
		}
	}

	/**
	 * Start and target icons switch to their train variants only for PASSED. A middle stop shows
	 * STOP_TRAIN for PASSED, STOP for NOT_YET_PASSED and STOP_REACHED for PASSING.
	 */
	private void setStopIcon(TrainLineItem item, int position, int stopSize, PassState passState) {
		// Set the stop icon:
		if (position == 0) {
			if (passState == PassState.PASSED) {
				item.setLineIcon(R.haf_perl.START_TRAIN);
			} else {
				item.setLineIcon(R.haf_perl.START);
			}
		} else if (position == stopSize - 1) {
			if (passState == PassState.PASSED) {
				item.setLineIcon(R.haf_perl.TARGET_TRAIN);
			} else {
				item.setLineIcon(R.haf_perl.TARGET);
			}
		} else {
			if (passState == PassState.PASSED) {
				item.setLineIcon(R.haf_perl.STOP_TRAIN);
			}
			else if (passState == PassState.NOT_YET_PASSED) {
				item.setLineIcon(R.haf_perl.STOP);
			} else {
				item.setLineIcon(R.haf_perl.STOP_REACHED);
			}
		}
	}

	/**
	 * Returns the stop time stored in the row's tag, or null if the row is no track row.
	 */
	private static TalnolorDateTime getStopTime(ListItem aRow) {
		TalnolorDateTime stopAt = null;
		
		if (TrainInfoBuilder.isTrackRow(aRow)) {
			// Uses tag slot 6 and falls back to slot 2 when it is null. In rows from
			// buildConnectionRow, slot 6 holds the arrival time shifted by its offset when there
			// is an arrival time; slot 2 prefers the shifted departure time.
			stopAt = (TalnolorDateTime)((Vector)aRow.getTag()).elementAt(6);
			if (stopAt == null)
				stopAt = (TalnolorDateTime)((Vector)aRow.getTag()).elementAt(2);
		}
		
		return stopAt;
	}
	
	/**
	 * The result is the sign of stop minutes minus current minutes: if getMinutes gives 615 for
	 * the stop and 612 for now, diff is 3 and the stop is NOT_YET_PASSED; 0 gives PASSING and a
	 * negative value gives PASSED.
	 */
	public static PassState getPassState(ListItem aRow, TalnolorDateTime aCurrentTime) {
		TalnolorDateTime stopAt = getStopTime(aRow);
		
		if (stopAt == null) {
			return PassState.UNKNOWN;
		}
		
		// Calculate the time diff to the given current time:
		int diff = stopAt.getMinutes() - aCurrentTime.getMinutes(); 
		
		// Return the type of the passState:
		if (diff > 0) {
			return PassState.NOT_YET_PASSED;
		} else if (diff == 0) {
			return PassState.PASSING;
		} else {
			return PassState.PASSED;
		}
	}

	public void addCancelStopButton() {
		addLineRow(Texts.getText("RT_CANCEL_STOP"), " L").setIcon(new CachedImage(context, "haf_rt", "stopcancel"));
	}
	
	public void addMapButton(String itemId) {
		// The map button is hidden while AppHelper.busy is set. Otherwise it needs a
		// JourneyListModel train or a controller with an Ez server.
		if (!AppHelper.busy && (train instanceof JourneyListModel || context.getController().hasEzServer())) {
			ListItem item = new ListItem(context, new CachedImage(context, "haf_buttons", "MAP"), Texts.getText("DET_SHOW_MAP"));
			item.setSelection(itemId);
			item.setStyle("TA_BUTTON_TYPE2");
			items.addElement(item);
		}
	}
	
	public void addSearchFromTrainButton(String itemId) {
		// Shown only when the controller has the URL_TALNOLOR_KEY_CTX key.
		if(context.getController().hasKey("URL_TALNOLOR_KEY_CTX")){
			ListItem item = new ListItem(context, new CachedImage(context, "haf_buttons", "LASTTRAIN"),Texts.getText("SOT_SEARCH_FROM_THIS_TRAIN"));
			item.setSelection(itemId);
			item.setStyle("TA_BUTTON_TYPE2");
			items.addElement(item);
		}
	}

	public void addTakeAsMyTrainButton(String itemId, boolean isFirstRow) {
		addStyledRow(Texts.getText("TAKE_AS_MY_TRAIN"), isFirstRow ? "TA_SEARCH_BUTTON" : "TA_BUTTON_TYPE2", itemId);
	}

	/**
	 * Adds nothing when the model has no runs; otherwise it adds one CAP_RUNS header and then one
	 * non-selectable row per getHint entry.
	 */
	public void addRunsSeparator() {
		// runs
		if (train.getSize() > 0){

			// header: runs
			addStyledRow(Texts.getText("CAP_RUNS"), "TA_SEPARATOR", "no select");

			// runs
			for (int i = 0; i < train.getSize(); i++)
				addRowWithDetail(train.getHint(i), "TA_SEPARATOR", "no select", " L");
		}
	}

	public void addHintRow() {
		addLineRow(Texts.getText("CAP_HINT"), "BL");
	}
	
	public void addNoRealtimeHint() {
		if (context.getController().displayNoRtHint() && !request.isFallbackOn()){
			addInfoLine(Texts.getText("NO_RT_HINT"));
		}
	}
	
	public void addNoGuaranteeHint() {
		addInfoLine(Texts.getText("NO_GUARANTIE"));
	}

	public void addSeparatorRow() {
		addStyledRow("", "TA_SEPARATOR", "no select");
	}

	public void addOfflineHint() {

		if (request != null && request.isFallbackOn()) {
			addRowWithDetail("- " + Texts.getText("OFFLINE") + " -", "TA_SEPARATOR", "no select", " L").setSmallText(true);
		}
	}
	
	/**
	 * Copies into a new array, so later additions to items do not change an array already
	 * returned.
	 */
	public ListItem[] getItems() {
		ListItem[] array = new ListItem[items.size()];
		items.copyInto(array);
		return array;
	}

	private ListItem addInfoLine(String text) {
		return addLineRow(text, " L");
	}

	private ListItem addLineRow(String text, String subText) {
		return addRowWithDetail(text, "TA_LIST_INFO", "no select", subText);
	}

	/**
	 * Appends the row and returns it so that callers can add icons, descriptions or actions
	 * afterwards.
	 */
	private ListItem addStyledRow(String text, String style, String itemId) {
		ListItem row = new ListItem(context, text);
		row.setSelection(itemId);
		row.setStyle(style);
		items.addElement(row);

		return row;
	}

	private ListItem addRowWithDetail(String text, String style, String itemId, String subText) {
		ListItem row = addStyledRow(text, style, itemId);
		row.setDescriptions(new String[] { subText });
		return row;
	}
	
	/**
	 * Rows from buildConnectionRow always pass, because their selection starts with "track"; a row
	 * whose selection was later replaced no longer counts.
	 */
	public static boolean isTrackRow(ListItem aRow) {
		boolean result = false;

		if (aRow.getSelection() != null && aRow.getSelection().startsWith("track")) {
			result = true;
		}

		return result;
	}

	public static ListItem buildConnectionRow(AppContext context, int index, String wholeLine, int arrivalTime, int departureTime, String arrivalCommand, String departureCommand, String departurePlan, String departureReal, String suffix, int timeAdded, int surcharge, JourneySections journey, int result, boolean fuzzySchedule, boolean isHighlighted){
		int delayMillis = 0;
		int darr;
		int darr2;

		StringBuffer sb = new StringBuffer();

		sb.setLength(0);

		TrainLineItem aitem = new TrainLineItem(context, wholeLine);
		aitem.setDescriptions(new String[] { "  " });

		// The six slots in timestr, timex, color and size line up. As filled below, 0 and 1 are
		// the arrival and departure clock times, 2 and 3 their offset texts, and 4 the platform.
		String[] timestr = new String[] { "", "", "", "", "", "" };
		String[] timex = new String[] { " R00:00", " R00:00", " L" + TalnolorUtils.formatTimeOffset(-1, -1, true, true),
					" L" + TalnolorUtils.formatTimeOffset(-1, -1, true, true), " R", " R" };
		int[] color = new int[] { Styles.DEFAULT_TEXT,
					Styles.DEFAULT_TEXT, Styles.DEFAULT_TEXT,
					Styles.DEFAULT_TEXT, Styles.DEFAULT_TEXT, Styles.DEFAULT_TEXT };
		int[] size = new int[] { Styles.SIZE_DEFAULT, Styles.SIZE_DEFAULT, Styles.SIZE_DEFAULT, Styles.SIZE_DEFAULT, Styles.SIZE_DEFAULT, Styles.SIZE_DEFAULT};

		// times
		// departure
		TalnolorDateTime arrivalTimeObject = null;
		// When a departure exists, arrivalTimeObject is the departure time shifted by the offset
		// parsed from departureCommand; the arrival time is used only when there is no departure
		// time.
		if (departureTime != -1) {
			timestr[1] = Texts.formatClockShort(departureTime);
			Texts.getText("OV_HEAD_AB");
			darr = TalnolorUtils.identity(TalnolorUtils.parseIntOrMin(departureCommand));
			arrivalTimeObject = TalnolorDateTime.fromDateAndHhmm(journey.getDayOffset(), TalnolorUtils.addMinutes(departureTime, darr));
		}
		else {
			timestr[1] = "-";
		}
		// arrival
		if (arrivalTime != -1) {
			timestr[0] = Texts.formatClockShort(arrivalTime);
			Texts.getText("OV_HEAD_AN");
			if (arrivalTimeObject == null) {
				darr = TalnolorUtils.identity(TalnolorUtils.parseIntOrMin(arrivalCommand));
				arrivalTimeObject = TalnolorDateTime.fromDateAndHhmm(journey.getDayOffset(), TalnolorUtils.addMinutes(arrivalTime, darr));
			}
		}
		else {
			timestr[0] = "-";
		}
		
		// tag data
		Vector data = new Vector();
		data.addElement(wholeLine);
		data.addElement(new Integer(index));
		data.addElement(arrivalTimeObject);

		// data descr
		StringBuffer db = new StringBuffer();
		db.append(index);
		db.append('|');
		db.append(wholeLine);
		db.append('|');
		db.append(arrivalTime);
		db.append('|');
		db.append(departureTime);
		db.append('|');
		db.append(arrivalCommand);
		db.append('|');
		db.append(departureCommand);
		db.append('|');
		db.append(departurePlan);
		db.append('|');
		db.append(departureReal);
		db.append('|');
		db.append(suffix);
		db.append('|');
		db.append(timeAdded);
		db.append('|');
		db.append(surcharge);

		data.addElement(db.toString());
		data.addElement(new Integer(result));
		data.addElement(new Integer(arrivalTime));
		if (arrivalTime != -1){
			darr2 = TalnolorUtils.identity(TalnolorUtils.parseIntOrMin(arrivalCommand));
			data.addElement(TalnolorDateTime.fromDateAndHhmm(journey.getDayOffset(), TalnolorUtils.addMinutes(arrivalTime, darr2)));
		}
		else
			data.addElement(arrivalTimeObject);

		// colors / commands
		if (departureTime >= 0){
			darr = TalnolorUtils.identity(TalnolorUtils.parseIntOrMin(departureCommand));
			// A cancelled departure marks slots 1 and 3 with Styles.CANCELLED and puts the
			// stopcancel icon in icon slot 3. A parsed offset of Integer.MIN_VALUE counts as no
			// offset and blanks the command.
			if (JourneySections.isCancelCommand(departureCommand)){
				color[3] = Styles.CANCELLED;
				size[3] = Styles.CANCELLED;
				color[1] = Styles.CANCELLED;
				size[1] = Styles.CANCELLED;
				timex[1] = "SR00:00";

				CachedImage[] is = aitem.getIcons();
				is[3] = new CachedImage(context, "haf_rt", "stopcancel");
				aitem.setIcons2(is);
			}
			else
				if (darr != Integer.MIN_VALUE && departureTime >= 0){
					String s = darr >= 0 ? "+" + darr : "" + darr;
					timestr[3] = TalnolorUtils.formatTimeOffset(departureTime, darr, false, journey.isMarked(result));
					//analyse rt
					color[3] = TalnolorUtils.delayState(darr);
					size[3] = TalnolorUtils.delayState(darr);

					// An offset of +3 gives delayMillis 180000 and departureCommand "+3"; a
					// negative offset keeps its own minus sign.
					delayMillis = 1000 * 60 * darr;
					departureCommand = "" + s;
				}
				else{
					departureCommand = "";
				}
		}
		
		// Arrival is handled after departure, so when both have an offset the arrival delay
		// overwrites delayMillis in tag slot 7.
		if (arrivalTime > 0){

			darr = TalnolorUtils.identity(TalnolorUtils.parseIntOrMin(arrivalCommand));
			if (JourneySections.isCancelCommand(arrivalCommand)){
				color[2] = Styles.CANCELLED;
				size[2] = Styles.CANCELLED;
				color[0] = Styles.CANCELLED;
				size[0] = Styles.CANCELLED;
				timex[0] = "SR00:00";

				CachedImage[] is = aitem.getIcons();
				is[2] = new CachedImage(context, "haf_rt", "stopcancel");
				aitem.setIcons2(is);
			}
			else
			if (darr != Integer.MIN_VALUE){
				String s = darr >= 0 ? "+" + darr : "" + darr;
				timestr[2] = TalnolorUtils.formatTimeOffset(arrivalTime, darr, false , journey.isMarked(result));

				color[2] = TalnolorUtils.delayState(darr);
				size[2] = TalnolorUtils.delayState(darr);

				delayMillis = 1000 * 60 * darr;

				arrivalCommand = "" + s;
			}
			else{
				arrivalCommand = "";
			}
		}

		// delay in milliseconds and departure time
		data.addElement(new Integer(delayMillis));
		data.addElement(new Integer(departureTime));
		aitem.setTag(data);


		// sub text
		if (arrivalTime >= 0){
			sb.append(Texts.getText("OV_HEAD_AN")).append(" ").append(Texts.formatClockShort(arrivalTime));

			if (!arrivalCommand.equals(""))
				sb.append(arrivalCommand).append(" ");

			if (!fuzzySchedule){
				sb.append(" ").append(Texts.formatDate(context, TalnolorDateTime.fromDateAndHhmm(journey.getDayOffset(), arrivalTime)));
			}
		}

		if (departureTime >= 0){

			sb.append("<br>");

			sb.append(Texts.getText("OV_HEAD_AB")).append(" ").append(Texts.formatClockShort(departureTime));

			if (!departureCommand.equals(""))
				sb.append(departureCommand).append(" ");

			if (!fuzzySchedule){
				sb.append(" ").append(Texts.formatDate(context, TalnolorDateTime.fromDateAndHhmm(journey.getDayOffset(), departureTime)));
			}
		}

		// track
		String tr = "track";
		String descr = tr;
		// The selection string starts with "track" and ends with the platform text. The real
		// platform wins over the planned one and is highlighted with Styles.CHANGED when it
		// differs from the plan after trimming.
		if (!departureReal.equals("") && !departureReal.equals("---")){
			descr = tr + Texts.getText("CAL_HEUTE") + " " + Texts.getText("PLATF") + " " + departureReal;

			sb.append("<br>");
			sb.append(Texts.getText("CAL_HEUTE")).append(" ").append(Texts.getText("PLATF")).append(" ").append(departureReal);

			timestr[4] = Texts.getText("PLATF_SHORT") + " " + departureReal;

			if (departurePlan != null)
				if (!departurePlan.equals("") && !departurePlan.equals("---"))
					if (!departurePlan.trim().equals(departureReal.trim())){
						color[4] = Styles.CHANGED;
						size[4] = Styles.CHANGED;
					}
		}
		else if (departurePlan != null)
			if (!departurePlan.equals("") && !departurePlan.equals("---")){
				descr = tr + Texts.getText("PLATF") + " " + departurePlan;

				sb.append("<br>");
				sb.append(Texts.getText("PLATF")).append(" ").append(departurePlan);

				timestr[4] = Texts.getText("PLATF_SHORT") + " " + departurePlan;
			}

		aitem.setTextColors(color);
		aitem.setTextSizes(size);

		// suffix
		if (!suffix.equals("")){
			String oldTr = aitem.getSubtitle();
			if (oldTr != null && !"".equals(oldTr)) {
				aitem.setSubtitles(new String[] {oldTr, suffix});
			} else {
				aitem.setSubtitle(suffix);
			}
			
			String bracketedSuffix = "(" + suffix.trim() + ")";

			sb.append("<br>");
			sb.append(suffix.trim());
		}

		aitem.setSelection(descr);
		aitem.setDetailText(sb.toString().trim());

		aitem.setTextsAndSuffixes(timestr, timex);

		// icons
		aitem.setLineIcon(R.haf_perl.STOP);
		
		// line color
		aitem.setColor(TalnolorUtils.productColorOf(context, journey, result));

		return aitem;
	}

	public static Vector buildRows(AppContext context, JourneySections journeySections, int journeyIndex) {

		
		Vector vec = new Vector();

		// Each k below getDistance becomes one row. With hideTransitions on, sections where both
		// findIndex lookups with the third flag false return -1 are skipped.
		for (int k = 0; k < journeySections.getDistance(journeyIndex); k++){
			// avoid simple transitions
			if (context.getController().hideTransitions() &&
					journeySections.findIndex(journeyIndex, k, false, false) == -1 &&
					journeySections.findIndex(journeyIndex, k, false, true) == -1)
				continue;
			
			String wholeLine = journeySections.getHeadText(journeyIndex, k);
			int arrivalTime = journeySections.findIndex(journeyIndex, k, true, false);
			int departureTime = journeySections.findIndex(journeyIndex, k, true, true);

			String arrivalCommand = "";
			String depCommand = "";
			// Each command is the minutes difference between the two findIndex variants (third
			// flag true versus false), and the row itself gets the variant with the flag false as
			// its times.
			if (arrivalTime >= 0)
				arrivalCommand = "" + TalnolorUtils.minutesDifference(journeySections.findIndex(journeyIndex, k, true, false), journeySections.findIndex(journeyIndex, k, false, false));
			if (departureTime >= 0)
				depCommand = "" + TalnolorUtils.minutesDifference(journeySections.findIndex(journeyIndex, k, true, true), journeySections.findIndex(journeyIndex, k, false, true));
			
			// Flag bits read from findIndexFrom override the offsets with "cancel", which
			// buildConnectionRow then checks with isCancelCommand.
			int arrivalCancel = journeySections.findIndexFrom(journeyIndex, k, true);
			if(JourneyConnection.hasFlagBit(arrivalCancel, false))
				arrivalCommand = "cancel";
			if(JourneyConnection.hasFlagBit(arrivalCancel, true))
				depCommand = "cancel";

			String departurePlan = journeySections.describe(journeyIndex, k, false, true).trim();
			String departureReal = journeySections.describe(journeyIndex, k, true, true).trim();

			String suffix = "";

			// Rows built here always use an empty suffix and a non-fuzzy schedule.
			vec.addElement(buildConnectionRow(context, journeySections.getRank(journeyIndex, k), wholeLine, journeySections.findIndex(journeyIndex, k, false, false),
					journeySections.findIndex(journeyIndex, k, false, true), arrivalCommand, depCommand, departurePlan, departureReal, suffix, journeySections.getAddedTime(journeyIndex),
					journeySections.getSurcharge(journeyIndex), journeySections, journeyIndex, false, journeySections.isMarked(journeyIndex)));
		}
		
		return vec;
	}

}
