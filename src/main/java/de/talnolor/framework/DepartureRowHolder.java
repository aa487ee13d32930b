/*
 * Keeps the child views of one departure row, looked up once by DepartureRowAdapter and stored as
 * the row's tag; position records which row index was last bound.
 */
package de.talnolor.framework;

import android.widget.ImageView;
import android.widget.TextView;

class DepartureRowHolder{
    TextView departureText;
    TextView departureRtText;
    ImageView productIcon;
    TextView productNameText;
    TextView directionText;
    TextView platformText;
    TextView himText;
    ImageView himIcon;
    int position;
    final StationFlyout flyout;

    DepartureRowHolder(StationFlyout parent)
    {
        super();
        flyout = parent;
    }
}
