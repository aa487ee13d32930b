/*
 * Runnable that runs the overlay's train-fetching loop on the data thread that start() creates.
 */
package de.talnolor.android.livemap3;

class DataUpdater implements Runnable
{
    final TrainOverlay owner;

    DataUpdater(TrainOverlay run)
    {
        owner = run;
    }

    public void run()
    {
        owner.runDataLoop();
    }
}
