package de.talnolor.framework;

/**
 * Updates icons at the left side only.
 */
class PageReloadTask implements Runnable {
    
   /**
    * Runnable that refreshes only the left icons of one list item.
    */
   final ListItem page;
   
   PageReloadTask(ListItem page) {
      this.page = page;
   }
   
   @Override
   public void run() {
      page.updateLeftIcons();
   }
}
