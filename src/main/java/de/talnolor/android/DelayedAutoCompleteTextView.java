/*
 * An auto-complete field whose built-in per-keystroke filtering is switched off. The text watcher
 * attached in the constructor starts filtering instead, and onFilterComplete decides whether the
 * suggestion list is shown. updateFilterState can switch suggestions off and replays the last
 * result count.
 */
package de.talnolor.android;

import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;

import java.util.Timer;

public class DelayedAutoCompleteTextView extends AutoCompleteTextView {
    protected long delayMillis = 500;
    boolean filterEnabled = true;
    private TextWatcher textWatcher;
    Timer timer;
    private int lastFilterCount;

    public DelayedAutoCompleteTextView(Context context) {
        super(context);
        textWatcher = new DelayedTextWatcher(this);
        addTextChangedListener(textWatcher);
    }

    @Override
    public boolean enoughToFilter() {
        // Always false, so the base class never starts filtering on its own.
        return false;
    }

    /** Opened to FilterTask, which filters when the typing pause is over. */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering(text, keyCode);
    }

    @Override
    public void onFilterComplete(int count) {
        // Nothing is shown or dismissed while the window is gone.
        if (this.getWindowVisibility() == View.GONE)
            return;
        if (filterEnabled && count > 0) {
            if (hasFocus() && hasWindowFocus())
                showDropDown();
        } else {
            dismissDropDown();
        }
        // memorize last list size for reset
        lastFilterCount = count;
    }

    // filtering is disabled only when both states are 2; otherwise filtering runs again
    public void updateFilterState(int validState, int completeState) {
        // For example, (2,2) disables filtering, and the replayed count dismisses the list. (2,1)
        // enables it, replays the count and reruns the watcher on the current text.
        filterEnabled = !(validState == 2 && completeState == 2);
        onFilterComplete(lastFilterCount);

        if (filterEnabled) {
            textWatcher.afterTextChanged(getText());
        }
    }
}
