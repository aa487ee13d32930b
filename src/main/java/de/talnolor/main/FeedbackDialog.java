/*
 * Builds a feedback form for one station, lets the user attach a photo, and sends the form values
 * as a JSON string to a configured feedback endpoint. createTabs, called from the constructor,
 * builds the list items and prefills name and email from the "feedbackcontactentries" cache;
 * onHideContent writes them back. Menu commands drive the flow: OK on the photo item starts a
 * capture, whose callbacks store the base64 picture in encodedPicture and update that item. OK on
 * the send item starts the search with this dialog as its Runnable, so run() performs the request
 * and shows the outcome in a message dialog.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.InputField;
import de.talnolor.framework.InputScreen;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.PhotoCapture;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.SearchScreen;
import de.talnolor.framework.Texts;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Coordinates feedback for a specific station. The station is given when the
 * dialog is created; the user can add a photo, a title and contact data, which
 * are sent as JSON to the feedback server.
 */

public class FeedbackDialog extends InputScreen implements ActionListener, SelectionListener,
        Runnable {

    /**
     * Photo button item; its subtitle shows help text or the captured size, and its secondary icon
     * shows the thumbnail. onCommand compares against it by identity.
     */
    private ListItem photoField;

    /**
     * Assigned once in createTabs; buildRequestJson adds the station keys only when this is
     * non-null.
     */
    private Location2 station;

    private InputField titleField;

    private InputField emailField;

    private InputField nameField;

    /**
     * The send item; it also supplies the connection used in run() and the cancelled flag checked
     * there.
     */
    private SearchScreen sendButton;

    /**
     * Menu command that clears the picture and every editable field, but not the station.
     */
    private Command resetAction = new Command(Texts.getText("FEEDBACK_RESET"), Command.DEFAULT_TYPE, 1);

    /**
     * Fragment navigated to when the back command is chosen.
     */
    private TalnolorFragment parent;

    private PhotoCapture photoController;

    /**
     * Base64 form of the last captured full photo, sent as "pic"; null after a reset or a capture
     * error.
     */
    private String encodedPicture;


    /**
     * createTabs must finish before any command arrives, because onCommand compares against the
     * fields it assigns.
     */
    public FeedbackDialog(AppContext context, TalnolorFragment parent, Location2 station) {
        super(context);
        this.parent = parent;
        photoController = new PhotoCapture(talnolorContext, this);
        createTabs(station);
        addMenuItem(backCommand);
        addMenuItem(resetAction);
        setMenuListener(this);
    }


    /**
     * Select actions from menu
     */
    @Override
    public void onCommand(Command c, TalnolorFragment fragment) {
        // Hands navigation to the app's current stack, with the parent as target.
        if (c == backCommand) {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(parent, this, 9);
        } else if (c == resetAction) {
            // Clearing encodedPicture keeps an old photo from being sent; the photo subtitle
            // becomes empty rather than going back to the help text.
            encodedPicture = null;
            titleField.setText("");
            photoField.setSubtitle("");
            photoField.setSecondaryIcon((CachedImage)null);
            nameField.setText("");
            emailField.setText("");
        } else if (c == okCommand) {
            // OK acts only on the focused item: the photo item starts a capture, the send item
            // starts the send, and every other item does nothing.
            ListItem cur = getCurrentTab();
            if (cur == photoField) {
                // start photo capture process
                photoController.takePhoto();
            } else if (cur == sendButton) {
                // invoke search button to send data
                sendButton.startSearch(Texts.getText("AW_MOMENT"), this, this, true, null);
            }
        }
    }


    @Override
    public void onCaptureError() {
        // Dropping the picture keeps a failed capture out of the request; the subtitle and icon
        // already set are left as they are.
        encodedPicture = null;
        talnolorContext.getTalnolorApp().dispatchAction(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"),
                Texts.getText("FEEDBACK_PHOTO_ERROR"), 
                new NavigateCommand(talnolorContext, this, this, 9), 0));
    }


    @Override
    public void onCaptureResult(String enc, String enc_thumbnail) {
        // Stored before decoding, so a decoding failure below passes through onCaptureError, which
        // sets it back to null.
        encodedPicture = enc;
        // update fields with received photo
        try {
            // byte-decode picture and get size
            byte[] rawPic;
            rawPic = TalnolorUtils.decodeBase64(encodedPicture);
            CachedImage image = new CachedImage(talnolorContext, rawPic, 0, rawPic.length);
            // Size text, e.g. a 1600x1200 picture of 245760 bytes gives "1600x1200, 240KB";
            // integer division truncates, so anything under 1024 bytes shows 0KB.
            photoField.setSubtitle(image.getWidth() + "x" + image.getHeight() + ", "
                    + rawPic.length / 1024 + "KB");
            // set thumbnail image on field
            byte[] encodedThumbnail = TalnolorUtils.decodeBase64(enc_thumbnail);
            // The thumbnail is decoded separately from the full picture; its icon is set even when
            // broken, and the error path then clears only encodedPicture.
            image = new CachedImage(talnolorContext, encodedThumbnail, 0, encodedThumbnail.length);
            photoField.setSecondaryIcon(image);
            // Show an error if the thumbnail is broken
            if (image.isBroken()) {
                onCaptureError();
            }
        } catch (Exception e) {
            // Catches any failure in decoding or image creation, including a null input string.
            onCaptureError();
        }
    }


    /**
     * Create tabs creates the form elements inside the feedback form. The form
     * consists of a station header, a photo button, a title field, name and
     * email fields and a send button.
     */
    private void createTabs(Location2 station) {
        // Kept for buildRequestJson, which reads coordinates, id and name from it at send time.
        this.station = station;
        Vector tabList = new Vector();
        String[] menuTypes = new String[] { Texts.getText("FEEDBACK_TYPE_DEFECT"),
                Texts.getText("FEEDBACK_TYPE_WISH"), Texts.getText("FEEDBACK_TYPE_COMPLAINT"),
                Texts.getText("FEEDBACK_TYPE_DISTURBANCE") };
        // build column format according to longest description
        String paddingSpec = TalnolorUtils.longestString(new String[] {
                Texts.getText("LOC_STATION"), Texts.getText("FEEDBACK_MSG_TITLE"),
                Texts.getText("FEEDBACK_MSG"), Texts.getText("SHE_CAPTION"),
                Texts.getText("FEEDBACK_EMAIL"), Texts.getText("FEEDBACK_PHONE"),
                Texts.getText("FEEDBACK_PHOTO")});
        // Step 1
        ListItem stationTab = new ListItem(talnolorContext, Texts.getText("FEEDBACK_MSG_DESCR"),
                station.getName());
        // Header items carry the "no select" selection value and a group-top style, each opening
        // the group of items that follows it.
        stationTab.setSelection("no select");
        stationTab.setStyle("TA_GROUP_TOP");
        // The order of addElement calls fixes the screen order: station header, photo, title,
        // contact header, name, email, send.
        tabList.addElement(stationTab);

        // Step 1b
        photoField = new ListItem(talnolorContext, Texts.getText("FEEDBACK_PHOTO"));
        photoField.setSubtitle(Texts.getText("FEEDBACK_PHOTO_HELP"));
        photoField.setStyle("TA_BUTTON_TYPE2");

        // Each labeled item uses the same description spec built from the longest label text plus
        // two spaces, so all labels line up to the widest one.
        photoField.setDescriptions(new String[] { "BL" + paddingSpec + "  ", "  " });
        tabList.addElement(photoField);

        // Step 2:
        titleField = new InputField(talnolorContext, Texts.getText("FEEDBACK_MSG_TITLE"), "title", "",
                0, 0, this);
        titleField.setStyle("TA_GROUP");
        titleField.setDescriptions(new String[] { "BL" + paddingSpec + "  ", "  " });
        tabList.addElement(titleField);

        // Step 3
        ListItem contactTab = new ListItem(talnolorContext, Texts.getText("FEEDBACK_CONTACT_DESCR"));
        contactTab.setSelection("no select");
        contactTab.setStyle("TA_GROUP_TOP");
        tabList.addElement(contactTab);

        nameField = new InputField(talnolorContext, Texts.getText("SHE_CAPTION"), "name", "",
                0, 0, this);
        nameField.setStyle("TA_GROUP_MEMBER");
        nameField.setDescriptions(new String[] { "BL" + paddingSpec + "  ", "  " });
        tabList.addElement(nameField);

        emailField = new InputField(talnolorContext, Texts.getText("FEEDBACK_EMAIL"), "email", "",
                1, 0, this);
        emailField.setStyle("TA_GROUP_LAST");
        emailField.setDescriptions(new String[] { "BL" + paddingSpec + "  ", "  " });
        tabList.addElement(emailField);

        sendButton = new SearchScreen(talnolorContext, null, null, Texts.getText("FEEDBACK_SEND"));
        // Attaches the send item to this screen as its parent page.
        sendButton.setParentPage(this);
        sendButton.setStyle("TA_SHOW");
        tabList.addElement(sendButton);

        // Prefills contact data saved by onHideContent; a null entry becomes an empty field, and
        // any exception, such as a missing store, leaves both fields empty.
        try {
            // Read cached info and update UI fields
            RecordStoreCache rs = RecordStoreCache.getInstance(talnolorContext,
                    "feedbackcontactentries");
            String name = rs.getString("name");
            nameField.setText(name == null ? "" : name);
            String email = rs.getString("email");
            emailField.setText(email == null ? "" : email);
        } catch (Exception e) {
            // no cache
        }

        // The array's runtime type is ListItem[], which makes the cast valid; copyInto would throw
        // ArrayStoreException for an element that is not a ListItem.
        Object[] diagTab = new ListItem[tabList.size()];
        tabList.copyInto(diagTab);
        showTabs((ListItem[])diagTab);
    }


    /**
     * Happens when screen is hidden. Stores the contact information for
     * subsequent feedback calls.
     */
    @Override
    public void onHideContent() {
        // Saves the current name and email on each hide so the next feedback form is prefilled;
        // failures are ignored and super.onHideContent runs in either case.
        try {
            RecordStoreCache rs = RecordStoreCache.getInstance(talnolorContext,
                    "feedbackcontactentries");
            rs.putString("name", nameField.getValue());
            rs.putString("email", emailField.getValue());
        } catch (Exception e) {
        }
        super.onHideContent();
    }


    /**
     * Send thread: sends the feedback data to the feedback endpoint and shows
     * the result.
     */
    @Override
    public void run() {
        String message;
        String caption;
        try {
            // The endpoint URL comes from two configuration values combined by ConfigResolver, and
            // applyLanguage is then applied to the built result.
            ConfigResolver resolver = new ConfigResolver(
                    talnolorContext.getTalnolorApp().getController().getConfig("URL_HIMFEEDBACK_SERVER"),
                    talnolorContext.getTalnolorApp().getController().getConfig("URL_HIMFEEDBACK_DOCUMENT_UPLOAD"));
            String request = ConfigResolver.applyLanguage(talnolorContext, resolver.build());
            // The JSON text is appended after "?" as the query part of the fetched URL, while the
            // header declares a JSON content type.
            String parameters = buildRequestJson();
            // all fields gathered, send request
            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "application/json");
            Hashtable ht = TalnolorUtils.parseProperties(
                    sendButton.getConnection().fetch(request + "?" + parameters, headers));
            // Success only when the response parses and its "error" property is exactly "0"; a
            // missing key or any other value shows the error dialog.
            if (ht == null || !"0".equals(ht.get("error"))) {
                message = Texts.getText("FEEDBACK_SENT_ERROR");
                caption = Texts.getText("CAP_ERROR");
            } else {
                // all good - backend received the feedback
                message = Texts.getText("FEEDBACK_SENT_OK");
                caption = Texts.getText("CAP_HINT");
            }
            talnolorContext.getTalnolorApp().dispatchAction(new MessageDialog(talnolorContext, caption, message, new NavigateCommand(talnolorContext, this, this, 9), 0));
        } catch (TalnolorException e) {
            // When the user cancelled the send, the resulting TalnolorException ends the thread
            // silently with no dialog.
            if (sendButton.isCancelled()) {
                return;
            }
            talnolorContext.getTalnolorApp().dispatchAction(e.createErrorDialog(talnolorContext, new NavigateCommand(talnolorContext, this, this, 9), 0));
        }

    }

    /**
     * Produces one JSON object, e.g.
     * {"lat":..,"lon":..,"stationId":..,"stationName":"..","title":"..","customerMail":"..","customerName":"..","pic":".."},
     * with each string value passed through escapeJson.
     */
    private String buildRequestJson() {
        // retrieve values from UI fields
        StringBuffer parameters = new StringBuffer();
        Location2 station = this.station;
        parameters.append("{");
        // The station's numeric values are written unquoted and its name quoted; the trailing
        // commas are safe because the title key always follows.
        if (station != null) {
            // gather station information
            parameters.append("\"lat\":" + (station.getOriginY()) + ",");
            parameters.append("\"lon\":" + (station.getOriginX()) + ",");
            parameters.append("\"stationId\":" + (station.getNumericId()) + ",");
            parameters.append("\"stationName\":\"" + escapeJson(station.getName()) + "\",");
        }
        parameters.append("\"title\":\"" + escapeJson(titleField.getValue()) + "\",");
        parameters.append("\"customerMail\":\"" + escapeJson(emailField.getValue()) + "\",");
        parameters.append("\"customerName\":\"" + escapeJson(nameField.getValue()) + "\",");
        // As the last key, "pic" has no trailing comma, so the closing brace leaves the object
        // well formed.
        parameters.append("\"pic\":\"" + escapeJson(encodedPicture) + "\"");
        parameters.append("}");
        return parameters.toString();
    }

    /**
     * Escapes a value for use inside a JSON string literal; null becomes "null".
     */
    private static String escapeJson(Object value) {
        // String.valueOf turns null into "null", which is then escaped like any other text.
        String text = String.valueOf(value);
        StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"' || ch == '\\') {
                // Quotes and backslashes get a leading backslash so they cannot end or break the
                // string literal.
                escaped.append('\\').append(ch);
            } else if (ch < 0x20) {
                String hex = Integer.toHexString(ch);
                escaped.append("\\u");
                for (int pad = hex.length(); pad < 4; pad++) {
                    escaped.append('0');
                }
                escaped.append(hex);
            } else {
                // Every other character, including non-ASCII, is copied unchanged.
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }

}
