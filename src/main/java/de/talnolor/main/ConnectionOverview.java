/*
 * Builds and shows a scrollable overview of the connections held in a RouteSet, and runs the
 * network and offline requests that change those connections. The constructor fills the menu from
 * configuration flags. rebuildList turns the model into ListItem rows (info box, position notes,
 * remarks, optional per-group sections, connection rows, footers) and shows them. onCommand reads
 * the selected row's selection string or tag and either rebuilds at once or sets requestMode and
 * pendingTask before starting a dialog or search. run() then branches on requestMode and reads
 * pendingTask's connection. Shared state such as anchorTime, anchorLeg, pendingRequest,
 * selectedFlags and expandedGroups carries data from the request methods into run() and
 * loadConnections. A Timer set to the next full minute keeps the time-dependent display current.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.BasePage;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.WaitDialog;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.framework.ProgressHelper;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.SearchScreen;
import de.talnolor.framework.ShortcutDialogPage;
import de.talnolor.framework.Styles;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.TableRowLayout;
import de.talnolor.framework.Texts;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Overview list of the connections found for a connection request.
 */
public class ConnectionOverview extends TabbedScreen implements ActionListener, ProgressListener, ValueListener, PageListener, FlagChangeListener, Runnable
{
	// some menu commands
	private Command wapCommand = new Command(Texts.getText("CMD_WAP"), AppHelper.defaultIconSize, 5);
	private Command runsCommand = new Command(Texts.getText("CMD_RUNS"), AppHelper.defaultIconSize, 9);
	/**
	 * Public, unlike the other commands; the constructor adds it only when updates are not blocked
	 * and a realtime server or realtime ticker is configured.
	 */
	public  Command realtimeCommand = new Command(Texts.getText("CMD_ECHTINF"), Command.ITEM, 4);
	private Command tickerCommand = new Command("Ticker", Command.SCREEN, 10);
	private Command exportCommand = new Command(Texts.getText("EXPORT"), AppHelper.defaultIconSize, 6);
	private Command backConCommand = new Command(Texts.getText("CMD_CR_BACKCON"), Command.SCREEN, 9);
	private Command favoriteCommand = new Command(Texts.getText("CMD_FAVORITE"), Command.SCREEN, 10);
	private Command shortcutCommand = new Command(Texts.getText("CMD_SHORTCUT"), Command.SCREEN, 11);
	private Command bargraphOnCommand = new Command(Texts.getText("CMD_BARGRAPH"), Command.SCREEN, 10);
	private Command trainNameCommand = new Command(Texts.getText("CMD_TRAINNAME"), Command.SCREEN, 10);
	/**
	 * onCommand matches this command and laterCommand by label, not identity, so the per-group
	 * copies built in rebuildList, which carry a group name as data, reach the same branch.
	 */
	private Command earlierCommand = new Command(Texts.getText("ealierCommand"), Command.SCREEN, 10);
	private Command laterCommand = new Command(Texts.getText("laterCommand"), Command.SCREEN, 10);
	/**
	 * Created in the constructor rather than here; onCommand compares commands against this
	 * instance, and okCommand on a group title row calls onCommand again with it.
	 */
	private Command toggleGroupCommand;

	
	/**
	 * Task of the latest request: a WaitDialog, a SearchScreen or the status bar progress handle;
	 * run() and loadConnections read its getConnection(), so it has to be assigned before the
	 * request executes.
	 */
	private CancellableRequest pendingTask;
	/**
	 * Set by requestRealtime and passed on to ConnectionDetailPage.reloadRealtime after a
	 * successful refresh.
	 */
	private boolean[] selectedFlags;
	/**
	 * Detail page that started a refresh or alternatives search; when not null it serves as the
	 * error page in run() and loadConnections, and dialog flag 2 navigates to it.
	 */
	private ConnectionDetailPage pendingRequest;

	/**
	 * Reset to the current time by rebuildList and by updateTimes before rows are compared against
	 * it.
	 */
	TalnolorDateTime earliestTime;

	/** Flag: Ist die Darstellung aktuell auf "Balkendarstellung" eingestellt? */
	static boolean bargraphShown = false;

	// Spaltenformatierung der Tabelle
	static final String[] columnTemplates = new String[] {
		"BR00:00",
		" L" + TalnolorUtils.formatTimeOffset(-1,-1,true,false),
		"BR00:00",
		" L" + TalnolorUtils.formatTimeOffset(-1,-1,true,false),
		"BR00x",
		"BR100:00",
		"  ",
	}; 

	static final String[] tabLabels = new String[] {
		" L",
		" R99 " + Texts.getText("OV_MIN"),
	};

	private final int slotZero = 0;
	private final int slotOne = 1;
	private final int slotTwo = 2;
	private final int slotThree = 3;
	private final int slotFour = 4;
	private final int slotFive = 5;
	private final int slotSix = 6;
	private final int slotSeven = 7;
	
	// Konstanten fuer requestMode
	private static final int FOOTPATHS=6;
	private static final int FOLLOW=5;
	private static final int SYNC=4;
	private static final int REFRESH=3;
	private static final int PREV_MIN_2_INET=2;
	private static final int PREV_MIN_1_INET=1;
	private static final int FOLLOW_INET=7;
	
	/**
	 * Holds one of the constants above; each request method sets it just before creating
	 * pendingTask, and run() picks its branch by comparing against them.
	 */
	private int requestMode;

	/** Die Tabellenueberschriften*/
	private String[] headerLabels = new String[] {
		Texts.getText("OV_HEAD_AB"),
		"",
		Texts.getText("OV_HEAD_AN"),
		"",
		Texts.getText("OV_HEAD_UM"),
		Texts.getText("OV_HEAD_DAUER"),
		"",
	};

	/**
	 * Column layout for the header row built in addConnectionRows; its seven entries line up with
	 * the seven headerLabels.
	 */
	private String[] rowTemplates = new String[] {
		"BL00:00",
		" L" + TalnolorUtils.formatTimeOffset(-1,-1,true,false),
		"BL00:00",
		" L" + TalnolorUtils.formatTimeOffset(-1,-1,true,false),
		"BR00x",
		"BR100:00",
		"  ",
	};
	
	/**
	 * Labels of the single header tab row built in the constructor, aligned by alignCodes; index 1
	 * is reset to empty in the constructor and on every rebuild.
	 */
	private String[] sectionLabels = new String[] {
		Texts.getText("OV_SHORT"),
		"",
	};

	private String[] alignCodes = new String[] {
		"BL",
		"BR",
	};	

	// Uhrzeit und die zugehoerige Verbindung, ab der Verbindungen nachgeladen werden
	private TalnolorDateTime anchorTime = null;
	/**
	 * Connection whose subtitle loadConnections looks for in refreshed results; the FOLLOW branch
	 * of run() also describes it for the alternatives request.
	 */
	private JourneySections anchorLeg = null;
	
	private Hashtable attributes = null;
	
	private ConnectionRequest currentConnection = null;
	
	// Richtung des letzten Nachladens: 1 = spaeter, 0 = frueher
	private int direction = 0;
	
	/**
	 * Created lazily the first time rebuildList needs it and reused on later rebuilds; it also
	 * runs the offline LoadTask and is returned by getSearchScreen.
	 */
	private SearchScreen cardRow = null;
	/**
	 * Rebuilt with the info box on each rebuild that has start and target; its secondary icon
	 * shows whether the request is a synced favourite and is refreshed whenever that may have
	 * changed.
	 */
	private ListItem favRow = null;
	/**
	 * Set by loadConnections when data from an unsynced source frame no longer contains the anchor
	 * leg; rebuildList then offers the update button and shows the creation date.
	 */
	private boolean offlineCreated = false;

	/**
	 * ViewLifecycle objects told about the outcome of earlier/later page loads; when the list is
	 * empty, run() navigates to this screen instead.
	 */
	private Vector listeners = new Vector();
	
	// Timer fuer die minuetliche Aktualisierung der zeitabhaengigen Anzeige
	private Timer refreshTimer = null;
	
	/**
	 * Target of the back command and of dialog flag 1, and the return screen for alternatives when
	 * the request has an original connection.
	 */
	TalnolorFragment parentScreen;

	RouteSet connectionModel;
	/**
	 * Six entries, indexed by rating 0 to 5; createConnectionRow receives the array while rows are
	 * built, and rebuildList reads entries 5 down to 1 for the rating legend.
	 */
	boolean[] bewFlags;
	/**
	 * Holds the single header row given to setHeaderTabs.
	 */
	private ListItem[] overviewRows;
	/**
	 * One entry per consecutive REQTYPEi key; index i matches config key "REQTYPE" + i and the row
	 * selection "conGroupTitle_" + i.
	 */
	boolean[] expandedGroups;

	/**
	 * Creates a new overview
	 * @param con an already executed request with its result
	 * @param parent the screen to return to
	 */
	public ConnectionOverview(AppContext clientContext,RouteSet con, TalnolorFragment parent)
	{
		// The base class is initialised first; the commands below use talnolorContext, which the
		// later code reads as already set.
		super(clientContext);
		
		// Length six so that rating 5 is a valid index.
		bewFlags = new boolean[6];
		
		//Befehlsobjekte einsetzen
		AppHelper.applyIcon(backConCommand, new CachedImage(talnolorContext, "haf_options", "RETURN"));
		// Icons are attached here, before the commands are added to the menu.
		AppHelper.applyIcon(realtimeCommand, new CachedImage(talnolorContext, "haf_action_refresh"));
		AppHelper.applyIcon(shortcutCommand, new CachedImage(talnolorContext, "haf_options", "SHORTPLANNER"));
		//Eltern-Instanz der Uebersicht setzen
		this.parentScreen = parent;
		
		connectionModel = con;
		
		//Allgemeine Befehle einsetzen
		addMenuItem(okCommand);
		addMenuItem(backCommand);
		
		// Without a chosen name the return-connection command and, unless DISABLE_SHORTCUTS is
		// "1", the shortcut command are offered; a named request gets neither.
		if(connectionModel.getSettings().getChosenName() == null){
			addMenuItem(backConCommand);
			
			// Option zum Anlegen eines Shortcuts anbieten
			if (!"1".equals(talnolorContext.getController().getConfig("DISABLE_SHORTCUTS")))
				addMenuItem(shortcutCommand);
		}
		
		// Realtime is offered only when updates are not blocked and either a realtime server or
		// the realtime ticker is enabled.
		if (!SettingsScreen.isUpdateBlocked(talnolorContext))
		{
			//Realtime unterstuetzt?			
			if ( clientContext.getController().hasRealtimeServer() ||
				clientContext.getController().isRealtimeTickerEnabled()
				)
				addMenuItem(realtimeCommand);
		}

		//Buchung unterstuetzt?				
		if(talnolorContext.getController().hasTicketServer() &&
			!connectionModel.getSettings().isSot()
			)
		{
			// Booking needs a ticket server and is not offered for search-on-trip requests.
			addMenuItem(wapCommand);
		}

		// Always added; rebuildList removes it again when the group-less list has no connections.
		addMenuItem(runsCommand);
			
		// Export nur, wenn PIM verfuegbar ist
		if (System.getProperty("microedition.pim.version") != null)
		{
			// Export is offered only when the runtime reports a PIM API version, because
			// ExportHandler writes to the calendar.
			addMenuItem(exportCommand);
		}
		
		// Config sets the starting value; if the switch below is enabled, a stored "1" or "0"
		// overrides it, and any other stored value keeps the value set so far.
		if ( "1".equals(talnolorContext.getController().getConfig("OVERVIEW_INITIAL_SHOW_BARGRAPH")) )
		{
			bargraphShown = true;
		}
		// Gibt es den Switch fuer den Balkendiagramm-Modus?
		if ( "1".equals(talnolorContext.getController().getConfig("OVERVIEW_SWITCH_BARGRAPH")) )
		{
			// The same store and key are written by the bargraph toggle commands in onCommand.
			RecordStoreCache rs = RecordStoreCache.getInstance( talnolorContext, "overviewsettings");
			// Lies das Flag aus
			if( "1".equals(rs.getString("bargraph")) )
				bargraphShown = true;
			else if( "0".equals(rs.getString("bargraph")) )
				bargraphShown = false;
			
			// Only one of the two toggle commands is in the menu at a time; onCommand swaps them
			// whenever one is chosen.
			if( bargraphShown )
				addMenuItem(trainNameCommand);
			else
				addMenuItem(bargraphOnCommand);
		}
		
		// Menu events go to onCommand of this screen.
		setMenuListener(this);

		// Both flags are cleared until content is shown.
		interactive = false;
		active = false;
		
		// A single header row built from sectionLabels and alignCodes, in header font.
		overviewRows = new ListItem[1];
		CachedImage[] linkimages = { TalnolorApp.sharedState };
		overviewRows[0] = new ListItem(talnolorContext,linkimages,sectionLabels,alignCodes);
		overviewRows[0].setTextStyle(Styles.HEADER_FONT);
		sectionLabels[1] = "";
		setHeaderTabs(overviewRows);
		
		// Placeholder "no connections" row, shown until rebuildList replaces the tabs.
		showTab(new ListItem(talnolorContext,Texts.getText("OV_NOFOUND")));

		toggleGroupCommand = new Command(Texts.getText("toggleGroupCommand"), Command.SCREEN, 10);
		
		// count the configured request groups
		int j;
		// Counts consecutive keys from REQTYPE0 and stops at the first missing one; with REQTYPE0
		// and REQTYPE1 but no REQTYPE2, j ends at 2, and a gap hides any later keys.
		for(j = 0; talnolorContext.getController().hasKey("REQTYPE" + j); j++) {
		}
		
		// With no groups the array is empty; rebuildList then uses the group-less layout because
		// REQTYPE0 is absent.
		expandedGroups = new boolean[j];
		
		if (j > 0) {
			// Only the first group starts expanded; the others show just their title until
			// toggled.
			expandedGroups[0] = true;
		}
	}
	
	/**
	 * Selects the earliest possible connection with departure time greater or equal to
	 * @param tt the time to match
	 */
	public void selectTime(TalnolorDateTime tt)
	{
		// Rebuilds first so that row positions match the current model before a row is picked.
		rebuildList();
		// findIndexAfter returns a connection index, which selectConnection turns into a row
		// position.
		selectConnection(connectionModel.findIndexAfter(tt));
	}

	/**
	 * Maps a connection index to a tab position by counting rows whose selection is "con".
	 * Example: tabs [info, separator, before, con, con, con] with selection 2 skip to position 3,
	 * then step to 4 and 5, so tab 5 is selected. If there are fewer connection rows than
	 * selection, p ends at getTabCount().
	 */
	private void selectConnection(int selection)
	{
		// skip to the first connection row
		int p = 0;
		
		// Skips leading rows until the first "con" row; it also stops at the first row whose
		// selection is null.
		while (p < getTabCount()
			&& (getTab(p).getSelection() != null)
			&& !getTab(p).getSelection().equals("con")) {
			p++;
		}
		
		int i = 0;
		
		// Each step moves past the current connection row to the next one with selection "con".
		for(; i < selection; i++)
		{
			p++;
			
			while (p < getTabCount()
				&& !getTab(p).getSelection().equals("con")) {
				p++;
			}
		}
		
		selectTab(p);
	}

	/**
	 * Rebuilds the list from the connections of this screen
	 */
	synchronized final void rebuildList()
	{
		// Index des selektierten Elements merken.
		int originalSelection = getSelectedIndex();

		// Rows are collected in display order, copied into an array and shown in one call at the
		// end.
		Vector retItems = new Vector();
		
		// Reset so that updateTimes compares departures against the moment of this rebuild.
		earliestTime = new TalnolorDateTime();

		sectionLabels[1] = "";

		new StringBuffer();
		// Request settings used throughout the rebuild for start, target, search-on-trip and
		// chosen-name checks.
		ConnectionRequest conRequest = connectionModel.getSettings();

		// The info box needs a non-empty start and target and a start not named "-DummyStart-".
		if (  !conRequest.getStart().isEmpty()
			&& !conRequest.getTarget().isEmpty()
			&& !conRequest.getStart().getName().equals("-DummyStart-"))
		{
			// create the info box with start and destination
			favRow = new ListItem(talnolorContext, "");
			
			// The icon reflects whether the request is a synced favourite.
			if(FavoritesScreen.isConnectionSynced(talnolorContext, connectionModel.getSettings()))
			{
				favRow.setSecondaryIcon(new CachedImage(talnolorContext,"haf_buttons","FAV"));
			}
			else
			{
				favRow.setSecondaryIcon(new CachedImage(talnolorContext,"haf_buttons","FAV_OFF"));
			}

			// A chosen name replaces the start station's name in the departure label.
			ListItem startr = new ListItem(talnolorContext, conRequest.getChosenName() == null ? conRequest.getStart().getName() : conRequest.getChosenName());
			startr.setStyle("TA_OV_DEP");
				
			ListItem destir = new ListItem(talnolorContext, conRequest.getTarget().getName());
			destir.setStyle("TA_OV_ARR");
			
			TableRowLayout infoTable;
			
			// Only requests without a chosen name get favRow and favoriteCommand in the info
			// table; named requests have no favourite action there.
			if(conRequest.getChosenName() == null)
			{
				infoTable = new TableRowLayout(talnolorContext,
						new ListItem [] {startr,favRow},
						new ListItem [] {destir},
						favoriteCommand,
						this);
			}
			else
			{
				infoTable = new TableRowLayout(talnolorContext,
						new ListItem [] {startr},
						new ListItem [] {destir},
						null,
						this);
			}
			
			// fuege Constraints hinzu
			String constraints = conRequest.describe(talnolorContext);
			
			if(constraints.length() > 0)
			{
				ListItem l = new ListItem(talnolorContext, constraints);
				l.setDescriptions(new String[]{ " L" });
				l.setTextSize(7);
				l.setSecondaryIcon(new CachedImage(talnolorContext,"haf_buttons","UNKNOWN"));
				l.setIcon(new CachedImage(talnolorContext,"haf_buttons","UNKNOWN"));
				
				infoTable.setChildren(new ListItem[]{ l });
			}

			// "no select" keeps the box out of the row dispatch in onCommand.
			infoTable.setStyle("TA_INFOBOX");
			infoTable.setSelection("no select");
			retItems.addElement(infoTable);
			
			ListItem htzeile;
			// The separator below the info box reads "- OFFLINE -" when the data comes from an
			// extra source, otherwise it is blank.
			if (connectionModel.hasExtraSource()) {
				htzeile = new ListItem(talnolorContext, "- " + Texts.getText("OFFLINE") + " -");
			} else {
				htzeile = new ListItem(talnolorContext, "");
			}
			
			htzeile.setSelectable(false);
			htzeile.setDescriptions(new String[]{ " L" });
			htzeile.setSelection("no select");
			htzeile.setStyle("TA_SEPARATOR");
			retItems.addElement(htzeile);
		}
		
		// Outside the timetable period only the info box and a notice are shown; everything else,
		// including the footpath load, belongs to the else branch.
		if (conRequest.isOutsidePeriod()){
			ListItem li = new ListItem(talnolorContext,Texts.getText("OUTSIDE_FP_PEROID"));
			li.setStyle("TA_EMPTY");
			retItems.addElement(li);
			
			ListItem items[] = new ListItem[retItems.size()];
			retItems.copyInto(items);
			showTabsAt(items,originalSelection);
		}else
		{
		// Set from the search-on-trip position: foundBeginOfTrainList is passed to the row
		// builder, and foundEndOfTrainList picks the "after" text in addConnectionRows.
		boolean foundEndOfTrainList = false;
		boolean foundBeginOfTrainList = false;
		// search on trip: insert a description of the current position
		if (conRequest.isSot())
		{
			ListItem li = new ListItem(talnolorContext,Texts.getText("SOT_HEAD"));
			li.setDescriptions(new String[]{" L"});
			li.setSelection("no select");
			li.setStyle("TA_LIST_INFO");
			retItems.addElement(li);
		
			TalnolorDateTime hdt;
			
			hdt = connectionModel.getCalcTime();
			if (hdt != null) {
				li = new ListItem(talnolorContext,
								  Texts.getText("SOT_CALCTIME") + ": " +
								  Texts.formatDate(talnolorContext,hdt) + " " +
								  Texts.formatClockOf(hdt));
				li.setDescriptions(new String[]{" L"});
				li.setSelection("no select");
				li.setStyle("TA_LIST_INFO");
				retItems.addElement(li);
					
				// The general named values of the current data carry the position; "SOT.sotMode"
				// chooses one of four texts, and any other mode adds no position rows.
				Hashtable ht = connectionModel.getCurrentData().getGeneralNamedValues();

				if ( ht != null && ht.containsKey("SOT.sotMode") )
				{
					if ("IN_TRAIN".equals(ht.get("SOT.sotMode")))
					{
						li = new ListItem(talnolorContext,Texts.getText("SOT_POS"));
						li.setDescriptions(new String[]{" L"});
						li.setSelection("no select");
						li.setStyle("TA_LIST_INFO");
						retItems.addElement(li);
							
						// Placeholders are filled in this order: formatted train name, previous
						// location, next location.
						li = new ListItem(talnolorContext,
							Texts.getFormattedText("SOT_IN_TRAIN",new String[] {
								TalnolorUtils.formatTrainName((String)ht.get("SOT.TrainName")),
								(String)ht.get("SOT.PreviousLoc"),
								(String)ht.get("SOT.NextLoc") } ));
						li.setDescriptions(new String[]{"BL"});
						li.setSelection("no select");
						li.setStyle("TA_LIST_INFO");
						retItems.addElement(li);
						// Being in a train marks the start of the train list for the row builder.
						foundBeginOfTrainList = true;
	
					} else if ("AT_CHANGE_STOP".equals(ht.get("SOT.sotMode"))) {
						li = new ListItem(talnolorContext,Texts.getText("SOT_POS"));
						li.setDescriptions(new String[]{" L"});
						li.setSelection("no select");
						li.setStyle("TA_LIST_INFO");
						retItems.addElement(li);
						
						String s = Texts.getFormattedText("SOT_AT_CHANGE_STOP",  
							new String[] { (String)ht.get("SOT.CurrentLoc" )});
						
						// The optional "SOT.FPLoc" value is appended after a slash to the
						// formatted current-location text.
						if ( ht.containsKey("SOT.FPLoc") ) {
							s += "/";
							s += (String)ht.get("SOT.FPLoc" );
						}
						
						li = new ListItem(talnolorContext,s);
						li.setDescriptions(new String[]{"BL"});
						li.setSelection("no select");
						li.setStyle("TA_LIST_INFO");
						retItems.addElement(li);
						
					} else if ("AT_PASSED_STOP".equals(ht.get("SOT.sotMode"))) {
						li = new ListItem(talnolorContext,Texts.getText("SOT_POS"));
						li.setDescriptions(new String[]{" L"});
						li.setSelection("no select");
						li.setStyle("TA_LIST_INFO");
						retItems.addElement(li);
							
						li = new ListItem(talnolorContext,
							Texts.getFormattedText("SOT_AT_PASSED_STOP", new String[] { 
								(String)ht.get("SOT.CurrentLoc"),
								TalnolorUtils.formatTrainName((String)ht.get("SOT.TrainName")) } ));
						li.setDescriptions(new String[]{"BL"});
						li.setSelection("no select");
						li.setStyle("TA_LIST_INFO");
						retItems.addElement(li);
						
					} else if ("AT_DESTINATION".equals(ht.get("SOT.sotMode"))) {
						li = new ListItem(talnolorContext,Texts.getText("SOT_POS"));
						li.setDescriptions(new String[]{" L"});
						li.setSelection("no select");
						li.setStyle("TA_LIST_INFO");
						retItems.addElement(li);
						
						li = new ListItem(talnolorContext,
							Texts.getFormattedText("SOT_AT_DESTINATION", new String[] { 
								(String)ht.get("SOT.CurrentLoc")}));
						li.setDescriptions(new String[]{"BL"});
						li.setSelection("no select");
						li.setStyle("TA_LIST_INFO");
						retItems.addElement(li);
						// Reaching the destination makes addConnectionRows show the SOT_AFTER
						// note.
						foundEndOfTrainList = true;
							
					}
				}
					
				// Blank, unselectable row that closes the search-on-trip block.
				li = new ListItem(talnolorContext,"");
				li.setSelectable(false);
				li.setDescriptions(new String[]{" L"});
				li.setSelection("no select");
				li.setStyle("TA_LIST_INFO");
				retItems.addElement(li);
			}
		}

		// display the remarks of the first connection
		if (connectionModel.getRouteCount() > 0) {
			addRemarks(talnolorContext, connectionModel.getRouteAt(0), retItems);
		}
		
		// Adds the walking connection row when the model has one.
		addWalkItem(retItems);

		Vector startNames = new Vector();
		Vector destNames = new Vector();
		
		boolean hasDifferentNames;

		// Fills one start and one destination name per connection in route order; the row builder
		// receives both vectors and the result flag.
		hasDifferentNames = collectStationNames(conRequest,startNames, destNames);

		// The card row and offline button appear here only when no REQTYPE0 key is configured and
		// the model has no source frame, is not synced and is not deferred; grouped mode adds them
		// per expanded group.
		if (talnolorContext.getController().hasKey("REQTYPE0") ||
			connectionModel.getSourceFrame() != null ||
			connectionModel.isSynced() ||
			connectionModel.isDeferred())
		{
		}
		else
		{
			// Show card row
			if(cardRow == null)
			{
				// Created once and reused, so later rebuilds keep the same SearchScreen.
				cardRow = new SearchScreen(talnolorContext, null, null, "");
			}
	
			// Parent and "no select" are set again each time because the row is re-added to a
			// fresh list.
			cardRow.setParentPage(this);
			cardRow.setSelection("no select");
			retItems.addElement(cardRow);
			
			// Show offline button
			if (!connectionModel.hasExtraSource() && !conRequest.isSot() &&	//allow loading only from inet
				(RelationList.isRelationValid(talnolorContext,conRequest,null) ||
				OfflinePlans.checkOfflineRequest(talnolorContext, conRequest)))		//and is it available
			{					
				// delimiter
				ListItem htzeile = new ListItem(talnolorContext,"");
				// The offline button needs online-only data outside search on trip, plus either a
				// valid relation or an available offline request.
				htzeile.setSelectable(false);
				htzeile.setDescriptions(new String[]{ " L" });
				htzeile.setSelection("no select");
				htzeile.setStyle("TA_LIST_INFO");
				retItems.addElement(htzeile);
				
				// offline button
				ListItem offlineButton = new ListItem(talnolorContext,Texts.getText("OFFLINE"));
				offlineButton.setIcon(new CachedImage(talnolorContext,"haf_buttons","CARD"));
				// onCommand's okCommand branch reacts to "offline" by starting a LoadTask through
				// cardRow.
				offlineButton.setSelection("offline");
				offlineButton.setFramed(false);
				offlineButton.setFillContent(false);
				offlineButton.setStyle("TA_BUTTON_TYPE2");
				offlineButton.setCentered(true);
				retItems.addElement(offlineButton);
			}
		}
		
		// position of the corrected connection, if any
		int correctionIndex = -1;
		
		// Records the last connection whose subtitle is "CORR_CON-0"; if several match, the
		// highest index wins, and -1 means none.
		for (int i = 0; i < connectionModel.getRouteCount(); i++)
		{
			JourneySections js = connectionModel.getRouteAt(i);
			
			if (
			    "CORR_CON-0".equals(js.getSubtitle()))
			{
				correctionIndex = i;
			}
		}
		
		// group-less mode
		if (!talnolorContext.getController().hasKey("REQTYPE0")) {
			// The "earlier" row is offered only outside search on trip, with at least one
			// connection and no chosen name.
			if (!conRequest.isSot() &&
				connectionModel.getRouteCount() != 0 &&
				conRequest.getChosenName() == null)
			{
				ListItem souplesse = new ListItem(talnolorContext,
					new CachedImage(talnolorContext,"haf_buttons","EALIER"),
					Texts.getText("CON_BEFORE"));
				souplesse.setSelection("before");
				souplesse.setStyle("TA_UP_DOWN");
				retItems.addElement(souplesse);
			}
			
			// Passes true as hasTrainNameColumn, so every built row is added.
			addConnectionRows(true, retItems, correctionIndex, foundEndOfTrainList, startNames, destNames, hasDifferentNames, foundBeginOfTrainList);
	
			// The "later" row additionally requires that the request has no original connection.
			if (connectionModel.getRouteCount() != 0 &&
				conRequest.getOriginalConnection() == null &&
				conRequest.getChosenName() == null)
			{
				ListItem souplesseUnten = new ListItem(talnolorContext,
					new CachedImage(talnolorContext,"haf_buttons","LATER"),
					Texts.getText("CON_AFTER"));
				souplesseUnten.setSelection("after");
				souplesseUnten.setStyle("TA_UP_DOWN");
				retItems.addElement(souplesseUnten);
			}		
		}
		else {
			
			// Each REQTYPEi value splits on ":" into group name (s[0]), title text key (s[1]) and
			// product image (s[2]); entries with fewer than three parts are skipped, and i still
			// matches expandedGroups.
			for (int i = 0; talnolorContext.getController().hasKey("REQTYPE" + i); i++) {
				String[] s = TalnolorUtils.split(talnolorContext.getController().getConfig("REQTYPE" + i), ":");
				
				if (s.length < 3)
					continue;
					
				ListItem group = new ListItem(talnolorContext, new CachedImage(talnolorContext,"haf_products",s[2]), Texts.getText(s[1]));
				
				// The button shows WENIGER when the group is expanded and MEHR when collapsed.
				group.setSecondaryIcon(new CachedImage(talnolorContext,"haf_buttons",expandedGroups[i] ? "WENIGER" : "MEHR"));
				// A long click toggles the group; OK on the title toggles it too, through the
				// "conGroupTitle" prefix in onCommand.
				group.setLongClickAction(toggleGroupCommand);
				group.setStyle("TA_CONGROUP_TITLE");
				group.setTextSize((int) ListItem.getDefaultLineHeight() + 1);
				// The index travels in the selection; onCommand parses the digits after the first
				// "_", so "conGroupTitle_3" toggles expandedGroups[3].
				group.setSelection("conGroupTitle_" + i);
				// The tag holds the group name, read back by the toggle and by
				// rememberSelectedGroup.
				group.setTag(s[0]);
				
				retItems.addElement(group);
				
				// Only expanded groups switch the model's current name and list their connections;
				// collapsed groups show only the title row.
				if (expandedGroups[i]) {
					// Set before any route is read, so the counts and connections below come from
					// this group.
					connectionModel.setCurrentName(s[0]);
					
					if (connectionModel.getSourceFrame() == null && !connectionModel.isSynced() && !connectionModel.isDeferred()) {
						if(cardRow == null)
						{
							cardRow = new SearchScreen(talnolorContext, null, null, "");
						}
				
						cardRow.setParentPage(this);
						cardRow.setSelection("no select");
						retItems.addElement(cardRow);
						
						// Show offline button
						if (!connectionModel.hasExtraSource() && !conRequest.isSot() &&	//allow loading only from inet
							(RelationList.isRelationValid(talnolorContext,conRequest,null) ||
							OfflinePlans.checkOfflineRequest(talnolorContext, conRequest)))		//and is it available
						{					
							// delimiter
							ListItem htzeile = new ListItem(talnolorContext,"");
							htzeile.setSelectable(false);
							htzeile.setDescriptions(new String[]{ " L" });
							htzeile.setSelection("no select");
							htzeile.setStyle("TA_LIST_INFO");
							retItems.addElement(htzeile);
							
							// offline button
							ListItem offlineButton = new ListItem(talnolorContext,Texts.getText("OFFLINE"));
							offlineButton.setIcon(new CachedImage(talnolorContext,"haf_buttons","CARD"));
							offlineButton.setSelection("offline");
							offlineButton.setFramed(false);
							offlineButton.setFillContent(false);
							offlineButton.setStyle("TA_BUTTON_TYPE2");
							offlineButton.setCentered(true);
							retItems.addElement(offlineButton);
						}						
					}
	
					// The correction index is recomputed for this group, because correctionIndex
					// above was found before the group was selected.
					addConnectionRows(true, retItems, findCorrectionIndex(), foundEndOfTrainList, startNames, destNames, hasDifferentNames, foundBeginOfTrainList);
					
					// earlier/later buttons of the group
					if (!connectionModel.getSettings().isSot() &&
						connectionModel.getRouteCount() != 0 &&
						connectionModel.getSettings().getChosenName() == null &&
						talnolorContext.getController().isRequestNoScroll(s[0]))
					{
						ListItem souplesse = new ListItem(talnolorContext,
							new CachedImage(talnolorContext,"haf_buttons","EALIER"),
							Texts.getText("CON_BEFORE"));
						souplesse.setSelection("before");
						souplesse.setStyle("TA_UP_DOWN");
						souplesse.setTag(s[0]);
						
						if (connectionModel.getRouteCount() != 0 &&
							conRequest.getOriginalConnection() == null &&
							conRequest.getChosenName() == null)
						{
							ListItem souplesseUnten = new ListItem(talnolorContext,
								Texts.getText("CON_AFTER"));
							souplesseUnten.setDescriptions(new String[]{ "BR" });
							souplesseUnten.setSecondaryIcon(new CachedImage(talnolorContext,"haf_buttons","LATER"));
							souplesseUnten.setSelection("after");
							souplesseUnten.setStyle("TA_UP_DOWN");
							souplesseUnten.setTag(s[0]);
		
			    			// Copy of laterCommand that carries the group name as data; onCommand
			    			// matches it by label and makes that group current before paging.
			    			Command cb = new Command(laterCommand.getLabel(), s[0], laterCommand.getType(), laterCommand.getPriority());
			    			// The "later" row becomes a sub item of the "earlier" row, and the
			    			// command copy is attached to it.
			    			souplesse.setSubItems(new ListItem[] { souplesseUnten }, new Command[] { cb }, true, this);
						}
						retItems.addElement(souplesse);
					}
	
					// no results in this group
					if ((connectionModel.getSourceFrame() != null || connectionModel.hasJourney(s[0]) || connectionModel.isDeferred()) &&
						connectionModel.getRouteCount() == 0) {
						ListItem wurst = new ListItem(talnolorContext,
							Texts.getText("OV_NOFOUND")
							+ (
							(connectionModel.hasExtraSource() && connectionModel.getSourceFrame() != null) ?
							("\n" + connectionModel.getSourceFrame().getDescription()):""));
						wurst.setStyle("TA_EMPTY");
						retItems.addElement(wurst);
					}				
				}
			}
		}

		// offline synchronisation buttons
		if (!connectionModel.getSettings().isSot() && talnolorContext.getController().hasP2wServer()) {
			// First case: syncing is possible but there is no valid relation or offline request
			// yet, while a current journey exists; the row shows the SYNC icon with CALL_P2W.
			if (conRequest.canSyncOffline() && !RelationList.isRelationValid(talnolorContext, conRequest, null)
				&& connectionModel.hasCurrentJourney() && !OfflinePlans.checkOfflineRequest(talnolorContext, conRequest)) {
				ListItem htzeile = new ListItem(talnolorContext, "");
				htzeile.setSelection("no select");
				htzeile.setStyle("TA_SEPARATOR");
				retItems.addElement(htzeile);

				ListItem p2w = new ListItem(talnolorContext,
					new CachedImage(talnolorContext, "haf_buttons", "SYNC"),
					Texts.getText("CALL_P2W"));
				p2w.setSelection("p2w");
				p2w.setStyle("TA_BUTTON_TYPE2");
				retItems.addElement(p2w);
			} else if (conRequest.canSyncOffline()
				&& (offlineCreated || !connectionModel.isSynced() && connectionModel.getSourceFrame() != null)) {
				ListItem htzeile = new ListItem(talnolorContext, "");
				htzeile.setSelection("no select");
				htzeile.setStyle("TA_SEPARATOR");
				retItems.addElement(htzeile);

				ListItem p2w = new ListItem(talnolorContext,
					new CachedImage(talnolorContext, "haf_buttons", "CARD"),
					Texts.getText("CALL_P2W_UPDATE"));
				p2w.setSelection("p2w");
				p2w.setStyle("TA_BUTTON_TYPE2");
				retItems.addElement(p2w);
			}
		}

		// without connections these commands make no sense
		if (connectionModel.getRouteCount() == 0 && !talnolorContext.getController().hasKey("REQTYPE0")) {
			removeMenuItem(wapCommand);
			removeMenuItem(realtimeCommand);
			removeMenuItem(runsCommand);
			removeMenuItem(exportCommand);
		}

		// no results at all
		if ((connectionModel.getSourceFrame() != null || connectionModel.isSynced() || connectionModel.isDeferred()) &&
			connectionModel.getRouteCount() == 0 &&
			!talnolorContext.getController().hasKey("REQTYPE0")) {
			ListItem wurst = new ListItem(talnolorContext,
				Texts.getText("OV_NOFOUND")
				+ (
				(connectionModel.hasExtraSource() && connectionModel.getSourceFrame() != null) ?
				("\n" + connectionModel.getSourceFrame().getDescription()):""));
			wurst.setStyle("TA_EMPTY");
			retItems.addElement(wurst);
		}				

		// Footer rows appear when there are connections or when groups are configured.
		if (connectionModel.getRouteCount() != 0 || talnolorContext.getController().hasKey("REQTYPE0"))
		{

			// The rating legend appears only for synced search-on-trip results and lists ratings 5
			// down to 1 whose bewFlags entry is set.
			if (conRequest.isSot() && connectionModel.isSynced()) {
				ListItem becRow;

				ListItem htzeile = new ListItem(talnolorContext,null);
				htzeile.setSelection("no select");
				htzeile.setStyle("TA_SEPARATOR");
				retItems.addElement(htzeile);

				becRow = new ListItem(talnolorContext,Texts.getText("BEW") + ":");
				becRow.setSelection("no select");
				becRow.setStyle("TA_LIST_INFO");
				retItems.addElement(becRow);

				for (int c = 5; c >= 1; c--) {
					if (bewFlags[c]) {
						becRow = new ListItem(talnolorContext,Texts.getText("BEW_" + Integer.toString(c)));
						becRow.setIcon(TalnolorUtils.ratingImage(talnolorContext,c,true));
						becRow.setDescriptions(new String[] { "  " });
						becRow.setSelection("no select");
						becRow.setImageAfterText(true);
						becRow.setStyle("TA_LIST_INFO");
						retItems.addElement(becRow);
					}
				}
			}

			// The usage hint is added before the optional search-on-trip hint.
			ListItem scroll = new ListItem(talnolorContext,Texts.getText("CAP_HINT"));
			scroll.setDescriptions(new String[]{ "BL" });
			scroll.setSelection("no select");
			scroll.setStyle("TA_LIST_INFO");
			retItems.addElement(scroll);

			if (conRequest.isSot())
			{
				scroll = new ListItem(talnolorContext,Texts.getText("SOT_HINT_OV"));
				scroll.setDescriptions(new String[]{ " L" });
				scroll.setSelection("no select");
				scroll.setStyle("TA_LIST_INFO");
				retItems.addElement(scroll);
			}
			
			// The creation date appears when offlineCreated is set or when unsynced data comes
			// from a source frame; && binds tighter than || here as well.
			if (offlineCreated || connectionModel.getSourceFrame() != null && !connectionModel.isSynced()) {
				
				if (offlineCreated) {
				}
				
				// The source frame's checksum is read as a day count since 1980 and formatted as a
				// date.
				TalnolorDateTime hdt = TalnolorDateTime.fromDaysSince1980(connectionModel.getSourceFrame().getChecksum());
				
				ListItem item = new ListItem(talnolorContext,
					Texts.getFormattedText("OFFLINECREATIONDATE",
					new String[] { Texts.formatDate(talnolorContext,hdt)}));
				item.setDescriptions(new String[]{ " L" });
				item.setSelection("no select");
				item.setStyle("TA_LIST_INFO");
				retItems.addElement(item);
			}
			
			// The no-realtime hint is shown only when configured and only for data without an
			// extra source.
			if (talnolorContext.getController().displayNoRtHint() && !connectionModel.hasExtraSource())
			{
				ListItem item = new ListItem(talnolorContext,Texts.getText("NO_RT_HINT"));
				item.setDescriptions(new String[]{ " L" });
				item.setSelection("no select");
				item.setStyle("TA_LIST_INFO");
				retItems.addElement(item);

			} 

			// The disclaimer row is always the last row of the footer.
			ListItem not = new ListItem(talnolorContext,Texts.getText("NO_GUARANTIE"));
			not.setDescriptions(new String[]{ " L" });
			not.setSelection("no select");
			not.setStyle("TA_LIST_INFO");
			retItems.addElement(not);
		}
		
		ListItem[] items = new ListItem[retItems.size()];
		retItems.copyInto(items);
		// The old selected index is passed back, so the same position stays selected even if rows
		// above it changed.
		showTabsAt(items,originalSelection);

		// Runs after the new rows are shown, since it scans the shown tabs.
		updateTimes();
		
		// The favourite icon is refreshed once more after the rows are shown.
		if (favRow != null)
		{
			if(FavoritesScreen.isConnectionSynced(talnolorContext, connectionModel.getSettings()))
			{
				favRow.setSecondaryIcon(new CachedImage(talnolorContext, "haf_buttons", "FAV"));
			}
			else
			{
				favRow.setSecondaryIcon(new CachedImage(talnolorContext, "haf_buttons", "FAV_OFF"));
			}
		}

		// load the footpaths unless the detail page is already shown
		if (AppHelper.busy
				&& (connectionModel != null)
				&& (connectionModel.getRouteCount() != 0)
				&& !(talnolorContext.getTalnolorApp().getTopFragmentOfStack("connection") instanceof ConnectionDetailPage)
				)
		{
			// start the progress bar
			requestMode = FOOTPATHS;
			// Sets FOOTPATHS before starting the progress so that run() takes the footpath branch;
			// this happens only while AppHelper.busy is set, there are connections and the
			// connection stack is not topped by a detail page.
			pendingTask = talnolorContext.getTalnolorApp().getStatusBar().startProgress(Texts.getText("FOOTP_LOAD"),this);
			
		}
		}
	
	}
	
	/**
	 * Returns the position of the corrected connection in the current group, or -1.
	 */
	private int findCorrectionIndex()
	{
		// Same scan as in rebuildList, but over the routes of the model's current group; the last
		// "CORR_CON-0" match wins, and -1 means none.
		int index = -1;
		for (int i = 0; i < connectionModel.getRouteCount(); i++)
		{
			if ("CORR_CON-0".equals(connectionModel.getRouteAt(i).getSubtitle()))
			{
				index = i;
			}
		}
		return index;
	}

	/**
	 * Collects the first departure and last arrival station names of all connections.
	 * @param startNames the vector to be filled with the first station's names
	 * @param destNames the vector to be filled with the last station's names
	 * @return true if any name differs from the requested ones; always true if the request has an origin label
	 */
	private boolean collectStationNames(ConnectionRequest conRequest,Vector startNames, Vector destNames) 
	{
		// For each connection the start is the departure of the first section whose getType2 is 2,
		// else of section 0; the destination is the arrival of the last such section, else of the
		// last section. Example: types [1,2,2,1] give departure(1) and arrival(2).
		boolean differences = false;
		
		for (int c = 0; c < connectionModel.getRouteCount(); c++) {
			JourneySections js = connectionModel.getRouteAt(c);

			// Start-und Zielnamen aus der Verbindung ermitteln
			String anfang = js.getDeparture(0);
			
			for (int g = 0; g < js.getSize(); g++) {
				if (js.getType2(g) == 2) {
					anfang = js.getDeparture(g);
					
					break;
				}
			}
			
			String ziel =
				js.getArrival(js.getSize() - 1);
				
			for (int g = js.getSize() - 1; g >= 0; g--) {
				if (js.getType2(g) == 2) {
					ziel = js.getArrival(g);
					
					break;
				}
			}
			
			startNames.addElement(anfang);
			destNames.addElement(ziel);
				
			// Any connection whose start or destination differs from the requested names sets the
			// result.
			if (!anfang.equals(connectionModel.getSettings().getStart().getName()) ||
				!ziel.equals(connectionModel.getSettings().getTarget().getName()))
			{
				differences = true;
			}			
		}

		// A chosen name forces true whatever the names were.
		if (conRequest.getChosenName() == null) {
			return differences;
		}
		else {
			return true;
		}
	}
	
	/**
	 * refreshes the list if a listed connection departs now or later
	 */
	public void updateTimes() {
		// Current time; a connection row departing at or after it causes one redraw.
		earliestTime = new TalnolorDateTime();
		
		// Only rows tagged with JourneySections count; the first one at or after the current time
		// invalidates the view and ends the scan, and if every listed departure has passed nothing
		// is redrawn.
		for (int i = 0; i < getTabCount(); i++) {
			ListItem item = getTab(i);
		
			if (item.getTag() != null &&
				item.getTag() instanceof JourneySections)
			{
				JourneySections js = (JourneySections) item.getTag();
				// Departure from the day offset and the minutes of section 0.
				TalnolorDateTime hdt = TalnolorDateTime.fromDateAndHhmm(js.getDayOffset(),js.getTimeMinutes(0));
				
				if (hdt.getMillis() >= earliestTime.getMillis()) {
					invalidateView();
			
					break;
				}
			}
		}
	}
	
	@Override
	public void onShowContent()
	{
		// The base class is notified before times, the favourite icon and footpaths are handled.
		super.onShowContent();
		
		updateTimes();
		
		if (favRow != null)
		{
			if(FavoritesScreen.isConnectionSynced(talnolorContext,connectionModel.getSettings()))
			{
				favRow.setSecondaryIcon(new CachedImage(talnolorContext,"haf_buttons","FAV"));
			}
			else
			{
				favRow.setSecondaryIcon(new CachedImage(talnolorContext,"haf_buttons","FAV_OFF"));
			}
		}
		
		// load the footpaths unless the detail page is already shown
		if (AppHelper.busy
				&& (connectionModel != null)
				&& (connectionModel.getRouteCount() != 0)
				&& !(talnolorContext.getTalnolorApp().getTopFragmentOfStack("connection") instanceof ConnectionDetailPage)
				)
		{
			// start the progress bar
			requestMode = FOOTPATHS;
			pendingTask = talnolorContext.getTalnolorApp().getStatusBar().startProgress(Texts.getText("FOOTP_LOAD"),this);
			
		}

		// schedule the next refresh at the start of the next minute
		DelayedTask task = new DelayedTask(talnolorContext,this);

		// A new Timer is created on each show; onHideContent cancels it.
		refreshTimer  = new Timer();
		// Delay until the next full minute: 60000 minus the milliseconds elapsed in the current
		// minute, so at 45.3 s past the minute the task runs after 14 700 ms.
		refreshTimer.schedule(task,60000-(new Date().getTime() %60000l));
	}

	 @Override
	 public void onHideContent() 
	 {
		 // The time display only needs refreshing while shown, so the timer stops here and
		 // onShowContent schedules a new one.
		 super.onHideContent();
		 
		 // the time-related data only needs refreshing while this screen is shown
		 if (refreshTimer != null)
			 refreshTimer.cancel();
	 }

	 @Override
	 public void onRestoreContent() 
	 {
		 // Restoring repeats only the footpath check; it does not schedule the minute timer.
		 super.onRestoreContent();
		 
		// load the footpaths unless the detail page is already shown
		if (AppHelper.busy
				&& (connectionModel != null)
				&& (connectionModel.getRouteCount() != 0)
				&& !(talnolorContext.getTalnolorApp().getTopFragmentOfStack("connection") instanceof ConnectionDetailPage)
				)
		{
			// start the progress bar
			requestMode = FOOTPATHS;
			pendingTask = talnolorContext.getTalnolorApp().getStatusBar().startProgress(Texts.getText("FOOTP_LOAD"),this);
			
		}
	 }


	/**
	 * Handles menu events for this screen.
	 */
	@Override
	public void onCommand(Command cmd, TalnolorFragment invoker)
	{
		// The current row may be null; currentJS is set only when the row's tag is a
		// JourneySections.
		ListItem currentRow = getCurrentTab();
		JourneySections currentJS = null;		
		
		if (currentRow != null && 
			currentRow.getTag() != null &&
			(currentRow.getTag() instanceof JourneySections))
		{
			currentJS = (JourneySections) currentRow.getTag();
		}
		
		// Assumes the current row is a group title; its index comes from the text after the first
		// "_" in the selection.
		if (cmd == toggleGroupCommand) {
			// selected group
			int p = Integer.parseInt(currentRow.getSelection().substring(currentRow.getSelection().indexOf("_") + 1));
			
			expandedGroups[p] = !expandedGroups[p];
			
			if (expandedGroups[p]) {
				// The anchor is computed only if none is set yet, so a value from an earlier
				// request is kept.
				if (anchorTime == null) {
					computeAnchorTime();
				}
				
				// The title's tag is the group name, applied to both the request settings and the
				// model.
				String s = (String) currentRow.getTag();
			
				connectionModel.getSettings().setGroup(s);
				connectionModel.setCurrentName(s);
									
				// if there is no buffered data of it, load from inet
				if (!connectionModel.hasJourney(s)) {
					// A group with no stored data is fetched online: FOLLOW_INET makes run()
					// request it from anchorTime.
					requestMode = FOLLOW_INET;
					
					pendingTask = new SearchScreen(talnolorContext, null, null, "", true);
					((SearchScreen)pendingTask).setParentPage((TabbedScreen)invoker);
					((SearchScreen)pendingTask).startSearch(Texts.getText("RT_ASK_INET"),this,this, true,null);
				}
				else
				{
					// Groups with stored data, and any collapse, only need a rebuild.
					rebuildList();
				}
			} else {
				rebuildList();
			}
		} else if (cmd == exportCommand && currentJS != null) {
			// Export works on the selected connection; ExportHandler reports back through
			// onProgress of this screen.
			ExportHandler eh = new ExportHandler(talnolorContext, currentJS);
			eh.show(this,this);
		} else if (cmd == backCommand) {
			// A running footpath progress is stopped before navigating back to the parent screen.
			if (AppHelper.busy) {
				talnolorContext.getTalnolorApp().getStatusBar().stopProgress(true, false, false);
			}
			talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen,null,9);
		} else if (cmd == shortcutCommand) {
			ConnectionRequest request = connectionModel.getSettings();
			// The shortcut label is "start -> target" using the station names.
			String label = request.getStart().getName() + " -> " + request.getTarget().getName();
			ShortcutDialogPage shortcutPage = new ShortcutDialogPage(talnolorContext,2, request, label,this);
			talnolorContext.getTalnolorApp().navigateInCurrentStack(shortcutPage, this, 7);
		} else if (cmd == favoriteCommand) {
			String favToast = null;

			// Favourite state flips depending on whether the request is currently a synced
			// favourite, and the icon and toast follow the new state.
			if(FavoritesScreen.isConnectionSynced(talnolorContext, connectionModel.getSettings())) {
				FavoritesScreen.markFavoriteConnection(talnolorContext, connectionModel.getSettings(), false);
				favRow.setSecondaryIcon(new CachedImage(talnolorContext,"haf_buttons","FAV_OFF"));
				favToast = Texts.getText("FAV_OFF");
			} else {
				FavoritesScreen.markFavoriteConnection(talnolorContext, connectionModel.getSettings(), true);
				favRow.setSecondaryIcon(new CachedImage(talnolorContext,"haf_buttons","FAV"));
				favToast = Texts.getText("FAV_ON");
			}
			
			invalidateView();
			talnolorContext.getTalnolorApp().postMessage(favToast, false);
		} else if (cmd == backConCommand) {
			// request for the way back: start and destination swapped
			ConnectionRequestScreen crs = new ConnectionRequestScreen(talnolorContext);
			// The new request screen receives the current target with 1 and the current start with
			// 4.
			crs.onStationSelected(connectionModel.getSettings().getTarget(),1);
			crs.onStationSelected(connectionModel.getSettings().getStart(),4);
		} else if (cmd == bargraphOnCommand) {
			// Mache das Bargraph sichtbar.
			bargraphShown = true;
			
			// Stored so the next constructor reads "1" when OVERVIEW_SWITCH_BARGRAPH is enabled.
			RecordStoreCache rs = RecordStoreCache.getInstance( talnolorContext, "overviewsettings");
			rs.putString( "bargraph", "1");
			
			// Swap the visible commands.
			removeMenuItem(bargraphOnCommand);
			addMenuItem(trainNameCommand);
			
			rebuildList();
		} else if (cmd == trainNameCommand) {
			// Unsichtbar machen der Balken.
			bargraphShown = false;
			
			RecordStoreCache rs = RecordStoreCache.getInstance(talnolorContext, "overviewsettings");
			rs.putString("bargraph", "0");
			
			// Swap the visible commands.
			removeMenuItem(trainNameCommand);
			addMenuItem(bargraphOnCommand);
			
			rebuildList();
		} else if (cmd == runsCommand && currentJS != null) {
			// The runs dialog shows the selected connection's title.
			MessageDialog is = new MessageDialog(talnolorContext, Texts.getText("CAP_RUNS"), currentJS.getTitle(), this, 0);
			talnolorContext.getTalnolorApp().showFragment(is);
		} else if (cmd.getLabel().equals(laterCommand.getLabel())) {
			// Online data pages later through the network with PREV_MIN_2_INET; data with an extra
			// source pages offline.
			if (!connectionModel.hasExtraSource())
			{
				requestMode = PREV_MIN_2_INET;
				
				// When the command carries data, it names the group that is paged.
				if (cmd.getData() != null) {
					connectionModel.setCurrentName(cmd.getData());
				}

				pendingTask = new SearchScreen(talnolorContext, null, null, "", true);
				((SearchScreen)pendingTask).setParentPage((TabbedScreen)invoker);
				((SearchScreen)pendingTask).startSearch(Texts.getText("CP2W_ASK_INET"),this,this, true,null);
			}
			else
			{
				// Deferred offline data is searched in a task, with 2 for later and 1 for earlier.
				if (connectionModel.isDeferred()) {
					new OfflineSearchTask(this).execute(Integer.valueOf(2));
				} else {
					// direction 1 makes computeAnchorTime use the last connections.
					direction = 1;
					
					// append new connections
					if (!connectionModel.canLoadLater()) {
						StringBuffer wurst = new StringBuffer(Texts.getText("OV_NOFOUND"));
						wurst.append("\n\n" + connectionModel.getSourceFrame().getDescription());
		
						MessageDialog is = new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), wurst.toString(), this, 0);
						talnolorContext.getTalnolorApp().showFragment(is);
					} else {
						// After loading later connections the last connection is selected.
						rebuildList();
			
						// scroll down the list
						selectConnection(connectionModel.getRouteCount() - 1);
					}
				}
			}
		} else if (cmd.getLabel().equals(earlierCommand.getLabel())) {
			if (!connectionModel.hasExtraSource()) {
				// PREV_MIN_1_INET makes run() request the earlier page.
				requestMode = PREV_MIN_1_INET;
				
				if (cmd.getData() != null) {
					connectionModel.setCurrentName(cmd.getData());
				}

				pendingTask = new SearchScreen(talnolorContext, null, null, "", true);
				((SearchScreen)pendingTask).setParentPage((TabbedScreen)invoker);
				((SearchScreen)pendingTask).startSearch(Texts.getText("CP2W_ASK_INET"),this,this, true,null);
			} else {
				if (connectionModel.isDeferred()) {
					new OfflineSearchTask(this).execute(Integer.valueOf(1));
				} else {
					// direction 0 makes computeAnchorTime use the first connections.
					direction = 0;
									
					// prepend new connections
					if (!connectionModel.canLoadEarlier()) {
						StringBuffer wurst = new StringBuffer(Texts.getText("OV_NOFOUND"));
						wurst.append("\n\n" + connectionModel.getSourceFrame().getDescription());
		
						MessageDialog is = new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), wurst.toString(), this, 0);
						talnolorContext.getTalnolorApp().showFragment(is);
					} else {
						rebuildList();
			
						// scroll to selected element
						selectConnection(0);
					}
				}
			}
		} else if (cmd == okCommand) {
			// The OK key dispatches on the current row's selection in this order: before, after,
			// group title, sync, offline, p2w, and finally any row whose tag is a connection.
			if (currentRow != null && currentRow.getSelection().equals("before")) {
				// remember selected group
				rememberSelectedGroup();
				
				// earlier connections
				onCommand(earlierCommand,invoker);
			} else if (currentRow != null && currentRow.getSelection().equals("after")) {
				// remember selected group
				rememberSelectedGroup();
				
				// later connections
				onCommand(laterCommand,invoker);
			} else if (currentRow != null && currentRow.getSelection().startsWith("conGroupTitle")) {
				// OK on a group title behaves like the toggle command.
				onCommand(toggleGroupCommand,invoker);
			} else if (currentRow != null && currentRow.getSelection().equals("sync")) {
				// SYNC mode is confirmed by a WaitDialog before run() synchronises.
				requestMode = SYNC;
				pendingTask = new WaitDialog(talnolorContext, Texts.getText("CP2W_ASK_INET"), this,this,0);
				talnolorContext.getTalnolorApp().dispatchAction((WaitDialog) pendingTask);
			} else if (cardRow != null && currentRow != null && currentRow.getSelection().equals("offline")) {
				ConnectionRequest request = connectionModel.getSettings();
				// The offline load runs through the card row, which therefore must exist.
				cardRow.startTask(new LoadTask(this,request));
			} else if (currentRow != null && currentRow.getSelection().equals("p2w")) {
				ConnectionRequest request = connectionModel.getSettings();
				// The request is marked as favourite and set to refresh mode 1 before a search
				// with defaults starts.
				FavoritesScreen.markFavoriteConnection(talnolorContext, request, true);
				invalidateView();
				request.setRefreshMode(1);
				ConnectionRequestTask.startSearchWithDefaults(talnolorContext,request,this);
			} else if (currentJS != null) {
				// The group title above the selected row becomes current, so the detail page works
				// on that group's data.
				rememberSelectedGroup();
				
				// show the details of the selected connection
				ConnectionDetailPage detailPage = 
					new ConnectionDetailPage(talnolorContext, currentJS,
											 connectionModel, this);
				// A detail page is built for the selected connection and the whole model.
				talnolorContext.getTalnolorApp().navigateInCurrentStack(detailPage,this,7);
			}
		} else if (cmd == wapCommand && currentJS != null) {
			// Reads the tag of the current row again; it is the same connection as currentJS.
			currentJS = (JourneySections)getCurrentTab().getTag();

			openTicketShop(currentJS,this);
		} else if (cmd == realtimeCommand) {
			// Search on trip without an original connection starts a new search with defaults that
			// returns to parentScreen; with one, alternatives are requested for the last
			// "CORR_CON-0" connection, if any.
			if (connectionModel.getSettings().isSot()) {
				if (connectionModel.getSettings().getOriginalConnection() == null) {
					
					ConnectionRequestTask.startSearchWithDefaults(
						talnolorContext,connectionModel.getSettings(),parentScreen
					);
				} else {
					JourneySections last = null;
					
					for (int i = 0; i < connectionModel.getRouteCount(); i++) {
						JourneySections js  = connectionModel.getRouteAt(i);

						if ("CORR_CON-0".equals(js.getSubtitle())) {
							last = js;
						}
					}
					
					if (last != null) {
						requestAlternatives(last,null);
					}
				}
			} else {
				// Outside search on trip the refresh has no anchor, no anchor leg and no detail
				// page and keeps the current selectedFlags.
				requestRealtime(null,null,selectedFlags,null);
			}
		}
	}
	
	/**
	 * selects the group whose title precedes the current selection
	 */
	private void rememberSelectedGroup() {
		// move backwards until we find a group
		int j = getSelectedIndex() - 1;
		// Walks backwards from the row above the selection to the nearest group title; with
		// [title_0, con, con (selected)] it checks index 1 and then finds title_0 at index 0.
		boolean found = false;
		ListItem currentRow = null;
		
		while (j >= 0 && !found) {
			// Post-decrement: the row at j is read before j moves up one row.
			currentRow = getTab(j--);
			
			if (currentRow.getSelection() != null && currentRow.getSelection().startsWith("conGroupTitle")) {
				found = true;
			}
		}
		
		// Without a title above the selection neither the model nor the settings change.
		if (found && currentRow != null) {
			connectionModel.setCurrentName((String) currentRow.getTag());
			connectionModel.getSettings().setGroup((String) currentRow.getTag());
		}
	}
	
	/**
	 * Asks for reloading the connections with real-time information
	 * @param anchor the time from which on connections are loaded
	 * @param anchorLeg the connection to show afterwards
	 * @param selectedFlags the flags that were selected for this leg
	 * @param detailPage the detail page of the connection
	 */
	void requestRealtime(TalnolorDateTime anchor, JourneySections anchorLeg,
					boolean[] selectedFlags, ConnectionDetailPage detailPage) {
		// The arguments are stored for run() and loadConnections; a null anchor makes
		// loadConnections compute one.
		requestMode = REFRESH;

		this.anchorTime = anchor;
		this.anchorLeg = anchorLeg;
		this.selectedFlags = selectedFlags;
		this.pendingRequest = detailPage;
		
		pendingTask = new WaitDialog(talnolorContext, Texts.getText("RT_ASK_INET"), this,this,0);
		talnolorContext.getTalnolorApp().dispatchAction((WaitDialog) pendingTask);			
	}


	public void addWalkItem(Vector v)
	{
		// Nothing is added when the model has no walking connection.
		JourneySections js = connectionModel.getWalkConnection(); 
		
		if (js != null) {
			String fmt = Texts.getText("OV_FUSSWEG");
			// The minutes come from getTrackNumber(0); a negative value leaves out the count, and
			// 1 uses the singular minute text.
			int min = js.getTrackNumber(0);
			
			if (min >= 0) {
				fmt += (" " + min + " ");
				
				if (min == 1) {
					fmt += Texts.getText("DET_1MIN");
				} else {
					fmt += Texts.getText("DET_MIN");
				}
			}
			
			ListItem li = new ListItem(talnolorContext,fmt);
			
			li.setBackgroundStyle(Styles.FOOTPATH_BACKGROUND);
			// Its tag is the walking connection, so OK on this row opens its details through the
			// currentJS branch of onCommand.
			li.setSelection("iv");
			li.setStyle("TA_LIST_MEMBER");
			li.setTag(js);
		
			// The unknown-realtime icon is shown only when current data exists.
			if (connectionModel.getCurrentData() != null) {
				li.setIcon(new CachedImage(talnolorContext,"haf_rt","UNKNOWN"));
			}
			
			v.addElement(li);
		}
	}    

	/**
	 * Executed once per minute by the refresh timer
	 */
	@Override
	public void onValueChanged(int value) {
		// update the time column
		updateTimes();
	
		// The old timer is cancelled and a new one set to the next full minute, so the refresh
		// keeps following the clock.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}

		DelayedTask task = new DelayedTask(talnolorContext,this);
		refreshTimer  = new Timer();
		refreshTimer.schedule(task,60000-(new Date().getTime() %60000l));
	}
		
	/**
	 * Opens the ticket shop for the given connection.
	 */
	public void openTicketShop(JourneySections js,TalnolorFragment wapLoadInformer) {
		// Builds the ticket request from configured keys and the connection, then hands it to a
		// TicketProfileScreen.
		TalnolorConfig cfg = talnolorContext.getController();
		
		ConfigResolver configResolver = 
			new ConfigResolver(
					cfg.getConfig("URL_TICKET_SERVER"),
					cfg.getConfig("URL_TICKET_DOCUMENT"));
				
		configResolver.addDefaults(talnolorContext);
		
		int i = 0;
				
		// Extra parameter pairs URL_TICKET_KEY_i and URL_TICKET_VAL_i are added for i from 0 up to
		// the first missing VAL key.
		while (cfg.hasKey("URL_TICKET_VAL_" + i)) {
			configResolver.addParam(cfg.getConfig("URL_TICKET_KEY_" + i),
									cfg.getConfig("URL_TICKET_VAL_" + i));			
			
			i++;
		}
		
		// The ride bounds give the first and last section indices; without them no shop is opened.
		int[] connectionIndex = js.getRideBounds();
		
		if (connectionIndex != null) {
			// Start uses getAddedTime of the first bound, destination uses getArrivalAddedTime of
			// the last, and the time is the first bound's departure in compact form.
			configResolver.addParam(cfg.getConfig("URL_TICKET_START"),
									"" + js.getAddedTime(connectionIndex[0]));

			configResolver.addParam(cfg.getConfig("URL_TICKET_ZIEL"),
									"" + js.getArrivalAddedTime(connectionIndex[1]));

			configResolver.addParam(cfg.getConfig("URL_TICKET_TIME"),
									TalnolorDateTime.fromDateAndHhmm(js.getDayOffset(),js.getTimeMinutes(connectionIndex[0])).toCompactString());
		} else {
			return;
		}
	
		// The resolver's output gets the language applied; the following parameters are appended
		// as "key=value&" pairs.
		String param = ConfigResolver.applyLanguage(talnolorContext, configResolver.build());
		
		// The connection description is built with forRideScreenReload true and lockMode false,
		// then encoded.
		param += cfg.getConfig("URL_TICKET_VHIN") + "="
			  	 + ConfigResolver.encode(describeConnection(connectionModel,js,true,false)) + "&";

		// Via parameter names are numbered from 1, and only set via locations are sent.
		for (i = 0; i < ConnectionOptionsScreen.viaCount; i++) {
			if (connectionModel.getSettings().getViaLocation(i) != null) {
				param += cfg.getConfig("URL_TICKET_V") + (i + 1) + "="
						 + connectionModel.getSettings().getViaLocation(i).getSerialized() + "&";
			}
		}
		
		// The mask comes from the settings, else from VERB_DEF, else fourteen ones.
		String prodMask = null;

		if (connectionModel.getSettings().getProducts() != null) {
			prodMask = connectionModel.getSettings().getProducts();
		}

		if ((prodMask == null || prodMask.equals("")) && cfg.hasKey("VERB_DEF")) {
			prodMask = cfg.getConfig("VERB_DEF");
		}
		if (prodMask == null || prodMask.equals("")) {
			prodMask = "11111111111111"; // all products set
		}
		
		// Each '1' among the first 14 characters sets bit j: "101" gives 1 + 4 = 5, fourteen ones
		// give 16383, and characters past 14 are ignored.
		int calcMask = 0;
		for(int j=0; j<14; j++) {
			if(j<prodMask.length()) {
				if(prodMask.charAt(j)=='1') {
					calcMask = (calcMask | (1<<j));
				}
			}				
		}				
		
		param += cfg.getConfig("URL_TICKET_PRODUCTS") + "=" + calcMask + "&";
		param += cfg.getConfig("URL_TICKET_OPTIMIZE") + "=0&";
		
		// Direct adds 8 and unsharp adds 1, so both together give 9.
		int ticketMask = 0;
		
		if (connectionModel.getSettings().isDirect()) {
			ticketMask += 8;
		}
		
		if (connectionModel.getSettings().isUnsharp()) {
			ticketMask += 1;
		}
		
		param += cfg.getConfig("URL_TICKET_OPTIONS") + "=" + ticketMask + "&";
		
		// The change limit is sent only when it is positive.
		if (connectionModel.getSettings().getMaxChangeCount() > 0) {
			param += cfg.getConfig("URL_TICKET_CHANGE") + "="
					 + connectionModel.getSettings().getMaxChangeCount() + "&"; 			 
		}
				
		TicketProfileScreen ticketDialog;
		
		ticketDialog = new TicketProfileScreen(talnolorContext, param,wapLoadInformer);
		ticketDialog.startWapRequest();
	}

	/**
	 * Executes the request selected by requestMode.
	 */
	@Override
	public void run() {
		// FOLLOW: alternatives search built from the current request's parameters, with
		// alternative search on and realtime off.
		if (requestMode == FOLLOW) {
			ConnectionRequest rawRequest = connectionModel.getSettings(); 
			ConnectionRequest newRequest = new ConnectionRequest(rawRequest.toParameters());
			TabbedScreen errorPage;
			
			newRequest.setAlternativeSearch(true);
			newRequest.setRealtimeRequest(false);

			// Search-on-trip requests keep the flag only when the anchor leg is the "CORR_CON-0"
			// connection; anchorLeg must have been set by requestAlternatives.
			boolean mustSetErstDist = true;
			
			if (rawRequest.isSot()) {
				mustSetErstDist = false;
				
				if ("CORR_CON-0".equals(anchorLeg.getSubtitle())) {
					mustSetErstDist = true;
				}
			}
			
			newRequest.setConnectionDescription(describeConnection(connectionModel,anchorLeg,true,false),mustSetErstDist);
					
			// Errors go to the requesting detail page when there is one, otherwise to this
			// overview.
			if (pendingRequest != null) {
				errorPage = pendingRequest;
			} else {
				errorPage = this;
			}
			
			DirectRequestData result = ConnectionRequestTask.requestDirect(talnolorContext, pendingTask.getConnection(),
						newRequest, errorPage, "connection",null);
			
			// Error code 100 with talnolor error 8 shows a server error dialog that quotes both
			// numbers, as in "(100 8)".
			if (result != null &&
				result.getDirectRequestErrorCode() == 100 &&			
				result.getDirectRequestTalnolorError() == 8)
			{
				MessageDialog is = new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), 
						Texts.getText("TALNOLOR_SERVER_ERROR") + " (" + result.getDirectRequestErrorCode()
						+ " " + result.getDirectRequestTalnolorError() + ")",
						
						this, 2);
		
				talnolorContext.getTalnolorApp().showFragment(is);
			}
			else if (result != null)
			{
				// The raw result and the new request's parameters are kept in the "alternatives"
				// store under "hafasplan" and "rp".
				RecordStoreCache cache = RecordStoreCache.getInstance(talnolorContext, "alternatives");

				cache.put("hafasplan", result.getData());
				cache.putString("rp", newRequest.toParameters());
												
				TalnolorFragment returnScreen;
				
				// With an original connection the new overview returns to the parent screen,
				// otherwise to the error page.
				if (rawRequest.getOriginalConnection() != null) {
					returnScreen = parentScreen;
				} else {
					returnScreen = errorPage;
				}
					
				LocalConnections connCollection = new LocalConnections(rawRequest,result,null);
				RouteSet results = new RouteSet(newRequest,connCollection,null,null);
				ConnectionOverview connOverview = new ConnectionOverview(talnolorContext,
						results,
					returnScreen);
		
				// The new overview is anchored on the result's current trip and selects the first
				// connection from that time.
				results.setAnchorTime(connCollection.getCurrentTrip());
				connOverview.selectTime(connCollection.getCurrentTrip());
				talnolorContext.getTalnolorApp().navigate(connOverview, returnScreen, "connection", 7, false);
				talnolorContext.getTalnolorApp().postMessage(Texts.getText("SOT_TOAST"),true);
			}
		} else if (requestMode == FOLLOW_INET) {
			// FOLLOW_INET: fetches the newly expanded group from anchorTime; a successful result
			// is stored as unsynced data.
			DirectRequestData result = ConnectionRequestTask.requestDirect(talnolorContext, pendingTask.getConnection(),
						connectionModel.getSettings(), this, "connection", anchorTime);

			if (result != null) {
				// The HCI setting chooses the result parser; the same choice recurs in each
				// request branch.
				TripModel connCollection = talnolorContext.getController().isHciEnabled()
					? new TripSearchResult(connectionModel.getSettings(),result,anchorTime)
					: new LocalConnections(connectionModel.getSettings(),result,anchorTime);

				connectionModel.putJourney(connCollection);
				connectionModel.setSynced(false);
				connectionModel.setAnchorTime(anchorTime);
			}

			// Rebuilds and returns to the overview even when the request failed.
			rebuildList();

			// scroll to selected element
			selectConnection(0);

			talnolorContext.getTalnolorApp().navigateTo(this,this, "connection", 7);
		} else if (requestMode == REFRESH) {
			// REFRESH with groups reloads each expanded group in index order; only the last
			// expanded one navigates. With expandedGroups [true, false, true] group 0 is loaded
			// quietly and group 2 navigates.
			if (talnolorContext.getController().hasKey("REQTYPE0")) {
				// only the last expanded group moves on to the result page
				int lastExpanded = 0;
				for (int i = 0; talnolorContext.getController().hasKey("REQTYPE" + i); i++) {
					if (expandedGroups[i]) {
						lastExpanded = i;
					}
				}
				String selectedGroup = connectionModel.getCurrentName();
				for (int i = 0; talnolorContext.getController().hasKey("REQTYPE" + i); i++) {
					if (expandedGroups[i]) {
						String[] s = TalnolorUtils.split(talnolorContext.getController().getConfig("REQTYPE" + i), ":");
						connectionModel.setCurrentName(s[0]);
						// The group's own stored request drives the reload, not the overall
						// settings.
						loadConnections(connectionModel.getJourney(s[0]).getRoute(), lastExpanded == i, selectedGroup);
					}
				}
			} else {
				loadConnections(connectionModel.getSettings(), true, null);
			}
		} else if (requestMode == PREV_MIN_1_INET) {
			// PREV_MIN_1_INET: the first connection's departure becomes the model's anchor time
			// once the earlier page arrives.
			JourneySections firstSection = connectionModel.getRouteAt(0);
			TalnolorDateTime hdt = TalnolorDateTime.fromDateAndHhmm(firstSection.getDayOffset(),firstSection.getTimeMinutes(0));

			// "---" means there is no load balance value, so null is sent.
			String loadBalanceTry = connectionModel.getCurrentData().getDirectRequestLoadBalance();

			if(loadBalanceTry.equals("---"))
			{
				loadBalanceTry = null;
			}
			// false asks for the earlier page, using the current session ident and sequence
			// number.
			DirectRequestData result = ConnectionRequestTask.requestNextPage(talnolorContext, pendingTask.getConnection(),
									connectionModel.getCurrentJourney(),
									connectionModel.getCurrentData().getDirectRequestSessionIdent(),
									connectionModel.getCurrentData().getDirectRequestSessionSeqNr(),
									loadBalanceTry,
									false, this,connectionModel.getSettings().isSot());

			// On success the page is stored, the list rebuilt and the first connection selected;
			// listeners get onLoaded, or without listeners the overview is navigated to. On
			// failure only listeners hear of it.
			if (result != null) {
				TripModel tripResult;

				if (talnolorContext.getController().isHciEnabled()) {
					tripResult = new TripSearchResult(connectionModel.getCurrentJourney().getRoute(),result,null);
				} else {
					tripResult = new LocalConnections(connectionModel.getCurrentJourney().getRoute(),result,null);
				}

				connectionModel.putJourney(tripResult);
				connectionModel.setAnchorTime(hdt);

				rebuildList();

				// scroll to selected element
				selectConnection(0);

				if (!listeners.isEmpty()) {
					for (int j = 0; j < listeners.size(); j++) {
						((ViewLifecycle)listeners.elementAt(j)).onLoaded();
					}
				} else {
					talnolorContext.getTalnolorApp().navigate(this,null,"connection",9,false);
				}
			} else {
				if (!listeners.isEmpty()) {
					for (int j = 0; j < listeners.size(); j++) {
						((ViewLifecycle)listeners.elementAt(j)).onFailed();
					}
				}
			}
		} else if (requestMode == PREV_MIN_2_INET) {
			// PREV_MIN_2_INET mirrors the earlier case, but passes true and selects the last
			// connection.
			JourneySections firstSection = connectionModel.getRouteAt(0);
			TalnolorDateTime hdt = TalnolorDateTime.fromDateAndHhmm(firstSection.getDayOffset(),firstSection.getTimeMinutes(0));

			String loadBalanceTry = connectionModel.getCurrentData().getDirectRequestLoadBalance();

			if(loadBalanceTry.equals("---"))
			{
				loadBalanceTry = null;
			}
			DirectRequestData result = ConnectionRequestTask.requestNextPage(talnolorContext, pendingTask.getConnection(),
									connectionModel.getCurrentJourney(),
									connectionModel.getCurrentData().getDirectRequestSessionIdent(),
									connectionModel.getCurrentData().getDirectRequestSessionSeqNr(),
									loadBalanceTry,
									true, this,connectionModel.getSettings().isSot());

			if (result != null) {
				TripModel tripResult;

				if (talnolorContext.getController().isHciEnabled()) {
					tripResult = new TripSearchResult(connectionModel.getCurrentJourney().getRoute(), result,null);
				} else {
					tripResult = new LocalConnections(connectionModel.getCurrentJourney().getRoute(), result,null);
				}

				connectionModel.putJourney(tripResult);
				connectionModel.setAnchorTime(hdt);

				rebuildList();

				// scroll to selected element
				selectConnection(connectionModel.getRouteCount() - 1);

				if (!listeners.isEmpty()) {
					for (int j = 0; j < listeners.size(); j++) {
						((ViewLifecycle)listeners.elementAt(j)).onLoaded();
					}
				} else {
					talnolorContext.getTalnolorApp().navigate(this,null,"connection",9,false);
				}
			} else {
				if (!listeners.isEmpty()) {
					for (int j = 0; j < listeners.size(); j++) {
						((ViewLifecycle)listeners.elementAt(j)).onFailed();
					}
				}
			}
		} else if (requestMode == SYNC) {
			// SYNC needs at least one connection. Departure requests span the first section
			// departures of the first and last connections; arrival requests span their final
			// section arrivals.
			TalnolorDateTime firstJourneyTime = null;
			TalnolorDateTime lastJourneyTime = null;

			if (connectionModel.getSettings().isDeparture()) {
				JourneySections firstJourney = connectionModel.getRouteAt(0);

				firstJourneyTime = TalnolorDateTime.fromDateAndHhmm(firstJourney.getDayOffset(),firstJourney.getTimeMinutes(0));

				JourneySections lastJourney = connectionModel.getRouteAt(connectionModel.getRouteCount() - 1);

				lastJourneyTime = TalnolorDateTime.fromDateAndHhmm(lastJourney.getDayOffset(),lastJourney.getTimeMinutes(0));
			} else {
				JourneySections firstJourney = connectionModel.getRouteAt(0);

				firstJourneyTime = TalnolorDateTime.fromDateAndHhmm(firstJourney.getDayOffset(),firstJourney.getTimeValue(firstJourney.getSize() - 1));

				JourneySections lastJourney = connectionModel.getRouteAt(connectionModel.getRouteCount() - 1);

				lastJourneyTime = TalnolorDateTime.fromDateAndHhmm(lastJourney.getDayOffset(),lastJourney.getTimeValue(lastJourney.getSize() - 1));
			}

			new ConnectionSync(talnolorContext, this);

			StringBuffer result = new StringBuffer();
			ConnectionRequest conRequest = connectionModel.getSettings();

			// Refresh mode 1 is set on the request before synchronising.
			conRequest.setRefreshMode(1);

			// performSync writes its message into result, which the info dialog shows on success.
			if (ConnectionSync.performSync(talnolorContext, pendingTask.getConnection(),
									this, conRequest, result))
			{
				// With a valid relation the offline data becomes the model's source; if building
				// it throws, an error dialog appears and the list is not rebuilt.
				if (RelationList.isRelationValid(talnolorContext,connectionModel.getSettings(),anchorTime)) {
					ChannelDataHolder holder;

					try {
						holder = new ChannelDataHolder(talnolorContext,connectionModel.getSettings());
					} catch (Throwable t) {
						MessageDialog is = new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), t.getMessage(), this, 1);
						talnolorContext.getTalnolorApp().showFragment(is);

						return;
					}

					connectionModel.setSource(holder);
					connectionModel.setSynced(true);
					connectionModel.setTimeRange(firstJourneyTime,lastJourneyTime);
				}

				// After syncing the last connection is selected.
				rebuildList();

				// scroll to selected element
				selectConnection(connectionModel.getRouteCount() - 1);

				MessageDialog is = new MessageDialog(talnolorContext, Texts.getText("CAP_INFO"), result.toString(), this, 0);
				talnolorContext.getTalnolorApp().showFragment(is);
			}
		} else if (requestMode == FOOTPATHS && AppHelper.busy) {
			// FOOTPATHS works only on the first connection and checks its first and last sections.
			JourneySections firstRide = connectionModel.getRouteAt(0);
			
			// footpath at the start without loaded paths?
			if (firstRide.getType2(0) == 1 &&
				firstRide.getCategory(0) == 0) {
				boolean oktoshow = talnolorContext.getController().isFootpathLoadingEnabled();
				
				if (!pendingTask.getConnection().isCancelled() & oktoshow) {
					ConnectionLoader cl = new ConnectionLoader();
					 
					if (cl.load(talnolorContext,connectionModel,firstRide,0,pendingTask.getConnection())) {
						firstRide.setOptions(cl,0);
					}
				}
			}
			
			// Index of the last section, checked the same way as section 0.
			int start = firstRide.getSize() - 1;
			
			// footpath at the end without loaded paths?
			if (firstRide.getType2(start) == 1 &&
				firstRide.getCategory(start) == 0) {
				boolean oktoshow = talnolorContext.getController().isFootpathLoadingEnabled();
				
				if (!pendingTask.getConnection().isCancelled() & oktoshow) {
					ConnectionLoader cl = new ConnectionLoader();
					
					if (cl.load(talnolorContext,connectionModel,firstRide,start,pendingTask.getConnection())) {
						firstRide.setOptions(cl,start);
					}
				}
			}
			
			// Unless cancelled, the first connection's details page opens with the loaded paths.
			if (!pendingTask.getConnection().isCancelled()) {
				BasePage bp = BasePage.create(talnolorContext,this);
										
				bp.showJourneyDetails(connectionModel, firstRide, pendingTask.getConnection(), -1,false,true,false);
				talnolorContext.getTalnolorApp().navigateInCurrentStack(bp,null,7);
			}
		}
    }

	/**
	* realizes the actual request after confirming that
	* the real-time-information actually shall be loaded
	* from the server
	*/
	private void loadConnections(ConnectionRequest connectionRequest, boolean appendNextPage, String loadBalance) {
	    // True when the shown data came from an unsynced source frame; decides below whether a
	    // missing anchor leg marks offline creation.
	    boolean followUpconnections =
			!connectionModel.isSynced() &&
			(connectionModel.getSourceFrame() != null);
			
		// A missing anchor is computed from the shown connections and direction.
		if (anchorTime == null) {
			computeAnchorTime();
		}
			
		TabbedScreen errorPage;
			
		if (pendingRequest != null) {
			errorPage = pendingRequest;
		} else {
			errorPage = this;
		}
			
		// The request starts at anchorTime and reports errors to the detail page when one is
		// pending.
		DirectRequestData result = ConnectionRequestTask.requestDirect(talnolorContext, pendingTask.getConnection(),
					connectionRequest, errorPage, "connection", anchorTime);

		if (result != null) {
			TripModel connCollection;

			if (talnolorContext.getController().isHciEnabled()) {
				connCollection = new TripSearchResult(connectionModel.getCurrentJourney().getRoute(),result,null);
			} else {
				connCollection = new LocalConnections(connectionModel.getCurrentJourney().getRoute(),result,null);
			}

			// paging on until the anchor time is reached is switched off
			while (false && (connectionRequest.isDeparture() &&
					connCollection.getNextTrip().getMillis() < ((TalnolorDateTime) null).getMillis() ||
					!connectionRequest.isDeparture() &&
					connCollection.getCurrentTrip().getMillis() > ((TalnolorDateTime) null).getMillis())) {
								
				String loadBalanceTry = result.getDirectRequestLoadBalance();

				if (loadBalanceTry.equals("---"))
					loadBalanceTry = null;

				result = ConnectionRequestTask.requestNextPage(talnolorContext, pendingTask.getConnection(),
										null,
										result.getDirectRequestSessionIdent(),
										result.getDirectRequestSessionSeqNr(),
										loadBalanceTry,
										connectionModel.getSettings().isDeparture(),
										errorPage,connectionModel.getSettings().isSot());
				if (result == null) {
					return;
				}

				if (talnolorContext.getController().isHciEnabled()) {
					connCollection = new TripSearchResult(connectionModel.getCurrentJourney().getRoute(),result,null);
				} else {
					connCollection = new LocalConnections(connectionModel.getCurrentJourney().getRoute(),result,null);
				}
			}
			
			// The anchor is stored on the new result and again on the model below.
			connCollection.setAnchorTime(anchorTime);

			// look for the previously shown connection in the new result
			JourneySections matchingLeg = null;
			boolean legCancelled = false;

			// Looks for the first result whose subtitle equals the anchor leg's; a match whose
			// getTotal() is 2 sets legCancelled instead of matchingLeg.
			if (anchorLeg != null) {
				for (int i = 0; i < connCollection.getCount(); i++) {
					JourneySections js = connCollection.getElementAt(i);

					if (js.getSubtitle().equals(anchorLeg.getSubtitle())) {
						if (js.getTotal() == 2) {
							legCancelled = true;
						} else {
							matchingLeg = js;
						}
						break;
					}
				}
			}

			new StringBuffer("<br>");

			// Offline-sourced data without a match sets offlineCreated; online data without a
			// match and not cancelled keeps the old anchor leg; a cancelled leg leaves matchingLeg
			// null.
			if (followUpconnections && matchingLeg == null && anchorLeg != null) {
				offlineCreated = true;
			} else if (matchingLeg == null && anchorLeg != null && !legCancelled) {
				matchingLeg = anchorLeg;
			}

			// The new result replaces the group's data and is treated as unsynced.
			connectionModel.putJourney(connCollection);
			connectionModel.setSynced(false);
			connectionModel.setAnchorTime(anchorTime);

			rebuildList();

			// scroll to selected element
			selectConnection(0);

			TabbedScreen returnPage;

			// A matching leg gets a fresh detail page, kept as pendingRequest; if reloadRealtime
			// returns true the method returns before navigating and before the web bug.
			if (matchingLeg != null) {
				pendingRequest = new ConnectionDetailPage(talnolorContext,matchingLeg,connectionModel,this);
				returnPage = pendingRequest;
				
				if (pendingRequest.reloadRealtime(this,pendingTask.getConnection(),selectedFlags)) {
					return;
				}
			} else {
				returnPage = this;
			}
			
			// Only the last expanded group, or the group-less refresh, navigates to the result.
			if (appendNextPage) {
				talnolorContext.getTalnolorApp().navigateTo(returnPage,this, "connection", 7);
			}
		}

		// Sent after each reload that did not return early, including a failed request.
		ProgressHelper.sendWebBug(talnolorContext,3);
	}

	/**
	 * Shows the result of the calendar export.
	 */
	@Override
	public void onProgress(int index)
	{
		// Index 2 shows the time-zone note, 0 the PIM error; any other value shows nothing.
		MessageDialog is = null; 
		
		if (index == 2)
		{
			is = new MessageDialog(talnolorContext, Texts.getText("CAP_INFO"), Texts.getText("CAL_TIMEZONE"), this, 0);
		}
		else if (index == 0)
		{
			is = new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("CAL_PIM_FEHLER"), this, 0);
		}

		if (is != null) {
			talnolorContext.getTalnolorApp().showFragment(is);
		}
	}

	/**
	 * Erzeugt einen String, mit dem die Verbindung fuer eine Fahrplananfrage beschrieben wird.
	 * @param js the connection to describe
	 * @param forRideScreenReload true to leave out footpaths outside the journey part
	 * @param lockMode true to leave out footpaths and to describe journeys by their keys
	 */
	public static String describeConnection(RouteSet model,JourneySections js,
				boolean forRideScreenReload,boolean lockMode)
	{
		// first journey section and its departure station
		int firstJourney = 0;
		// When the start's type is 1 the search is skipped, so firstJourney stays 0 and departure
		// stays 0; the same holds for the target below.
		int departure = 0;
		
		if (model.getSettings().getStart().getType() != 1) {
			for (int i = 0; i < js.getSize(); i++) {
				if (js.getType2(i) == 2) {
					firstJourney = i;
					departure = js.getAddedTime(i);
					
					break;
				}
			}
		}

		// last journey section and its arrival station
		int lastJourney = js.getSize() - 1;
		int arrival = 0;
		
		if (model.getSettings().getTarget().getType() != 1) {
			for (int i = js.getSize() - 1; i >= 0; i--) {
				if (js.getType2(i) == 2) {
					lastJourney = i;
					arrival = js.getArrivalAddedTime(i);
					
					break;
				}
			}
		}
		
		String section = "";
		
		// Each described section adds a tag, fields ending in "$" and, for type 2, a name;
		// sections that are not described are skipped with continue.
		for (int i = 0; i < js.getSize(); i++) {
			switch (js.getType2(i)) {
			// Type 1 inside the journey range adds "W$"; outside it, only without
			// forRideScreenReload does an end section add "G@F$". In lockMode type 1 sections are
			// skipped.
			case 1:
				if (!lockMode) {
					if (i >= firstJourney && i <= lastJourney) {
						section += "W$";
						break;
					}
					if (!forRideScreenReload &&
						(i == 0 ||
						 i == js.getSize() - 1 ||
						 i >= firstJourney && i <= lastJourney)) {
						if (i == 0 && model.getSettings().getStart().getType() != 1) {
							section += "G@F$";
							break;
						}
						if (i == js.getSize() - 1 && model.getSettings().getTarget().getType() != 1) {
							section += "G@F$";
						}
						break;
					}
				}
				// section is not described
				continue;

			// Type 2 sections are described in every mode.
			case 2:
				section += "T$";
				break;

			// Type 3 adds "TF$" unless lockMode is set.
			case 3:
				if (!lockMode) {
					section += "TF$";
					break;
				}
				continue;

			default:
				continue;
			}
			
			// Section 0 with a non-type-1 start uses the serialized start and departure; the last
			// section with a non-type-1 target uses arrival and the serialized target; others use
			// the section's own added times.
			if (i == 0 && model.getSettings().getStart().getType() != 1) {
				section += (model.getSettings().getStart().getSerialized() + "$");
				section += (departure + "$");
			} else if (i == js.getSize() - 1 &&
				model.getSettings().getTarget().getType() != 1) {
				section += (arrival + "$");
				section += (model.getSettings().getTarget().getSerialized() + "$");
			} else {
				section += (js.getAddedTime(i) + "$");
				section += (js.getArrivalAddedTime(i) + "$");
			}

			// Two compact times follow: getTimeMinutes and getTimeValue of the section.
			section += (TalnolorDateTime.fromDateAndHhmm(js.getDayOffset(),js.getTimeMinutes(i)).toCompactString() + "$");
			section += (TalnolorDateTime.fromDateAndHhmm(js.getDayOffset(),js.getTimeValue(i)).toCompactString() + "$");

			if (js.getType2(i) == 2) {
				String trainAndDestination = js.getHeader(i);
				String train = js.getSuffix(i);
				
				// In lockMode a non-blank header and suffix give "header@suffix", trimmed;
				// otherwise the compact name is used.
				if (lockMode &&
					(trainAndDestination != null) &&
					(trainAndDestination.trim().length() > 0) &&
					train != null &&
					train.trim().length() > 0) {
					
					section += (trainAndDestination.trim() + "@" +
								train.trim());
				} else {
					section += js.getCompactName(i);
				}
			}

			// "§" follows every described section except one at the last index. Types [1,2,1] with
			// forRideScreenReload true describe only section 1, so the result ends in "§".
			if (i != js.getSize() - 1) {
				section += Character.toString('\u00a7') ;
			}
		}

		return section;
	}

	/**
	 * Handles the choice between searching online and opening the ticket page.
	 */
	@Override
	public void onToggle(boolean online, int index) {
		// online starts a search with default settings; otherwise the request's ticket link opens
		// in a TicketProfileScreen.
		if (online) {
			ConnectionRequestTask.startSearchWithDefaults(talnolorContext, connectionModel.getSettings(), this);
		} else {
			talnolorContext.getTalnolorApp().navigateInCurrentStack(new TicketProfileScreen(talnolorContext, connectionModel.getSettings().getTicketLink(), this), this, 7);
		}
	}

	/**
	 * Shows the given connections in this overview.
	 */
	public void setConnections(TripModel connections) {
		// The list is rebuilt at once from the stored connections.
		connectionModel.putJourney(connections);
		rebuildList();
	}

	public SearchScreen getSearchScreen() {
		return cardRow;
	}

	/**
	 * Handles the selection of a yes/no/cancel dialog. 
	 */
	@Override
	public void onPageChanged(int flag)
	{
		// Flag 0 returns to this overview, 1 to the parent screen, 2 to the pending detail page;
		// other values do nothing.
		switch (flag) {
		case 0:
			talnolorContext.getTalnolorApp().navigateInCurrentStack(this,this,9);
			break;
		case 1:
			talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen,this,9);
			break;
		case 2:
			talnolorContext.getTalnolorApp().navigateInCurrentStack(pendingRequest,this,7);
			break;
		default:
			break;
		}
	}
		
	/**
	 * Asks for loading alternatives to the given connection
	 */
	public void requestAlternatives(JourneySections anchorLeg, ConnectionDetailPage detailPage) {
		// FOLLOW plus the stored anchor leg and detail page are read by run() after the
		// WaitDialog.
		this.requestMode = FOLLOW;
		
		this.anchorLeg = anchorLeg;
		this.pendingRequest = detailPage;

		pendingTask = new WaitDialog(talnolorContext, Texts.getText("RT_ASK_INET"), this,this,0);
		talnolorContext.getTalnolorApp().dispatchAction((WaitDialog) pendingTask);			
	}

	 /**
	  * Adds the rows of all connections, with date and column headers.
	  */
	private void addConnectionRows(boolean hasTrainNameColumn, Vector retItems, int adjustable, boolean foundEndOfTrainList, Vector startNames2, Vector destNames2, boolean hasDifferentNames, boolean foundBeginOfTrainList)
	{
		// Row order starts at i = -1: with an original connection, the corrected connection comes
		// first under a SOLL or IST heading, and i == adjustable is skipped later so it is not
		// listed twice. With adjustable 2 and four connections the order is 2, 0, 1, 3.
		ConnectionRequest conRequest = connectionModel.getSettings();
		
		ExtraInfoBuilder additionalRemarkHolder = new ExtraInfoBuilder(this);

		boolean seenPreliminaryList = false;
		int lastGroup = 0;
		boolean seenListHeader = false;

		// index -1 shows the corrected connection first
		for(int i = -1; i < connectionModel.getRouteCount(); i++){
			// When adjustable is -1, i = -1 is skipped here, so no original-connection heading
			// appears.
			if (i == adjustable) continue;

			int index;

			if(i == -1){
				if (conRequest.getOriginalConnection() == null){
					continue;
				}
				String st = Texts.getText("SOT_ORIGINAL_SOLL");

				// Unscheduled requests get the IST heading instead of SOLL.
				if (!conRequest.isScheduled()) {
					st = Texts.getText("SOT_ORIGINAL_IST");
				}
				
				ListItem li = new ListItem(talnolorContext,st);
				li.setDescriptions(new String[]{"BL"});
				li.setSelection("no select");
				li.setStyle("TA_LIST_INFO");
				retItems.addElement(li);
				index = adjustable;
			} else {
				index = i;
			}

			JourneySections jsect = connectionModel.getRouteAt(index);
			
			// date row when the date changes
			if(lastGroup != jsect.getDayOffset())
			{
				lastGroup = jsect.getDayOffset();

				ListItem dateRow = new ListItem(talnolorContext, Texts.formatDate(talnolorContext, TalnolorDateTime.fromDaysSince1980(lastGroup)));
				dateRow.setSelection("no select");
				dateRow.setStyle("TA_LIST_INFO");
				dateRow.setColors(new int[] { Styles.DATE_TEXT_COLOR });
				retItems.addElement(dateRow);
			}

			// The column header row is added once, before the first connection, unless the simple
			// description line is configured.
			if (!seenListHeader && !talnolorContext.getController().useSimpleDescriptionLine()) {
				ListItem sectionHead = new ListItem(talnolorContext,null,headerLabels,rowTemplates);
				sectionHead.setSelection("no select");
				sectionHead.setStyle("TA_LIST_INFO");
				retItems.addElement(sectionHead);
				seenListHeader = true;
			}

			// The start and destination vectors, the name-difference flag and the begin-of-train
			// flag go to the builder as comments, destComments, drawSourceInfo and docompare;
			// bewFlags collects ratings seen.
			ListItem conRow = createConnectionRow(talnolorContext, connectionModel, jsect,
									startNames2,destNames2,
										hasDifferentNames,foundBeginOfTrainList,index,
									additionalRemarkHolder, bewFlags);

			// The tag and "con" selection are what selectConnection, updateTimes and onCommand
			// look for.
			conRow.setTag(jsect);
			conRow.setSelection("con");

			if (!talnolorContext.getController().useSimpleDescriptionLine()) {
				conRow.setStyle("TA_CONNECTION_TOP");
			} else {
				conRow.setStyle("TA_CONNECTION");
			}
			
			// With false the row is built but not added; the callers here pass true.
			if (hasTrainNameColumn) {
				retItems.addElement(conRow);
			}

			// After the first row, when a corrected connection and an original connection exist,
			// an alternatives heading appears once; the end of the train list adds SOT_AFTER,
			// otherwise a single connection adds SOT_NO_ALTERNATIVES.
			if (adjustable != -1 &&
				!seenPreliminaryList &&
				conRequest.getOriginalConnection() != null) {
				seenPreliminaryList = true;

				ListItem li = new ListItem(talnolorContext,"");
				li.setSelectable(false);
				li.setDescriptions(new String[]{ " L" });
				li.setSelection("no select");
				li.setStyle("TA_LIST_INFO");
				retItems.addElement(li);

				li = new ListItem(talnolorContext,Texts.getText("SOT_ALTERNATIVES"));
				li.setDescriptions(new String[]{"BL"});
				li.setSelection("no select");
				li.setStyle("TA_LIST_INFO");
				retItems.addElement(li);

				if(foundEndOfTrainList){
					li = new ListItem(talnolorContext,Texts.getText("SOT_AFTER"));
					li.setDescriptions(new String[]{" L"});
					li.setSelection("no select");
					li.setStyle("TA_LIST_INFO");
					retItems.addElement(li);
					seenPreliminaryList = true;
				}else if(connectionModel.getRouteCount()==1){
					li = new ListItem(talnolorContext,Texts.getText("SOT_NO_ALTERNATIVES"));
					li.setDescriptions(new String[]{" L"});
					li.setSelection("no select");
					li.setStyle("TA_LIST_INFO");
					retItems.addElement(li);
				}
			}
		}
	}

	/**
	 * Adds each remark of the connection once, with its text and links.
	 */
	public static void addRemarks(AppContext clientContext,JourneySections js, Vector addToList) {
		ListItem priceItem;
		// buf keeps shown line names between separators, e.g. ";A;B;", so checking ";A;" adds each
		// name only once.
		final String SEPARATOR = ";";
		StringBuffer buf = new StringBuffer();
		buf.append(SEPARATOR);
		
		// Remark indices form a chain through getCost(i, true), starting from index 0 and ending
		// when it returns 0.
		for (int i = js.getCost(0,true); i != 0; i = js.getCost(i,true)) {
			String shortName = js.getLineName(i);
			
			if (shortName != null &&
				!buf.toString().contains(SEPARATOR +
										shortName + SEPARATOR)) {
					// The icon comes from the remark's colour name; a broken image falls back to
					// "him".
					CachedImage ci = new CachedImage(clientContext,"haf_rt",js.getColor(i));
					
					if (ci.isBroken()) {
						ci = new CachedImage(clientContext,"haf_rt","him");
					}
					String longName = js.getOperator(i);
					String rest = js.getRemark(i);

					priceItem = new ListItem(clientContext,ci,longName);
					
					priceItem.setMaxLines(1);
					priceItem.setSelection("no select");
					priceItem.setStyle("FAV_LEGEND");
					// The remark is marked as shown on the connection when its row is created.
					js.markRemarkShown(i);
					
					addToList.addElement(priceItem);					
					
					StringBuffer text = new StringBuffer();
					
					// "---" stands for no text, so only real text is wrapped in a span.
					if(!rest.equals("---"))
					{
						text.append("<span>");
						text.append(rest.trim());
						text.append("</span>");
					}
					
					// Each link row holds text and URL; empty text shows the URL as the link
					// label.
					String[][] links = js.getDetailTable(i);

					if (links != null)
					{
						// a line after the text
						text.append("<br><br>");

						// add links
						for (int g = 0; g < links.length; g++)
						{
							String lintext = links[g][0];
							String url = links[g][1];

							StringBuilder link = new StringBuilder().append("<a href=\"").append(url).append("\">");

							if (lintext == null || lintext.length() == 0) {
								lintext = url;
							}

							text.append(link.append(lintext).append("</a><br>").toString());
						}
					}

					// The assembled HTML is split into list items, each given the legend style.
					Vector<ListItem> v = MessageDialog.parseLinks(clientContext, text.toString(), true);

					for(int pc = 0; pc < v.size(); pc++)
					{
						ListItem wurst = v.elementAt(pc);
						wurst.setStyle("FAV_LEGEND");
						addToList.addElement(wurst);
					}

					buf.append(shortName + SEPARATOR);
				}
		}					
	}
	
	/**
	 * Updates the favourite icon when returning from another screen.
	 */
	@Override
	public void onChildAttached(TalnolorFragment sender) {
		// Notifications from this screen itself are ignored, including the call to the base class.
		if (sender != this) {
			if (favRow != null)
			{
				if(FavoritesScreen.isConnectionSynced(talnolorContext, connectionModel.getSettings()))
				{
					favRow.setSecondaryIcon(new CachedImage(talnolorContext, "haf_buttons", "FAV"));
				}
				else
				{
					favRow.setSecondaryIcon(new CachedImage(talnolorContext, "haf_buttons", "FAV_OFF"));
				}
			}
			
			super.onChildAttached(sender);
		}
	}

	public ExtraInfoBuilder createExtraInfoBuilder() {
		return new ExtraInfoBuilder(this);
	}

	public static ListItem createConnectionRow(AppContext hc,
							RouteSet resultTable, 
							JourneySections firstRide, 
							Vector comments, 
							Vector destComments, 
							boolean drawSourceInfo, 
							boolean docompare, 
							int rideId, 
							ExtraInfoBuilder additionalRemarkHolder,
							boolean[] bewFlags)
	{
		// Row construction is delegated to ConnectionOverviewBuilder with the same arguments.
		ConnectionOverviewBuilder cob = new ConnectionOverviewBuilder(hc, resultTable,
																		firstRide, comments, destComments,
																		drawSourceInfo, docompare, rideId,
																		additionalRemarkHolder,
																		bewFlags);
		return cob.build();
	}
	
	/**
	 * registers a VL listener
	 * @param listener the listener to be associated with us
	 */
	public void addViewLifecycle(ViewLifecycle listener) {
		// Listeners are told via onLoaded or onFailed after an earlier or later page request.
		listeners.addElement(listener);
	}
	
	/**
	 * forgets a VL listener
	 * @param listener the listener to be deassociated
	 */
	public void removeViewLifecycle(ViewLifecycle listener) {
		listeners.removeElement(listener);
	}
	
	/**
	 * Loads earlier connections of the given group
	 */
	public void loadEarlier(TalnolorFragment invoker, String group) {
		// Selects the group and PREV_MIN_1_INET; the WaitDialog gets a NavigateCommand aimed at
		// the invoker.
		connectionModel.setCurrentName(group);
		requestMode = PREV_MIN_1_INET;
		
		pendingTask = new WaitDialog(talnolorContext, Texts.getText("CP2W_ASK_INET"), this,new NavigateCommand(talnolorContext,invoker,this,7),
				0);

		talnolorContext.getTalnolorApp().dispatchAction((WaitDialog) pendingTask);
	}
	
	/**
	 * Loads later connections of the given group
	 */
	public void loadLater(TalnolorFragment invoker, String group) {
		// Same as loadEarlier but with PREV_MIN_2_INET, so run() fetches the later page.
		connectionModel.setCurrentName(group);
		requestMode = PREV_MIN_2_INET;
		
		pendingTask = new WaitDialog(talnolorContext, Texts.getText("CP2W_ASK_INET"), this,new NavigateCommand(talnolorContext,invoker,this,7),
				0);

		talnolorContext.getTalnolorApp().dispatchAction((WaitDialog) pendingTask);
	}
	
	/**
	 * sets the time from which on to fetch connections for the selected group
	 */
	private void computeAnchorTime() {
		// With no connections anchorTime keeps its previous value.
		if (connectionModel.getRouteCount() != 0) {
			int startIndex;
			int endIndex;
			
			// direction 1 uses the last up to ten connections; otherwise indices 0 to 10. With 25
			// connections that is 15 to 24, or 0 to 10.
			if (direction == 1) {
				startIndex = Math.max(0, connectionModel.getRouteCount() - 10);
				endIndex = connectionModel.getRouteCount() - 1;
			} else {
				startIndex = 0;
				endIndex = Math.min(10,connectionModel.getRouteCount() - 1);
			}
			
			// Departure requests anchor on the departure of the connection at startIndex; arrival
			// requests on the final arrival of the connection at endIndex.
			if (connectionModel.getSettings().isDeparture()) {
				JourneySections firstJourney = connectionModel.getRouteAt(startIndex);
				anchorTime = TalnolorDateTime.fromDateAndHhmm(firstJourney.getDayOffset(),firstJourney.getTimeMinutes(0));

				JourneySections lastJourney = connectionModel.getRouteAt(endIndex);
				TalnolorDateTime.fromDateAndHhmm(lastJourney.getDayOffset(),lastJourney.getTimeMinutes(0));
			} else {
				JourneySections firstJourney = connectionModel.getRouteAt(startIndex);
				TalnolorDateTime.fromDateAndHhmm(firstJourney.getDayOffset(),firstJourney.getTimeValue(firstJourney.getSize() - 1));

				JourneySections lastJourney = connectionModel.getRouteAt(endIndex);
				anchorTime = TalnolorDateTime.fromDateAndHhmm(lastJourney.getDayOffset(),lastJourney.getTimeValue(lastJourney.getSize() - 1));
			}
		}
	}

}
