/*
 * No-op completion callback, passed when a search is cancelled without a restart.
 */
package de.talnolor.android;

class EmptyCallback implements SearchCallback {
	final LocationResultAdapter owner;

	EmptyCallback(LocationResultAdapter owner) {
		this.owner = owner;
	}

	public void onComplete() {
	}
}
