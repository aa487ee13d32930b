/*
 * Fetches one train's route from the configured LIVEMAP_ROUTE_URL, with {trainid} replaced by the
 * train id and the language applied, and parses the reply into a LiveMapRoute. It stores that
 * route on the screen as the pursued route, appends it to the screen's route list, then hands the
 * map update to ShowRouteTask on the UI thread.
 */
package de.talnolor.android.livemap2;

import de.talnolor.android.livemap.TrainInfo;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.main.ConfigResolver;
import de.talnolor.main.TalnolorUtils;

import org.json.JSONTokener;

class LoadRouteTask implements Runnable {
	final LiveMapScreen owner;
	final TrainInfo train;
	
	LoadRouteTask(LiveMapScreen liveMapScreen, TrainInfo train) {
		this.owner = liveMapScreen;
		this.train = train;
	}

	public void run() {
		// Any exception ends the run silently; if it comes before the route is built, the screen's
		// state is unchanged.
		if(train != null) try {
			String url = owner.talnolorContext.getController().getConfig("LIVEMAP_ROUTE_URL").replace("{trainid}", train.getId());
			HttpRequestTask fetch = new HttpRequestTask(owner.talnolorContext);
			byte[] payload = fetch.fetch(ConfigResolver.applyLanguage(owner.talnolorContext, url));
			JSONTokener tokener = new JSONTokener(TalnolorUtils.bytesToString(payload));
			owner.pursuedRoute = new LiveMapRoute(tokener, owner.talnolorContext);
			owner.routes.add(owner.pursuedRoute);
			if(owner.mapController != null) owner.mapController.setTouchEnabled(true);
			owner.talnolorContext.getTalnolorApp().runOnUiThread(new ShowRouteTask(this));
		} catch(Exception e) { }
	}
}
