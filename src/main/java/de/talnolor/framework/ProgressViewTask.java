/*
 * Adds or removes a small progress bar in a list item's right icon area, depending on the flag
 * fixed at construction. The progressBar field doubles as the marker of whether the bar is shown,
 * so a repeated run with the same flag does nothing.
 */
package de.talnolor.framework;

import android.view.View;
import android.widget.LinearLayout;

import de.talnolor.android.ViewBuilder;

class ProgressViewTask implements Runnable {
    
   final ListItem page;
   final boolean visible;
   
   ProgressViewTask(ListItem page, boolean visible) {
      this.page = page;
      this.visible = visible;
   }
   
   @Override
   public void run() {
       if (visible && page.progressBar == null) {
           page.progressBar = ViewBuilder.createSmallProgressBar(page.host
                   .getContext());

           page.rightIconsLayout.addView(page.progressBar,
                   new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                           LinearLayout.LayoutParams.WRAP_CONTENT));
           page.rightIconsLayout.setVisibility(View.VISIBLE);
       }
       else if (!visible && page.progressBar != null) {
           // Hiding the whole right icon area also hides any other views it holds.
           page.rightIconsLayout.removeView(page.progressBar);
           page.progressBar = null;
           page.rightIconsLayout.setVisibility(View.GONE);
       }
    }
}
