/*
 * Started by ThreadedTask's constructor; after a short pause it shows the task's name and launches
 * its worker and a waiting thread, unless the task was cancelled meanwhile.
 */
package de.talnolor.android.livemap2;

class DelayedStarter implements Runnable {
    final ThreadedTask owner;

    DelayedStarter(ThreadedTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // An interrupted sleep is ignored and the cancellation check still runs.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
        if (!this.owner.loader.isCancelled()) {
            this.owner.owner.showInfo(this.owner.name);
            this.owner.worker.start();
            new Thread(this.owner).start();
        }
    }
}
