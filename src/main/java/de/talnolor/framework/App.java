/*
 * Builds a MessageDialog's content view; the dialog's constructor posts it to the UI thread. It
 * reads the dialog's title, body, image and URL and registers the back command with the listener.
 * It then fills a vertical layout with a WebView and a large progress bar. With a URL, the WebView
 * loads that URL; otherwise it renders an HTML page from the title and the escaped body, with the
 * image embedded as a base64 PNG when one is set.
 */
package de.talnolor.framework;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.LinearLayout;

import de.talnolor.android.ViewBuilder;
import de.talnolor.main.TalnolorUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class App implements Runnable {
    final MessageDialog dialog;
    final ActionListener listener;

    /**
     * @param dialog The message dialog that has to be created.
     * @param listener Instance that has to handle the dialog's commands.
     */
    App(final MessageDialog dialog, final ActionListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    /**
     * Builds the dialog content: a WebView showing the message text or
     * the URL, followed by a progress bar.
     */
    @Override
    public void run() {
        final String title = dialog.getTitle();
        final String body = dialog.getBody();
        final CachedImage image = dialog.getImage();
        final String url = dialog.getUrl();
        // The layout reference is cleared before the new one is built, so nothing can pick up a
        // layout from an earlier run.
        dialog.contentLayout = null;
        // Line breaks become HTML: "a\nb" turns into "a<br>b", and a tab becomes a space.
        final String plainBody = dialog.escapeLineBreaks(body);
        // Set up the menu
        dialog.addMenuItem(dialog.cancelCommand);
        dialog.setMenuListener(listener);
        // Build the layout
        dialog.contentLayout = new LinearLayout(dialog.talnolorContext.getTalnolorApp());
        dialog.contentLayout.setOrientation(LinearLayout.VERTICAL);
        final WebView web = new WebView(dialog.talnolorContext.getTalnolorApp());
        if (url != null) {
            web.getSettings().setJavaScriptEnabled(true);
            // A non-empty body is sent as a query string: URL U with body "id=3" loads "U?id=3";
            // an empty body loads U unchanged.
            final String target = url + (plainBody.length() > 0 ? "?" + plainBody : "");
            web.loadUrl(target);
        } else {
            String html = null;
            // Without an image the page holds only the title and the escaped body.
            if (image == null) html = "<html><head><title>" + title +
                    "</title></head><body>" + plainBody + "</body></html>";
            else try {
                Bitmap bmp = image.getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte buffer [] = new byte[stream.size()];
                buffer = stream.toByteArray();
                stream.close();
                final String b64 = TalnolorUtils.encodeBase64(buffer);
                html = "<html><head><title>" + title + "</title></head><body>" +
                        plainBody + "<div align=center><img src=\"data:image/png;base64," +
                        b64 + "\" /></div></body></html>";
            } catch (IOException e) {
                // If writing or closing the PNG stream fails, the page falls back to text only, so
                // the dialog still shows the message.
                html = "<html><head><title>" + title + "</title></head><body>" +
                        plainBody + "</body></html>";
            }
            // The HTML is passed directly with a null base URL and UTF-8 encoding, so nothing is
            // fetched for the page itself.
            web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
        dialog.contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // A weight of 1.0 lets the WebView take the remaining height, so the progress bar sits
        // below it at its natural size.
        dialog.contentLayout.addView(web, new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT,
           LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        dialog.progressBar = ViewBuilder.createLargeProgressBar(dialog.talnolorContext.getTalnolorApp());
        dialog.contentLayout.addView(dialog.progressBar, new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.WRAP_CONTENT,
           LinearLayout.LayoutParams.WRAP_CONTENT));
        // HtmlViewClient hides the progress bar when loading finishes and handles link taps.
        web.setWebViewClient(new HtmlViewClient(dialog));
        web.requestFocus();
    }
}
