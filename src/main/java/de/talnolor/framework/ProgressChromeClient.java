/*
 * Mirrors WebView load progress into the plan screen's progress bar. Once a load reports 100, the
 * bar is removed from the layout, so later loads show no bar.
 */
package de.talnolor.framework;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {
    final LageplanScreen screen;

    ProgressChromeClient(LageplanScreen screen1) {
        this.screen = screen1;
    }

    @Override
    public void onProgressChanged(WebView webview, int i) {
        super.onProgressChanged(webview, i);
        this.screen.progressBar.setProgress(i);
        if (i == 100) {
            this.screen.contentLayout.removeView(this.screen.progressBar);
        }

    }
}
