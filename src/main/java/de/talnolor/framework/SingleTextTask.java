/*
 * Writes only the first subtitle into a list item's label view, whether that is a TextView or a
 * LinearLayout whose first child is a TextView, then shows the label only if the subtitle is
 * non-empty.
 */
package de.talnolor.framework;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class SingleTextTask implements Runnable {
    
   final ListItem page;
   
   SingleTextTask(ListItem page) {
      this.page = page;
   }
   
   @Override
   public void run() {
       if (page.subtitles != null && page.labelView != null) {
           if (page.labelView instanceof TextView)
               ((TextView) page.labelView).setText(page.subtitles[0]);
           else if (page.labelView instanceof LinearLayout) {
               LinearLayout ll = (LinearLayout) page.labelView;
               
               TextView tv = (TextView) ll.getChildAt(0);
               tv.setText(page.subtitles[0]);
           }
           
           page.labelView.setVisibility(page.subtitles[0].length() > 0 ? View.VISIBLE : View.GONE);
           page.labelView.requestLayout();
       }
    }
}
