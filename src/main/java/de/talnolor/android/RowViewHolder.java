/*
 * Caches the title, icon and badge views of one location row together with its adapter.
 */
package de.talnolor.android;

import android.widget.ImageView;
import android.widget.TextView;

class RowViewHolder {
    final LocationResultAdapter host;
    TextView title;
    ImageView icon, badge;

    RowViewHolder(LocationResultAdapter host) {
        this.host = host;
    }
}
