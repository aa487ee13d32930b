/*
 * Creates the plan screen's views on the UI thread and stores them directly in the screen's
 * fields: a full-size FrameLayout holding a vertical LinearLayout, with the WebView above a
 * horizontal progress bar. ProgressChromeClient is attached so page progress drives that bar, and
 * the WebView's built-in zoom controls are enabled.
 */
package de.talnolor.framework;

import android.webkit.WebView;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.talnolor.android.ViewBuilder;

class LageplanViewBuilder implements Runnable {
    final LageplanScreen screen;

    LageplanViewBuilder(LageplanScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        this.screen.frameLayout = new FrameLayout(this.screen.talnolorContext.getTalnolorApp());
        this.screen.contentLayout = new LinearLayout(this.screen.talnolorContext.getTalnolorApp());
        this.screen.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.screen.webView = new WebView(this.screen.talnolorContext.getTalnolorApp());
        // Height 0 with weight 1 lets the WebView take all the height the progress bar leaves.
        this.screen.contentLayout.addView(this.screen.webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));
        this.screen.progressBar = ViewBuilder.createHorizontalProgressBar(this.screen.talnolorContext.getTalnolorApp());
        this.screen.contentLayout.addView(this.screen.progressBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.screen.webView.setWebChromeClient(new ProgressChromeClient(this.screen));
        this.screen.frameLayout.addView(this.screen.contentLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.screen.webView.getSettings().setBuiltInZoomControls(true);
    }
}
