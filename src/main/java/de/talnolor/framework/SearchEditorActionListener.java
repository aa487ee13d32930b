/*
 * Handles the editor action of a location finder's input field: the soft keyboard is always hidden
 * first, then the typed text either goes to the station select listener or the screen's results
 * are reset. Every path returns true, so the action counts as consumed.
 */
package de.talnolor.framework;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.talnolor.main.Location2;

class SearchEditorActionListener implements TextView.OnEditorActionListener {

    final LocationFinderScreen screen;
    final de.talnolor.main.StationSelectListener listener;

    SearchEditorActionListener(LocationFinderScreen screen, de.talnolor.main.StationSelectListener listener) {
        this.screen = screen;
        this.listener = listener;
    }

    @Override
    public boolean onEditorAction(TextView inputView, int actionId, KeyEvent event) {
        InputMethodManager imm = (InputMethodManager) screen.talnolorContext.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(screen.inputField.getWindowToken(), 0);
        // Text is delivered only when the listener is also an InputField and the action came from
        // an IME button (null event) or the Enter key.
        if ((listener instanceof InputField) && (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            String value = screen.inputField.getText().toString();
            Location2 loc = null;
            // Empty text sends null instead of a location.
            if ((value != null) && (value.length() != 0)) {
                loc = new Location2(value);
                loc.setSelected(true);
            }
            listener.onStationSelected(loc, screen.requestCode);
        } else {
            screen.resetResults();
        }
        return true;
    }
}
