/*
 * Shows or hides a list item's rightArrow view: when hasLeftIcon() is true it gets rightIconRes as
 * background and becomes visible, otherwise it is set GONE; a null rightArrow is left alone.
 */
package de.talnolor.framework;

import android.view.View;

class LeftButtonTask implements Runnable {
    
   final ListItem page;
   
   LeftButtonTask(ListItem page) {
      this.page = page;
   }
   
   @Override
   public void run() {
       if (page.rightArrow != null) {
           if (page.hasLeftIcon()) {
               page.rightArrow.setBackgroundResource(page.rightIconRes);
               page.rightArrow.setVisibility(View.VISIBLE);
           }
           else
               page.rightArrow.setVisibility(View.GONE);
       }
    }
}
