package de.talnolor.framework;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.talnolor.main.PageListener;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Dialog that shows a message as HTML in a WebView, either built from a
 * text (optionally with an image) or loaded from a URL. The dialog has a
 * single button for leaving it.
 */
public class MessageDialog extends DialogContent implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, ActionListener {
    /**
     * Line break and tab sequences as they are found in a text.
     */
    private static final String lineBreaks [] = { "\r\n", "\r", "\n", "\t" };
    /**
     * Replacement characters for the line breaks that are found in a text.
     */
    private static final String breakReplacements [] = { "<br>", "<br>", "<br>", " " };
    /**
     * Listeners for actions (callbacks), identified by their link strings.
     */
    Hashtable<String, Runnable> actions;
    private AlertDialog dialog = null;
    private PageListener callback;
    private int requestCode;
    private String title;
    private String body;
    private CachedImage imageSource;
    private String customButtonText;
    private String url;
    private boolean hasContinue;
    /**
     * Built by App on the UI thread and read by buildDialog.
     */
    LinearLayout contentLayout;
    ProgressBar progressBar = null;

    protected final Command cancelCommand = new Command(Texts.getText("CMD_BACK"), Command.BACK, 1);

    /**
     * Builds a message dialog.
     * @param context The context for accessing the Talnolor application.
     * @param title Window title
     * @param body Message body which will be displayed by the dialog.
     * @param customButtonText Custom text for the single button.
     * @param url URL which will be called to display the message.
     * @param imageSource Image which will be displayed by the dialog.
     * @param hasContinue Indicates whether the button is labelled for
     * continuing instead of going back.
     * @param callback Callback that is notified when the dialog is left.
     * @param requestCode Request code that is passed to the callback.
     */
    public MessageDialog(final AppContext context, final String title, final String body, final String customButtonText, final String url, final CachedImage imageSource, final boolean hasContinue, final PageListener callback, final int requestCode) {
        super(context);
        this.callback = callback;
        this.requestCode = requestCode;
        this.title = title;
        this.body = body;
        this.imageSource = imageSource;
        this.url = url;
        this.hasContinue = hasContinue;
        this.customButtonText = customButtonText;
        // Content is built later on the UI thread. buildDialog passes contentLayout to setView, so
        // the dialog must be built after App has run.
        talnolorContext.getTalnolorApp().runOnUiThread(new App(this, this));
    }

    /**
     * Getter for the title of the dialog.
     * @return A string representing the dialog title.
     */
    final String getTitle() {
        return title;
    }

    /**
     * Getter for the main dialog text.
     * @return A string representation of the text.
     */
    final String getBody() {
        return body;
    }

    /**
     * Getter for the URL that has to be called for getting the HTML text.
     * @return A string representation of the URL.
     */
    final String getUrl() {
        return url;
    }

    /**
     * Getter for the image source that will be displayed in the dialog.
     * @return A cached image or null if no image is set.
     */
    final CachedImage getImage() {
        return imageSource;
    }

    /**
     * Generates a copy of the given string with all characters for line
     * breaks replaced by [br] Tags (or a whitespace in the case of tabulators).
     * @param text The string that is to be modified.
     * @return A copy of the input string with replaced line breaks.
     */
    String escapeLineBreaks(final String text) {
        // The lengths are capped to the shorter array so a mismatch cannot index past either one.
        final int size = Math.min(lineBreaks.length, breakReplacements.length);
        String result = new String(text);
        // "\r\n" is replaced before "\r" and "\n", so a CRLF becomes one <br> instead of two. No
        // replacement contains a searched sequence, so each loop ends.
        for (int lbId = 0; lbId < size; ++lbId) {
            int pos = 0;
            while ((pos = result.indexOf(lineBreaks[lbId])) >= 0) {
                result = result.substring(0, pos)
                        + breakReplacements[lbId]
                        + (pos + lineBreaks[lbId].length() < result.length() ? result.substring(pos + lineBreaks[lbId].length()) : "");
            }
        }
        return result;
    }

    /**
     * Shows a message dialog.
     * @param context The currently active application context.
     * @param title Dialog title string.
     * @param body Main text string.
     * @param customButtonText Text to be shown instead of the standard
     * button labels.
     * @param imageSource Source of an image that is to be shown in the
     * dialog body.
     * @param hasContinue If true, the button is labelled for continuing
     * instead of going back.
     * @param callback Object that will be called when the dialog has been
     * closed.
     * @param requestCode Code that is passed to the callback when the
     * dialog has been closed.
     */
    public MessageDialog(final AppContext context, final String title, final String body, final String customButtonText, final CachedImage imageSource, final boolean hasContinue, final PageListener callback, final int requestCode) {
        this(context, title, body, customButtonText, null, imageSource, hasContinue, callback, requestCode);
    }

    /**
     * Shows a message dialog.
     * @param context The currently active application context.
     * @param title Dialog title string.
     * @param callback Object that will be called when the dialog has been
     * closed.
     * @param requestCode Code that is passed to the callback when the
     * dialog has been closed.
     * @param body Main text string.
     */
    public MessageDialog(final AppContext context, final String title, final String body, final PageListener callback, final int requestCode) {
        this(context, title, body, null, null, false, callback, requestCode);
    }

    /**
     * Shows a message dialog with a custom button text.
     * @param context The currently active application context.
     * @param title Dialog title string.
     * @param body Main text string.
     * @param customButtonText Text to be shown instead of the standard
     * button labels.
     * @param callback Object that will be called when the dialog has been
     * closed.
     * @param requestCode Code that is passed to the callback when the
     * dialog has been closed.
     */
    public MessageDialog(final AppContext context, final String title, final String body, final String customButtonText, final PageListener callback, final int requestCode) {
        this(context, title, body, customButtonText, null, false, callback, requestCode);
    }

    /**
     * Shows a message dialog with a given image.
     * @param context The currently active application context.
     * @param title Dialog title string.
     * @param body Main text string.
     * @param imageSource Source of an image that is to be displayed in the
     * dialog.
     * @param callback Object that will be called when the dialog has been
     * closed.
     * @param requestCode Code that is passed to the callback when the
     * dialog has been closed.
     */
    public MessageDialog(final AppContext context, final String title, final String body, final CachedImage imageSource, final PageListener callback, final int requestCode) {
        this(context, title, body, null, imageSource, false, callback, requestCode);
    }

    @Override
    public Dialog getDialog() {
        // Shown as DialogContent, so the dialog is built on first use, not by onCreateDialog.
        if (dialog == null) {
            buildDialog();
        }
        return dialog;
    }

    @Override
    public void onCommand(final Command cmd, final TalnolorFragment menu) {
        // The button and dialog cancellation both come here. The callback gets requestCode only
        // for the cancel command and only if it is set.
        if (cmd == cancelCommand && callback != null) {
            callback.onPageChanged(requestCode);
        }
    }

    /**
     * Callback when the user presses the dialog button. Passes the cancel
     * command on.
     * @param dialog The current dialog.
     * @param which Index of the selected option.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        onCommand(cancelCommand, this);
    }

    /**
     * Callback when the dialog is cancelled. Passes the cancel command on.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        onCommand(cancelCommand, this);
    }

    /**
     * Always returns false.
     */
    public static boolean isHidden(final ListItem link) {
        return false;
    }

    /**
     * Converts a string into a list item that shows the text as HTML with
     * all telephone numbers turned into links. Line breaks are converted
     * into HTML tags for the WebView.
     * @param context The current application context.
     * @param text The string that will be parsed.
     * @return Vector with the single list item, or an empty vector if the
     * text is blank.
     */
    public static Vector<ListItem> parseLinks(final AppContext context, final String text) {
        return parseLinks(context, text, false);
    }

    /**
     * Converts a string into a list item that shows the text as HTML with
     * all telephone numbers turned into links.
     * @param context The current application context.
     * @param text The string that will be parsed.
     * @param wasHtml Whether the input is already HTML code, i.e. tags
     * for line breaks are already inserted or not?
     * @return Vector with the single list item, or an empty vector if the
     * text is blank.
     */
    public static Vector<ListItem> parseLinks(final AppContext context, final String text, final boolean wasHtml) {
        final Vector<ListItem> result = new Vector<ListItem>();
        String newText;
        int pos = 0, nextPos = 0;
        // Here tabs also become <br>, unlike escapeLineBreaks, which turns them into a space.
        if (!wasHtml) newText = toBreakHtml(text);
        else newText = text;
        // Blank or empty text gives an empty vector. Otherwise the result always holds exactly one
        // item.
        if (newText == null || newText.trim().length() == 0) return result;
        pos = skipSpaces(newText, pos);
        do {
            // Only a '+' or '0' can start a number. isPhoneNumberAt decides whether the token
            // there really is one.
            if((newText.startsWith("+", pos) || newText.startsWith("0", pos)) && isPhoneNumberAt(newText, pos)) {
                nextPos = findNumberEnd(newText, pos);
                String num = newText.substring(pos, nextPos);
                String numLink = telLink(num);
                newText = (pos > 0 ? newText.substring(0, pos) : "") +
                        numLink + (nextPos < newText.length() ? newText.substring(nextPos) : "");
                // Skips past the inserted link so it is not scanned again. For example, pos 4 with
                // "0123 456" (8 chars) gives a 35-char link and the new pos 39.
                pos = nextPos - num.length() + numLink.length();
            } else {
                pos += 1;
            }
            pos = skipSpaces(newText, pos);
        } while(pos < newText.length());
        final ListItem htmlSection = new ListItem(context, newText);
        htmlSection.setWebMode(true);
        htmlSection.setSelection("no select");
        htmlSection.setStyle("TA_WEBVIEW");
        result.add(htmlSection);
        return result;
    }

    /**
     * Searches for the end of the current token in a string.
     * @param text The string that will be parsed.
     * @param startPos Starting index for the search.
     * @return The index of the end of this token. Can be the position of
     * the next blank, of the next '<' or the end of the text.
     */
    private static int findTokenEnd(final String text, final int startPos) {
        int endPos = startPos;
        // Stops at any character up to ' ' (spaces and control characters) or at '<', so a token
        // never runs into a following <br> tag.
        while (endPos < text.length() && text.charAt(endPos) > ' ' && text.charAt(endPos) != '<')
            ++endPos;
        return endPos;
    }

    /**
     * Searches for the next position that is not a space character in
     * the given string.
     * @param text The string that will be parsed.
     * @param startPos Starting index for the search.
     * @return The index of the next character in the string that is not
     * a space.
     */
    private static int skipSpaces(final String text, final int startPos) {
        int endPos = startPos;
        while (endPos < text.length() && text.charAt(endPos) <= ' ')
            ++endPos;
        return endPos;
    }

    /**
     * Searches for the end of the current phone number token in a string.
     * @param text The string that will be parsed.
     * @param startPos Starting index for the search.
     * @return The index of the end of this number token.
     */
    private static int findNumberEnd(final String text, int startPos) {
        int endPos = findTokenEnd(text, startPos);
        if(endPos != text.length() - 1) {
            // Extends over one separator from "- /()*" only if a digit follows within the next two
            // characters. Then it takes the next token.
            while(endPos < (text.length() - 1) && (Character.isDigit(text.charAt(endPos + 1))
                    || "- /()*".indexOf(text.charAt(endPos + 1)) != -1) && ("- /()*".indexOf(text
                    .charAt(endPos + 1)) == -1 || endPos + 2 >= text.length()
                    || Character.isDigit(text.charAt(endPos + 2)) || endPos + 3 >= text.length()
                    || Character.isDigit(text.charAt(endPos + 3)))) {
                endPos++;
                endPos = findTokenEnd(text, endPos);
            }
            // An unbalanced parenthesis ends the number in front of it.
            if((text.substring(startPos, endPos)).indexOf('(') != -1 && (text.substring(startPos,
                    endPos)).indexOf(')') == -1) {
                endPos = text.substring(startPos, endPos).indexOf('(') + startPos;
            } else if((text.substring(startPos, endPos)).indexOf('(') == -1 && (text.substring(
                    startPos, endPos)).indexOf(')') != -1) {
                endPos = text.substring(startPos, endPos).indexOf(')') + startPos;
            }
            // The number is cut at the first comma, or failing that at the first period. For
            // example, "0123 456, x" gives "0123 456".
            if((text.substring(startPos, endPos)).indexOf(',') != -1) {
                endPos = text.substring(startPos, endPos).indexOf(',') + startPos;
            } else if((text.substring(startPos, endPos)).indexOf('.') != -1) {
                endPos = text.substring(startPos, endPos).indexOf('.') + startPos;
            }
        }
        return endPos;
    }

    /**
     * Checks whether the specified string could be a phone number.
     * @param text The string to be parsed.
     * @param pos Starting position for the search.
     * @return True if the token could be a telephone number, false
     * otherwise.
     */
    private static boolean isPhoneNumberAt(final String text, int pos) {
        // A candidate directly after a digit is part of a longer number and is never linked.
        if (pos != 0 && Character.isDigit(text.charAt(pos - 1)))
            return false;
        final String number = text.substring(pos, findNumberEnd(text, pos));
        boolean ok = true;
        int digits = 0;
        for (int charId = 0; ok && charId < number.length(); ++charId) {
            final char c = number.charAt(charId);
            if (Character.isDigit(c)) ++digits;
            else if ("- /()*".indexOf(c) != -1 || c == '+') {
                // '+' is allowed only first and '*' only last. The first three characters must be
                // digits or a leading '+'.
                if (c == '+' && charId != 0 || c == '*' && charId != number.length() - 1)
                    ok = false;
                else if (charId < 3 && !Character.isDigit(c) && c != '+')
                    ok = false;
            } else ok = false;
        }
        // At least six digits are needed. For example, "+49 30 1234" has 8 and passes, while "0
        // 12345678" fails on its space at index 1.
        return digits >= 6 && ok;
    }

    /**
     * Inserts HTML tags for an phone number link.
     * @param number The number to be linked.
     * @return The string with the number resembled in an HTML tag.
     */
    private static String telLink(final String number) {
        // The number goes into the href unchanged, separators included.
        return "<a href='tel:" + number + "'>" + number + "</a>";
    }

    /**
     * Converts any (system dependent) line breaks and tabs in the given
     * text into breaks for HTML output.
     * @param text The string to be converted.
     * @return A new string with all line breaks replaced.
     */
    private static String toBreakHtml(final String text) {
        return text.replaceAll("\r\n|\r|\n|\t", "<br>");
    }

    /**
     * builds a new dialog.
     */
    private void buildDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(talnolorContext.getTalnolorApp());
        // A custom text replaces both standard labels. Otherwise hasContinue chooses between
        // CMD_CONTINUE and CMD_BACK.
        if (customButtonText == null)
            builder.setNegativeButton(Texts.getText(hasContinue ? "CMD_CONTINUE" : "CMD_BACK"), this);
        else builder.setNegativeButton(customButtonText, this);
        dialog = builder
                .setView(contentLayout)
                .create();
        dialog.setTitle(title);
        // Dismissing the dialog goes through onCancel, so it notifies the callback like the button
        // does.
        dialog.setOnCancelListener(this);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Builds a fresh dialog on every call, replacing the stored one.
        buildDialog();
        return dialog;
    }

    /**
     * Returns the first list item created from a given string.
     * @param context The current application context.
     * @param text The string that will be parsed.
     * @return The first list item or null if none was created.
     */
    public static ListItem firstLink(final AppContext context, final String text) {
        return firstLink(context, text, false);
    }

    /**
     * Returns the first list item created from a given string.
     * @param context The current application context.
     * @param text The string that will be parsed.
     * @param wasHtml Should the text already be interpreted as HTML?
     * @return The first list item or null if none was created.
     */
    public static ListItem firstLink(final AppContext context, final String text, final boolean wasHtml) {
        final Vector<ListItem> items = parseLinks(context, text, wasHtml);
        // parseLinks returns at most one item, so this is that item, or null for blank text.
        if (items == null || items.size() == 0) return null;
        return items.elementAt(0);
    }

    /**
     * Stores a callback that should be used for a specific link.
     * @param link HTML-link that activates the callback.
     * @param callback Runnable object to be executed when the on-screen
     * link is pressed.
     */
    public void setAction(final String link, final Runnable callback) {
        // The table is created lazily, so HtmlViewClient must allow for null. Registering the same
        // link again replaces its callback.
        if (actions == null) actions = new Hashtable<String, Runnable>();
        actions.put(link, callback);
    }
}
