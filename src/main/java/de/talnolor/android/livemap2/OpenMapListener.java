/*
 * On click, pops the app back to its root if the screen is active, then in every case asks it to
 * open the main stack later.
 */
package de.talnolor.android.livemap2;

import android.view.View;

class OpenMapListener implements View.OnClickListener {
	final LiveMapScreen owner;

	OpenMapListener(LiveMapScreen parent) {
		this.owner = parent;
	}

	@Override
	public void onClick(View v) {
		if(owner.isActive()) {
			owner.talnolorContext.getTalnolorApp().getTalnolorApp().popToRoot();
		}
		owner.talnolorContext.getTalnolorApp().openStackLater(owner.talnolorContext.getTalnolorApp().getMainStackName());
	}
}
