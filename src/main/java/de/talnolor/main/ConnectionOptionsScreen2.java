/*
 * Builds and manages a group of connection-request options: a product selection edited in a
 * ProductFilterPage, a free-text filter field, a direction station field and an optional accept
 * button. initMenu shows the items as tabs of this screen, and addCommandOption appends them to a
 * parent form under an expandable group. One of these two must run first, because addMenuItems
 * creates the editor and the items that every other method uses. loadFromRequest fills the fields
 * from a ConnectionRequest, and saveToRequest writes products and direction back. Commands, editor
 * toggles and station picks refresh the saved product strings and report changes to the callback.
 */
package de.talnolor.main;

import android.content.res.Configuration;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.ExpandableItem;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.InputField;
import de.talnolor.framework.InputScreen;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Vector;

public class ConnectionOptionsScreen2 extends InputScreen implements ActionListener, StationSelectListener, FlagChangeListener  {

    private InputField textItem;
    private InputField directionItem;
    private ListItem listButton;
    private ListItem acceptButton;
    private ExpandableItem optionsGroup;

    private ProductFilterPage editor;

    /**
     * Screen that owns the option items: this screen after initMenu, the request form after
     * addCommandOption. The editor and station picks navigate back to it.
     */
    private TalnolorFragment parentScreen;
    /**
     * Target of the back command; it is null after addCommandOption.
     */
    private TalnolorFragment returnScreen;

    /**
     * The editor's selection code, kept as a snapshot so a cancelled edit or a reopened editor can
     * be restored from it.
     */
    private String savedText = "";
    /**
     * The editor's product code, which saveToRequest writes into the request.
     */
    private String savedAlternate = "";

    private ActionListener callback;

    /**
     * The editor's display text, shown as the product button's subtitle; it is refreshed together
     * with savedText and savedAlternate.
     */
    private String savedValue = "";
    private String lastValue = "";

    public static int startMode = 1;


    public ConnectionOptionsScreen2(AppContext ctx, ActionListener callback) {
        super(ctx);
        this.callback = callback;
    }


    /**
     * Shows the options as this screen's own tabs, with nextPage as the back target. parentScreen
     * must be set before addMenuItems, because the input fields are built with it.
     */
    public void initMenu(Vector items, TalnolorFragment nextPage) {
        this.parentScreen = this;
        this.returnScreen = nextPage;

        addMenuItem(okCommand);
        addMenuItem(backCommand);

        setMenuListener(this);

        Vector v = new Vector();
        addMenuItems(v, items);

        // Created empty and never shown here, so that loadFromRequest can still call
        // setEnabledState on it.
        optionsGroup = new ExpandableItem(talnolorContext, false, new Vector());
        ListItem[] opt = new ListItem[v.size()];
        v.copyInto(opt);
        showTabs(opt);

    }


    /**
     * Creates the editor and the option items and appends them to myItems in display order: the
     * product button, the direction field, then the accept button unless config
     * DISABLE_ACCEPT_IN_OPTIONS is "1". textItem is created but not appended.
     */
    private void addMenuItems(Vector myItems, Vector items) {
        editor = new ProductFilterPage(talnolorContext, this, 0, this, false);
        // Clearing first means that without an ANAB_DEF default the editor starts from an empty
        // selection code.
        editor.applySelectionCode("");

        if (talnolorContext.getController().hasKey("ANAB_DEF"))
            editor.restoreSelection(0, talnolorContext.getController().getConfig("ANAB_DEF"));

        // Initial snapshot of the editor, which the list button and a cancelled toggle restore
        // from later.
        savedText = editor.getSelectionCode();
        savedValue = lastValue = editor.toString();
        savedAlternate = editor.getProductCode();

        listButton = new ListItem(talnolorContext, Texts.getText("CR_PROD"));
        listButton.setSecondaryIcon(new CachedImage(talnolorContext, "haf_buttons", "LISTE"));
        listButton.setSubtitle(savedValue);
        myItems.addElement(listButton);

        textItem = new InputField(talnolorContext, Texts.getText("AN_AB_TEXT"), "texItem", "", 0, 100, parentScreen);

        // onCommand recognises this delete command by its label containing "DIRDELETE", not by
        // identity.
        Command cmd = new Command("DIRDELETE", "", Command.TYPE_DELETE, 15);
        if (AppHelper.busy) {
        }

        directionItem = new InputField(talnolorContext, null,
                "dirItem", "", 6, 0, true, cmd, parentScreen);
        directionItem.setIcon(new CachedImage(talnolorContext, "haf_direction"));
        directionItem.setStationName(Texts.getText("AN_AB_DIRECTION"));
        directionItem.setDefaultText("3");

        // Limits the direction search to type 1 results, the type that Location2's station
        // constructor sets.
        int[] types = {1};

        directionItem.setFilterTypes(types);
        directionItem.setResultMode(7);

        myItems.addElement(directionItem);

        acceptButton = new ListItem(talnolorContext, Texts.getText("ACCEPT"));
        acceptButton.setStyle("TA_BUTTON_RESET");

        if (!"1".equals(talnolorContext.getController().getConfig("DISABLE_ACCEPT_IN_OPTIONS"))) {
            myItems.addElement(acceptButton);
        }

        // Only items whose style is still "default" are restyled, so the accept button keeps its
        // button style. The last index ends as TA_EXPANDABLE_LAST and every other index ends as
        // TA_EXPANDABLE_MEMBER, because the if/else that follows overwrites the TOP style on index
        // 0 unless that item is also the last.
        for (int i = 0; i < myItems.size(); i++) {
            ListItem item = (ListItem) myItems.elementAt(i);
            if (item.getStyle().equals("default")) {
                if (i == 0) {
                    item.setStyle("TA_EXPANDABLE_TOP");
                }
                if (i == myItems.size()-1) {
                    item.setStyle("TA_EXPANDABLE_LAST");
                } else {
                    item.setStyle("TA_EXPANDABLE_MEMBER");
                }
            }
        }

    }

    /**
     * Embeds the options in a request form. Example: parentItems holds 5 items and v holds 3. The
     * three are appended at 5..7, then the CMD_OPTION group is inserted at 5, which shifts them to
     * 6..8. The group therefore sits directly above the items it holds.
     */
    public void addCommandOption(final Vector parentItems, final RequestFormScreen parentPage) {

        parentScreen = parentPage;
        returnScreen = null;

        Vector v = new Vector();
        addMenuItems(v, parentItems);

        optionsGroup = new ExpandableItem(talnolorContext, Texts.getText("CMD_OPTION"), Texts.getText("CMD_OPTION"), false, v);

        int loc = parentItems.size();

        for (int i = 0; i < v.size(); i++) {
            parentItems.addElement(v.elementAt(i));
        }

        parentItems.insertElementAt(optionsGroup, loc);

    }

    /**
     * selection is the current tab only when the source is a TabbedScreen; otherwise it stays null
     * and neither okCommand branch can match. The delete branch and the empty/submit branch notify
     * the callback with emptyCommand and return early.
     */
    @Override
    public void onCommand(Command cmd, TalnolorFragment source) {
        ListItem selection = null;
        if (source instanceof TabbedScreen) {
            selection = ((TabbedScreen) source).getCurrentTab();
        }

        if (cmd.getLabel().contains("DIRDELETE")) {
            directionItem.setTag(null);
            callback.onCommand(emptyCommand, source);
            return;

        } else if (cmd == backCommand) {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen, returnScreen, 9);

        } else if (cmd == okCommand && selection == acceptButton) {
            // On the accept button, OK acts exactly like back.
            onCommand(backCommand, source);

        } else if (cmd == emptyCommand || cmd == submitCommand) {
            // The editor reports empty or submit. The editor state is snapshotted and the subtitle
            // refreshed before the callback learns of the change.
            updateProductSelection();
            callback.onCommand(emptyCommand, source);
            return;

        } else if (cmd == okCommand && selection == listButton){

            // Reloads the last saved code, so the editor opens with the saved selection rather
            // than any state left from an earlier edit.
            editor.applySelectionCode(savedText);

            if (! AppHelper.busy) {
                talnolorContext.getTalnolorApp().navigateInCurrentStack(editor, parentScreen, 7);
            } else {
                editor.setTitle(Texts.getText("CR_PROD"));
                talnolorContext.getTalnolorApp().showFragment(editor);
            }
        }
    }

    /**
     * Chooses the editor's selection from the request's product code. It is used when it differs
     * from a configured ANAB_DEF, or when there is no ANAB_DEF and it contains a '0'. Otherwise
     * the ANAB_DEF default is restored, or the editor stays cleared. valid records whether any
     * option is set away from the default.
     */
    public void loadFromRequest(ConnectionRequest request) {

        String anab = request.getProducts();
        editor.applySelectionCode("");

        boolean valid = false;

        // Example with ANAB_DEF "1111": a request of "1011" is restored and counts as valid, while
        // "1111" falls to the last branch and leaves valid false.
        if (anab != null && talnolorContext.getController().hasKey("ANAB_DEF") &&
                !anab.equals(talnolorContext.getController().getConfig("ANAB_DEF"))) {

            editor.restoreSelection(0, anab);
            valid = true;
        } else if (!talnolorContext.getController().hasKey("ANAB_DEF")
                && anab != null && anab.indexOf('0') != -1) {

            editor.restoreSelection(0, anab);
            valid = true;
        } else {
            if (talnolorContext.getController().hasKey("ANAB_DEF")) {
                editor.restoreSelection(0, talnolorContext.getController().getConfig("ANAB_DEF"));
            }
        }

        savedText = editor.getSelectionCode();
        savedAlternate = editor.getProductCode();
        savedValue = editor.toString();

        // Only the first possible destination is used, and only when it has a name.
        if (request.getPossibleDestinations() != null && request.getPossibleDestinations()[0] != null &&
                request.getPossibleDestinations()[0].getName() != null) {
            directionItem.setTag(request.getPossibleDestinations()[0]);
            valid = true;

        } else {
            directionItem.setTag(null);
        }

        if (request.getTextFilter() != null) {
            textItem.setTag(request.getTextFilter());
            valid = true;
        }

        // The group ends up enabled exactly when a non-default product code, a named destination
        // or a text filter was found.
        optionsGroup.setEnabledState(true);
        if (!valid)
            optionsGroup.setEnabledState(false);
    }

    /**
     * When the list button is visible, products come from the saved product code; otherwise they
     * come from ANAB_DEF if configured, else the request's products are left untouched.
     */
    public void saveToRequest(ConnectionRequest request) {

        if (listButton.isVisible()) {
            request.setProducts(savedAlternate);
        } else if (talnolorContext.getController().hasKey("ANAB_DEF")) {
            request.setProducts(talnolorContext.getController().getConfig("ANAB_DEF"));
        }



        // The direction is written only when the field is visible and its tag, read as a String,
        // is non-empty.
        if (directionItem.isVisible() && directionItem.getTag() != null &&
                ((String) directionItem.getTag()).length() != 0) {
            Location2 start = StopCache.getStation(talnolorContext, (String) directionItem.getTag());

            if (start == null) {
                // A name not found in StopCache becomes a new place marked selected with type 1.
                start = new Location2((String) directionItem.getTag());
                start.setSelected(true);
                start.setType(1);
            }
            request.setPossibleDestinations(new Location2[] {start});
        }

    }

    /**
     * Copies the editor's current state into the three saved strings and shows the display text on
     * the list button.
     */
    public void updateProductSelection() {

        savedText = editor.getSelectionCode();
        savedAlternate = editor.getProductCode();
        savedValue = editor.toString();
        listButton.setSubtitle(savedValue);
        invalidateView();

    }

    /**
     * Handles the editor's result for tag 0 and ignores other tags. Confirming snapshots the
     * editor's selection; cancelling restores the editor from savedText. Both cases then return to
     * parentScreen.
     */
    @Override
    public void onToggle(boolean status, int tag) {
        if (status) {
            switch (tag) {
                case 0:
                    savedText = editor.getSelectionCode();
                    savedAlternate = editor.getProductCode();
                    savedValue = editor.toString();

                    talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen, parentScreen, 9);
                    break;
            }
        }
        else { /* abbrechen */
            switch (tag) {
                case 0:
                    editor.applySelectionCode(savedText);
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen, parentScreen, 9);
                    break;
            }
        }
    }

    /**
     * Mode 3 keeps the old direction when station is null and then navigates back. Mode 4 stores
     * the station as given, so null clears the direction, and it does not navigate.
     */
    @Override
    public void onStationSelected(Location2 station, int mode) {
        if (mode == 3) {
            if (station != null) {
                directionItem.setTag(station);
            }
            talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen, parentScreen, 9);
        } else if (mode == 4) {
            directionItem.setTag(station);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // The input fields are rebuilt only when no configuration is stored yet or when
        // orientation or hard-keyboard state differ from it.
        if (this.configuration == null ||
                this.configuration.orientation != config.orientation ||
                this.configuration.hardKeyboardHidden != config.hardKeyboardHidden) {
            // rebuild all InputFields
            textItem.applyConfiguration(config.orientation, config.hardKeyboardHidden);
            directionItem.applyConfiguration(config.orientation, config.hardKeyboardHidden);
        }
        super.onConfigurationChanged(config);
    }
}
