package de.talnolor.framework;

class RunAndNotifyRunnable implements Runnable {
    final TalnolorBaseApp app;
    final Runnable task;

    /**
     * @param app The application instance on which this action should be executed.
     * @param task What has to be done?
     */
    RunAndNotifyRunnable(final TalnolorBaseApp app, final Runnable task) {
        this.app = app;
        this.task = task;
    }

    /**
     * Execute the task and notify the object monitor when done.
     */
    @Override
    public void run() {
        // The task runs first, then a waiter is woken.
        task.run();
        // notify() needs the monitor of this object, so the waiting thread must wait on this same
        // instance. Only one waiter is woken.
        synchronized (this) {
            notify();
        }
    }
}
