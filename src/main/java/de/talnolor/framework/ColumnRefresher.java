/*
 * Runnable that, when run, rebuilds the text and icon slots of its TrainLineItem's columns through
 * refreshColumns.
 */
package de.talnolor.framework;

class ColumnRefresher implements Runnable {
    final TrainLineItem owner;

    ColumnRefresher(TrainLineItem item) {
        this.owner = item;
    }

    @Override
    public void run() {
        owner.refreshColumns();
    }
}
