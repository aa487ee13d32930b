/*
 * Builds the optional settings of a connection request and keeps them in step with a
 * ConnectionRequest. These are via stop fields, a product filter, bicycle, direct and fast
 * connection checkboxes, and BAIM and minimum change time choices read from numbered config keys.
 * fillItems creates the widgets and uses config keys to decide which ones are listed. setupScreen
 * shows them on this screen, while buildOptionsMenu appends them to a caller's list behind an
 * ExpandableItem. Either must run before applyConnection loads a request into the widgets or
 * writeToConnection copies them back. The saved* fields hold the last accepted product filter so
 * an abandoned product selection can be restored, and most widget changes reach parentListener as
 * emptyCommand.
 */
package de.talnolor.main;

import android.content.res.Configuration;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.ChoiceBoxArea;
import de.talnolor.framework.CheckBoxArea;
import de.talnolor.framework.Command;
import de.talnolor.framework.ExpandableItem;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.InputField;
import de.talnolor.framework.InputScreen;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Vector;

public class ConnectionOptionsScreen extends InputScreen
        implements ActionListener, StationSelectListener, FlagChangeListener {

    /**
     * Null when the config has no BAIM0 key; every use checks for null.
     */
    private ChoiceBoxArea baimSelector;

    /**
     * Null unless URL_TALNOLOR_KEY_CHTIME is configured or the controller is advanced.
     */
    private ChoiceBoxArea minChangeTimeSelector;
    private CheckBoxArea directConnectionCheckbox;

    private CheckBoxArea bicycleCheckbox;
    private CheckBoxArea fastConnectionsCheckbox;
    private ProductFilterPage verbInput; // Produktfilter

    /**
     * Sized in the constructor from the controller's maxVias, which also sets viaCount.
     */
    private InputField[] viaItems;

    /**
     * savedText holds the accepted selection code, savedSuffix the product code written into
     * requests, and savedFullText the summary shown under the product button.
     */
    private String savedText = "";
    private String savedSuffix = "";
    private String savedFullText = "";
    private String lastFullText = "";

    /**
     * The screen that product and via subscreens return to: setupScreen points it at this screen,
     * buildOptionsMenu at the request screen.
     */
    private TalnolorFragment screenListener;
    /**
     * Target of the back command; set only by setupScreen, and buildOptionsMenu sets it to null.
     */
    private TalnolorFragment changeListener;
    private ActionListener parentListener;

    private ListItem acceptButton;

    private ListItem productButton;

    private ExpandableItem optionsMenu;

    /**
     * Static, so each constructor overwrites it with its own maxVias and all instances see the
     * last value.
     */
    public static int viaCount = 2;

    public ConnectionOptionsScreen(AppContext context, ActionListener parentListener) {
        super(context);

        this.parentListener = parentListener;
        viaCount = context.getController().maxVias();
        viaItems = new InputField[viaCount];
    }

    /**
     * Any ActionListener passed in is ignored; only the fragment argument is kept, as
     * changeListener.
     */
    public void setupScreen(Vector featureList, TalnolorFragment screenListener) {

        this.screenListener = this;
        this.changeListener = screenListener;

        addMenuItem(okCommand);
        addMenuItem(backCommand);
        setMenuListener(this);

        Vector items = new Vector();

        fillItems(items, featureList);

        // An empty ExpandableItem is still created so later calls on optionsMenu from
        // applyConnection and onStationSelected have an object to act on.
        optionsMenu = new ExpandableItem(talnolorContext, false, new Vector());
        ListItem[] infoItemArray = new ListItem[items.size()];
        items.copyInto(infoItemArray);

        showTabs(infoItemArray);

    }


    // Builds an ExpandableItem from the options and adds it together with the options to itemVector.
    public void buildOptionsMenu(Vector itemVector, ConnectionRequestScreen screenListener) {
        this.screenListener = screenListener;
        this.changeListener = null;

        Vector items = new Vector();

        fillItems(items, itemVector);

        optionsMenu = new ExpandableItem(talnolorContext, Texts.getText("CMD_OPTION"), Texts.getText("CMD_OPTION"), false, items);

        // Position recorded before appending, so the menu item lands just ahead of its options.
        // For example, with 4 caller items and 6 options, the options go to 4..9, and then the
        // menu is inserted at 4, pushing them to 5..10.
        int firstItem = itemVector.size();

        for (int i = 0; i < items.size(); i++)
            itemVector.addElement(items.elementAt(i));

        itemVector.insertElementAt(optionsMenu, firstItem);

    }

    private void fillItems(Vector items, Vector commonItems) {

        // Each call makes a new product filter, clears it and applies VERB_DEF when configured,
        // then snapshots the result as the accepted state.
        verbInput = new ProductFilterPage(talnolorContext, this, 0, this, false);
        verbInput.applySelectionCode("");

        if (talnolorContext.getController().hasKey("VERB_DEF")) {
            verbInput.restoreSelection(0, talnolorContext.getController().getConfig("VERB_DEF"));
        }
        savedText = verbInput.getSelectionCode();
        savedFullText = verbInput.toString();
        lastFullText = savedFullText;
        savedSuffix = verbInput.getProductCode();

        // are we busy?
        if (AppHelper.busy) {
        }

        // Via
        for (int i = 0; i < viaCount; i++) {

            String viaLabel = Texts.getText("CR_VIA");
            if (viaCount > 1) {
                viaLabel += " " + (i + 1);
            }
            // The label prefix "VIADELETE" marks the command for onCommand, and the data carries
            // the slot index as a string so it can be parsed back.
            Command viaDeleteCommand = new Command("VIADELETE" + i, "" + i,
                    Command.TYPE_ICON, 15);
            viaItems[i] = new InputField(
                    talnolorContext, viaLabel, "viaItem", "",
                    6, 0, true, viaDeleteCommand, screenListener);
            viaItems[i].setStationName(Texts.getText("CR_VIA"));
            viaItems[i].setStyle("TA_VIA");
            // A zero pad is added for single-digit slots: slot 0 gives "800", slot 12 gives "812".
            String tagText = "8" + (i < 10 ? "0" : "") + i;
            viaItems[i].setDefaultText(tagText);
            viaItems[i].setFilterTypes(new int[]{1});
            viaItems[i].setResultMode(7);
        }
        // Guarded because with viaCount 0 the index would be -1.
        if (viaCount != 0)
            viaItems[viaCount - 1].setFocusNext(false);

        for (int i = 0; i < viaCount; i++)
            items.addElement(viaItems[i]);

        // Products/Verbindungsarten
        productButton = new ListItem(talnolorContext, Texts.getText("CR_PROD"));
        productButton.setSecondaryIcon(new CachedImage(talnolorContext, "haf_buttons", "LISTE"));
        productButton.setSubtitle(savedFullText);
        items.addElement(productButton);

        // Fahrrad
        bicycleCheckbox = new CheckBoxArea(talnolorContext,
                Texts.getText("FAHRRAD"), "bicycle", "0");

        // Direct
        directConnectionCheckbox = new CheckBoxArea(talnolorContext,
                Texts.getText("DIRECTCONNECTION"), "direct", "0");

        // Fast Connections
        fastConnectionsCheckbox = new CheckBoxArea(talnolorContext,
                Texts.getText("FASTCONNECTIONS"), "fastcon", "0");
        // Starts checked, matching applyConnection, which checks it for any request that is not a
        // cheap connection.
        fastConnectionsCheckbox.setEnabledState(true);

        Vector baimOptionStrings = new Vector();
        Vector baimOptionKeys = new Vector();
        // Reads BAIM0, BAIM1 and so on until the first missing key. Each entry is "value:textKey",
        // so "a:B" adds the label Texts.getText("B") with the action "a"; an entry that does not
        // split into exactly two parts is skipped with a console message.
        for (int k = 0; talnolorContext.getController().hasKey("BAIM" + k); k++) {
            String entry = talnolorContext.getController().getConfig("BAIM" + k);
            String tags[] = TalnolorUtils.split(entry, ":");
            if (tags.length == 2) {
                baimOptionStrings.addElement(Texts.getText(tags[1]));
                baimOptionKeys.addElement(tags[0]);
            } else
                System.out.print("BAIM-Eintrag in config.properties fehlerhaft");
        }

        if (baimOptionStrings.size() > 0) {
            String[] labels = new String[baimOptionStrings.size()];
            baimOptionStrings.copyInto(labels);
            String[] actions = new String[baimOptionKeys.size()];
            baimOptionKeys.copyInto(actions);

            // Starts on "2", the same value applyConnection treats as not active and
            // writeToConnection falls back to.
            baimSelector = new ChoiceBoxArea(talnolorContext,
                    Texts.getText("BAIM"), "", labels, actions,
                    Integer.toString(2), screenListener);
        }

        // Same condition as at the later add step, so the selector is always built before it is
        // added.
        if (talnolorContext.getController().hasKey("URL_TALNOLOR_KEY_CHTIME") || talnolorContext.getController().isAdvanced() ) {

            Vector changeTimeOptions = new Vector();
            Vector changeTimeValues = new Vector();

            // Scans MINCHANGETIME_0, MINCHANGETIME_1 and so on in the same "value:textKey" format
            // as the BAIM entries.
            for (int l = 0; talnolorContext.getController().hasKey("MINCHANGETIME_" + l); l++) {
                String entry = talnolorContext.getController().getConfig("MINCHANGETIME_" + l);
                String tags[] = TalnolorUtils.split(entry, ":");
                if (tags.length == 2) {
                    changeTimeOptions.addElement(Texts.getText(tags[1]));
                    changeTimeValues.addElement(tags[0]);
                } else
                    System.out.print("MINCHANGETIME-Eintrag in config.properties fehlerhaft");
            }

            String[] lables = new String[changeTimeOptions.size()];
            changeTimeOptions.copyInto(lables);

            String[] actions = new String[changeTimeValues.size()];
            changeTimeValues.copyInto(actions);
            // The initial choice comes from MINCHANGETIME_DEFAULT.
            String defaultValue = talnolorContext.getController().getConfig("MINCHANGETIME_DEFAULT");
            minChangeTimeSelector = new ChoiceBoxArea(talnolorContext,
                    Texts.getText("MINCHANGETIME"), "", lables, actions, defaultValue, screenListener);
            minChangeTimeSelector.setStyle("TA_EXPANDABLE_MEMBER");
        }


        // adding the items to the ... stuff...
        if (baimSelector != null) {
            items.addElement(baimSelector);
            baimSelector.setStyle("TA_EXPANDABLE_MEMBER");
        }


        if (talnolorContext.getController().hasKey("URL_TALNOLOR_KEY_CHTIME") || talnolorContext.getController().isAdvanced() ) {
            items.addElement(minChangeTimeSelector);
        }

        if (talnolorContext.getController().hasKey("URL_TALNOLOR_KEY_FAST")) {
            items.addElement(fastConnectionsCheckbox);
        }

        if (talnolorContext.getController().hasKey("URL_TALNOLOR_KEY_NRCH") || talnolorContext.getController().isAdvanced() ) {
            items.addElement(directConnectionCheckbox);
        }

        // The bicycle checkbox is listed when there is a bicycle key or the controller is
        // advanced.
        if (!talnolorContext.getController().hasBicycleKey() && !talnolorContext.getController().isAdvanced() ) {
        } else
            items.addElement(bicycleCheckbox);

        // Zurück-Button
        acceptButton = new ListItem(talnolorContext, Texts.getText("ACCEPT"));
        acceptButton.setStyle("TA_BUTTON_RESET");

        // The accept button is left out only when the config value is exactly "1".
        if (!"1".equals(talnolorContext.getController().getConfig("DISABLE_ACCEPT_IN_OPTIONS")))
            items.addElement(acceptButton);

        // Styles setzen
        for (int i = 0; i < items.size(); i++) {
            ListItem item = (ListItem) items.elementAt(i);
            if (item.getStyle().equals("default")) {
                if (i == 0)
                    item.setStyle("TA_EXPANDABLE_TOP");
                if (i == items.size() - 1)
                    item.setStyle("TA_EXPANDABLE_LAST");
                else
                    item.setStyle("TA_EXPANDABLE_MEMBER");
            }
        }


    }

    @Override
    public void onToggle(boolean state, int index) {
        if (state) {
            switch (index) {
                case (0):
                    savedText = verbInput.getSelectionCode();
                    savedSuffix = verbInput.getProductCode();
                    savedFullText = verbInput.toString();
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(screenListener, screenListener, 9);
                    break;
                default:
            }
        } else {
            switch (index) {
                case (0):
                    verbInput.applySelectionCode(savedText);
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(screenListener, screenListener, 9);
                    break;
                default:
            }
        }
    }

    @Override
    public void onCommand(Command command, TalnolorFragment screen) {
        ListItem selected = null;

        // selected stays null unless the source is a TabbedScreen, so then no OK branch that
        // compares rows can match.
        if (screen instanceof TabbedScreen)
            selected = (ListItem) ((TabbedScreen) screen).getCurrentTab();

        // OK on the accept button is handled exactly like back. The second chain below still runs
        // for the same command.
        if (command == backCommand) {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(changeListener,
                     changeListener, 9);
        } else if (command == okCommand && selected == acceptButton)
            onCommand(backCommand, screen);

        // Clears the via slot named in the command data and tells the parent so it can refresh.
        if (command.getLabel().contains("VIADELETE")) {
            int item = Integer.parseInt(command.getData());
            viaItems[item].setTag(null);
            parentListener.onCommand(emptyCommand, screen);
        } else if (command == emptyCommand || command == submitCommand) {
            // Refreshes the product subtitle from the filter's current selection before notifying
            // the parent.
            updateProductSummary();
            parentListener.onCommand(emptyCommand, screen);
        }
        else if (command == okCommand && selected == bicycleCheckbox) {
            parentListener.onCommand(emptyCommand, screen);
        }
        else if (command == okCommand && selected == fastConnectionsCheckbox) {
            parentListener.onCommand(emptyCommand, screen);
        }
        else if (command == okCommand && selected == directConnectionCheckbox) {
            parentListener.onCommand(emptyCommand, screen);
        }
        else if (command == okCommand && selected == productButton) {
			/* Produktauswahl anzeigen */
            verbInput.applySelectionCode(savedText);
            if (AppHelper.busy) {
                verbInput.setTitle(Texts.getText("CR_PROD"));
                talnolorContext.getTalnolorApp().showFragment(verbInput);
            } else talnolorContext.getTalnolorApp().navigateInCurrentStack(verbInput,
                     screenListener, 7);
        }
    }

    /**
     * activityFlag records whether any setting differs from its default, and the options menu ends
     * up enabled exactly when it is set. For example, with VERB_DEF "1111", a request of "1011" is
     * restored and counts as active, while "1111" falls to the third branch and is not active.
     * Without VERB_DEF, a product string is applied only if it contains '0'.
     */
    public void applyConnection(ConnectionRequest connection) {
        String verb = connection.getProducts();
        boolean activityFlag = false;
        verbInput.applySelectionCode("");

        if (verb != null && !verb.equals("") && talnolorContext.getController().hasKey("VERB_DEF") &&
                !verb.equals(talnolorContext.getController().getConfig("VERB_DEF"))) {
            verbInput.restoreSelection(0, verb);
            activityFlag = true;
        } else if (!talnolorContext.getController().hasKey(
                "VERB_DEF") && verb != null && verb.indexOf('0') != -1) {
            verbInput.restoreSelection(0, verb);
            activityFlag = true;
        } else if (talnolorContext.getController().hasKey("VERB_DEF")) {
            verbInput.restoreSelection(0, talnolorContext.getController().getConfig("VERB_DEF"));
        }

        savedText = verbInput.getSelectionCode();
        savedSuffix = verbInput.getProductCode();
        savedFullText = verbInput.toString();

        for (int i = 0; i < viaCount; i++) {
            // A null via location clears the slot.
            viaItems[i].setTag(connection.getViaLocation(i));
            if (connection.getViaLocation(i) != null) activityFlag = true;
        }

        if (connection.isBike()) {
            bicycleCheckbox.setEnabledState(true);
            activityFlag = true;
        } else bicycleCheckbox.setEnabledState(false);

        // The fast checkbox is the inverse of the cheap flag; writeToConnection applies the same
        // inversion.
        if (connection.isCheapConnection()) {
            fastConnectionsCheckbox.setEnabledState(false);
            activityFlag = true;
        } else {
            fastConnectionsCheckbox.setEnabledState(true);
        }

        if (connection.isDirect()) {
            directConnectionCheckbox.setEnabledState(true);
            activityFlag = true;
        } else
            directConnectionCheckbox.setEnabledState(false);

        if (baimSelector != null) {
            // Any BAIM value other than 2 counts as active.
            if (connection.getBaim() != 2) activityFlag = true;
            baimSelector.setTag("" + connection.getBaim());
        }

        if( connection.getMinChangeTime() > 0 )
        	activityFlag = true;
        
		if( minChangeTimeSelector != null )
			minChangeTimeSelector.setTag(connection.getMinChangeTime()+"");
        
        
        optionsMenu.setEnabledState(true);
        if (activityFlag == false) optionsMenu.setEnabledState(false);
    }

    public void writeToConnection(ConnectionRequest connection) {

        // Options are read only while the product button is visible; otherwise only the VERB_DEF
        // products, if configured, are written.
        if (productButton.isVisible()) {
            connection.setProducts(savedSuffix);

            // Checkbox tags are String arrays whose element 1 is "1" when checked.
            if (((String[]) bicycleCheckbox.getTag())[1].equals("1"))
                connection.setBike(true);

            if (((String[]) directConnectionCheckbox.getTag())[1].equals("1"))
                connection.setDirect(true);

            if (minChangeTimeSelector != null)
                connection.setMinChangeTime(Integer.parseInt((String) minChangeTimeSelector.getTag()));

            // A value of "0" (unchecked) turns fast connections off, mirroring the inversion in
            // applyConnection.
            connection.setCheapConnection(((String[]) fastConnectionsCheckbox.getTag())[1].equals("0"));


            // An unparsable BAIM tag falls back to 2.
            if (baimSelector != null) {
                try {
                    connection.setBaim(Integer.parseInt(
                            (String) baimSelector.getTag()));
                } catch (Exception e) {
                    connection.setBaim(2);
                }
            }
        } else {
            if (talnolorContext.getController().hasKey("VERB_DEF"))
                connection.setProducts(talnolorContext.getController().getConfig("VERB_DEF"));
        }

        // Via - Halte auf Verbindung übernehmen
        int cnt = 0;
        // Visible, non-empty vias are written to consecutive slots from 0, so gaps vanish: slot 0
        // empty and slot 1 "X" gives via 0 = "X". A name not found in StopCache becomes a new
        // selected Location2 of type 1.
        for (int i = 0; i < viaCount; i++) {
            if (viaItems[i].isVisible() && (String) viaItems[i].getTag() != null &&
                    ((String) viaItems[i].getTag()).length() != 0) {
                Location2 viaStation = StopCache.getStation(talnolorContext, (String) viaItems[i].getTag());
                if (viaStation == null) {
                    viaStation = new Location2((String) viaItems[i].getTag());
                    viaStation.setSelected(true);
                    viaStation.setType(1);
                }
                connection.setViaLocation(cnt++, viaStation);
            }
        }
    }

    /**
     * Copies the filter's current state into the accepted fields and redraws the subtitle.
     */
    public void updateProductSummary() {
        savedText = verbInput.getSelectionCode();
        savedSuffix = verbInput.getProductCode();
        savedFullText = verbInput.toString();
        productButton.setSubtitle(savedFullText);
        invalidateView();
    }

    @Override
    public void onStationSelected(Location2 location, int returnCode) {
        // The hundreds digit picks the mode and the remainder the slot. For 801, slot 1 is set,
        // the options menu is enabled and screenListener is shown; for 705, slot 5 is set without
        // navigation.
        if ((returnCode / 100) * 100 == 800) {
            viaItems[returnCode % 100].setTag(location);
            optionsMenu.setEnabledState(true);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(screenListener, screenListener, 9);
        } else if ((returnCode / 100) * 100 == 700) {
            viaItems[returnCode % 100].setTag(location);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The via fields are reconfigured only on the first call or when orientation or keyboard
        // visibility changed; the stored configuration is compared before super runs.
        if (this.configuration == null || this.configuration.orientation != configuration.orientation || this.configuration.hardKeyboardHidden != configuration.hardKeyboardHidden) {
            for (int i = 0; i < viaCount; i++) {
                viaItems[i].applyConfiguration(configuration.orientation, configuration.hardKeyboardHidden);
            }
        }

        super.onConfigurationChanged(configuration);
    }

    // compact empty slots. i.e. if via0 is empty copy via1 to via0 and so on...
    public void compactViaItems() {
        // slot is the next free position. Tags ["", "A", "B"] trace as: A moves to 0, then B moves
        // to 1 and slot 2 is cleared, giving ["A", "B", null]. Moved names found in StopCache are
        // replaced by their station.
        int slot = 0;
        for (int i = 0; i < viaCount; i++) {
            if (viaItems[i].isVisible() && (String) viaItems[i].getTag() != null &&
                    ((String) viaItems[i].getTag()).length() != 0) {
                if (i != slot) {
                    String tag = (String) viaItems[i].getTag();
                    viaItems[i].setTag(null);
                    if (StopCache.getStation(talnolorContext, tag) != null) {
                        viaItems[slot].setTag(StopCache.getStation(talnolorContext, tag));
                        slot++;
                    } else {
                        viaItems[slot].setTag(tag);
                        slot++;
                    }
                } else slot++;
            }
        }
    }

}
