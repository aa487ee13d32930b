package de.talnolor.framework;

import android.view.View;

class BottomIndicatorUpdater implements Runnable {
    final TrainLineItem holder;

    /**
     * @param holder The item to be updated.
     */
    BottomIndicatorUpdater(final TrainLineItem holder) {
        this.holder = holder;
    }

    /**
     * Update the bottom image of the item according to the currently
     * set bottom indicator.
     */
    @Override
    public void run() {
        if (holder.bottomImage != null) {
            // An indicator of 0 hides the image with GONE, so it takes no space. Any other value
            // is used as a background resource and shown.
            if (holder.bottomIndicator != 0) {
                holder.bottomImage.setBackgroundResource(holder.bottomIndicator);
                holder.bottomImage.setVisibility(View.VISIBLE);
            } else {
                holder.bottomImage.setVisibility(View.GONE);
            }
        }
    }
}
