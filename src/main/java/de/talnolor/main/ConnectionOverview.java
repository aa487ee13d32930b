package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.BasePage;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.ConfirmDialog;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.DialogContent;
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
	private Command wapCommand = new Command(Texts.get("CMD_WAP"), AppHelper.defaultIconSize, 5);
	private Command runsCommand = new Command(Texts.get("CMD_RUNS"), AppHelper.defaultIconSize, 9);
	public  Command realtimeCommand = new Command(Texts.get("CMD_ECHTINF"), Command.TYPE_ITEM, 4);
	private Command tickerCommand = new Command("Ticker", Command.TYPE_SCREEN, 10);
	private Command exportCommand = new Command(Texts.get("EXPORT"), AppHelper.defaultIconSize, 6);
	private Command backConCommand = new Command(Texts.get("CMD_CR_BACKCON"), Command.TYPE_SCREEN, 9);
	private Command favoriteCommand = new Command(Texts.get("CMD_FAVORITE"), Command.TYPE_SCREEN, 10);
	private Command shortcutCommand = new Command(Texts.get("CMD_SHORTCUT"), Command.TYPE_SCREEN, 11);
	private Command bargraphOnCommand = new Command(Texts.get("CMD_BARGRAPH"), Command.TYPE_SCREEN, 10);
	private Command trainNameCommand = new Command(Texts.get("CMD_TRAINNAME"), Command.TYPE_SCREEN, 10);
	private Command earlierCommand = new Command(Texts.get("ealierCommand"), Command.TYPE_SCREEN, 10);
	private Command laterCommand = new Command(Texts.get("laterCommand"), Command.TYPE_SCREEN, 10);
	private Command toggleGroupCommand;

	
	private CancellableRequest pendingTask;
	private boolean[] selectedFlags;
	private ConnectionDetailPage pendingRequest;

	TalnolorDateTime earliestTime;

	/** Flag: Ist die Darstellung aktuell auf "Balkendarstellung" eingestellt? */
	static boolean bargraphShown = false;

	// Spaltenformatierung der Tabelle
	static final String[] columnTemplates = new String[] {
		"BR00:00",
		" L" + TalnolorUtils.columnFormat(-1,-1,true,false),
		"BR00:00",
		" L" + TalnolorUtils.columnFormat(-1,-1,true,false),
		"BR00x",
		"BR100:00",
		"  ",
	}; 

	static final String[] tabLabels = new String[] {
		" L",
		" R99 " + Texts.get("OV_MIN"),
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
	
	private int requestMode;

	/** Die Tabellenueberschriften*/
	private String[] headerLabels = new String[] {
		Texts.get("OV_HEAD_AB"),
		"",
		Texts.get("OV_HEAD_AN"),
		"",
		Texts.get("OV_HEAD_UM"),
		Texts.get("OV_HEAD_DAUER"),
		"",
	};

	private String[] rowTemplates = new String[] {
		"BL00:00",
		" L" + TalnolorUtils.columnFormat(-1,-1,true,false),
		"BL00:00",
		" L" + TalnolorUtils.columnFormat(-1,-1,true,false),
		"BR00x",
		"BR100:00",
		"  ",
	};
	
	private String[] sectionLabels = new String[] {
		Texts.get("OV_SHORT"),
		"",
	};

	private String[] alignCodes = new String[] {
		"BL",
		"BR",
	};	

	// Uhrzeit und die zugehoerige Verbindung, ab der Verbindungen nachgeladen werden
	private TalnolorDateTime anchorTime = null;
	private JourneySections anchorLeg = null;
	
	private Hashtable attributes = null;
	
	private ConnectionRequest currentConnection = null;
	
	// Richtung des letzten Nachladens: 1 = spaeter, 0 = frueher
	private int direction = 0;
	
	private SearchScreen cardRow = null;
	private ListItem favRow = null;
	private boolean offlineCreated = false;

	private Vector listeners = new Vector();
	
	// Timer fuer die minuetliche Aktualisierung der zeitabhaengigen Anzeige
	private Timer refreshTimer = null;
	
	TalnolorFragment parentScreen;

	RouteSet connectionModel;
	boolean[] bewFlags;
	private ListItem[] overviewRows;
	boolean[] expandedGroups;

	/**
	 * Creates a new overview
	 * @param con an already executed request with its result
	 * @param parent the screen to return to
	 */
	public ConnectionOverview(AppContext clientContext,RouteSet con, TalnolorFragment parent)
	{
		super(clientContext);
		
		bewFlags = new boolean[6];
		
		//Befehlsobjekte einsetzen
		AppHelper.applyIcon(backConCommand, new CachedImage(talnolorContext, "haf_options", "RETURN"));
		AppHelper.applyIcon(realtimeCommand, new CachedImage(talnolorContext, "haf_action_refresh"));
		AppHelper.applyIcon(shortcutCommand, new CachedImage(talnolorContext, "haf_options", "SHORTPLANNER"));
		//Eltern-Instanz der Uebersicht setzen
		this.parentScreen = parent;
		
		connectionModel = con;
		
		//Allgemeine Befehle einsetzen
		addCommand(okCommand);
		addCommand(backCommand);
		
		if(connectionModel.getRequest().getOriginLabel() == null){
			addCommand(backConCommand);
			
			// Option zum Anlegen eines Shortcuts anbieten
			if (!"1".equals(talnolorContext.getConfig().get("DISABLE_SHORTCUTS")))
				addCommand(shortcutCommand);
		}
		
		if (!SettingsScreen.isRealtimeDisabled(talnolorContext))
		{
			//Realtime unterstuetzt?			
			if ( clientContext.getConfig().isRealtimeEnabled() ||
				clientContext.getConfig().isRealtimeTickerEnabled()
				)
				addCommand(realtimeCommand);
		}

		//Buchung unterstuetzt?				
		if(talnolorContext.getConfig().isBookingEnabled() &&
			!connectionModel.getRequest().isOnTrip()
			)
		{
			addCommand(wapCommand);
		}

		addCommand(runsCommand);
			
		// Export nur, wenn PIM verfuegbar ist
		if (System.getProperty("microedition.pim.version") != null)
		{
			addCommand(exportCommand);
		}
		
		if ( "1".equals(talnolorContext.getConfig().get("OVERVIEW_INITIAL_SHOW_BARGRAPH")) )
		{
			bargraphShown = true;
		}
		// Gibt es den Switch fuer den Balkendiagramm-Modus?
		if ( "1".equals(talnolorContext.getConfig().get("OVERVIEW_SWITCH_BARGRAPH")) )
		{
			RecordStoreCache rs = RecordStoreCache.open( talnolorContext, "overviewsettings");
			// Lies das Flag aus
			if( "1".equals(rs.get("bargraph")) )
				bargraphShown = true;
			else if( "0".equals(rs.get("bargraph")) )
				bargraphShown = false;
			
			if( bargraphShown )
				addCommand(trainNameCommand);
			else
				addCommand(bargraphOnCommand);
		}
		
		setActionListener((ActionListener) this);

		interactive = false;
		active = false;
		
		overviewRows = new ListItem[1];
		CachedImage[] linkimages = { TalnolorApp.defaultIcon };
		overviewRows[0] = new ListItem(talnolorContext,linkimages,sectionLabels,alignCodes);
		overviewRows[0].setTextStyle(Styles.HEADER_FONT);
		sectionLabels[1] = "";
		setHeaderRows(overviewRows);
		
		setEmptyItem(new ListItem(talnolorContext,Texts.get("OV_NOFOUND")));

		toggleGroupCommand = new Command(Texts.get("toggleGroupCommand"), Command.TYPE_SCREEN, 10);
		
		// count the configured request groups
		int j;
		// Groups are configured as REQTYPE0, REQTYPE1, ... with no gaps; counting stops at the
		// first missing index.
		for(j = 0; talnolorContext.getConfig().has("REQTYPE" + j); j++) {
		}
		
		expandedGroups = new boolean[j];
		
		// The first group starts expanded; all others start collapsed.
		if (j > 0) {
			expandedGroups[0] = true;
		}
	}
	
	/**
	 * Selects the earliest possible connection with departure time greater or equal to
	 * @param tt the time to match
	 */
	public void selectTime(TalnolorDateTime tt)
	{
		rebuildList();
		selectConnection(connectionModel.findConnectionIndex(tt));
	}

	private void selectConnection(int selection)
	{
		// skip to the first connection row
		int p = 0;
		
		// Rows before the first "con" row are skipped; a row with a null id stops the skip, so the
		// walk assumes such rows only come after the header rows.
		while (p < getItemCount()
			&& (getItem(p).getId() != null)
			&& !getItem(p).getId().equals("con")) {
			p++;
		}
		
		int i = 0;
		
		// Each step moves past the current connection row to the next "con" row, so selection n
		// ends on the n-th connection row counted from 0.
		for(; i < selection; i++)
		{
			p++;
			
			// This loop reads getId() without a null check, so every row after the first
			// connection row must carry an id.
			while (p < getItemCount()
				&& !getItem(p).getId().equals("con")) {
				p++;
			}
		}
		
		setSelection(p);
	}

	/**
	 * Rebuilds the list from the connections of this screen
	 */
	synchronized final void rebuildList()
	{
		// Index des selektierten Elements merken.
		int originalSelection = getSelectedIndex();

		Vector retItems = new Vector();
		
		earliestTime = new TalnolorDateTime();

		sectionLabels[1] = "";

		new StringBuffer();
		ConnectionRequest conRequest = connectionModel.getRequest();

		// The info box is built only for a real start and destination; the dummy start name
		// suppresses it.
		if (  !conRequest.getStart().isEmpty()
			&& !conRequest.getDestination().isEmpty()
			&& !conRequest.getStart().getName().equals("-DummyStart-"))
		{
			// create the info box with start and destination
			favRow = new ListItem(talnolorContext, "");
			
			if(FavoriteStore.isFavorite(talnolorContext, connectionModel.getRequest()))
			{
				favRow.setRightImage(new CachedImage(talnolorContext,"haf_buttons","FAV"));
			}
			else
			{
				favRow.setRightImage(new CachedImage(talnolorContext,"haf_buttons","FAV_OFF"));
			}

			ListItem startr = new ListItem(talnolorContext, conRequest.getOriginLabel() == null ? conRequest.getStart().getName() : conRequest.getOriginLabel());
			startr.setAppearance("TA_OV_DEP");
				
			ListItem destir = new ListItem(talnolorContext, conRequest.getDestination().getName());
			destir.setAppearance("TA_OV_ARR");
			
			TableRowLayout infoTable;
			
			if(conRequest.getOriginLabel() == null)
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
			String constraints = conRequest.getConstraintsText(talnolorContext);
			
			if(constraints.length() > 0)
			{
				ListItem l = new ListItem(talnolorContext, constraints);
				l.setColumnFormats(new String[]{ " L" });
				l.setLineHeight(7);
				l.setRightImage(new CachedImage(talnolorContext,"haf_buttons","UNKNOWN"));
				l.setLeftImage(new CachedImage(talnolorContext,"haf_buttons","UNKNOWN"));
				
				infoTable.addRow(new ListItem[]{ l });
			}

			infoTable.setAppearance("TA_INFOBOX");
			infoTable.setId("no select");
			retItems.addElement(infoTable);
			
			ListItem htzeile;
			if (connectionModel.isOffline()) {
				htzeile = new ListItem(talnolorContext, "- " + Texts.get("OFFLINE") + " -");
			} else {
				htzeile = new ListItem(talnolorContext, "");
			}
			
			htzeile.setSeparator(true);
			htzeile.setColumnFormats(new String[]{ " L" });
			htzeile.setId("no select");
			htzeile.setAppearance("TA_SEPARATOR");
			retItems.addElement(htzeile);
		}
		
		if (conRequest.isOutsidePeriod()){
			ListItem li = new ListItem(talnolorContext,Texts.get("OUTSIDE_FP_PEROID"));
			li.setAppearance("TA_EMPTY");
			retItems.addElement(li);
			
			// Outside the timetable period only the info box and the notice are shown; no
			// connections are listed.
			ListItem items[] = new ListItem[retItems.size()];
			retItems.copyInto(items);
			setItems(items,originalSelection);
		}else
		{
		boolean foundEndOfTrainList = false;
		boolean foundBeginOfTrainList = false;
		// search on trip: insert a description of the current position
		if (conRequest.isOnTrip())
		{
			ListItem li = new ListItem(talnolorContext,Texts.get("SOT_HEAD"));
			li.setColumnFormats(new String[]{" L"});
			li.setId("no select");
			li.setAppearance("TA_LIST_INFO");
			retItems.addElement(li);
		
			TalnolorDateTime hdt;
			
			hdt = connectionModel.getCalcTime();
			if (hdt != null) {
				li = new ListItem(talnolorContext,
								  Texts.get("SOT_CALCTIME") + ": " +
								  Texts.formatDate(talnolorContext,hdt) + " " +
								  Texts.formatTime(hdt));
				li.setColumnFormats(new String[]{" L"});
				li.setId("no select");
				li.setAppearance("TA_LIST_INFO");
				retItems.addElement(li);
					
				Hashtable ht = connectionModel.getData().getGeneralNamedValues();

				if ( ht != null && ht.containsKey("SOT.sotMode") )
				{
					if ("IN_TRAIN".equals(ht.get("SOT.sotMode")))
					{
						li = new ListItem(talnolorContext,Texts.get("SOT_POS"));
						li.setColumnFormats(new String[]{" L"});
						li.setId("no select");
						li.setAppearance("TA_LIST_INFO");
						retItems.addElement(li);
							
						li = new ListItem(talnolorContext,
							Texts.format("SOT_IN_TRAIN",new String[] {
								TalnolorUtils.formatTrainName((String)ht.get("SOT.TrainName")),
								(String)ht.get("SOT.PreviousLoc"),
								(String)ht.get("SOT.NextLoc") } ));
						li.setColumnFormats(new String[]{"BL"});
						li.setId("no select");
						li.setAppearance("TA_LIST_INFO");
						retItems.addElement(li);
						foundBeginOfTrainList = true;
	
					} else if ("AT_CHANGE_STOP".equals(ht.get("SOT.sotMode"))) {
						li = new ListItem(talnolorContext,Texts.get("SOT_POS"));
						li.setColumnFormats(new String[]{" L"});
						li.setId("no select");
						li.setAppearance("TA_LIST_INFO");
						retItems.addElement(li);
						
						String s = Texts.format("SOT_AT_CHANGE_STOP",  
							new String[] { (String)ht.get("SOT.CurrentLoc" )});
						
						if ( ht.containsKey("SOT.FPLoc") ) {
							s += "/";
							s += (String)ht.get("SOT.FPLoc" );
						}
						
						li = new ListItem(talnolorContext,s);
						li.setColumnFormats(new String[]{"BL"});
						li.setId("no select");
						li.setAppearance("TA_LIST_INFO");
						retItems.addElement(li);
						
					} else if ("AT_PASSED_STOP".equals(ht.get("SOT.sotMode"))) {
						li = new ListItem(talnolorContext,Texts.get("SOT_POS"));
						li.setColumnFormats(new String[]{" L"});
						li.setId("no select");
						li.setAppearance("TA_LIST_INFO");
						retItems.addElement(li);
							
						li = new ListItem(talnolorContext,
							Texts.format("SOT_AT_PASSED_STOP", new String[] { 
								(String)ht.get("SOT.CurrentLoc"),
								TalnolorUtils.formatTrainName((String)ht.get("SOT.TrainName")) } ));
						li.setColumnFormats(new String[]{"BL"});
						li.setId("no select");
						li.setAppearance("TA_LIST_INFO");
						retItems.addElement(li);
						
					} else if ("AT_DESTINATION".equals(ht.get("SOT.sotMode"))) {
						li = new ListItem(talnolorContext,Texts.get("SOT_POS"));
						li.setColumnFormats(new String[]{" L"});
						li.setId("no select");
						li.setAppearance("TA_LIST_INFO");
						retItems.addElement(li);
						
						li = new ListItem(talnolorContext,
							Texts.format("SOT_AT_DESTINATION", new String[] { 
								(String)ht.get("SOT.CurrentLoc")}));
						li.setColumnFormats(new String[]{"BL"});
						li.setId("no select");
						li.setAppearance("TA_LIST_INFO");
						retItems.addElement(li);
						foundEndOfTrainList = true;
							
					}
				}
					
				li = new ListItem(talnolorContext,"");
				li.setSeparator(true);
				li.setColumnFormats(new String[]{" L"});
				li.setId("no select");
				li.setAppearance("TA_LIST_INFO");
				retItems.addElement(li);
			}
		}

		// display the remarks of the first connection
		if (connectionModel.getConnectionCount() > 0) {
			addRemarks(talnolorContext, connectionModel.getConnection(0), retItems);
		}
		
		addWalkItem(retItems);

		Vector startNames = new Vector();
		Vector destNames = new Vector();
		
		boolean hasDifferentNames;

		hasDifferentNames = collectStationNames(conRequest,startNames, destNames);

		// With groups, offline, synced or deferred results, the search row goes inside each group
		// or is left out.
		if (talnolorContext.getConfig().has("REQTYPE0") ||
			connectionModel.getOfflineData() != null ||
			connectionModel.isSynced() ||
			connectionModel.isDeferred())
		{
		}
		else
		{
			// Show card row
			if(cardRow == null)
			{
				cardRow = new SearchScreen(talnolorContext, null, null, "");
			}
	
			cardRow.setParentScreen(this);
			cardRow.setId("no select");
			retItems.addElement(cardRow);
			
			// Show offline button
			if (!connectionModel.isOffline() && !conRequest.isOnTrip() &&	//allow loading only from inet
				(RelationList.hasOfflineData(talnolorContext,conRequest,null) ||
				OfflinePlans.isAvailable(talnolorContext,conRequest)))		//and is it available
			{					
				// delimiter
				ListItem htzeile = new ListItem(talnolorContext,"");
				htzeile.setSeparator(true);
				htzeile.setColumnFormats(new String[]{ " L" });
				htzeile.setId("no select");
				htzeile.setAppearance("TA_LIST_INFO");
				retItems.addElement(htzeile);
				
				// offline button
				ListItem typ2 = new ListItem(talnolorContext,Texts.get("OFFLINE"));
				typ2.setLeftImage(new CachedImage(talnolorContext,"haf_buttons","CARD"));
				typ2.setId("offline");
				typ2.setFramed(false);
				typ2.setFilled(false);
				typ2.setAppearance("TA_BUTTON_TYPE2");
				typ2.setCentered(true);
				retItems.addElement(typ2);
			}
		}
		
		// position of the corrected connection, if any
		int correctionIndex = -1;
		
		// When several connections carry the tag, the last one wins.
		for (int i = 0; i < connectionModel.getConnectionCount(); i++)
		{
			JourneySections js = connectionModel.getConnection(i);
			
			if (
			    "CORR_CON-0".equals(js.getTag()))
			{
				correctionIndex = i;
			}
		}
		
		// group-less mode
		if (!talnolorContext.getConfig().has("REQTYPE0")) {
			if (!conRequest.isOnTrip() &&
				connectionModel.getConnectionCount() != 0 &&
				conRequest.getOriginLabel() == null)
			{
				ListItem souplesse = new ListItem(talnolorContext,
					new CachedImage(talnolorContext,"haf_buttons","EALIER"),
					Texts.get("CON_BEFORE"));
				souplesse.setId("before");
				souplesse.setAppearance("TA_UP_DOWN");
				retItems.addElement(souplesse);
			}
			
			addConnectionRows(true, retItems, correctionIndex, foundEndOfTrainList, startNames, destNames, hasDifferentNames, foundBeginOfTrainList);
	
			if (connectionModel.getConnectionCount() != 0 &&
				conRequest.getOriginalConnection() == null &&
				conRequest.getOriginLabel() == null)
			{
				ListItem souplesseUnten = new ListItem(talnolorContext,
					new CachedImage(talnolorContext,"haf_buttons","LATER"),
					Texts.get("CON_AFTER"));
				souplesseUnten.setId("after");
				souplesseUnten.setAppearance("TA_UP_DOWN");
				retItems.addElement(souplesseUnten);
			}		
		}
		else {
			
			// Group configs are "key:text:icon"; entries with fewer than three fields are skipped.
			for (int i = 0; talnolorContext.getConfig().has("REQTYPE" + i); i++) {
				String[] s = TalnolorUtils.split(talnolorContext.getConfig().get("REQTYPE" + i), ":");
				
				if (s.length < 3)
					continue;
					
				ListItem group = new ListItem(talnolorContext, new CachedImage(talnolorContext,"haf_products",s[2]), Texts.get(s[1]));
				
				// Expanded groups show the "less" icon, collapsed groups the "more" icon.
				group.setRightImage(new CachedImage(talnolorContext,"haf_buttons",expandedGroups[i] ? "WENIGER" : "MEHR"));
				group.setCommand(toggleGroupCommand);
				group.setAppearance("TA_CONGROUP_TITLE");
				group.setLineHeight((int) ListItem.getDefaultLineHeight() + 1);
				group.setId("conGroupTitle_" + i);
				group.setData(s[0]);
				
				retItems.addElement(group);
				
				if (expandedGroups[i]) {
					// Selecting the group changes what connectionModel returns, so the rows below
					// show this group's connections.
					connectionModel.selectGroup(s[0]);
					
					if (connectionModel.getOfflineData() == null && !connectionModel.isSynced() && !connectionModel.isDeferred()) {
						if(cardRow == null)
						{
							cardRow = new SearchScreen(talnolorContext, null, null, "");
						}
				
						cardRow.setParentScreen(this);
						cardRow.setId("no select");
						retItems.addElement(cardRow);
						
						// Show offline button
						if (!connectionModel.isOffline() && !conRequest.isOnTrip() &&	//allow loading only from inet
							(RelationList.hasOfflineData(talnolorContext,conRequest,null) ||
							OfflinePlans.isAvailable(talnolorContext,conRequest)))		//and is it available
						{					
							// delimiter
							ListItem htzeile = new ListItem(talnolorContext,"");
							htzeile.setSeparator(true);
							htzeile.setColumnFormats(new String[]{ " L" });
							htzeile.setId("no select");
							htzeile.setAppearance("TA_LIST_INFO");
							retItems.addElement(htzeile);
							
							// offline button
							ListItem typ2 = new ListItem(talnolorContext,Texts.get("OFFLINE"));
							typ2.setLeftImage(new CachedImage(talnolorContext,"haf_buttons","CARD"));
							typ2.setId("offline");
							typ2.setFramed(false);
							typ2.setFilled(false);
							typ2.setAppearance("TA_BUTTON_TYPE2");
							typ2.setCentered(true);
							retItems.addElement(typ2);
						}						
					}
	
					addConnectionRows(true, retItems, correctionIndex, foundEndOfTrainList, startNames, destNames, hasDifferentNames, foundBeginOfTrainList);
					
					// earlier/later buttons of the group
					if (!connectionModel.getRequest().isOnTrip() &&
						connectionModel.getConnectionCount() != 0 &&
						connectionModel.getRequest().getOriginLabel() == null &&
						talnolorContext.getConfig().supportsPaging(s[0]))
					{
						ListItem souplesse = new ListItem(talnolorContext,
							new CachedImage(talnolorContext,"haf_buttons","EALIER"),
							Texts.get("CON_BEFORE"));
						souplesse.setId("before");
						souplesse.setAppearance("TA_UP_DOWN");
						souplesse.setData(s[0]);
						
						if (connectionModel.getConnectionCount() != 0 &&
							conRequest.getOriginalConnection() == null &&
							conRequest.getOriginLabel() == null)
						{
							ListItem souplesseUnten = new ListItem(talnolorContext,
								Texts.get("CON_AFTER"));
							souplesseUnten.setColumnFormats(new String[]{ "BR" });
							souplesseUnten.setRightImage(new CachedImage(talnolorContext,"haf_buttons","LATER"));
							souplesseUnten.setId("after");
							souplesseUnten.setAppearance("TA_UP_DOWN");
							souplesseUnten.setData(s[0]);
		
			    			// The later button gets a Command carrying the group, so the paging
			    			// request goes to that group.
			    			Command cb = new Command(laterCommand.getLabel(), s[0], laterCommand.getType(), laterCommand.getPriority());
			    			souplesse.addInlineItems(new ListItem[] { souplesseUnten }, new Command[] { cb }, true, this);
						}
						retItems.addElement(souplesse);
					}
	
					// no results in this group
					if ((connectionModel.getOfflineData() != null || connectionModel.hasGroupData(s[0]) || connectionModel.isDeferred()) &&
						connectionModel.getConnectionCount() == 0) {
						ListItem wurst = new ListItem(talnolorContext,
							Texts.get("OV_NOFOUND")
							+ (
							(connectionModel.isOffline() && connectionModel.getOfflineData() != null) ?
							("\n" + connectionModel.getOfflineData().getMessage()):""));
						wurst.setAppearance("TA_EMPTY");
						retItems.addElement(wurst);
					}				
				}
			}
		}

		// offline synchronisation buttons
		if (!connectionModel.getRequest().isOnTrip() && talnolorContext.getConfig().isP2wEnabled()) {
			if (conRequest.canSyncOffline() && !RelationList.hasOfflineData(talnolorContext, conRequest, null)
				&& connectionModel.isSynced() && !OfflinePlans.isAvailable(talnolorContext, conRequest)) {
				ListItem htzeile = new ListItem(talnolorContext, "");
				htzeile.setId("no select");
				htzeile.setAppearance("TA_SEPARATOR");
				retItems.addElement(htzeile);

				ListItem p2w = new ListItem(talnolorContext,
					new CachedImage(talnolorContext, "haf_buttons", "SYNC"),
					Texts.get("CALL_P2W"));
				p2w.setId("p2w");
				p2w.setAppearance("TA_BUTTON_TYPE2");
				retItems.addElement(p2w);
			} else if (conRequest.canSyncOffline()
				&& (offlineCreated || !connectionModel.isSynced() && connectionModel.getOfflineData() != null)) {
				ListItem htzeile = new ListItem(talnolorContext, "");
				htzeile.setId("no select");
				htzeile.setAppearance("TA_SEPARATOR");
				retItems.addElement(htzeile);

				ListItem p2w = new ListItem(talnolorContext,
					new CachedImage(talnolorContext, "haf_buttons", "CARD"),
					Texts.get("CALL_P2W_UPDATE"));
				p2w.setId("p2w");
				p2w.setAppearance("TA_BUTTON_TYPE2");
				retItems.addElement(p2w);
			}
		}

		// without connections these commands make no sense
		if (connectionModel.getConnectionCount() == 0 && !talnolorContext.getConfig().has("REQTYPE0")) {
			removeCommand(wapCommand);
			removeCommand(realtimeCommand);
			removeCommand(runsCommand);
			removeCommand(exportCommand);
		}

		// no results at all
		if ((connectionModel.getOfflineData() != null || connectionModel.isSynced() || connectionModel.isDeferred()) &&
			connectionModel.getConnectionCount() == 0 &&
			!talnolorContext.getConfig().has("REQTYPE0")) {
			ListItem wurst = new ListItem(talnolorContext,
				Texts.get("OV_NOFOUND")
				+ (
				(connectionModel.isOffline() && connectionModel.getOfflineData() != null) ?
				("\n" + connectionModel.getOfflineData().getMessage()):""));
			wurst.setAppearance("TA_EMPTY");
			retItems.addElement(wurst);
		}				

		if (connectionModel.getConnectionCount() != 0 || talnolorContext.getConfig().has("REQTYPE0"))
		{

			if (conRequest.isOnTrip() && connectionModel.isSynced()) {
				ListItem becRow;

				ListItem htzeile = new ListItem(talnolorContext,null);
				htzeile.setId("no select");
				htzeile.setAppearance("TA_SEPARATOR");
				retItems.addElement(htzeile);

				becRow = new ListItem(talnolorContext,Texts.get("BEW") + ":");
				becRow.setId("no select");
				becRow.setAppearance("TA_LIST_INFO");
				retItems.addElement(becRow);

				// Ratings run from 5 down to 1, so bewFlags[0] is never shown.
				for (int c = 5; c >= 1; c--) {
					if (bewFlags[c]) {
						becRow = new ListItem(talnolorContext,Texts.get("BEW_" + Integer.toString(c)));
						becRow.setLeftImage(TalnolorUtils.ratingImage(talnolorContext,c,true));
						becRow.setColumnFormats(new String[] { "  " });
						becRow.setId("no select");
						becRow.setImageAfterText(true);
						becRow.setAppearance("TA_LIST_INFO");
						retItems.addElement(becRow);
					}
				}
			}

			ListItem scroll = new ListItem(talnolorContext,Texts.get("CAP_HINT"));
			scroll.setColumnFormats(new String[]{ "BL" });
			scroll.setId("no select");
			scroll.setAppearance("TA_LIST_INFO");
			retItems.addElement(scroll);

			if (conRequest.isOnTrip())
			{
				scroll = new ListItem(talnolorContext,Texts.get("SOT_HINT_OV"));
				scroll.setColumnFormats(new String[]{ " L" });
				scroll.setId("no select");
				scroll.setAppearance("TA_LIST_INFO");
				retItems.addElement(scroll);
			}
			
			// The && binds first: the date row shows when this list was created offline, or when
			// offline data exists and is not synced.
			if (offlineCreated || connectionModel.getOfflineData() != null && !connectionModel.isSynced()) {
				
				if (offlineCreated) {
				}
				
				TalnolorDateTime hdt = TalnolorDateTime.fromTimestamp(connectionModel.getOfflineData().getCreationDate());
				
				ListItem item = new ListItem(talnolorContext,
					Texts.format("OFFLINECREATIONDATE",
					new String[] { Texts.formatDate(talnolorContext,hdt)}));
				item.setColumnFormats(new String[]{ " L" });
				item.setId("no select");
				item.setAppearance("TA_LIST_INFO");
				retItems.addElement(item);
			}
			
			if (talnolorContext.getConfig().showNoRealtimeHint() && !connectionModel.isOffline())
			{
				ListItem item = new ListItem(talnolorContext,Texts.get("NO_RT_HINT"));
				item.setColumnFormats(new String[]{ " L" });
				item.setId("no select");
				item.setAppearance("TA_LIST_INFO");
				retItems.addElement(item);

			} 

			ListItem not = new ListItem(talnolorContext,Texts.get("NO_GUARANTIE"));
			not.setColumnFormats(new String[]{ " L" });
			not.setId("no select");
			not.setAppearance("TA_LIST_INFO");
			retItems.addElement(not);
		}
		
		ListItem[] items = new ListItem[retItems.size()];
		retItems.copyInto(items);
		setItems(items,originalSelection);

		updateTimes();
		
		if (favRow != null)
		{
			if(FavoriteStore.isFavorite(talnolorContext, connectionModel.getRequest()))
			{
				favRow.setRightImage(new CachedImage(talnolorContext, "haf_buttons", "FAV"));
			}
			else
			{
				favRow.setRightImage(new CachedImage(talnolorContext, "haf_buttons", "FAV_OFF"));
			}
		}

		// load the footpaths unless the detail page is already shown
		if (AppHelper.busy
				&& (connectionModel != null)
				&& (connectionModel.getConnectionCount() != 0)
				&& !(talnolorContext.getNavigator().getScreen("connection") instanceof ConnectionDetailPage)
				)
		{
			// start the progress bar
			requestMode = FOOTPATHS;
			pendingTask = talnolorContext.getNavigator().getStatusBar().startProgress(Texts.get("FOOTP_LOAD"),this);
			
		}
		}
	
	}
	
	/**
	 * Collects the first departure and last arrival station names of all connections.
	 * @param startNames the vector to be filled with the first station's names
	 * @param destNames the vector to be filled with the last station's names
	 * @return true if any name differs from the requested ones; always true if the request has an origin label
	 */
	private boolean collectStationNames(ConnectionRequest conRequest,Vector startNames, Vector destNames) 
	{
		boolean differences = false;
		
		for (int c = 0; c < connectionModel.getConnectionCount(); c++) {
			JourneySections js = connectionModel.getConnection(c);

			// Start-und Zielnamen aus der Verbindung ermitteln
			String anfang = js.getDepartureName(0);
			
			// The names come from the first and last section of type 2, so walks at either end are
			// not counted.
			for (int g = 0; g < js.getSectionCount(); g++) {
				if (js.getSectionType(g) == 2) {
					anfang = js.getDepartureName(g);
					
					break;
				}
			}
			
			String ziel =
				js.getArrivalName(js.getSectionCount() - 1);
				
			for (int g = js.getSectionCount() - 1; g >= 0; g--) {
				if (js.getSectionType(g) == 2) {
					ziel = js.getArrivalName(g);
					
					break;
				}
			}
			
			startNames.addElement(anfang);
			destNames.addElement(ziel);
				
			// A start or end name that differs from the request makes the rows show station names.
			if (!anfang.equals(connectionModel.getRequest().getStart().getName()) ||
				!ziel.equals(connectionModel.getRequest().getDestination().getName()))
			{
				differences = true;
			}			
		}

		if (conRequest.getOriginLabel() == null) {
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
		earliestTime = new TalnolorDateTime();
		
		for (int i = 0; i < getItemCount(); i++) {
			ListItem item = getItem(i);
		
			if (item.getData() != null &&
				item.getData() instanceof JourneySections)
			{
				JourneySections js = (JourneySections) item.getData();
				TalnolorDateTime hdt = TalnolorDateTime.create(js.getDate(),js.getDepartureTime(0));
				
				// One connection departing now or later is enough to redraw the list once.
				if (hdt.getMillis() >= earliestTime.getMillis()) {
					refresh();
			
					break;
				}
			}
		}
	}
	
	@Override
	public void onShow()
	{
		super.onShow();
		
		updateTimes();
		
		if (favRow != null)
		{
			if(FavoriteStore.isFavorite(talnolorContext,connectionModel.getRequest()))
			{
				favRow.setRightImage(new CachedImage(talnolorContext,"haf_buttons","FAV"));
			}
			else
			{
				favRow.setRightImage(new CachedImage(talnolorContext,"haf_buttons","FAV_OFF"));
			}
		}
		
		// load the footpaths unless the detail page is already shown
		if (AppHelper.busy
				&& (connectionModel != null)
				&& (connectionModel.getConnectionCount() != 0)
				&& !(talnolorContext.getNavigator().getScreen("connection") instanceof ConnectionDetailPage)
				)
		{
			// start the progress bar
			requestMode = FOOTPATHS;
			pendingTask = talnolorContext.getNavigator().getStatusBar().startProgress(Texts.get("FOOTP_LOAD"),this);
			
		}

		// schedule the next refresh at the start of the next minute
		DelayedTask task = new DelayedTask(talnolorContext,this);

		refreshTimer  = new Timer();
		// The delay is the time left to the next full minute: at 12:00:45.300 it is 60000 - 45300
		// = 14700 ms, so updates line up with the minute change.
		refreshTimer.schedule(task,60000-(new Date().getTime() %60000l));
	}

	 @Override
	 public void onHide() 
	 {
		 super.onHide();
		 
		 // the time-related data only needs refreshing while this screen is shown
		 if (refreshTimer != null)
			 refreshTimer.cancel();
	 }

	 @Override
	 public void onReshow() 
	 {
		 super.onReshow();
		 
		// load the footpaths unless the detail page is already shown
		if (AppHelper.busy
				&& (connectionModel != null)
				&& (connectionModel.getConnectionCount() != 0)
				&& !(talnolorContext.getNavigator().getScreen("connection") instanceof ConnectionDetailPage)
				)
		{
			// start the progress bar
			requestMode = FOOTPATHS;
			pendingTask = talnolorContext.getNavigator().getStatusBar().startProgress(Texts.get("FOOTP_LOAD"),this);
			
		}
	 }


	/**
	 * Handles menu events for this screen.
	 */
	@Override
	public void onCommand(Command cmd, TalnolorFragment invoker)
	{
		ListItem currentRow = getSelectedItem();
		JourneySections currentJS = null;		
		
		if (currentRow != null && 
			currentRow.getData() != null &&
			(currentRow.getData() instanceof JourneySections))
		{
			currentJS = (JourneySections) currentRow.getData();
		}
		
		if (cmd == toggleGroupCommand) {
			// selected group
			int p = Integer.parseInt(currentRow.getId().substring(currentRow.getId().indexOf("_") + 1));
			
			expandedGroups[p] = !expandedGroups[p];
			
			if (expandedGroups[p]) {
				// The anchor time is computed only once; later toggles reuse it until a realtime
				// request replaces it.
				if (anchorTime == null) {
					computeAnchorTime();
				}
				
				String s = (String) currentRow.getData();
			
				connectionModel.getRequest().setGroup(s);
				connectionModel.selectGroup(s);
									
				// if there is no buffered data of it, load from inet
				if (!connectionModel.hasGroupData(s)) {
					requestMode = FOLLOW_INET;
					
					pendingTask = new SearchScreen(talnolorContext, null, null, "", true);
					((SearchScreen)pendingTask).setParentScreen((TabbedScreen)invoker);
					((SearchScreen)pendingTask).confirmAndStart(Texts.get("RT_ASK_INET"),this,this, true,null);
				}
				else
				{
					rebuildList();
				}
			} else {
				rebuildList();
			}
		} else if (cmd == exportCommand && currentJS != null) {
			ExportHandler eh = new ExportHandler(talnolorContext, currentJS);
			eh.show(this,this);
		} else if (cmd == backCommand) {
			if (AppHelper.busy) {
				talnolorContext.getNavigator().getStatusBar().stopProgress(true, false, false);
			}
			talnolorContext.getNavigator().showScreen(parentScreen,null,9);
		} else if (cmd == shortcutCommand) {
			ConnectionRequest request = connectionModel.getRequest();
			String label = request.getStart().getName() + " -> " + request.getDestination().getName();
			ShortcutDialogPage shortcutPage = new ShortcutDialogPage(talnolorContext,2, request, label,this);
			talnolorContext.getNavigator().showScreen(shortcutPage, this, 7);
		} else if (cmd == favoriteCommand) {
			String favToast = null;

			if(FavoriteStore.isFavorite(talnolorContext, connectionModel.getRequest())) {
				FavoriteStore.setFavorite(talnolorContext, connectionModel.getRequest(), false);
				favRow.setRightImage(new CachedImage(talnolorContext,"haf_buttons","FAV_OFF"));
				favToast = Texts.get("FAV_OFF");
			} else {
				FavoriteStore.setFavorite(talnolorContext, connectionModel.getRequest(), true);
				favRow.setRightImage(new CachedImage(talnolorContext,"haf_buttons","FAV"));
				favToast = Texts.get("FAV_ON");
			}
			
			talnolorContext.getNavigator().refreshScreen(this);
			talnolorContext.getNavigator().showToast(favToast, false);
		} else if (cmd == backConCommand) {
			// request for the way back: start and destination swapped
			ConnectionRequestScreen crs = new ConnectionRequestScreen(talnolorContext);
			crs.setLocation(connectionModel.getRequest().getDestination(),1);
			crs.setLocation(connectionModel.getRequest().getStart(),4);
		} else if (cmd == bargraphOnCommand) {
			// Mache das Bargraph sichtbar.
			bargraphShown = true;
			
			RecordStoreCache rs = RecordStoreCache.open( talnolorContext, "overviewsettings");
			rs.put( "bargraph", "1");
			
			// Swap the visible commands.
			removeCommand(bargraphOnCommand);
			addCommand(trainNameCommand);
			
			rebuildList();
		} else if (cmd == trainNameCommand) {
			// Unsichtbar machen der Balken.
			bargraphShown = false;
			
			RecordStoreCache rs = RecordStoreCache.open(talnolorContext, "overviewsettings");
			rs.put("bargraph", "0");
			
			// Swap the visible commands.
			removeCommand(trainNameCommand);
			addCommand(bargraphOnCommand);
			
			rebuildList();
		} else if (cmd == runsCommand && currentJS != null) {
			MessageDialog is = new MessageDialog(talnolorContext, Texts.get("CAP_RUNS"), currentJS.getRunsText(), this, 0);
			talnolorContext.getNavigator().showMessage(is);
		} else if (cmd.getLabel().equals(laterCommand.getLabel())) {
			if (!connectionModel.isOffline())
			{
				requestMode = PREV_MIN_2_INET;
				
				if (cmd.getGroup() != null) {
					connectionModel.selectGroup(cmd.getGroup());
				}

				pendingTask = new SearchScreen(talnolorContext, null, null, "", true);
				((SearchScreen)pendingTask).setParentScreen((TabbedScreen)invoker);
				((SearchScreen)pendingTask).confirmAndStart(Texts.get("CP2W_ASK_INET"),this,this, true,null);
			}
			else
			{
				// Offline data with deferred pages is loaded in the background; page 2 means later
				// connections.
				if (connectionModel.isDeferred()) {
					new PageLoadTask(this).execute(Integer.valueOf(2));
				} else {
					direction = 1;
					
					// append new connections
					if (!connectionModel.loadLater()) {
						StringBuffer wurst = new StringBuffer(Texts.get("OV_NOFOUND"));
						wurst.append("\n\n" + connectionModel.getOfflineData().getMessage());
		
						MessageDialog is = new MessageDialog(talnolorContext, Texts.get("CAP_ERROR"), wurst.toString(), this, 0);
						talnolorContext.getNavigator().showMessage(is);
					} else {
						rebuildList();
			
						// scroll down the list
						selectConnection(connectionModel.getConnectionCount() - 1);
					}
				}
			}
		} else if (cmd.getLabel().equals(earlierCommand.getLabel())) {
			if (!connectionModel.isOffline()) {
				requestMode = PREV_MIN_1_INET;
				
				if (cmd.getGroup() != null) {
					connectionModel.selectGroup(cmd.getGroup());
				}

				pendingTask = new SearchScreen(talnolorContext, null, null, "", true);
				((SearchScreen)pendingTask).setParentScreen((TabbedScreen)invoker);
				((SearchScreen)pendingTask).confirmAndStart(Texts.get("CP2W_ASK_INET"),this,this, true,null);
			} else {
				// Page 1 means earlier connections.
				if (connectionModel.isDeferred()) {
					new PageLoadTask(this).execute(Integer.valueOf(1));
				} else {
					direction = 0;
									
					// prepend new connections
					if (!connectionModel.loadEarlier()) {
						StringBuffer wurst = new StringBuffer(Texts.get("OV_NOFOUND"));
						wurst.append("\n\n" + connectionModel.getOfflineData().getMessage());
		
						MessageDialog is = new MessageDialog(talnolorContext, Texts.get("CAP_ERROR"), wurst.toString(), this, 0);
						talnolorContext.getNavigator().showMessage(is);
					} else {
						rebuildList();
			
						// scroll to selected element
						selectConnection(0);
					}
				}
			}
		} else if (cmd == okCommand) {
			// The OK command acts on the selected row's id; rows with ids like "before", "after"
			// or a group title act as buttons.
			if (currentRow != null && currentRow.getId().equals("before")) {
				// remember selected group
				rememberSelectedGroup();
				
				// earlier connections
				onCommand(earlierCommand,invoker);
			} else if (currentRow != null && currentRow.getId().equals("after")) {
				// remember selected group
				rememberSelectedGroup();
				
				// later connections
				onCommand(laterCommand,invoker);
			} else if (currentRow != null && currentRow.getId().startsWith("conGroupTitle")) {
				onCommand(toggleGroupCommand,invoker);
			} else if (currentRow != null && currentRow.getId().equals("sync")) {
				requestMode = SYNC;
				pendingTask = new ConfirmDialog(talnolorContext, Texts.get("CP2W_ASK_INET"), this,this,0);
				talnolorContext.getNavigator().showDialog((DialogContent)(ConfirmDialog)pendingTask);
			} else if (cardRow != null && currentRow != null && currentRow.getId().equals("offline")) {
				ConnectionRequest request = connectionModel.getRequest();
				cardRow.startTask(new LoadTask(this,request));
			} else if (currentRow != null && currentRow.getId().equals("p2w")) {
				ConnectionRequest request = connectionModel.getRequest();
				FavoriteStore.setFavorite(talnolorContext, request, true);
				talnolorContext.getNavigator().refreshScreen(this);
				request.setSyncMode(1);
				ConnectionRequestTask.startSearchWithDefaults(talnolorContext,request,this);
			} else if (currentJS != null) {
				rememberSelectedGroup();
				
				// show the details of the selected connection
				ConnectionDetailPage detailPage = 
					new ConnectionDetailPage(talnolorContext, currentJS,
											 connectionModel, this);
				talnolorContext.getNavigator().showScreen(detailPage,this,7);
			}
		} else if (cmd == wapCommand && currentJS != null) {
			// The selection is read again here; it is the same row used to set currentJS above.
			currentJS = (JourneySections)getSelectedItem().getData();

			openTicketShop(currentJS,this);
		} else if (cmd == realtimeCommand) {
			if (connectionModel.getRequest().isOnTrip()) {
				if (connectionModel.getRequest().getOriginalConnection() == null) {
					
					ConnectionRequestTask.startSearchWithDefaults(
						talnolorContext,connectionModel.getRequest(),parentScreen
					);
				} else {
					JourneySections last = null;
					
					for (int i = 0; i < connectionModel.getConnectionCount(); i++) {
						JourneySections js  = connectionModel.getConnection(i);

						// The last connection tagged "CORR_CON-0" is taken as the base for the
						// alternatives request.
						if ("CORR_CON-0".equals(js.getTag())) {
							last = js;
						}
					}
					
					if (last != null) {
						requestAlternatives(last,null);
					}
				}
			} else {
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
		boolean found = false;
		ListItem currentRow = null;
		
		// The walk goes backwards from the row above the selection and stops at the nearest group
		// title; with no title above it, nothing changes.
		while (j >= 0 && !found) {
			currentRow = getItem(j--);
			
			if (currentRow.getId() != null && currentRow.getId().startsWith("conGroupTitle")) {
				found = true;
			}
		}
		
		if (found && currentRow != null) {
			connectionModel.selectGroup((String) currentRow.getData());
			connectionModel.getRequest().setGroup((String) currentRow.getData());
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
		// The request runs only after the confirm dialog; run() checks requestMode to pick this
		// path.
		requestMode = REFRESH;

		this.anchorTime = anchor;
		this.anchorLeg = anchorLeg;
		this.selectedFlags = selectedFlags;
		this.pendingRequest = detailPage;
		
		pendingTask = new ConfirmDialog(talnolorContext, Texts.get("RT_ASK_INET"), this,this,0);
		talnolorContext.getNavigator().showDialog((DialogContent)(ConfirmDialog)pendingTask);			
	}


	/**
	 * Adds the walk-only connection as its own row, with its walking time, when one exists.
	 */
	public void addWalkItem(Vector v)
	{
		JourneySections js = connectionModel.getWalkConnection(); 
		
		if (js != null) {
			String fmt = Texts.get("OV_FUSSWEG");
			int min = js.getWalkMinutes(0);
			
			// A negative walk time leaves the minutes out and shows only the label.
			if (min >= 0) {
				fmt += (" " + min + " ");
				
				// One minute takes the singular unit text.
				if (min == 1) {
					fmt += Texts.get("DET_1MIN");
				} else {
					fmt += Texts.get("DET_MIN");
				}
			}
			
			ListItem li = new ListItem(talnolorContext,fmt);
			
			li.setBackgroundStyle(Styles.FOOTPATH_BACKGROUND);
			li.setId("iv");
			li.setAppearance("TA_LIST_MEMBER");
			li.setData(js);
		
			if (connectionModel.getData() != null) {
				li.setLeftImage(new CachedImage(talnolorContext,"haf_rt","UNKNOWN"));
			}
			
			v.addElement(li);
		}
	}    

	/**
	 * Executed once per minute by the refresh timer
	 */
	@Override
	public void onTimer(int value) {
		// update the time column
		updateTimes();
	
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}

		DelayedTask task = new DelayedTask(talnolorContext,this);
		refreshTimer  = new Timer();
		// A fresh Timer is created each minute and the old one cancelled first, so only one
		// refresh chain is ever pending.
		refreshTimer.schedule(task,60000-(new Date().getTime() %60000l));
	}
		
	/**
	 * Opens the ticket shop for the given connection.
	 */
	public void openTicketShop(JourneySections js,TalnolorFragment wapLoadInformer) {
		AppConfig cfg = talnolorContext.getConfig();
		
		ConfigResolver configResolver = 
			new ConfigResolver(
					cfg.get("URL_TICKET_SERVER"),
					cfg.get("URL_TICKET_DOCUMENT"));
				
		configResolver.addDefaults(talnolorContext);
		
		int i = 0;
				
		while (cfg.has("URL_TICKET_VAL_" + i)) {
			configResolver.addParam(cfg.get("URL_TICKET_KEY_" + i),
									cfg.get("URL_TICKET_VAL_" + i));			
			
			i++;
		}
		
		int[] connectionIndex = js.getTicketSections();
		
		// Without ticket sections there is no start or destination to send, so the shop is not
		// opened.
		if (connectionIndex != null) {
			configResolver.addParam(cfg.get("URL_TICKET_START"),
									"" + js.getDepartureStationId(connectionIndex[0]));

			configResolver.addParam(cfg.get("URL_TICKET_ZIEL"),
									"" + js.getArrivalStationId(connectionIndex[1]));

			configResolver.addParam(cfg.get("URL_TICKET_TIME"),
									TalnolorDateTime.create(js.getDate(),js.getDepartureTime(connectionIndex[0])).toRequestString());
		} else {
			return;
		}
	
		String param = ConfigResolver.toBaseUrl(talnolorContext, configResolver.build());
		
		param += cfg.get("URL_TICKET_VHIN") + "="
			  	 + ConfigResolver.encode(describeConnection(connectionModel,js,true,false)) + "&";

		// Via parameters are numbered from 1, so via i is sent under the URL_TICKET_V key with i +
		// 1.
		for (i = 0; i < RequestLimits.MAX_VIAS; i++) {
			if (connectionModel.getRequest().getVia(i) != null) {
				param += cfg.get("URL_TICKET_V") + (i + 1) + "="
						 + connectionModel.getRequest().getVia(i).getKey() + "&";
			}
		}
		
		String prodMask = null;

		if (connectionModel.getRequest().getProductMask() != null) {
			prodMask = connectionModel.getRequest().getProductMask();
		}

		if ((prodMask == null || prodMask.equals("")) && cfg.has("VERB_DEF")) {
			prodMask = cfg.get("VERB_DEF");
		}
		// With neither a request mask nor a VERB_DEF config value, all 14 product bits are treated
		// as selected.
		if (prodMask == null || prodMask.equals("")) {
			prodMask = "11111111111111"; // all products set
		}
		
		// Each '1' at position j of the mask sets bit j, for at most 14 positions; "101" gives 1 +
		// 4 = 5, and characters past position 13 are ignored.
		int calcMask = 0;
		for(int j=0; j<14; j++) {
			if(j<prodMask.length()) {
				if(prodMask.charAt(j)=='1') {
					calcMask = (calcMask | (1<<j));
				}
			}				
		}				
		
		param += cfg.get("URL_TICKET_PRODUCTS") + "=" + calcMask + "&";
		param += cfg.get("URL_TICKET_OPTIMIZE") + "=0&";
		
		// Direct-only adds 8 and the unsharp option adds 1, so a request with both sends 9.
		int ticketMask = 0;
		
		if (connectionModel.getRequest().isDirectOnly()) {
			ticketMask += 8;
		}
		
		if (connectionModel.getRequest().isUnsharp()) {
			ticketMask += 1;
		}
		
		param += cfg.get("URL_TICKET_OPTIONS") + "=" + ticketMask + "&";
		
		// A maximum of changes is sent only when it is above 0; 0 or less leaves the parameter
		// out.
		if (connectionModel.getRequest().getMaxChanges() > 0) {
			param += cfg.get("URL_TICKET_CHANGE") + "="
					 + connectionModel.getRequest().getMaxChanges() + "&"; 			 
		}
				
		TicketProfileScreen ticketDialog;
		
		ticketDialog = new TicketProfileScreen(talnolorContext, param,wapLoadInformer);
		ticketDialog.load();
	}

	/**
	 * Executes the request selected by requestMode.
	 */
	@Override
	public void run() {
		if (requestMode == FOLLOW) {
			ConnectionRequest rawRequest = connectionModel.getRequest(); 
			ConnectionRequest newRequest = new ConnectionRequest(rawRequest.toParamString());
			TabbedScreen errorPage;
			
			newRequest.setAlternativeSearch(true);
			newRequest.setRealtimeRequest(false);

			boolean mustSetErstDist = true;
			
			if (rawRequest.isOnTrip()) {
				mustSetErstDist = false;
				
				// On-trip requests set the first-distance flag only when the anchor is the
				// corrected connection.
				if ("CORR_CON-0".equals(anchorLeg.getTag())) {
					mustSetErstDist = true;
				}
			}
			
			newRequest.setConnectionDescription(describeConnection(connectionModel,anchorLeg,true,false),mustSetErstDist);
					
			if (pendingRequest != null) {
				errorPage = pendingRequest;
			} else {
				errorPage = this;
			}
			
			DirectRequestData result = ConnectionRequestTask.sendRequest(talnolorContext, pendingTask.getMonitor(),
						newRequest, errorPage, "connection",null);
			
			// Error code 100 with server error 8 is shown as a server error; any other non-null
			// result is shown as a new overview.
			if (result != null &&
				result.getDirectRequestErrorCode() == 100 &&			
				result.getDirectRequestTalnolorError() == 8)
			{
				MessageDialog is = new MessageDialog(talnolorContext, Texts.get("CAP_ERROR"), 
						Texts.get("TALNOLOR_SERVER_ERROR") + " (" + result.getDirectRequestErrorCode()
						+ " " + result.getDirectRequestTalnolorError() + ")",
						
						this, 2);
		
				talnolorContext.getNavigator().showMessage(is);
			}
			else if (result != null)
			{
				// The raw plan and the request parameters are cached under "alternatives" so they
				// can be read again later.
				RecordStoreCache cache = RecordStoreCache.open(talnolorContext, "alternatives");

				cache.put("hafasplan", result.getData());
				cache.put("rp", newRequest.toParamString());
												
				TalnolorFragment returnScreen;
				
				// With an original connection the new overview returns to the parent screen;
				// otherwise to the page that asked.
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
		
				results.setAnchorTime(connCollection.getLastArrival());
				connOverview.selectTime(connCollection.getLastArrival());
				talnolorContext.getNavigator().pushScreen(connOverview, returnScreen, "connection", 7, false);
				talnolorContext.getNavigator().showToast(Texts.get("SOT_TOAST"),true);
			}
		} else if (requestMode == FOLLOW_INET) {
			DirectRequestData result = ConnectionRequestTask.sendRequest(talnolorContext, pendingTask.getMonitor(),
						connectionModel.getRequest(), this, "connection", anchorTime);

			if (result != null) {
				TripModel connCollection = talnolorContext.getConfig().useTripSearch()
					? new TripSearchResult(connectionModel.getRequest(),result,anchorTime)
					: new LocalConnections(connectionModel.getRequest(),result,anchorTime);

				connectionModel.setResult(connCollection);
				connectionModel.setSynced(false);
				connectionModel.setAnchorTime(anchorTime);
			}

			rebuildList();

			// scroll to selected element
			selectConnection(0);

			talnolorContext.getNavigator().replaceScreen(this,this, "connection", 7);
		} else if (requestMode == REFRESH) {
			if (talnolorContext.getConfig().has("REQTYPE0")) {
				// only the last expanded group moves on to the result page
				int lastExpanded = 0;
				for (int i = 0; talnolorContext.getConfig().has("REQTYPE" + i); i++) {
					if (expandedGroups[i]) {
						lastExpanded = i;
					}
				}
				String selectedGroup = connectionModel.getSelectedGroup();
				for (int i = 0; talnolorContext.getConfig().has("REQTYPE" + i); i++) {
					if (expandedGroups[i]) {
						String[] s = TalnolorUtils.split(talnolorContext.getConfig().get("REQTYPE" + i), ":");
						connectionModel.selectGroup(s[0]);
						loadConnections(connectionModel.getGroup(s[0]).getRequest(), lastExpanded == i, selectedGroup);
					}
				}
			} else {
				loadConnections(connectionModel.getRequest(), true, null);
			}
		} else if (requestMode == PREV_MIN_1_INET) {
			// Paging uses the current result's session data, so connection 0 must exist before
			// earlier or later pages are requested.
			JourneySections firstSection = connectionModel.getConnection(0);
			TalnolorDateTime hdt = TalnolorDateTime.create(firstSection.getDate(),firstSection.getDepartureTime(0));

			// "---" means no load-balance value, so it is passed on as null.
			String loadBalanceTry = connectionModel.getData().getDirectRequestLoadBalance();

			if(loadBalanceTry.equals("---"))
			{
				loadBalanceTry = null;
			}
			DirectRequestData result = ConnectionRequestTask.requestNextPage(talnolorContext, pendingTask.getMonitor(),
									connectionModel.getResult(),
									connectionModel.getData().getDirectRequestSessionIdent(),
									connectionModel.getData().getDirectRequestSessionSeqNr(),
									loadBalanceTry,
									false, this,connectionModel.getRequest().isOnTrip());

			if (result != null) {
				TripModel tripResult;

				if (talnolorContext.getConfig().useTripSearch()) {
					tripResult = new TripSearchResult(connectionModel.getResult().getRequest(),result,null);
				} else {
					tripResult = new LocalConnections(connectionModel.getResult().getRequest(),result,null);
				}

				connectionModel.setResult(tripResult);
				connectionModel.setAnchorTime(hdt);

				rebuildList();

				// scroll to selected element
				selectConnection(0);

				// Registered lifecycle listeners are told about the load; without any, this
				// overview is pushed as the connection screen.
				if (!listeners.isEmpty()) {
					for (int j = 0; j < listeners.size(); j++) {
						((ViewLifecycle)listeners.elementAt(j)).onLoaded();
					}
				} else {
					talnolorContext.getNavigator().pushScreen(this,null,"connection",9,false);
				}
			} else {
				if (!listeners.isEmpty()) {
					for (int j = 0; j < listeners.size(); j++) {
						((ViewLifecycle)listeners.elementAt(j)).onFailed();
					}
				}
			}
		} else if (requestMode == PREV_MIN_2_INET) {
			JourneySections firstSection = connectionModel.getConnection(0);
			TalnolorDateTime hdt = TalnolorDateTime.create(firstSection.getDate(),firstSection.getDepartureTime(0));

			String loadBalanceTry = connectionModel.getData().getDirectRequestLoadBalance();

			if(loadBalanceTry.equals("---"))
			{
				loadBalanceTry = null;
			}
			DirectRequestData result = ConnectionRequestTask.requestNextPage(talnolorContext, pendingTask.getMonitor(),
									connectionModel.getResult(),
									connectionModel.getData().getDirectRequestSessionIdent(),
									connectionModel.getData().getDirectRequestSessionSeqNr(),
									loadBalanceTry,
									true, this,connectionModel.getRequest().isOnTrip());

			if (result != null) {
				TripModel tripResult;

				if (talnolorContext.getConfig().useTripSearch()) {
					tripResult = new TripSearchResult(connectionModel.getResult().getRequest(), result,null);
				} else {
					tripResult = new LocalConnections(connectionModel.getResult().getRequest(), result,null);
				}

				connectionModel.setResult(tripResult);
				connectionModel.setAnchorTime(hdt);

				rebuildList();

				// scroll to selected element
				selectConnection(connectionModel.getConnectionCount() - 1);

				if (!listeners.isEmpty()) {
					for (int j = 0; j < listeners.size(); j++) {
						((ViewLifecycle)listeners.elementAt(j)).onLoaded();
					}
				} else {
					talnolorContext.getNavigator().pushScreen(this,null,"connection",9,false);
				}
			} else {
				if (!listeners.isEmpty()) {
					for (int j = 0; j < listeners.size(); j++) {
						((ViewLifecycle)listeners.elementAt(j)).onFailed();
					}
				}
			}
		} else if (requestMode == SYNC) {
			TalnolorDateTime firstJourneyTime = null;
			TalnolorDateTime lastJourneyTime = null;

			// Departure searches take departure times for the sync window; arrival searches take
			// the arrival of the last section.
			if (connectionModel.getRequest().isDepartureSearch()) {
				JourneySections firstJourney = connectionModel.getConnection(0);

				firstJourneyTime = TalnolorDateTime.create(firstJourney.getDate(),firstJourney.getDepartureTime(0));

				JourneySections lastJourney = connectionModel.getConnection(connectionModel.getConnectionCount() - 1);

				lastJourneyTime = TalnolorDateTime.create(lastJourney.getDate(),lastJourney.getDepartureTime(0));
			} else {
				JourneySections firstJourney = connectionModel.getConnection(0);

				firstJourneyTime = TalnolorDateTime.create(firstJourney.getDate(),firstJourney.getArrivalTime(firstJourney.getSectionCount() - 1));

				JourneySections lastJourney = connectionModel.getConnection(connectionModel.getConnectionCount() - 1);

				lastJourneyTime = TalnolorDateTime.create(lastJourney.getDate(),lastJourney.getArrivalTime(lastJourney.getSectionCount() - 1));
			}

			new ConnectionSync(talnolorContext, this);

			StringBuffer result = new StringBuffer();
			ConnectionRequest conRequest = connectionModel.getRequest();

			conRequest.setSyncMode(1);

			if (ConnectionSync.sync(talnolorContext, pendingTask.getMonitor(),
									this, conRequest, result))
			{
				// Synced offline data replaces the result only when it exists for this request and
				// anchor time.
				if (RelationList.hasOfflineData(talnolorContext,connectionModel.getRequest(),anchorTime)) {
					ChannelDataHolder holder;

					// A failure while reading the synced data shows its message and leaves the
					// current result unchanged.
					try {
						holder = new ChannelDataHolder(talnolorContext,connectionModel.getRequest());
					} catch (Throwable t) {
						MessageDialog is = new MessageDialog(talnolorContext, Texts.get("CAP_ERROR"), t.getMessage(), this, 1);
						talnolorContext.getNavigator().showMessage(is);

						return;
					}

					connectionModel.setOfflineResult(holder);
					connectionModel.setSynced(true);
					connectionModel.setTimeRange(firstJourneyTime,lastJourneyTime);
				}

				rebuildList();

				// scroll to selected element
				selectConnection(connectionModel.getConnectionCount() - 1);

				MessageDialog is = new MessageDialog(talnolorContext, Texts.get("CAP_INFO"), result.toString(), this, 0);
				talnolorContext.getNavigator().showMessage(is);
			}
		} else if (requestMode == FOOTPATHS && AppHelper.busy) {
			JourneySections firstRide = connectionModel.getConnection(0);
			
			// footpath at the start without loaded paths?
			if (firstRide.getSectionType(0) == 1 &&
				firstRide.getFootpathCount(0) == 0) {
				boolean oktoshow = talnolorContext.getConfig().isFootpathLoadingEnabled();
				
				// The non-short-circuit & still evaluates both sides; the outcome is the same as
				// with &&.
				if (!pendingTask.getMonitor().isCancelled() & oktoshow) {
					ConnectionLoader cl = new ConnectionLoader();
					 
					if (cl.load(talnolorContext,connectionModel,firstRide,0,pendingTask.getMonitor())) {
						firstRide.setFootpath(cl,0);
					}
				}
			}
			
			int start = firstRide.getSectionCount() - 1;
			
			// footpath at the end without loaded paths?
			if (firstRide.getSectionType(start) == 1 &&
				firstRide.getFootpathCount(start) == 0) {
				boolean oktoshow = talnolorContext.getConfig().isFootpathLoadingEnabled();
				
				if (!pendingTask.getMonitor().isCancelled() & oktoshow) {
					ConnectionLoader cl = new ConnectionLoader();
					
					if (cl.load(talnolorContext,connectionModel,firstRide,start,pendingTask.getMonitor())) {
						firstRide.setFootpath(cl,start);
					}
				}
			}
			
			// A cancelled progress never opens the detail page.
			if (!pendingTask.getMonitor().isCancelled()) {
				BasePage bp = BasePage.create(talnolorContext,this);
										
				bp.setup(connectionModel, firstRide, pendingTask.getMonitor(), -1,false,true,false);
				talnolorContext.getNavigator().showScreen(bp,null,7);
			}
		}
    }

	/**
	* realizes the actual request after confirming that
	* the real-time-information actually shall be loaded
	* from the server
	*/
	private void loadConnections(ConnectionRequest connectionRequest, boolean appendNextPage, String loadBalance) {
	    boolean followUpconnections =
			!connectionModel.isSynced() &&
			(connectionModel.getOfflineData() != null);
			
		if (anchorTime == null) {
			computeAnchorTime();
		}
			
		TabbedScreen errorPage;
			
		if (pendingRequest != null) {
			errorPage = pendingRequest;
		} else {
			errorPage = this;
		}
			
		DirectRequestData result = ConnectionRequestTask.sendRequest(talnolorContext, pendingTask.getMonitor(),
					connectionRequest, errorPage, "connection", anchorTime);

		if (result != null) {
			TripModel connCollection;

			if (talnolorContext.getConfig().useTripSearch()) {
				connCollection = new TripSearchResult(connectionModel.getResult().getRequest(),result,null);
			} else {
				connCollection = new LocalConnections(connectionModel.getResult().getRequest(),result,null);
			}

			// paging on until the anchor time is reached is switched off
			while (false && (connectionRequest.isDepartureSearch() &&
					connCollection.getFirstDeparture().getMillis() < ((TalnolorDateTime) null).getMillis() ||
					!connectionRequest.isDepartureSearch() &&
					connCollection.getLastArrival().getMillis() > ((TalnolorDateTime) null).getMillis())) {
								
				String loadBalanceTry = result.getDirectRequestLoadBalance();

				if (loadBalanceTry.equals("---"))
					loadBalanceTry = null;

				result = ConnectionRequestTask.requestNextPage(talnolorContext, pendingTask.getMonitor(),
										null,
										result.getDirectRequestSessionIdent(),
										result.getDirectRequestSessionSeqNr(),
										loadBalanceTry,
										connectionModel.getRequest().isDepartureSearch(),
										errorPage,connectionModel.getRequest().isOnTrip());
				if (result == null) {
					return;
				}

				if (talnolorContext.getConfig().useTripSearch()) {
					connCollection = new TripSearchResult(connectionModel.getResult().getRequest(),result,null);
				} else {
					connCollection = new LocalConnections(connectionModel.getResult().getRequest(),result,null);
				}
			}
			
			connCollection.setAnchorTime(anchorTime);

			// look for the previously shown connection in the new result
			JourneySections matchingLeg = null;
			boolean legCancelled = false;

			if (anchorLeg != null) {
				for (int i = 0; i < connCollection.getConnectionCount(); i++) {
					JourneySections js = connCollection.getConnection(i);

					// The earlier connection is found again by its connection id; status 2 marks
					// it as cancelled and stops it being reopened.
					if (js.getConnectionId().equals(anchorLeg.getConnectionId())) {
						if (js.getStatus() == 2) {
							legCancelled = true;
						} else {
							matchingLeg = js;
						}
						break;
					}
				}
			}

			new StringBuffer("<br>");

			// When the follow-up came from offline data and the old connection is gone, the list
			// is marked as offline-created instead of showing details.
			if (followUpconnections && matchingLeg == null && anchorLeg != null) {
				offlineCreated = true;
			} else if (matchingLeg == null && anchorLeg != null && !legCancelled) {
				matchingLeg = anchorLeg;
			}

			connectionModel.setResult(connCollection);
			connectionModel.setSynced(false);
			connectionModel.setAnchorTime(anchorTime);

			rebuildList();

			// scroll to selected element
			selectConnection(0);

			TabbedScreen returnPage;

			if (matchingLeg != null) {
				pendingRequest = new ConnectionDetailPage(talnolorContext,matchingLeg,connectionModel,this);
				returnPage = pendingRequest;
				
				// If the detail page reloads its own realtime data, it takes over the rest of the
				// flow, so the screen switch and hiding below are skipped.
				if (pendingRequest.reloadRealtime(this,pendingTask.getMonitor(),selectedFlags)) {
					return;
				}
			} else {
				returnPage = this;
			}
			
			if (appendNextPage) {
				talnolorContext.getNavigator().replaceScreen(returnPage,this, "connection", 7);
			}
		}

		ProgressHelper.hide(talnolorContext,3);
	}

	/**
	 * Shows the result of the calendar export.
	 */
	@Override
	public void onExportResult(int index)
	{
		MessageDialog is = null; 
		
		// Result 2 shows the time-zone note and 0 the export error; any other value shows nothing.
		if (index == 2)
		{
			is = new MessageDialog(talnolorContext, Texts.get("CAP_INFO"), Texts.get("CAL_TIMEZONE"), this, 0);
		}
		else if (index == 0)
		{
			is = new MessageDialog(talnolorContext, Texts.get("CAP_ERROR"), Texts.get("CAL_PIM_FEHLER"), this, 0);
		}

		if (is != null) {
			talnolorContext.getNavigator().showMessage(is);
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
		int departure = 0;
		
		// For a start of type 1 the first section is kept as index 0 and the departure id stays 0.
		if (model.getRequest().getStart().getType() != 1) {
			for (int i = 0; i < js.getSectionCount(); i++) {
				if (js.getSectionType(i) == 2) {
					firstJourney = i;
					departure = js.getDepartureStationId(i);
					
					break;
				}
			}
		}

		// last journey section and its arrival station
		int lastJourney = js.getSectionCount() - 1;
		int arrival = 0;
		
		// For a destination of type 1 the last section is kept and the arrival id stays 0.
		if (model.getRequest().getDestination().getType() != 1) {
			for (int i = js.getSectionCount() - 1; i >= 0; i--) {
				if (js.getSectionType(i) == 2) {
					lastJourney = i;
					arrival = js.getArrivalStationId(i);
					
					break;
				}
			}
		}
		
		String section = "";
		
		for (int i = 0; i < js.getSectionCount(); i++) {
			switch (js.getSectionType(i)) {
			case 1:
				if (!lockMode) {
					// Footpaths between the first and last journey are written as plain "W$"
					// entries.
					if (i >= firstJourney && i <= lastJourney) {
						section += "W$";
						break;
					}
					// Outer footpaths are described only outside ride-screen reloads; those at the
					// start or end get "G@F$" when that end is not of type 1.
					if (!forRideScreenReload &&
						(i == 0 ||
						 i == js.getSectionCount() - 1 ||
						 i >= firstJourney && i <= lastJourney)) {
						if (i == 0 && model.getRequest().getStart().getType() != 1) {
							section += "G@F$";
							break;
						}
						if (i == js.getSectionCount() - 1 && model.getRequest().getDestination().getType() != 1) {
							section += "G@F$";
						}
						break;
					}
				}
				// section is not described
				continue;

			case 2:
				section += "T$";
				break;

			case 3:
				if (!lockMode) {
					section += "TF$";
					break;
				}
				continue;

			default:
				continue;
			}
			
			// The first and last sections use the request's location codes together with the
			// journey's boundary station ids, so the described route starts and ends at the
			// requested places.
			if (i == 0 && model.getRequest().getStart().getType() != 1) {
				section += (model.getRequest().getStart().getCode() + "$");
				section += (departure + "$");
			} else if (i == js.getSectionCount() - 1 &&
				model.getRequest().getDestination().getType() != 1) {
				section += (arrival + "$");
				section += (model.getRequest().getDestination().getCode() + "$");
			} else {
				section += (js.getDepartureStationId(i) + "$");
				section += (js.getArrivalStationId(i) + "$");
			}

			section += (TalnolorDateTime.create(js.getDate(),js.getDepartureTime(i)).toRequestString() + "$");
			section += (TalnolorDateTime.create(js.getDate(),js.getArrivalTime(i)).toRequestString() + "$");

			if (js.getSectionType(i) == 2) {
				String trainAndDestination = js.getJourneyKey(i);
				String train = js.getJourneyRef(i);
				
				// Lock mode describes a journey by key@ref only when both are non-blank; otherwise
				// its name is used.
				if (lockMode &&
					(trainAndDestination != null) &&
					(trainAndDestination.trim().length() > 0) &&
					train != null &&
					train.trim().length() > 0) {
					
					section += (trainAndDestination.trim() + "@" +
								train.trim());
				} else {
					section += js.getJourneyName(i);
				}
			}

			// Sections are joined by the section sign, so there is none after the last section.
			if (i != js.getSectionCount() - 1) {
				section += Character.toString('\u00a7') ;
			}
		}

		return section;
	}

	/**
	 * Handles the choice between searching online and opening the ticket page.
	 */
	@Override
	public void onChoice(boolean online, int index) {
		if (online) {
			ConnectionRequestTask.startSearchWithDefaults(talnolorContext, currentConnection, this);
		} else {
			talnolorContext.getNavigator().showScreen(new TicketProfileScreen(talnolorContext, currentConnection.getTicketLink(), this), this, 7);
		}
	}

	public SearchScreen getSearchScreen() {
		return cardRow;
	}

	/**
	 * Handles the selection of a yes/no/cancel dialog. 
	 */
	@Override
	public void onDialogResult(int flag)
	{
		// Flag 0 stays on this overview, 1 goes back to the parent and 2 to the pending detail
		// page.
		switch (flag) {
		case 0:
			talnolorContext.getNavigator().showScreen(this,this,9);
			break;
		case 1:
			talnolorContext.getNavigator().showScreen(parentScreen,this,9);
			break;
		case 2:
			talnolorContext.getNavigator().showScreen(pendingRequest,this,7);
			break;
		default:
			break;
		}
	}
		
	/**
	 * Asks for loading alternatives to the given connection
	 */
	public void requestAlternatives(JourneySections anchorLeg, ConnectionDetailPage psl) {
		this.requestMode = FOLLOW;
		
		this.anchorLeg = anchorLeg;
		this.pendingRequest = psl;

		pendingTask = new ConfirmDialog(talnolorContext, Texts.get("RT_ASK_INET"), this,this,0);
		talnolorContext.getNavigator().showDialog((DialogContent)(ConfirmDialog)pendingTask);			
	}

	 /**
	  * Adds the rows of all connections, with date and column headers.
	  */
	private void addConnectionRows(boolean hasTrainNameColumn, Vector retItems, int adjustable, boolean foundEndOfTrainList, Vector startNames2, Vector destNames2, boolean hasDifferentNames, boolean foundBeginOfTrainList)
	{
		ConnectionRequest conRequest = connectionModel.getRequest();
		
		ExtraInfoBuilder additionalRemarkHolder = new ExtraInfoBuilder(this);

		boolean seenPreliminaryList = false;
		int lastGroup = 0;
		boolean seenListHeader = false;

		// index -1 shows the corrected connection first
		for(int i = -1; i < connectionModel.getConnectionCount(); i++){
			// The corrected connection is skipped at its normal position, so it appears only once,
			// at the top.
			if (i == adjustable) continue;

			int index;

			if(i == -1){
				if (conRequest.getOriginalConnection() == null){
					continue;
				}
				String st = Texts.get("SOT_ORIGINAL_SOLL");

				if (!conRequest.isScheduled()) {
					st = Texts.get("SOT_ORIGINAL_IST");
				}
				
				ListItem li = new ListItem(talnolorContext,st);
				li.setColumnFormats(new String[]{"BL"});
				li.setId("no select");
				li.setAppearance("TA_LIST_INFO");
				retItems.addElement(li);
				// For i == -1 the row shows the connection at the corrected index; when adjustable
				// is -1 this branch is reached only if the request has an original connection.
				index = adjustable;
			} else {
				index = i;
			}

			JourneySections jsect = connectionModel.getConnection(index);
			
			// date row when the date changes
			if(lastGroup != jsect.getDate())
			{
				lastGroup = jsect.getDate();

				ListItem htzeile2 = new ListItem(talnolorContext, Texts.formatDate(talnolorContext, TalnolorDateTime.fromDate(lastGroup)));
				htzeile2.setId("no select");
				htzeile2.setAppearance("TA_LIST_INFO");
				htzeile2.setTextColors(new int[] { Styles.DATE_TEXT_COLOR });
				retItems.addElement(htzeile2);
			}

			// The column header row appears at most once per call, and never in the compact list.
			if (!seenListHeader && !talnolorContext.getConfig().isCompactList()) {
				ListItem sectionHead = new ListItem(talnolorContext,null,headerLabels,rowTemplates);
				sectionHead.setId("no select");
				sectionHead.setAppearance("TA_LIST_INFO");
				retItems.addElement(sectionHead);
				seenListHeader = true;
			}

			ListItem conRow = createConnectionRow(talnolorContext, connectionModel, jsect,
									startNames2,destNames2,
										hasDifferentNames,foundBeginOfTrainList,index,
									additionalRemarkHolder, bewFlags);

			conRow.setData(jsect);
			conRow.setId("con");

			if (!talnolorContext.getConfig().isCompactList()) {
				conRow.setAppearance("TA_CONNECTION_TOP");
			} else {
				conRow.setAppearance("TA_CONNECTION");
			}
			
			if (hasTrainNameColumn) {
				retItems.addElement(conRow);
			}

			// The alternatives heading is added once, right after the first connection row, only
			// when a corrected connection exists.
			if (adjustable != -1 &&
				!seenPreliminaryList &&
				conRequest.getOriginalConnection() != null) {
				seenPreliminaryList = true;

				ListItem li = new ListItem(talnolorContext,"");
				li.setSeparator(true);
				li.setColumnFormats(new String[]{ " L" });
				li.setId("no select");
				li.setAppearance("TA_LIST_INFO");
				retItems.addElement(li);

				li = new ListItem(talnolorContext,Texts.get("SOT_ALTERNATIVES"));
				li.setColumnFormats(new String[]{"BL"});
				li.setId("no select");
				li.setAppearance("TA_LIST_INFO");
				retItems.addElement(li);

				if(foundEndOfTrainList){
					li = new ListItem(talnolorContext,Texts.get("SOT_AFTER"));
					li.setColumnFormats(new String[]{" L"});
					li.setId("no select");
					li.setAppearance("TA_LIST_INFO");
					retItems.addElement(li);
					seenPreliminaryList = true;
				}else if(connectionModel.getConnectionCount()==1){
					li = new ListItem(talnolorContext,Texts.get("SOT_NO_ALTERNATIVES"));
					li.setColumnFormats(new String[]{" L"});
					li.setId("no select");
					li.setAppearance("TA_LIST_INFO");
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
		final String SEPARATOR = ";";
		StringBuffer buf = new StringBuffer();
		// The buffer starts and ends with the separator, so a key is found only as a whole ";key;"
		// entry, and a key that is a prefix of another still counts as new.
		buf.append(SEPARATOR);
		
		// Remarks are walked with nextRemark until it returns 0, so 0 ends the list and is never
		// treated as a remark.
		for (int i = js.nextRemark(0,true); i != 0; i = js.nextRemark(i,true)) {
			String shortName = js.getRemarkKey(i);
			
			if (shortName != null &&
				!buf.toString().contains(SEPARATOR +
										shortName + SEPARATOR)) {
					CachedImage ci = new CachedImage(clientContext,"haf_rt",js.getRemarkIcon(i));
					
					// A remark whose icon cannot be loaded falls back to the "him" icon.
					if (ci.isMissing()) {
						ci = new CachedImage(clientContext,"haf_rt","him");
					}
					String longName = js.getRemarkTitle(i);
					String rest = js.getRemarkText(i);

					priceItem = new ListItem(clientContext,ci,longName);
					
					priceItem.setMaxLines(1);
					priceItem.setId("no select");
					priceItem.setAppearance("FAV_LEGEND");
					js.markRemarkShown(i);
					
					addToList.addElement(priceItem);					
					
					StringBuffer text = new StringBuffer();
					
					// "---" marks a remark without text; only the links are then shown.
					if(!rest.equals("---"))
					{
						text.append("<span>");
						text.append(rest.trim());
						text.append("</span>");
					}
					
					String[][] links = js.getRemarkLinks(i);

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

							// A link without text shows its URL as the text.
							if (lintext == null || lintext.length() == 0) {
								lintext = url;
							}

							text.append(link.append(lintext).append("</a><br>").toString());
						}
					}

					Vector<ListItem> v = MessageDialog.parseHtml(clientContext, text.toString());

					for(int pc = 0; pc < v.size(); pc++)
					{
						ListItem wurst = v.elementAt(pc);
						wurst.setAppearance("FAV_LEGEND");
						addToList.addElement(wurst);
					}

					// The key is recorded only after its rows are added, so each remark key
					// appears once even if several connections carry it.
					buf.append(shortName + SEPARATOR);
				}
		}					
	}
	
	/**
	 * Updates the favourite icon when returning from another screen.
	 */
	@Override
	public void onReturn(TalnolorFragment sender) {
		// Returning from this screen itself does not refresh the icon or call the parent handler.
		if (sender != this) {
			if (favRow != null)
			{
				if(FavoriteStore.isFavorite(talnolorContext, connectionModel.getRequest()))
				{
					favRow.setRightImage(new CachedImage(talnolorContext, "haf_buttons", "FAV"));
				}
				else
				{
					favRow.setRightImage(new CachedImage(talnolorContext, "haf_buttons", "FAV_OFF"));
				}
			}
			
			super.onReturn(sender);
		}
	}

	public ExtraInfoBuilder createExtraInfoBuilder() {
		return new ExtraInfoBuilder(this);
	}

	/**
	 * Builds one connection row; all layout is left to the builder.
	 */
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
		connectionModel.selectGroup(group);
		requestMode = PREV_MIN_1_INET;
		
		pendingTask = new ConfirmDialog(talnolorContext, Texts.get("CP2W_ASK_INET"), this,new NavigateCommand(talnolorContext,invoker,this,7),
				0);

		talnolorContext.getNavigator().showDialog((DialogContent)(ConfirmDialog)pendingTask);
	}
	
	/**
	 * Loads later connections of the given group
	 */
	public void loadLater(TalnolorFragment invoker, String group) {
		connectionModel.selectGroup(group);
		requestMode = PREV_MIN_2_INET;
		
		pendingTask = new ConfirmDialog(talnolorContext, Texts.get("CP2W_ASK_INET"), this,new NavigateCommand(talnolorContext,invoker,this,7),
				0);

		talnolorContext.getNavigator().showDialog((DialogContent)(ConfirmDialog)pendingTask);
	}
	
	/**
	 * sets the time from which on to fetch connections for the selected group
	 */
	private void computeAnchorTime() {
		if (connectionModel.getConnectionCount() != 0) {
			int startIndex;
			int endIndex;
			
			if (direction == 1) {
				// Paging later uses the last 10 connections, paging earlier the first 11; for 3
				// connections later gives indices 0 to 2.
				startIndex = Math.max(0, connectionModel.getConnectionCount() - 10);
				endIndex = connectionModel.getConnectionCount() - 1;
			} else {
				startIndex = 0;
				endIndex = Math.min(10,connectionModel.getConnectionCount() - 1);
			}
			
			// Departure searches anchor on the first connection's departure; arrival searches on
			// the last connection's arrival.
			if (connectionModel.getRequest().isDepartureSearch()) {
				JourneySections firstJourney = connectionModel.getConnection(startIndex);
				anchorTime = TalnolorDateTime.create(firstJourney.getDate(),firstJourney.getDepartureTime(0));

				JourneySections lastJourney = connectionModel.getConnection(endIndex);
				TalnolorDateTime.create(lastJourney.getDate(),lastJourney.getDepartureTime(0));
			} else {
				JourneySections firstJourney = connectionModel.getConnection(startIndex);
				TalnolorDateTime.create(firstJourney.getDate(),firstJourney.getArrivalTime(firstJourney.getSectionCount() - 1));

				JourneySections lastJourney = connectionModel.getConnection(endIndex);
				anchorTime = TalnolorDateTime.create(lastJourney.getDate(),lastJourney.getArrivalTime(lastJourney.getSectionCount() - 1));
			}
		}
	}

}
