/*
 * Runs on the UI thread. It sets the update as the overlay's previous fragment, then shows the
 * overlay content.
 */
package de.talnolor.framework;

import de.talnolor.android.livemap2.ItemProvider;

class UiUpdate implements Runnable {
  final BasePage page;
  final ItemProvider update;
  UiUpdate(BasePage page, ItemProvider inflate) {
    this.page = page;
    this.update = inflate;
  }
  @Override
  public void run() {
    ((BasePage) this.page).getOverlayScreen().setPreviousFragment(
        (TalnolorFragment) this.update);
    ((BasePage) this.page).getOverlayScreen().onShowContent();
  }
}
