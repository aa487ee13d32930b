/*
 * Refreshes a list item's text views and right icons, leaving its left icons untouched.
 */
package de.talnolor.framework;

class PageRefreshTask implements Runnable {
    
   final ListItem page;
   
   PageRefreshTask(ListItem page) {
      this.page = page;
   }
   
   @Override
   public void run() {
       page.updateTextViews();
       page.updateRightIcons();
   }
}
