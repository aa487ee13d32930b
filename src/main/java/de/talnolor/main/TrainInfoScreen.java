package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.WaitDialog;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Vector;

/**
 * A tabbed list showing one train's stops. It can also show a prompt to search for a train when
 * none is set.
 */
public class TrainInfoScreen extends TabbedScreen implements ActionListener
{
	/** The most recently created TrainInfoScreen. */
	private static TrainInfoScreen instance = null;

	/** The running train info request, if any. */
	CancellableRequest request;

	/**
	 * This command performs a refresh of the stops.
	 */
	private Command refreshCommand = new Command(Texts.getText("CMD_ECHTINF"), Command.DEFAULT_TYPE, 1);

	/**
	 * This command navigates to the connection search.
	 */
	private Command titleCommand2 = new Command(Texts.getText("CR_TITEL"), Command.DEFAULT_TYPE, 2);

	/**
	 * Flag taken from the last train info request; adds a further button to the list when set.
	 */
	boolean trainStopsChanged = false;

	/** The screen to return to when pressing the back key */
	private TalnolorFragment listener;

	/**
	 * Holds the JourneySections shown in this train info screen.
	 */
	JourneySections stopList;

	/**
	 * Holds the complete routeSet of the associated train info screen.
	 */
	RouteSet trainData;

	/**
	 * Holds the selected index of the associated route of the train info screen.
	 */
	int selectedIndex;

	/**
	 * Creates the train info screen.
	 *
	 * @param c
	 * @param trainData the train route to show
	 * @param stopList the journey sections to show
	 * @param selectedIndex the index of the train route to show
	 * @param listener the screen to return to
	 */
	public TrainInfoScreen(AppContext c, RouteSet trainData, JourneySections stopList, int selectedIndex, TalnolorFragment listener)
	{
		super(c);
		this.listener = listener;
		this.stopList = stopList;
		this.trainData = trainData;
		this.selectedIndex = selectedIndex;

		addMenuItem(okCommand);
		addMenuItem(backCommand);
		addMenuItem(titleCommand2);

		setMenuListener(this);

		AppHelper.applyIcon(titleCommand2, new CachedImage(c, "haf_menu_planner_inactive"));
		AppHelper.applyIcon(refreshCommand, new CachedImage(c, "haf_action_refresh"));

		// keep the latest instance
		instance = this;
	}

	/**
	 * Creates the train info screen without a train.
	 *
	 * @param c
	 */
	public TrainInfoScreen(AppContext c, TalnolorFragment listener)
	{
		this(c, null, null, 0, listener);
	}

	/** Checks whether all data are provided in order to show the selected train. */
	public boolean updateCurrentLayout()
	{
		// Both the route set and the sections must be present. Otherwise the no-train prompt is
		// shown.
		return trainData != null && stopList != null;
	}

	/** Returns the most recently created instance. */
	public static TrainInfoScreen getInstance()
	{
		return instance;
	}

	/**
	 * Updates the menu items of this vector based screen.
	 */
	synchronized final void refreshItems()
	{
		// synchronized because the request thread calls this method as well as the UI.
		showTabs(updateCurrentLayout() ? createTrainMenu() : createNoTrainMenu());
	}

	/**
	 * Creates the menu items of this screen to guide the
	 * user to go and find a train to show.
	 */
	private ListItem[] createNoTrainMenu()
	{
		// Refresh needs a train, so the command is removed here and added again in
		// createTrainMenu.
		removeMenuItem(refreshCommand);

		Vector vector = new Vector();

		// Link to train search.
		ListItem item = new ListItem(talnolorContext, Texts.getText("MY_TRAIN_NO_TRAIN_SELECTED"));
		item.setIcon(new CachedImage(talnolorContext, "haf_menu_trainsearch_inactive"));
		item.setStyle("TA_INFOBOX");
		item.setSelection("to_ts");
		vector.add(item);

		ListItem[] items = new ListItem[vector.size()];
		vector.copyInto(items);
		return items;
	}

	/**
	 * Creates the menu items of this vector based screen.
	 */
	private ListItem[] createTrainMenu()
	{
		addMenuItem(refreshCommand);

		TrainInfoBuilder trainInfoBuilder = new TrainInfoBuilder(talnolorContext, trainData, stopList, selectedIndex);

		trainInfoBuilder.showInfoBox("no select", false, null);
		trainInfoBuilder.addSeparatorRow();

		trainInfoBuilder.addOfflineHint();

		trainInfoBuilder.addFavoriteLegend();

		// The property value "1" makes the stop rows non-clickable.
		trainInfoBuilder.addGroupDetails("1".equals(talnolorContext.getController().getConfig("TRAININFO_STOPS_NOT_CLICKABLE")));
		if(trainStopsChanged)
		{
			trainInfoBuilder.addCancelStopButton();
		}

		trainInfoBuilder.addRunsSeparator();

		trainInfoBuilder.addHintRow();

		trainInfoBuilder.addNoRealtimeHint();

		trainInfoBuilder.addNoGuaranteeHint();

		return trainInfoBuilder.getItems();
	}

	/**
	 * @see de.talnolor.framework.ActionListener#onCommand(Command, TalnolorFragment)
	 */
	@Override
	public void onCommand(Command command, TalnolorFragment listener)
	{
		if(command == backCommand)
		{
			talnolorContext.getTalnolorApp().navigateInCurrentStack(this.listener, this, 9);
		}
		else if(command == refreshCommand)
		{
			startRequest();
		}
		else if(command == titleCommand2)
		{
			talnolorContext.getTalnolorApp().navigateTo(new ConnectionRequestScreen(talnolorContext), null, "connection", 12);
		}
		else if (command == okCommand)
		{
			ListItem item = getCurrentTab();

			// "to_ts" marks the only row of the no-train prompt.
			if (item.getSelection() != null && item.getSelection().equals("to_ts"))
			{
				talnolorContext.getTalnolorApp().openStackLater("trainsearch");
			}
			else if (TrainInfoBuilder.isTrackRow(item))
			{
				// Display detail information upon stop.
				openStopDetails(item);
			}
		}
	}

	/** Displays the details of the selected train stop. */
	private void openStopDetails(ListItem item)
	{
		// The tag is a Vector. Slots 0, 1, 4 and 5 hold the station key, the route index and the
		// stop index range.
		String trainNum = (String) ((Vector) item.getTag()).elementAt(0);
		int selectedIndex = ((Integer) ((Vector) item.getTag()).elementAt(1)).intValue();
		int _train_stop_index_begin = ((Integer) ((Vector) item.getTag()).elementAt(4)).intValue();
		int _train_stop_index_end = ((Integer) ((Vector) item.getTag()).elementAt(5)).intValue();

		Location2 loc = StopCache.getStation(talnolorContext, trainNum);
		if (loc == null)
		{
			// Stations not in the cache get a minimal location of type 1.
			loc = new Location2(trainNum);
			loc.setType(1);
		}

		// Show this location's infos for this train's station.
		LocationInfoScreen.showLocationForTimetable(talnolorContext, loc, item.getDefaultText(), selectedIndex, this, stopList, _train_stop_index_begin, _train_stop_index_end);
	}

	/**
	 * Called when this screen is shown.
	 */
	@Override
	public void onShowContent()
	{
		super.onShowContent();
		refreshItems();
		selectCurrentTrain();
	}

	/**
	 * Selects the first stop that the train is passing or has not yet passed, so the view opens at
	 * the train's current position.
	 */
	private void selectCurrentTrain() {
		TalnolorDateTime now = new TalnolorDateTime();
		for (int i=0;i<getTabCount();i++) {
			ListItem li = getTab(i);
			if (TrainInfoBuilder.isTrackRow(li)) {
				PassState ps = TrainInfoBuilder.getPassState(li, now);
				if (ps == PassState.PASSING || ps == PassState.NOT_YET_PASSED) {
					setSelectedTab(i, true);
					return;
				}
			}
		}
	}

	private void startRequest()
	{
		if (updateCurrentLayout()) {
			// A live refresh leaves offline mode.
			SettingsScreen.setOfflineMode(talnolorContext, false);
			// start the train info request
			final TrainInfoRequestHandler requestHandler = new TrainInfoRequestHandler(this);
			request = new WaitDialog(talnolorContext, Texts.getText("CMD_ECHTINF"), requestHandler, requestHandler, 0);
			talnolorContext.getTalnolorApp().dispatchAction((WaitDialog)request);
		}
	}
}
