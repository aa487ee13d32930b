/*
 * One-shot pre-draw listener. It unregisters itself, dispatches the page's map session, and
 * returns false to cancel this drawing pass.
 */
package de.talnolor.framework;

import android.view.ViewTreeObserver;

class PreDrawHandler implements ViewTreeObserver.OnPreDrawListener {
  final BasePage page;
  PreDrawHandler(BasePage page) {
    this.page = page;
  }
  @Override
  public boolean onPreDraw() {
    page.getContentView().getViewTreeObserver().removeOnPreDrawListener(this);
    page.talnolorContext.getTalnolorApp().dispatchAction(page.mapSession);
    return false;
  }
}
