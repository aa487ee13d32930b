/*
 * Closes the owning TabbedScreen's fly-in whenever the view this listener is attached to is
 * clicked.
 */
package de.talnolor.framework;

import android.view.View;

class BackClickForwarder implements View.OnClickListener {
	final TabbedScreen owner;
	BackClickForwarder(TabbedScreen owner){
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.hideFlyIn();
	}
}
