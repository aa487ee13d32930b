package de.talnolor.framework;

class BackgroundUpdater implements Runnable {
    final TrainLineItem holder;

    /**
     * @param holder The item to be updated.
     */
    BackgroundUpdater(final TrainLineItem holder) {
        this.holder = holder;
    }

    /**
     * Update the layout view of the item according to the current background.
     */
    @Override
    public void run() {
        // A background of 0 means none is set. In that case, or while no layout exists yet, the
        // current background stays.
        if (holder.innerLayout != null && holder.background != 0) {
            holder.innerLayout.setBackgroundResource(holder.background);
        }
    }
}
