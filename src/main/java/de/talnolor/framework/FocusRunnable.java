/*
 * Runs on the UI thread after a station is chosen. It either moves focus to the next edit field,
 * or hides the soft keyboard and takes focus away from the input field.
 */
package de.talnolor.framework;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class FocusRunnable implements Runnable {
    final View view;
    final InputField inputField;

    FocusRunnable(InputField inputField, View view) {
        this.inputField = inputField;
        this.view = view;
    }

    @Override
    public void run() {
        // Focus only moves on when a next EditText was found and the field's focusNext flag is
        // set. In every other case the keyboard path below runs.
        if (this.view != null && this.inputField.focusNext)
            this.view.requestFocus();
        else {
            InputMethodManager inputMethodManager = (InputMethodManager)this.inputField.host.getTalnolorApp().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(this.inputField.container.getWindowToken(), 2);
            this.inputField.textView.clearFocus();
            // While AppHelper.busy is set, the map fragment is made active again for an
            // InputScreen callback whose m() returns false.
            if (AppHelper.busy && !this.inputField.callback.m() && this.inputField.callback instanceof InputScreen)
                this.inputField.host.getTalnolorApp().getMapFragment().setActive(true);
        }
    }
}
