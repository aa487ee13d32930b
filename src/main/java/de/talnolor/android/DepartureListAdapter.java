/*
 * Each row of a two-line list shows one departure, all from section 0 of its journey: the first
 * line joins the time and the compact name with two spaces, the second shows the direction.
 */
package de.talnolor.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import de.talnolor.framework.Texts;
import de.talnolor.main.JourneySections;

/**
 * The departures of an AR station: time and line, with the direction below.
 */
/* package private */ class DepartureListAdapter extends ArrayAdapter<JourneySections> {

    DepartureListAdapter(ARActivity activity, ArrayList<JourneySections> departures) {
        super(activity, android.R.layout.simple_list_item_2, departures);
    }

    @Override
    public View getView(int position, View recycled, ViewGroup parent) {
        // A row handed back by the list is reused; otherwise one is inflated without attaching it,
        // since the list adds it.
        View row = recycled != null ? recycled
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        // getItem reads from the list given to the constructor.
        JourneySections departure = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(
                Texts.formatClockShort(departure.getTimeMinutes(0)) + "  " + departure.getCompactName(0));
        ((TextView) row.findViewById(android.R.id.text2)).setText(departure.getDirection(0));
        return row;
    }
}
