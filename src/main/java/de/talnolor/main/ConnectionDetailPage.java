package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.BasePage;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.Texts;
import de.talnolor.framework.TrainLineItem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Full detail of one connection of a result: its sections one after another, each built by a
 * StopListBuilder. A long click on a section shows or hides its stopovers, or opens the map of a
 * walk; the menu steps to the connection before or after.
 */
public class ConnectionDetailPage extends TabbedScreen implements ActionListener {

	/** the connection shown */
	JourneySections journey;
	/** the result the connection belongs to */
	RouteSet connections;
	/** the overview the page was opened from, or null */
	ConnectionOverview parent;

	// State of the row building, read and written by StopListBuilder.
	boolean sectionOpen;
	/**
	 * listStyle, listStyles, newLayout and extraStopItems are not reset by buildRows; they keep
	 * what the builders left.
	 */
	int listStyle;
	String[] listStyles;
	boolean newLayout;
	boolean[] stopoverSelected;
	boolean stopCancelled;
	Hashtable extraStopItems;
	int headerCount;
	Hashtable attribTexts = new Hashtable();

	final Command stopoverOnCommand = new Command(Texts.getText("STOPOVER"), Command.SCREEN, 3);
	final Command stopoverOffCommand = new Command(Texts.getText("STOPOVER"), Command.SCREEN, 4);
	final Command showMapCommand = new Command(Texts.getText("DET_SHOW_MAP"), Command.SCREEN, 5);
	/** the menu's map of the whole connection; showMapCommand is a row's map of its own section */
	private final Command showRouteCommand = new Command(Texts.getText("DET_SHOW_MAP"), Command.SCREEN, 5);
	private final Command earlierCommand = new Command(Texts.getText("CON_BEFORE"), Command.SCREEN, 6);
	private final Command laterCommand = new Command(Texts.getText("CON_AFTER"), Command.SCREEN, 7);
	private final Command pushCommand = new Command(Texts.getText("PUSH_TITLE"), Command.SCREEN, 8);

	public ConnectionDetailPage(AppContext context, JourneySections journey, RouteSet connections,
			ConnectionOverview parent) {
		super(context);
		this.journey = journey;
		this.connections = connections;
		this.parent = parent;
		// One flag per section, all false, so stopovers start hidden; the length is fixed here and
		// reloadRealtime never grows it.
		stopoverSelected = new boolean[journey.getSize()];

		setTitle(Texts.getText("DETAIL_INFOS"));
		addMenuItem(backCommand);
		// Earlier and later need the overview to load more connections, and step uses parent
		// without a check, so they are added only with one.
		if (parent != null) {
			addMenuItem(earlierCommand);
			addMenuItem(laterCommand);
		}
		// Checked once at construction; a later change of AppHelper.busy does not add or remove
		// the map item.
		if (!AppHelper.busy) {
			addMenuItem(showRouteCommand);
			AppHelper.applyIcon(showRouteCommand, new CachedImage(talnolorContext, "haf_options", "MAP"));
		}
		if (talnolorContext.getController().pushEnabled()) {
			addMenuItem(pushCommand);
		}
		setMenuListener(this);
		buildRows();
	}

	/**
	 * Builds the rows of all sections anew.
	 */
	private void buildRows() {
		Vector rows = new Vector();
		// These are reset before the builders run, because every StopListBuilder reads and updates
		// them while adding rows.
		sectionOpen = false;
		stopCancelled = false;
		headerCount = 0;
		attribTexts.clear();
		// One moment shared by all sections, so every row is compared against the same time.
		TalnolorDateTime now = new TalnolorDateTime();
		for (int i = 0; i < journey.getSize(); i++) {
			new StopListBuilder(this, rows, i, now).build();
		}
		ListItem[] items = new ListItem[rows.size()];
		rows.copyInto(items);
		showTabs(items);
	}

	/**
	 * Whether the stopovers of the given section are shown.
	 */
	static boolean isStopSelected(ConnectionDetailPage page, int stopIndex) {
		// stopIndex must be a section index, 0 to journey.getSize() - 1.
		return page.stopoverSelected[stopIndex];
	}

	/**
	 * Adds a departure or arrival row, its line running from the colour of the section before to
	 * that of its own section.
	 */
	static void addDetailRow(ConnectionDetailPage page, TrainLineItem item, Vector rows, int previousStyle, int style) {
		item.setColors(previousStyle, style);
		item.setBackgroundRes(page.listStyle);
		rows.addElement(item);
	}

	/**
	 * Text added to the description of a departure or arrival row; the rows need none.
	 */
	String updateCurrentLayout() {
		return "";
	}

	/**
	 * Takes the stopovers shown before the realtime reload over to this page. Returns true when the
	 * page takes over the rest of the flow; it never needs to, so the overview shows it.
	 */
	boolean reloadRealtime(ConnectionOverview overview, HttpRequestTask monitor, boolean[] selectedFlags) {
		if (selectedFlags != null) {
			// Copies up to the shorter length: extra flags are dropped, and sections without a
			// flag keep their state.
			for (int i = 0; i < selectedFlags.length && i < stopoverSelected.length; i++) {
				stopoverSelected[i] = selectedFlags[i];
			}
			// The rows are rebuilt only when flags were given.
			buildRows();
		}
		return false;
	}

	@Override
	public void onCommand(Command command, TalnolorFragment page) {
		// Read before dispatch; a section row's tag is its section index as an Integer.
		ListItem row = getCurrentTab();
		if (command == backCommand) {
			// parent may be null here when the page was opened without an overview.
			talnolorContext.getTalnolorApp().navigateInCurrentStack(parent, null, 9);
		} else if ((command == stopoverOnCommand || command == stopoverOffCommand)
				&& row != null && row.getTag() instanceof Integer) {
			int stopIndex = ((Integer) row.getTag()).intValue();
			stopoverSelected[stopIndex] = command == stopoverOnCommand;
			buildRows();
		} else if (command == showMapCommand || command == showRouteCommand) {
			boolean whole = command == showRouteCommand;
			// Without a section row, the map of a single section falls back to section 0.
			int stopIndex = row != null && row.getTag() instanceof Integer ? ((Integer) row.getTag()).intValue() : 0;
			BasePage mapPage = BasePage.create(talnolorContext, this);
			// The whole route passes -1 in place of a section index.
			mapPage.showJourneyDetails(connections, journey, new HttpRequestTask(talnolorContext), whole ? -1 : stopIndex, !whole, whole, false);
			talnolorContext.getTalnolorApp().navigateInCurrentStack(mapPage, this, 7);
		} else if (command == earlierCommand) {
			step(false);
		} else if (command == laterCommand) {
			step(true);
		} else if (command == pushCommand) {
			openPushSubscription();
		}
	}

	// Opens the push alert of this connection: its subscription when there is one, else the form
	// that subscribes, with the request for the connection's departure and its service days text.
	private void openPushSubscription() {
		// An existing subscription is found through the signature of the connection.
		String id = PushSubscriptionScreen.findIdByChecksum(talnolorContext, journey.getSignature());
		if (id != null) {
			// The stored id must be a decimal number; Integer.parseInt throws
			// NumberFormatException otherwise.
			PushSubscriptionScreen.startEventTask(talnolorContext, Integer.parseInt(id), this);
			return;
		}
		// A new request built from the settings bytes, so setting its time changes this request
		// only.
		ConnectionRequest request = new ConnectionRequest(connections.getSettings().toBytes());
		// Departure time of the first section on the connection's day.
		request.setRequestTime(TalnolorDateTime.fromDateAndHhmm(journey.getDayOffset(), journey.getTimeMinutes(0)));
		talnolorContext.getTalnolorApp().navigateInCurrentStack(new PushSubscriptionScreen2(talnolorContext,
				PushSubscriptionScreen2.buildSubscriptionJson(talnolorContext, journey), journey.getSignature(),
				journey.getDescription(), request, this), this, 7);
	}

	// Opens the neighbouring connection, loading more connections through the overview first
	// when this one is the first or last loaded.
	private void step(boolean forward) {
		int idx = -1;
		// No break: with several equal signatures the last index wins.
		for (int i = 0; i < connections.getRouteCount(); i++) {
			if (connections.getRouteAt(i).getSignature().equals(journey.getSignature())) {
				idx = i;
			}
		}
		// The connection is no longer in the result: nothing happens.
		if (idx == -1) {
			return;
		}
		NeighbourStep step = new NeighbourStep(this, forward, parent);
		// Registered with the overview before any load starts, also when the neighbour is already
		// there and onLoaded runs at once.
		parent.addViewLifecycle(step);
		int next = forward ? idx + 1 : idx - 1;
		// The neighbour is already loaded, so no request is needed.
		if (next >= 0 && next < connections.getRouteCount()) {
			step.onLoaded();
		} else if (forward) {
			parent.loadLater(this, connections.getCurrentName());
		} else {
			parent.loadEarlier(this, connections.getCurrentName());
		}
	}
}
