/*
 * Shows or removes a list item's row by its visible flag; GONE frees the row's space, and a null
 * row layout is ignored.
 */
package de.talnolor.framework;

import android.view.View;

class PageVisibilityTask implements Runnable {
   
    final ListItem page;
    
    PageVisibilityTask(ListItem page) {
        this.page = page;
    }
    
    @Override
    public void run() {
        if (page.rowLayout != null)
           page.rowLayout.setVisibility(page.visible ? View.VISIBLE : View.GONE);
    }
 }
