/*
 * Runs the same three refresh steps as PageFullRefreshTask: left icons, text views, right icons,
 * in that order.
 */
package de.talnolor.framework;

class PageRefreshAllTask implements Runnable {
    
   final ListItem page;
   
   PageRefreshAllTask(ListItem page) {
      this.page = page;
   }
   
   @Override
   public void run() {
      page.updateLeftIcons();
      page.updateTextViews();
      page.updateRightIcons();
   }
}
