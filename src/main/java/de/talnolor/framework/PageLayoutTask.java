/*
 * Runnable that refreshes only the list item's text views, leaving icons as they are.
 */
package de.talnolor.framework;

class PageLayoutTask implements Runnable {
    
   final ListItem page;
   
   PageLayoutTask(ListItem page) {
      this.page = page;
   }
   
   @Override
   public void run() {
      page.updateTextViews();
   }
}
