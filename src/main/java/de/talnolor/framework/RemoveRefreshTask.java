/*
 * TalnolorFragment.removeMenuItem posts this to the UI thread so that the app-side call after
 * removing an item runs there.
 */
package de.talnolor.framework;

class RemoveRefreshTask implements Runnable{
	final TalnolorFragment fragment;
	
	RemoveRefreshTask(TalnolorFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		fragment.talnolorContext.getTalnolorApp().d();
	}
	
}
