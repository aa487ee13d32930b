/*
 * TalnolorFragment.clearMenuItems posts this to the UI thread so that the app-side call after the
 * menu is emptied runs there.
 */
package de.talnolor.framework;

class ClearRefreshTask implements Runnable{
	final TalnolorFragment fragment;
	
	ClearRefreshTask(TalnolorFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		fragment.talnolorContext.getTalnolorApp().d();
	}
	
}
