package de.talnolor.android;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

/**
 * TextWatcher with a timer, that waits a specific delay until the filtering is done.
 * <p>Every change of the text restarts the timer.
 */
class DelayedTextWatcher implements TextWatcher {


    final DelayedAutoCompleteTextView view;

    DelayedTextWatcher(DelayedAutoCompleteTextView view) {
        this.view = view;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        /** While a completion is being applied, we don't need to filter anything. */
        if(!view.isPerformingCompletion()){
            // Each edit cancels the pending filter, so filtering runs only once typing has paused
            // for delayMillis.
            if (view.timer != null) {
                /** if there is a old timer we stop it, since the text has changed */
                view.timer.cancel();
            }
            // With filtering disabled no new timer is started, and the cancelled one never fires.
            if(view.filterEnabled) {
                view.timer = new Timer();
                view.timer.schedule(new FilterTask(view), view.delayMillis);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        //not needed
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        //not needed
    }
}
