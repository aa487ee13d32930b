/*
 * Once a cancelled search completes, it starts a new RemoteSearchTask for the adapter's current
 * query on a fresh thread and stores it in remoteTask.
 */
package de.talnolor.android;

class RestartSearchCallback implements SearchCallback {
	final LocationResultAdapter owner;
	final boolean restart;

	RestartSearchCallback(LocationResultAdapter owner, boolean restart) {
		this.owner = owner;
		this.restart = restart;
	}

	public void onComplete() {
		owner.remoteTask = new RemoteSearchTask(owner, owner.searchQuery, restart);
		Thread thread = new Thread(owner.remoteTask);
		thread.start();
	}
}
