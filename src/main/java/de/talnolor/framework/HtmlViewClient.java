/*
 * Handles the WebView inside a MessageDialog. A tapped link registered through setAction runs its
 * callback, and any other link opens through an ACTION_VIEW intent. The dialog's progress bar is
 * hidden once a page has finished loading.
 */
package de.talnolor.framework;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class HtmlViewClient extends WebViewClient {
    final MessageDialog dialog;

    /**
     * @param dialog The based message dialog.
     */
    HtmlViewClient(final MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The key is matched against the exact URL string passed to this method.
        if (dialog.actions != null && dialog.actions.containsKey(url)) {
            final Runnable callback = dialog.actions.get(url);
            callback.run();
        } else {
            dialog.talnolorContext.getTalnolorApp().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        // Returning true means the WebView itself never navigates; every link is handled here.
        return true;
    }

    /**
     * When the page has finished loading, remove the progress bar again.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (dialog.progressBar != null) {
            dialog.progressBar.setVisibility(View.GONE);
            // Clearing the reference means the bar is hidden only once, even if onPageFinished
            // fires again.
            dialog.progressBar = null;
        }
        super.onPageFinished(view, url);
    }
}
