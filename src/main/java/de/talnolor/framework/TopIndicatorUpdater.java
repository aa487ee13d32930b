package de.talnolor.framework;

import android.view.View;

class TopIndicatorUpdater implements Runnable {
    final TrainLineItem holder;

    /**
     * @param holder The item to be updated.
     */
    TopIndicatorUpdater(final TrainLineItem holder) {
        this.holder = holder;
    }

    /**
     * Update the top image of the item according to the currently set
     * top indicator.
     */
    @Override
    public void run() {
        if (holder.topImage != null) {
            // An indicator of 0 hides the top image with GONE. Any other value is set as its
            // background resource and the image is shown.
            if (holder.topIndicator != 0) {
                holder.topImage.setBackgroundResource(holder.topIndicator);
                holder.topImage.setVisibility(View.VISIBLE);
            } else {
                holder.topImage.setVisibility(View.GONE);
            }
        }
    }
}
