/*
 * Applies a list item's backgroundRes to its outer layout, skipping when the layout is null or the
 * id is 0, which Android never uses for a resource.
 */
package de.talnolor.framework;

class PageBackgroundTask implements Runnable {
   
    final ListItem page;
    
    PageBackgroundTask(ListItem page) {
        this.page = page;
    }
    
    @Override
    public void run() {
        if (page.outerLayout != null && page.backgroundRes != 0)
            page.outerLayout.setBackgroundResource(page.backgroundRes);
    }
}
