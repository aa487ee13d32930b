/*
 * TalnolorFragment.addMenuItem posts this to the UI thread after adding a visible item, so the
 * app-side call runs there.
 */
package de.talnolor.framework;

class MenuRefreshTask implements Runnable{

	final TalnolorFragment fragment;
	
	MenuRefreshTask(TalnolorFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		fragment.talnolorContext.getTalnolorApp().d();
	}
	
}
