package de.talnolor.framework;

class IconsUpdater implements Runnable {
    final TrainLineItem holder;

    /**
     * @param holder The item to be updated.
     */
    IconsUpdater(final TrainLineItem holder) {
        this.holder = holder;
    }

    /**
     * Update the visible columns of the item.
     */
    @Override
    public void run() {
        // Wraps refreshColumns as a Runnable so it can be handed on as a task.
        holder.refreshColumns();
    }
}
