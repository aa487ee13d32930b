/*
 * Runs the owner screen's stopover request as the task and callback of its wait dialog, then
 * stores the returned routes in the screen and redraws it. Status text, cancellation and
 * connection calls all go to owner.request, which must be set before run starts.
 */
package de.talnolor.main;

import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.MarketUpdateHandler;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.Texts;

/**
 * Runs the train info request of a TrainInfoScreen and handles its callbacks.
 */
class TrainInfoRequestHandler implements PageListener, FeedCallback, Runnable {
	final TrainInfoScreen owner;

	TrainInfoRequestHandler(TrainInfoScreen owner) {
		this.owner = owner;
	}
	
	@Override
	public void onPageChanged(int aIndex) {
		owner.talnolorContext.getTalnolorApp().navigateInCurrentStack(owner, null, 9);
	}

	@Override
	public void run() {
		StopoverRequest stopoverRequest = new StopoverRequest(owner.talnolorContext, owner.trainData.getSettings(), owner.stopList, owner.selectedIndex);
		RouteSet result = stopoverRequest.buildRequest(this);
		
		// A null result or a cancelled request leaves the screen's data unchanged.
		if(result != null && !owner.request.isCancelled()) {
			owner.trainData = result;
			owner.stopList = owner.trainData.getRouteAt(0);
			// The request's own cancelled flag decides whether the menu gets the cancel-stop
			// button.
			owner.trainStopsChanged = stopoverRequest.isCancelled();
			owner.refreshItems();
			// Checked again after redrawing; only a request that is not cancelled is cleared
			// before returning to the screen.
			if(!owner.request.isCancelled()) {
				owner.request = null;
				onPageChanged(0);
			}
		}
	}

	@Override
	public void setStatusText(String status) {
		owner.request.setStatusText(status);
	}

	@Override
	public boolean isCancelled() {
		return owner.request.isCancelled();
	}

	@Override
	public HttpRequestTask getConnection() {
		return owner.request.getConnection();
	}

	@Override
	public void onData(byte[] data) {
	}

	/**
	 * Codes other than -1 and -3 are ignored.
	 */
	@Override
	public void onStatus(int errorCode, String message) {
		// -1 shows the message, -3 (a client update is required) the update prompt.
		if (errorCode == -1)
			owner.talnolorContext.getTalnolorApp().dispatchAction(new MessageDialog(owner.talnolorContext, Texts.getText("CAP_ERROR"), message, this, 0));
		else if (errorCode == -3)
			MarketUpdateHandler.askForUpdate(owner.talnolorContext, this, 0);
	}

	@Override
	public void onError(TalnolorException ue) {
		owner.talnolorContext.getTalnolorApp().dispatchAction(ue.createErrorDialog(owner.talnolorContext, this, 0));
	}
}
