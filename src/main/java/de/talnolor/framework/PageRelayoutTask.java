/*
 * Runnable that refreshes only the text views of the given list item.
 */
package de.talnolor.framework;

class PageRelayoutTask implements Runnable {
    
   final ListItem page;
   
   PageRelayoutTask(ListItem page) {
      this.page = page;
   }
   
   @Override
   public void run() {
      page.updateTextViews();
   }
}
