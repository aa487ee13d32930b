/*
 * Runnable that only rebuilds the given list item's layout when run.
 */
package de.talnolor.framework;

class PageInitTask implements Runnable {
    
   final ListItem page;
   
   PageInitTask(ListItem page) {
      this.page = page;
   }
   
   @Override
   public void run() {
       page.rebuildLayout();
   }
}
