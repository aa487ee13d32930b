/*
 * Focus listener that InputField installs on type 7 inputs. On focus gain it selects the item in a
 * ConnectionRequestScreen callback and forces the soft keyboard open, unless skipFocus asks to
 * skip that once. It then opens the station finder through setEnabledState.
 */
package de.talnolor.framework;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.talnolor.main.ConnectionRequestScreen;

class InputFocusListener implements View.OnFocusChangeListener {
    final InputField inputField;

    InputFocusListener(InputField inputField) {
        this.inputField = inputField;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            if (this.inputField.callback instanceof ConnectionRequestScreen) {
                ((ConnectionRequestScreen)this.inputField.callback).selectTabItem(this.inputField);
            }
            if (!this.inputField.skipFocus) {
                InputMethodManager inputMethodManager = (InputMethodManager)this.inputField.host.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    // The keyboard is hidden first so that the toggle afterwards opens it rather
                    // than closing it.
                    inputMethodManager.hideSoftInputFromWindow(this.inputField.textView.getWindowToken(), 0);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            } else {
                // The skip covers a single focus gain only.
                this.inputField.skipFocus = false;
            }
            this.inputField.setEnabledState(true);
        }
    }
}
