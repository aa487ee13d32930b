/*
 * Rebuilds a list item's layout, then makes each sub-item's inner layout clickable and focusable
 * with the list item itself as the click listener.
 */
package de.talnolor.framework;

import android.widget.LinearLayout;

class ClickableItemsTask implements Runnable {
    
   final ListItem page;
   
   ClickableItemsTask(ListItem page) {
      this.page = page;
   }
   
   @Override
   public void run() {

      // Runs before the loop so listeners go onto the inner layouts as they exist after the
      // rebuild.
      page.rebuildLayout(); 

       if (page.subItems != null) {
           for (int i = 0; i < page.subItems.length; i++) {
               LinearLayout inner = page.subItems[i].getInnerLayout();
               // A sub-item without an inner layout is skipped rather than failing.
               if (inner != null) {
                   inner.setOnClickListener(page);
                   inner.setClickable(true);
                   inner.setFocusable(true);
               }
           }
       }
    }
}
