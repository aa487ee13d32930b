/*
 * Shows the indeterminate progress indicator and disables back while StartupTask loads the root
 * menu; ProgressHideTask undoes both.
 */
package de.talnolor.framework;

class ProgressShowTask implements Runnable{

	final StartupTask parent;
	
	
	ProgressShowTask(StartupTask parent){
		this.parent = parent;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		parent.activity.setProgressBarIndeterminateVisibility(true);
		parent.activity.setBackEnabled(false);
	}
	
}
