package de.talnolor.framework;

/**
 * enqueue runs the navigation steps one at a time: a step requested from another thread waits
 * until the running one has finished, a step requested by the running step itself runs at once.
 * execute runs a task on a background thread of its own.
 */
public class TaskQueue {

	/**
	 * Java monitors are reentrant: a nested enqueue from the running task gets the lock at once,
	 * while other threads block until it is released.
	 */
	public synchronized void enqueue(final Runnable task) {
		task.run();
	}

	/**
	 * @param name Name des Threads
	 */
	public void execute(final String name, final Runnable task) {
		// A new thread per call, so tasks given here run in no set order.
		new Thread(task, name).start();
	}
}
