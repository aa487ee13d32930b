/*
 * Builds a train search form as a single-tab input screen and turns its entries into a
 * ConnectionRequest. The constructor creates the fields, checkbox areas and buttons in display
 * order and hands them to showTabs. onCommand reads the current tab to decide what okCommand means
 * here: search, reset or now. A search runs only with a non-empty train number; otherwise a
 * MessageDialog is shown. Station picks arrive through onStationSelected, which stores the
 * location as the station field's tag and updates whether the reset button is enabled.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.CheckBoxArea;
import de.talnolor.framework.Command;
import de.talnolor.framework.DateField;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.InputField;
import de.talnolor.framework.InputScreen;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.Texts;
import de.talnolor.framework.TimeInputField;

import java.util.Vector;

/**
 * Kommandos: - Kommando fuer offline Suche
 */
public class DetailListener extends InputScreen implements ActionListener, StationSelectListener
{

    // Kommandos
    private Command offlineSearchOption = new Command(Texts.getText("CR_SEARCH_OFFLINE"), Command.STYLE_DEFAULT, 3);

    /**
     * Given to the date area as its sub-item command; onCommand handles it as a changed date.
     */
    private Command dateChangeEvent = new Command("", Command.STYLE_DEFAULT, 3);

    /**
     * Given to the time area as its sub-item command; onCommand handles it as a changed time.
     */
    private Command timeChangeEvent = new Command("", Command.STYLE_DEFAULT, 3);

    private TalnolorFragment listener;

    private InputField trainNumberItem;

    private InputField stationItem;

    private ListItem resetButton;

    private CheckBoxArea dateField;

    private DateField dateItem;

    private CheckBoxArea timeField;

    private TimeInputField timeItem;

    private ListItem nowButton;

    private CheckBoxArea countryFilterField;

    private ListItem searchButton;

    public DetailListener(AppContext context, TalnolorFragment listener)
    {
        super(context);

        this.listener = listener;

        offlineSearchOption.setIcon(new de.talnolor.framework.CachedImage(talnolorContext, "haf_options", "OFFLINE"));
        // The offline option is added to the menu only when the setting is on, but onCommand
        // builds the same request for it as for the search button and marks that request offline.
        if (SettingsScreen.isOfflineSearchEnabled(talnolorContext)) {
            addMenuItem(offlineSearchOption);
        }

        addMenuItem(okCommand);
        addMenuItem(backCommand);
        setMenuListener(this);

        Vector<ListItem> vector = new Vector<>();

        // Zugnummer
        trainNumberItem = new InputField(talnolorContext, Texts.getText("TRAINNUMBER"), "trainsearchtrainitem", "", 0, 0, this);
        trainNumberItem.setStyle("TRAINSEARCH_NUMBER");
        vector.addElement(trainNumberItem);

        // Bahnhof (optional)
        stationItem = new InputField(talnolorContext, Texts.getText("TRAINSEARCH_STATION") + " (" + Texts.getText("OPTIONAL") + ")",
                "trainsearchstationitem", "", 6, 0, this);
        // Filters input to type 1, the same type buildSearchRequest gives a station name not found
        // in the stop cache.
        stationItem.setFilterTypes(new int[]{1});
        stationItem.setDefaultText("1");
        stationItem.setStyle("TRAINSEARCH_STATION");
        vector.addElement(stationItem);

        // Zurcksetzen
        resetButton = new ListItem(talnolorContext, new CachedImage(talnolorContext, "haf_buttons", "DELETE"), Texts.getText("RESET_STATION"));
        resetButton.setStyle("TA_BUTTON_TYPE2");
        // Starts disabled; the submit command and onStationSelected enable it once the station
        // field has typed text or a non-empty value.
        resetButton.setEnabled(false);

        vector.addElement(resetButton);

        // Datum
        dateField = new CheckBoxArea(talnolorContext, Texts.getText("CAL_DATE"), "", "0");
        dateField.setStyle("TA_DATE");
        dateField.setEnabledState(true);

        dateItem = new DateField(talnolorContext, null, "trainsearchdateitem", "", "", "", this);

        dateField.setSubItems(new ListItem[]{dateItem}, new Command[]{dateChangeEvent}, true, this);

        vector.addElement(dateField);

        // Uhrzeit
        timeField = new CheckBoxArea(talnolorContext, Texts.getText("CAL_TIME"), "", "0");
        timeField.setStyle("TA_TIME");

        timeItem = new TimeInputField(talnolorContext, null, "trainsearchtimeitem", "", "", "", this);
        // A step of one lets any minute be chosen.
        timeItem.setMinuteStep(1);

        timeField.setSubItems(new ListItem[]{timeItem}, new Command[]{timeChangeEvent}, true, this);

        vector.addElement(timeField);

        // Jetzt
        nowButton = new ListItem(talnolorContext, Texts.getText("TIM_NOW"));
        nowButton.setDescriptions(new String[]{" C"});
        nowButton.setStyle("TA_TIME");

        vector.addElement(nowButton);

        // Laenderfilter
        countryFilterField = new CheckBoxArea(talnolorContext, Texts.getText("TRAINSEARCH_COUNTRYFILTER", Texts.getText("TRAINSEARCH_COUNTRYNAME")), "", "0");
        countryFilterField.setStyle("TRAINSEARCH_LAND");
        countryFilterField.setEnabledState(true);

        vector.addElement(countryFilterField);

        ListItem separator = new ListItem(talnolorContext, "");
        separator.setSelection("no select");
        separator.setStyle("TA_SEPARATOR");

        vector.addElement(separator);

        // Suchen
        searchButton = new ListItem(talnolorContext, Texts.getText("CR_SEARCH"));
        searchButton.setStyle("TA_SHOW");

        vector.addElement(searchButton);

        // Copied into an array because showTabs takes the items as an array, in the order they
        // were added.
        ListItem[] items = new ListItem[vector.size()];
        vector.copyInto(items);
        showTabs(items);

        setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState, Texts.getText("TRAINSEARCH")));

    }

    @Override
    public void onCommand(Command cmd, TalnolorFragment scr)
    {

        // The selected row decides which of the okCommand branches below runs.
        ListItem item = getCurrentTab();

        if (cmd == backCommand) {
            // zurck zum alten Ausgabefenster
            talnolorContext.getTalnolorApp().navigateInCurrentStack(listener, this, 9);
        }
        else if (cmd == offlineSearchOption || (cmd == okCommand && item == searchButton)) {

            // A null or empty train number stops the search; the dialog's TrainSearchCallback
            // returns to this screen.
            if ((trainNumberItem.getValue() == null) || "".equals(trainNumberItem.getValue())) {
                MessageDialog messagedialog = new MessageDialog(talnolorContext, Texts.getText("TRAINSEARCH"), Texts.getText("TRAINSEARCH_UNVOLLST"),
                        new TrainSearchCallback(this), 0);
                talnolorContext.getTalnolorApp().dispatchAction(messagedialog);
            }
            else {
                // Verbindungsanfrage aufbauen
                ConnectionRequest req = buildSearchRequest();

                // The same request is built for both commands; only the offline option sets it to
                // offline.
                if (cmd == offlineSearchOption) {
                    req.setOffline(true);
                }

                // Request starten
                ConnectionRequestTask.startSearchWithDefaults(talnolorContext, req, this);
            }
        }
        // Zurcksetzen
        else if (cmd == okCommand && item == resetButton) {
            // Clearing the tag drops the location stored by onStationSelected; the reset button
            // stays disabled until a station is entered or selected again.
            stationItem.setTag(null);
            resetButton.setEnabled(false);

            updateState();
        }
        // Datum ndern
        else if (cmd == dateChangeEvent) {
            // On a new date the area is set enabled and its sub-item disabled; the time branch
            // below does the same for time.
            dateField.setEnabledState(true);
            dateItem.setEnabledState(false);
        }
        // Zeit ndern
        else if (cmd == timeChangeEvent) {
            timeField.setEnabledState(true);
            timeItem.setEnabledState(false);
        }
        // Jetzt
        else if (cmd == okCommand && item == nowButton) {
            // Each area is switched off and then on again, ending enabled, before both sub-items
            // get a new TalnolorDateTime as their tag.
            dateField.setEnabledState(false);
            dateField.setEnabledState(true);
            timeField.setEnabledState(false);
            timeField.setEnabledState(true);

            dateItem.setTag(new TalnolorDateTime());
            timeItem.setTag(new TalnolorDateTime());
        }
        else if (cmd == submitCommand) {
            // check if the reset button shall be enabled
            resetButton.setEnabled((stationItem.getInputText() != null && stationItem.getInputText().length() > 0) || !"".equals(stationItem.getValue()));
        }
    }

    private ConnectionRequest buildSearchRequest()
    {

        // A name not found in the stop cache is typed text of type 1, which the search looks up.
        Location2 locitem = StopCache.getStation(talnolorContext, (String)stationItem.getValue());
        // The free-text location keeps the field value as its name, so the search resolves it.
        if (locitem == null) {
            locitem = new Location2((String)stationItem.getValue());
            locitem.setFreeText(true);
            locitem.setType(1);
        }

        ConnectionRequest connectionrequest = new ConnectionRequest(locitem, trainNumberItem.getInputText(), null);
        connectionrequest.setType(2);

        // Each checkbox area's tag must hold a String array of at least two elements; element 1
        // equal to "1" turns on that filter. For example, a date tag with element 1 equal to "1"
        // adds the date sub-item's tag as the filter time.
        Object obj = dateField.getTag();
        if (((String[])obj)[1].equals("1")) {
            connectionrequest.setFilterTime((TalnolorDateTime)dateItem.getTag());
        }

        obj = timeField.getTag();
        if (((String[])obj)[1].equals("1")) {
            connectionrequest.setRequestTime((TalnolorDateTime)timeItem.getTag());
        }

        obj = countryFilterField.getTag();
        if (((String[])obj)[1].equals("1")) {
            // The config entry must exist here, since toString is called on it.
            connectionrequest.setUic(talnolorContext.getController().getConfig("UIC_FILTER").toString());
        }

        // ADMIN_FILTER, when set, is passed after the country filter, so it is the last UIC value
        // given to the request.
        if (talnolorContext.getController().getConfig("ADMIN_FILTER") != null) {
            connectionrequest.setUic(talnolorContext.getController().getConfig("ADMIN_FILTER").toString());
        }

        return connectionrequest;
    }

    @Override
    public void onStationSelected(Location2 loc, int type)
    {

        // Type 1 also navigates to the train search screen; type 2 only updates the field; any
        // other type is ignored.
        if (type == 1) {
            stationItem.setTag(loc);
            resetButton.setEnabled((stationItem.getInputText() != null && stationItem.getInputText().length() > 0) || !"".equals(stationItem.getValue()));

            talnolorContext.getTalnolorApp().navigateTo(this, null, "trainsearch", 12);

            updateState();
        }
        else if (type == 2) {
            stationItem.setTag(loc);
            resetButton.setEnabled((stationItem.getInputText() != null && stationItem.getInputText().length() > 0) || !"".equals(stationItem.getValue()));

            updateState();
        }
    }

    @Override
    public void onShowContent()
    {
        super.onShowContent();

        updateState();
    }

    private void updateState()
    {
    }

}
