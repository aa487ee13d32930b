/*
 * Copies a list item's subtitles into its label view, which is either one TextView that gets only
 * the first subtitle or a LinearLayout whose TextView children are filled in order. The label is
 * then shown only when the first subtitle is non-empty, so subtitles needs at least one entry.
 */
package de.talnolor.framework;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class MultiTextTask implements Runnable {
    
   final ListItem page;
   
   MultiTextTask(ListItem page) {
      this.page = page;
   }
   
   @Override
   public void run()
   { if (page.subtitles != null && page.labelView != null) {
        if (page.labelView instanceof TextView)
            ((TextView) page.labelView).setText(page.subtitles[0]);
        else if (page.labelView instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) page.labelView;
            
            int count = ll.getChildCount();
            // Stops at whichever runs out first; e.g. three children and two subtitles leave the
            // third child's text unchanged.
            for (int i = 0; i < count; i++) {
                if (i >= page.subtitles.length)
                    break;
                
                // Every child must be a TextView, or the cast throws.
                TextView tv = (TextView) ll.getChildAt(i);
                tv.setText(page.subtitles[i]);
            }
        }
        
        page.labelView.setVisibility(page.subtitles[0].length() > 0 ? View.VISIBLE : View.GONE);
        page.labelView.requestLayout();
     }
   }
}
