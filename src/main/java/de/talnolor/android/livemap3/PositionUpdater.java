/*
 * Runnable that runs the overlay's refresh-scheduling loop on the position thread that start()
 * creates.
 */
package de.talnolor.android.livemap3;

class PositionUpdater implements Runnable
{
    final TrainOverlay owner;

    PositionUpdater(TrainOverlay run)
    {
        owner = run;
    }

    public void run()
    {
        owner.runPositionLoop();
    }
}
