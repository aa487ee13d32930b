/*
 * Lets the user find the trip they are currently on, optionally sending their recorded GPS
 * positions with the search. The command handler starts or stops the shared GPS tracker as the
 * send-position checkbox changes, and enables the other input again. The search button calls
 * startMatching, which opens a wait dialog that gets this screen as its Runnable. run() then
 * builds the request with buildRequestUrl (and buildTraceXml when a trace is wanted) and fetches
 * it through that dialog's connection. It decodes and parses the answer into a
 * MatchOverviewScreen, and navigates there or shows an error dialog that leads back to the result
 * target.
 */
package de.talnolor.main;

import de.talnolor.android.ResponseDecoder;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CheckBoxArea;
import de.talnolor.framework.Command;
import de.talnolor.framework.ExpandableItem;
import de.talnolor.framework.GpsLocationTracker;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.InputField;
import de.talnolor.framework.InputScreen;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.WaitDialog;
import de.talnolor.framework.Texts;

import java.util.Vector;

/**
 * Searches the trip the user is currently on, optionally sending the recorded GPS trace.
 */
public class MatchMeScreen extends InputScreen implements ActionListener,
        StationSelectListener, Runnable {

    /**
     * The wait dialog of the current request; run() fetches through its connection and checks
     * whether it was cancelled, so it must be set by startMatching before run() executes.
     */
    private WaitDialog matchRequest;
    /**
     * Screen that every error dialog and the successful result navigate back to; set on each
     * startMatching call.
     */
    private TalnolorFragment resultTarget;
    private TalnolorFragment backTarget = null;
    private ListItem searchTripButton = null;
    private CheckBoxArea sendPositionCheckbox = null;
    private InputField passedStationField = null;
    private InputField trainNameField = null;
    private String checkboxKey = "checkbox";
    private String passedStationKey = "passedstation";
    private String trainNameKey = "trainname";
    /**
     * Copy of the flag given to startMatching; buildRequestUrl reads it to decide whether to
     * append trace points.
     */
    private boolean includeTrace = false;
    private ExpandableItem trainNameList;
    /**
     * Shared tracker instance from getInstance, so starting or stopping it here also affects other
     * screens that use it.
     */
    private GpsLocationTracker gpsTracker;

    public MatchMeScreen(AppContext talnolorContext, TalnolorFragment backScreen) {
        super(talnolorContext);

        backTarget = backScreen;

        addMenuItem(okCommand);
        addMenuItem(backCommand);
        setMenuListener(this);

        // A single header tab carrying the screen title.
        ListItem[] fps = new ListItem[1];
        fps[0] = new ListItem(talnolorContext, Texts.getText("ON_THE_WAY"));
        fps[0].setExpandText(true);
        fps[0].setDescriptions(new String[]{"B"});
        setHeaderTabs(fps);

        searchTripButton = new ListItem(talnolorContext,
                Texts.getText("SEARCH_CURRENT_TRIP"));
        searchTripButton.setStyle("TA_NEXT");
        
        // Starts unchecked with value "0"; elsewhere the checked state is read as the second
        // element of the checkbox's String[] tag being "1".
        sendPositionCheckbox = new CheckBoxArea(talnolorContext, Texts.getText("SEND_POSITION"), checkboxKey, "0");
        sendPositionCheckbox.setEnabledState(true);
        sendPositionCheckbox.setStyle("TA_ONTHEWAY");

        passedStationField = new InputField(talnolorContext, Texts.getText("PASSED_STATION"), passedStationKey, "", 0, 50, this);
        trainNameField = new InputField(talnolorContext, Texts.getText("TRAIN_NAME"), trainNameKey, "", 0, 50, this);
        
        Vector<ListItem> trainNameListVec = new Vector<>();
        trainNameListVec.addElement(trainNameField);
        
        // The train-name field is wrapped in a collapsed expandable item and also shown directly
        // as its own tab.
        trainNameList = new ExpandableItem(talnolorContext, false, trainNameListVec);
        
        // Tab order is checkbox, expandable train-name item, train-name field, search button;
        // onCommand compares the current tab against these objects by identity.
        showTabs(new ListItem[]{sendPositionCheckbox, trainNameList, trainNameField, searchTripButton});

        gpsTracker = GpsLocationTracker.getInstance(talnolorContext);
    }

    @Override
    public void onCommand(Command cmd, TalnolorFragment source) {
        // OK commands are told apart by which tab is selected when they arrive.
        ListItem selectedTab = getCurrentTab();
        if (cmd == backCommand) {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(backTarget, backTarget, 9);
        } else if (cmd == submitCommand) {
            invalidateView();
        } else if ((cmd == okCommand) && (selectedTab == sendPositionCheckbox)) {
            // Checking the box starts GPS recording at once, so that a trace exists by the time
            // the search is sent.
            if (((String[]) sendPositionCheckbox.getTag())[1].equals("1")) {
            	gpsTracker.requestLocation(90000L, 10000L);
                gpsTracker.start();
            } else {
                gpsTracker.stop();
                // Unchecking stops recording and re-enables the train-name item.
                trainNameList.setEnabledState(true);
            }
        } else if ((cmd == okCommand) && (selectedTab == trainNameList)) {
            // Collapsing the train-name item re-enables the position checkbox.
            if (!trainNameList.isExpanded()) {
                sendPositionCheckbox.setEnabledState(true);
            }
        } else if ((cmd == okCommand) && (selectedTab == searchTripButton)) {
            // The checkbox state at the moment of the search decides whether the trace is
            // included; results return to this screen.
            if (((String[]) sendPositionCheckbox.getTag())[1].equals("1")) {
            	startMatching(true, this);
            } else {
            	startMatching(false, this);
            }
        }
    }

    @Override
    public void onShowContent() {
        super.onShowContent();
        // Resumes GPS recording when the screen is shown again with the box still checked, since
        // stopping it elsewhere would leave no fresh trace.
        if (((String[]) sendPositionCheckbox.getTag())[1].equals("1")) {
        	gpsTracker.requestLocation(90000L, 10000L);
            gpsTracker.start();
        }
    }

    @Override
    public void onStationSelected(Location2 l, int afterlastTag) {
    }

    /**
     * Stores the flag and target before creating the dialog, because run() reads both. With
     * includeTrace true it asks the tracker for location updates again before the request is sent.
     */
    public void startMatching(boolean includeTrace, TalnolorFragment resultTarget) {
        this.includeTrace = includeTrace;
        this.resultTarget = resultTarget;
        if (this.includeTrace) {
        	gpsTracker.requestLocation(90000L, 10000L);
        }
        // The NavigateCommand handed to the dialog leads to the result target with request code 9.
        matchRequest = new WaitDialog(talnolorContext, Texts.getText("MATCHME_REQ"),
                this, new NavigateCommand(talnolorContext, resultTarget, resultTarget, 9), 0);
        talnolorContext.getTalnolorApp().showFragment(matchRequest);
    }

    @Override
    public void run() {
        // A null URL means a trace was requested but the tracker had no usable history, so a "no
        // coordinates" error is shown instead of a request.
        String urlToRequest = buildRequestUrl();
        if (urlToRequest == null) {
            talnolorContext.getTalnolorApp().showFragment(
                    new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"),
                    Texts.getText("NO_COOR")+" "+Texts.getText("TRY_LATER"), 
                    new NavigateCommand(talnolorContext, resultTarget, resultTarget, 9), 0));
        } else {
            byte[] content = null;
            try {
                // The request URL is passed through applyLanguage before fetching.
                content = matchRequest.getConnection().fetch(ConfigResolver.applyLanguage(talnolorContext, urlToRequest));
            } catch (TalnolorException e) {
                // A failed fetch shows an error dialog only when the user did not cancel the wait
                // dialog; either way nothing more is done.
                if (!matchRequest.isCancelled()) {
                    talnolorContext.getTalnolorApp().showFragment(e.createErrorDialog(talnolorContext,
                            new NavigateCommand(talnolorContext, resultTarget, resultTarget, 9), 0));
                }
                return;
            }

            // A decoding failure is only logged; content then still holds the fetched bytes and
            // parsing goes on with them.
            try {
                content = ResponseDecoder.decode(content);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The parser fills the overview screen directly; a parse error shows a match error and
            // abandons the result.
            MatchOverviewScreen result = new MatchOverviewScreen(talnolorContext, resultTarget);
            XmlStreamParser handler = new XmlStreamParser(result);
            try {
                handler.parse(content);
            } catch (Exception e) {
                talnolorContext.getTalnolorApp().showFragment(
                        new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"),
                        Texts.getText("MATCH_ERR"),
                        new NavigateCommand(talnolorContext, resultTarget, resultTarget, 9),
                        0));
                return;
            }

            // On success the overview replaces the current screen in the stack, with the result
            // target as its back screen and request code 7.
            talnolorContext.getTalnolorApp().navigateInCurrentStack(result, resultTarget, 7);
        }
    }

    /**
     * Builds an XML request document and appends it raw after "?" to the server URL. With no train
     * name and no trace the document ends in <MatchReq ></MatchReq></ReqC>. The searchString
     * attribute appears only when the train-name field is visible and holds a non-empty string.
     */
    public String buildRequestUrl() {
        ConfigResolver configResolver = new ConfigResolver(talnolorContext.getController().getConfig("URL_MATCHME_SERVER"), talnolorContext.getController().getConfig("URL_MATCHME_DOCUMENT"));

        String url = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
        url += "<ReqC ver=\"" + AppHelper.getAppVersion(talnolorContext) + "\" prod=\"androidversion\" lang=\"DE\">";
        url += "<MatchReq ";

        if ((trainNameField.isVisible())
                && (trainNameField.getValue() != null)
                && (((String) trainNameField.getValue()).length() != 0)) {
            url += "searchString=\"" + escapeXmlAttribute((String) trainNameField.getValue()) + "\"";
        }
        
        url += ">";

        // When a trace is wanted but buildTraceXml returns null, the whole URL is null and run()
        // reports missing coordinates.
        if (includeTrace) {
            if (buildTraceXml() == null) {
                return null;
            }
            url += buildTraceXml();
        }

        url += "</MatchReq></ReqC>";
        // The server address comes from the URL_MATCHME_SERVER and URL_MATCHME_DOCUMENT config
        // values combined by ConfigResolver.
        return configResolver.build() + "?" + url;
    }

    /**
     * Escapes the five XML special characters so a value cannot end the attribute or add markup.
     * For example a"b becomes a&quot;b.
     */
    private static String escapeXmlAttribute(String value) {
        // The input length is only the starting capacity; the builder grows when entities are
        // longer than the characters they replace.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns the tracker's position history into TracePoint elements, one per entry. Returns null
     * when there is no history or the tracker status is 0 or 3. It returns an empty string when no
     * entry has exactly seven fields, in which case the request is sent without trace points.
     */
    public String buildTraceXml() {
        String xml = "";
        Vector history = gpsTracker.getHistory();
        if ((history == null) || (history.size() == 0) ||
                (gpsTracker.getStatus() == 0) ||
                (gpsTracker.getStatus() == 3)) {
            // If history is empty or history doesn't count, no GPS informations can be sent
            xml = null;
        } else {
            for (int i = 0; i < history.size(); i++) {
                String positionUnformatted = (String) history.elementAt(i);
                // Example: the entry "8.5#47.3#20#1000#1#1100#1" splits into seven parts and
                // yields x='8.5' y='47.3' z='0' deviation='20' and the four time and date
                // attributes in order.
                String[] position = TalnolorUtils.split(positionUnformatted, "#");
                //format: [longitude#latitude#deviation#timeStart#dateStart#timeStop#dateStop]
                if (position.length == 7) {
                    xml += "<TracePoint x='" + position[0] + "' "
                            + "y='" + position[1] + "' "
                            + "z='" + 0 + "' "
                            + "type='WGS84' "
                            + "deviation='" + position[2] + "' "
                            + "timeStart='" + position[3] + "' "
                            + "dateStart='" + position[4] + "' "
                            + "timeStop='" + position[5] + "' "
                            + "dateStop='" + position[6] + "'/>\n";
                }
            }
        }
        return xml;
    }

	
}
