/*
 * Runs on the Timer's thread after the delay, filtering only when the text reaches the threshold,
 * then cancels its timer.
 */
package de.talnolor.android;

import java.util.TimerTask;

class FilterTask extends TimerTask {

    final DelayedAutoCompleteTextView view;

    FilterTask(DelayedAutoCompleteTextView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if(view.getText().length() >= view.getThreshold()){
            view.performFiltering(view.getText(), 0);
        }
        view.timer.cancel();
    }
}
