package de.talnolor.framework;

import java.util.LinkedList;

/**
 * enqueue runs the navigation steps one after another in the calling thread: a step requested
 * while another one runs is queued and runs right after it. execute runs a task on a background
 * thread of its own.
 */
public class TaskQueue {

	private final LinkedList<Runnable> pending = new LinkedList<Runnable>();

	// Thread, der gerade die Warteschlange abarbeitet
	private Thread runner = null;

	public void enqueue(final Runnable task) {
		synchronized (this) {
			pending.add(task);
			if (runner == Thread.currentThread()) {
				return;
			}
			while (runner != null) {
				try {
					wait();
				} catch (InterruptedException e) {
					// weiter warten
				}
			}
			runner = Thread.currentThread();
		}
		try {
			while (true) {
				Runnable next;
				synchronized (this) {
					next = pending.poll();
					if (next == null) {
						return;
					}
				}
				next.run();
			}
		} finally {
			synchronized (this) {
				runner = null;
				notifyAll();
			}
		}
	}

	/**
	 * @param name Name des Threads
	 */
	public void execute(final String name, final Runnable task) {
		new Thread(task, name).start();
	}
}
