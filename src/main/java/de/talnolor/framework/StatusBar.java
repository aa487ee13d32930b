package de.talnolor.framework;

import de.talnolor.main.CancellableRequest;

/**
 * Progress of a background request shown without a dialog (tablet layout): the status text is
 * shown as a short message while the task runs on a worker thread with a connection of its own.
 */
public class StatusBar implements CancellableRequest {

	private final TalnolorBaseApp app;

	private HttpRequestTask connection;

	StatusBar(TalnolorBaseApp app) {
		this.app = app;
	}

	/**
	 * Starts task on a worker thread; it reads the connection through the returned request.
	 */
	public CancellableRequest startProgress(String text, Runnable task) {
		// Each start replaces the connection, so stopProgress and isCancelled see only the latest
		// one.
		connection = new HttpRequestTask(app);
		setStatusText(text);
		new Thread(task).start();
		return this;
	}

	/**
	 * @param cancel true bricht die laufende Anfrage ab
	 */
	public void stopProgress(boolean cancel, boolean keepText, boolean animate) {
		if (cancel && connection != null) {
			connection.cancel();
		}
	}

	@Override
	public void setStatusText(String text) {
		app.postMessage(text, false);
	}

	@Override
	public boolean isCancelled() {
		// False before any start, when there is no connection yet.
		return connection != null && connection.isCancelled();
	}

	@Override
	public HttpRequestTask getConnection() {
		return connection;
	}
}
