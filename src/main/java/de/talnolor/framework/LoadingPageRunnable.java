/*
 * Runs on the UI thread and passes the page's position stop to onItemRemoved.
 */
package de.talnolor.framework;

class LoadingPageRunnable implements Runnable {
  final LoadingPage page;
  LoadingPageRunnable(LoadingPage page) {
    this.page = page;
  }
  @Override
  public void run() {
    this.page.onItemRemoved(page.request);
  }
}
