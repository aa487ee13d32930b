/*
 * Handles a tap on an autocomplete suggestion of an InputField. It takes the Location2 from
 * whichever of three adapter kinds is attached. A selected item starts an ItemSelectionTask.
 * Otherwise the item is stored as the field's value, a StationSelectListener callback is told, and
 * a synthetic KeyEvent is fed to the field's onKey. The field is reached through the
 * InitAutoCompleteRunnable that created this listener.
 */
package de.talnolor.framework;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import de.talnolor.android.LocationResultAdapter;
import de.talnolor.android.StationDropdownAdapter;
import de.talnolor.android.StationSuggestAdapter;
import de.talnolor.main.ItemSelectionTask;
import de.talnolor.main.Location2;
import de.talnolor.main.StationSelectListener;
import de.talnolor.main.StopCache;

class SuggestionClickListener implements AdapterView.OnItemClickListener {
    final InitAutoCompleteRunnable initRunnable;

    SuggestionClickListener(InitAutoCompleteRunnable initAutoCompleteRunnable) {
        this.initRunnable = initAutoCompleteRunnable;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        StationSuggestAdapter stationSuggestAdapter = null;
        Location2 item = null;
        // With a null adapter view or any other adapter kind, item stays null and the tap is
        // ignored.
        if (adapterView != null) {
            if (adapterView.getAdapter() instanceof StationSuggestAdapter) {
                stationSuggestAdapter = (StationSuggestAdapter)adapterView.getAdapter();
                item = (Location2)stationSuggestAdapter.getItem(position);
            } else if (adapterView.getAdapter() instanceof StationDropdownAdapter) {
                StationDropdownAdapter stationDropdownAdapter = (StationDropdownAdapter)adapterView.getAdapter();
                item = stationDropdownAdapter.getJourneyAt(position);
            } else if (adapterView.getAdapter() instanceof LocationResultAdapter) {
                LocationResultAdapter adapter = (LocationResultAdapter)adapterView.getAdapter();
                // Any pending online search is cancelled before the tapped result is read.
                adapter.cancelPendingSearch();
                item = adapter.getResultAt(position);
            }
        }
        // Items with an empty name are ignored.
        if (item != null && item.getName().length() > 0) {
            // Selected items go through an ItemSelectionTask pushed on the current stack. The
            // field's default text, parsed as an integer or 0 if unparsable, is handed along.
            if (item.getSelected()) {
                int defaultTextAsInteger = 0;
                try {
                    defaultTextAsInteger = Integer.parseInt(this.initRunnable.inputField.getDefaultText());
                }
                catch (Exception exception) {
                    // empty catch block
                }
                ItemSelectionTask itemSelectionTask = new ItemSelectionTask(this.initRunnable.inputField.host, item, this.initRunnable.inputField, defaultTextAsInteger, this.initRunnable.inputField.callback);
                this.initRunnable.inputField.host.getTalnolorApp().navigateInCurrentStack(itemSelectionTask, this.initRunnable.inputField.callback, 7);
            } else {
                // Items of type 98 are not saved to the station cache; all other items are stored
                // before becoming the field's value.
                if (item.getType() != 98) {
                    StopCache.saveStation(this.initRunnable.inputField.host, item);
                }
                this.initRunnable.inputField.setTag(item);
                // The callback gets the same item that setTag just stored, with the default text
                // again parsed as an integer or 0.
                if (this.initRunnable.inputField.callback instanceof StationSelectListener) {
                    int defaultTextAsInteger = 0;
                    try {
                        defaultTextAsInteger = Integer.parseInt(this.initRunnable.inputField.getDefaultText());
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                    ((StationSelectListener)this.initRunnable.inputField.callback).onStationSelected(item, defaultTextAsInteger);
                }
                // Passes the field's own text view and a synthetic KeyEvent to onKey, so the
                // field's key handling runs as it would for a typed key.
                this.initRunnable.inputField.onKey(this.initRunnable.inputField.textView, 66, new KeyEvent(1, 66));
            }
        }
    }
}
