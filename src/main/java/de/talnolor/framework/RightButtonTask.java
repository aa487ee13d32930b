package de.talnolor.framework;

import android.view.View;

class RightButtonTask implements Runnable {
    
   final ListItem page;
   
   RightButtonTask(ListItem page) {
      this.page = page;
   }
   
   @Override
   public void run() {
       if (page.leftArrow != null) {
           // The names are crossed: the right-icon flag drives the left arrow view and its
           // resource.
           if (page.hasRightIcon()) {
               page.leftArrow.setBackgroundResource(page.leftIconRes);
               page.leftArrow.setVisibility(View.VISIBLE);
           }
           else
               page.leftArrow.setVisibility(View.GONE);
       }
   }
}
