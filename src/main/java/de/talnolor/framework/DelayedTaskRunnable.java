/*
 * DelayedTask posts this when onUiThread is set, so the listener receives its index on the UI
 * thread.
 */
package de.talnolor.framework;

class DelayedTaskRunnable implements Runnable {

	final DelayedTask task;

	DelayedTaskRunnable(DelayedTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.target.onValueChanged(task.index);
	}
}
