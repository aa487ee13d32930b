/*
 * Drives the station flyout on the map: it builds the view, reacts to taps, and turns each tap
 * into a numbered action that follows a station lookup. The start, destination, favourite and more
 * taps set action to 1–4 and pass this object to the map screen's progress dialog. When run is
 * invoked, it resolves currentStation, searches for the stop and hands the first hit with the
 * saved action to onStationSelected. Action 0 loads departures into a DepartureRowAdapter that
 * DepartureRowsLoader fills, while expanded and updateIcons switch the list and its toggle icons.
 */
package de.talnolor.framework;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.android.livemap2.ItemProvider;
import de.talnolor.android.livemap2.LiveMapScreen;
import de.talnolor.android.livemap.TrainProvider;
import de.talnolor.main.CancellableRequest;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.ConnectionRequestTask;
import de.talnolor.main.FeedCallback;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TalnolorException;
import de.talnolor.main.JourneyResponseHandler;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationInfoScreen;
import de.talnolor.main.MessageException;
import de.talnolor.main.NavigateCommand;
import de.talnolor.main.RequestFormScreen;
import de.talnolor.main.RouteSet;
import de.talnolor.main.StationSelectListener;
import de.talnolor.main.StopCache;

public class StationFlyout extends TalnolorFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ItemProvider, StationSelectListener,
        FeedCallback, Runnable {

    protected View positionView;
    ViewGroup flyoutView;
    ImageView startIcon;
    ImageView targetIcon;
    protected ImageView favoriteIcon;
    protected View moreView;
    ImageView showDeparturesIcon;
    ImageView hideDeparturesIcon;
    ListView departureList;
    DepartureRowAdapter departureAdapter;
    TextView nameText;
    
    /**
     * Whether the departure list is shown; toggled by taps and set by DepartureRowsLoader after
     * loading.
     */
    boolean expanded = false;
	/**
	 * station is the location the flyout opened with and the one selectStop targets.
	 * currentStation starts equal to it and is replaced by resolved or selected locations.
	 */
	Location2 station, currentStation;
	public LiveMapScreen requester;
	/**
	 * Passed to location resolution and used as the navigation target of error dialogs in run.
	 */
	private TalnolorFragment parent;
	/**
	 * The code set by the last trigger (0 departures, 1 start, 2 destination, 3 favourite, 4
	 * more); run passes it on to onStationSelected.
	 */
	private int action;
	/**
	 * Handle from showProgressDialog; run checks its cancel flag and takes its connection, and
	 * getConnection needs it to be non-null.
	 */
	private CancellableRequest request;

	public StationFlyout(AppContext talnolorContext, Location2 station, LiveMapScreen requester, TalnolorFragment parent){
		super(talnolorContext);
		this.station = station;
		currentStation = station;
		// While AppHelper.busy is set, the app's map fragment replaces the passed requester.
		this.requester = AppHelper.busy ? talnolorContext.getTalnolorApp().getMapFragment() : requester;
		this.parent = parent;
		// Blocks until the views exist, because nameText and the icons are used below.
		initViews();
		if(this.requester != null && this.station != null){
			// A type 1 station without on-demand loading starts loading departures at once as
			// action 0; otherwise the station is only selected on the map.
			if(this.station.getType() == 1 && !talnolorContext.getController().loadsDeparturesOnDemand()){
				action = 0;
				request = this.requester.showProgressDialog(Texts.getText("FOOTP_LOAD"), this);
			}else{
				talnolorContext.getTalnolorApp().runOnUiThread(new StationPositionRunnable(this));
			}
		}
		if(this.station.getType() == 1 && talnolorContext.getController().loadsDeparturesOnDemand()){
			 // With expanded still false, this hides the list, shows hideDeparturesIcon and hides
			 // showDeparturesIcon.
			 updateIcons();
		}
		nameText.setText(this.station.getName());
	}
	
	private void initViews(){
		talnolorContext.getTalnolorApp().runOnUiThreadAndWait(new FlyoutViewInflater(this));
	}

	final void updateFavoriteIcon(){
		talnolorContext.getTalnolorApp().runOnUiThread(new FavoriteIconUpdater(this));
	}

	protected void updateIcons(){
		updateDepartureList(expanded);
		hideDeparturesIcon.setVisibility(expanded ? View.GONE : View.VISIBLE);
		showDeparturesIcon.setVisibility(expanded ? View.VISIBLE : View.GONE);
	}

	protected void updateDepartureList(boolean show){
		// Expanding with no adapter yet under on-demand loading starts an action 0 load instead,
		// and the list stays as it was until DepartureRowsLoader calls updateIcons again.
		if(expanded && departureAdapter == null && talnolorContext.getController().loadsDeparturesOnDemand()){
			action = 0;
	        request = requester.showProgressDialog(Texts.getText("FOOTP_LOAD"), this);
		} else {
			departureList.setVisibility(expanded ? View.VISIBLE : View.GONE);
		}
	}


	@Override
	public View getContentView(){
		return flyoutView;
	}

	@Override
	public void onShowContent(){
		super.onShowContent();
		updateFavoriteIcon();
	}


	@Override
	public void onChildAttached(TalnolorFragment fragment){
		// The flyout ignores its own attachment; the favourite icon is refreshed whenever another
		// fragment attaches.
		if(fragment != this){
		    super.onChildAttached(fragment);
		    updateFavoriteIcon();
		}
	}


	@Override
	public void onClick(View view){
		if(view == positionView && requester != null){
			// This selects the original station, not currentStation.
			requester.selectStop(station);
		}else if(view == startIcon){
			// action is set before the dialog opens because run reads it later.
			action = 1;
	        request = requester.showProgressDialog(Texts.getText("FOOTP_LOAD"), this);
		}else if(view == targetIcon){
			action = 2;
	        request = requester.showProgressDialog(Texts.getText("FOOTP_LOAD"), this);
		}else if(view == favoriteIcon){
			action = 3;
	        request = requester.showProgressDialog(Texts.getText("FOOTP_LOAD"), this);
		}else if(view == moreView){
			action = 4;
	        request = requester.showProgressDialog(Texts.getText("FOOTP_LOAD"), this);
		}else if(
			(view.getId() == R.id.haf_map_station_show_departures
			|| view.getId() == R.id.haf_map_station_hide_departures
			|| view.getId() == R.id.haf_map_station)
			&& canShowDepartures()){
			// The list is toggled only when canShowDepartures allows it.
			expanded = !(expanded);
			updateIcons();
		}
	}

	protected boolean canShowDepartures(){
		// True for a type 1 station under on-demand loading, or when the adapter already holds at
		// least one row.
		return (getItem().getType() == 1 && talnolorContext.getController().loadsDeparturesOnDemand()) ||
				(departureAdapter != null && !departureAdapter.isEmpty());
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
		showDepartureBoard(true);
	}

    void showDepartureBoard(boolean push) {
        // Only a row tap (push true) saves currentStation to StopCache first.
        if (push) {
        	StopCache.saveStation(talnolorContext, currentStation);
        }
		// Either the provider's own departure request is searched directly, or a ConnectionRequest
		// for now is applied to a new RequestFormScreen, which is shown and receives the search
		// results.
		if(talnolorContext.getController().useProviderDepartureBoard()){
			ConnectionRequestTask.startConnectionSearch(talnolorContext, TrainProvider.getInstance(talnolorContext).getDepartureRequest(currentStation), null, null, "departure");
		}else{
			ConnectionRequest request = new ConnectionRequest(currentStation, "", new TalnolorDateTime());
			RequestFormScreen form = new RequestFormScreen(talnolorContext, null);
			request.setRequestTime(new TalnolorDateTime());
			form.applyRequest(request);
			talnolorContext.getTalnolorApp().navigateTo(form, null, "departure", 12);
			ConnectionRequestTask.startConnectionSearch(talnolorContext, request, form, null, "departure");
		}
    }


	@Override
	public void onStationSelected(Location2 selected, int action) {
		// currentStation is replaced first so that getItem and later actions see the selection.
		currentStation = selected;
		if(action == 0){
			updateFavoriteIcon();
			talnolorContext.getTalnolorApp().runOnUiThread(new ShowDeparturesRunnable(this));
			ConnectionRequest request = new ConnectionRequest(selected, "", new TalnolorDateTime());
		    JourneyResponseHandler handler = new JourneyResponseHandler(talnolorContext, request);
		    // This object serves as the feed callback, and the returned routes feed both the
		    // adapter's realtime lookup and the loader.
		    RouteSet routes = handler.startRequest(this);
		    departureAdapter = new DepartureRowAdapter(this, talnolorContext.getContext(),
		    		routes,
		    		R.layout.haf_map_flyout_departure_row,
		    		R.id.haf_map_flyout_row_product_name);
		    talnolorContext.getTalnolorApp().runOnUiThread(new DepartureRowsLoader(this, routes));
		}else if(action == 1){
			// Only stations with a serialized form and both coordinates non-zero are cached; an
			// originX of 0 skips saving.
			if(selected.getSerialized() != null && selected.getOriginX() != 0 && selected.getOriginY() != 0){
				StopCache.saveStation(talnolorContext, selected);
			}
			ConnectionRequestScreen form = new ConnectionRequestScreen(talnolorContext);
			// A start request passes 3 to the form, while a destination request passes 4.
			form.onStationSelected(selected, 3);
			talnolorContext.getTalnolorApp().pushFragment(form, null, "connection", 12);
		}else if(action == 2){
			if(selected.getSerialized() != null && selected.getOriginX() != 0 && selected.getOriginY() != 0){
				StopCache.saveStation(talnolorContext, selected);
			}
			ConnectionRequestScreen form = new ConnectionRequestScreen(talnolorContext);
			form.onStationSelected(selected, 4);
			talnolorContext.getTalnolorApp().pushFragment(form, null, "connection", 12);
		}else if(action == 3){
			talnolorContext.getTalnolorApp().runOnUiThread(new FavoriteToggleRunnable(this, selected));
		}else if(action == 4){
			boolean stboardOnly = "1".equals(talnolorContext.getController().getConfig("STATION_FLYOUT_MORE_ONLY_STBOARD"));
			if(stboardOnly){
				showDepartureBoard(false);
			}else{
				// While AppHelper.busy is set, GPS_NEAR is always offered, ANAB_TITLE1 only for
				// type 1, and LINFO_NAVIGATION except for type 98; a type 98 station gets only
				// GPS_NEAR. Otherwise the location info screen opens.
				if(AppHelper.busy){
					Vector options = new Vector();
					options.add(Texts.getText("GPS_NEAR"));
					if(selected.getType() == 1){
						options.add(Texts.getText("ANAB_TITLE1"));
					}
					if(selected.getType() != 98){
						options.add(Texts.getText("LINFO_NAVIGATION"));
					}
					// The listener receives the same array, since it matches choices by label.
					String[] items = (String[]) options.toArray(new String[options.size()]);
	    			AlertDialog.Builder builder = new AlertDialog.Builder(talnolorContext.getTalnolorApp());
	    			builder.setTitle(Texts.getText("MENU_EXT")).setItems(items, new FlyoutMenuClickListener(this, items, selected));
	    			talnolorContext.getTalnolorApp().runOnUiThread(new ShowMenuDialogRunnable(this, builder));
				}else{
					LocationInfoScreen.showLocationWithTitle(talnolorContext, selected, null, "location", 12);
				}
			}
		}
	}


	@Override
	public void run() {
		// A non-null result replaces currentStation; a null result or a cancelled request ends run
		// without any message.
		Location2 resolved = AppHelper.resolveLocationWithDefault(talnolorContext, currentStation, parent, this, action);
		if(resolved != null){
			currentStation = resolved;
		}
		if(resolved == null || request.isCancelled()){
			return;
		}
		Vector stops;
		try {
			HttpRequestTask connection = request.getConnection();
			stops = de.talnolor.main.ConnectionSearch.search(talnolorContext, connection, currentStation);
		} catch (TalnolorException e) {
			if(!request.isCancelled()){
				// The error dialog is shown only if the request was not cancelled in the meantime,
				// and its command navigates to parent.
				talnolorContext.getTalnolorApp().dispatchAction(e.createErrorDialog(talnolorContext, new NavigateCommand(talnolorContext, parent, parent, 9), 0));
			}
			return;
		} catch (MessageException e) {
			if(request.isCancelled()){
				return;
			}
			// A message equal to MarketUpdateHandler.marketId prompts for an update; any other
			// message error is treated as an empty result and reaches the no-result path.
			if(MarketUpdateHandler.marketId.equals(e.getErrorText())){
				MarketUpdateHandler.askForUpdate(talnolorContext, new NavigateCommand(talnolorContext, parent, parent, 9), 0);
				return;
			}
			stops = new Vector();
		}

		if(!request.isCancelled()){
			// An empty result selects the original station; otherwise the first stop is handled
			// with the saved action.
			if(stops.isEmpty()){
				talnolorContext.getTalnolorApp().runOnUiThread(new ShowNoResultRunnable(this));
				return;
			}
			this.onStationSelected((Location2)stops.firstElement(), action);
		}
	}


	@Override
	public void setStatusText(String text) {

	}


	@Override
	public boolean isCancelled() {
		return false;
	}


	@Override
	public HttpRequestTask getConnection() {
		// This delegates to the progress request.
		return request.getConnection();
	}


	@Override
	public void onStatus(int max, String text) {
	}


	@Override
	public void onError(TalnolorException hex) {
	}


	@Override
	public void onData(byte[] data) {
	}


	@Override
	public Location2 getItem() {
		return currentStation;
	}
}
