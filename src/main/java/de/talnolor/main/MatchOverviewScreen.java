package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * MatchOverviewScreen lists the matches of a match request.
 */
public class MatchOverviewScreen
    extends TabbedScreen
    implements ActionListener, RequestHandler
{
    /** The list items for the matches, collected in request(String, Hashtable, boolean, String). */
    private Vector matchItems = null;

    /** During request(String, Hashtable, boolean, String) this tells whether 'currently' the
     * 'Departure-' or 'Arrival-' information is processed. */
    private int stopState = 0;

    /** The name of the match. */
    String matchName = null;

    /** Used to collect data in request(String, Hashtable, boolean, String). */
    Hashtable matchData = null;

    /** Name of previous station. */
    String prevStopName = null;

    /** Name of next station. */
    String nextStopName = null;

    /** Time of departure. */
    TalnolorDateTime departureDate = null;

    /** Time of arrival. */
    TalnolorDateTime arrivalDate = null;

    /** Direction of the transport. */
    String direction = null;

    /** Screen to return to on the back command. */
    private TalnolorFragment callback;
 
    /**
     * Creates a MatchOverviewScreen with callback for back-command.
     */
    public MatchOverviewScreen(AppContext context, TalnolorFragment callback) 
    {
        super(context);

        this.callback = callback;

        addMenuItem(backCommand);
        setMenuListener(this);

        // This placeholder "not found" entry stays visible until onEnd replaces it with real
        // matches. If the response holds no matches, it remains.
        showTab(new ListItem(
            talnolorContext, Texts.getText("OV_NOFOUND")));

        ListItem title = new ListItem(
            talnolorContext, TalnolorApp.sharedState, Texts.getText("MATCH_VIEW"));

       setSingleTab(title);
    }

    /** 
     * Called before the values of the response are processed.
     */
    @Override
    public void onBegin()
    {
        matchItems = new Vector();
    }

    /**
     * Processes one element of the response.
     */
    @Override
    public boolean request(String tag, Hashtable values, boolean inElement, String text) 
    {
        // Each MatchResEntry resets the per-match fields and starts a new matchData table. Tags
        // after it fill that table until /MatchResEntry.
        if (tag.equals("MatchResEntry")) { // new match
            direction = (String)values.get("direction");
            matchName = (String)values.get("name");
            // Departure and arrival both start from the same entry date. Each then gets its own
            // day offset and clock time from its Time tag.
            departureDate = parseDate((String)values.get("date"));
            arrivalDate   = parseDate((String)values.get("date"));
            matchData     = new Hashtable();
            matchData.put("name", matchName);
            if (direction != null) {
                matchData.put("direction", direction);
            }
        } else if (tag.equals("JHandle")) {
            // These values must be present and numeric. A missing or malformed value throws here,
            // because parseInt rejects null and non-digits.
            matchData.put("tNr", new Integer(Integer.parseInt((String)values.get("tNr"))));
            matchData.put("puic", new Integer(Integer.parseInt((String)values.get("puic"))));
            matchData.put("cycle", new Integer(Integer.parseInt((String)values.get("cycle"))));
            matchData.put("ptimestamp", new Integer(Integer.parseInt((String)values.get("ptimestamp"))));
        } else if (tag.equals("PrevStop")) {
            // stopState tracks nesting. 1 means inside PrevStop and 2 means inside NextStop. 3
            // means in PrevStop's Dep block and 4 means in NextStop's Arr block. Closing a Dep or
            // Arr block goes back to 1 or 2, and closing a stop goes back to 0.
            stopState = 1;
        } else if (tag.equals("NextStop")) {
            stopState = 2;
        } else if (tag.equals("/PrevStop") || tag.equals("/NextStop")) {
            stopState = 0;
        } else if (tag.equals("Station")) {
            if (stopState == 1) {
                prevStopName = (String)values.get("name");
                matchData.put("externalStationName", prevStopName);
                matchData.put("PrevStop", new Integer(Integer.parseInt((String)values.get("externalStationNr"))));
            } else if (stopState == 2) {
                nextStopName = (String)values.get("name");
                matchData.put("NextStop", new Integer(Integer.parseInt((String)values.get("externalStationNr"))));
            }
        } else if (stopState == 1 && tag.equals("Dep")) { // start of departure block
            stopState = 3;
        } else if (stopState == 3 && tag.equals("/Dep")) {
            stopState = 1;
        } else if (stopState == 2 && tag.equals("Arr")) { // start of arrival block
            stopState = 4;
        } else if (stopState == 4 && tag.equals("/Arr")) {
            stopState = 2;
        } else if (tag.equals("Time")) { //actual data
            if (stopState == 3) {
                applyTime(departureDate, text);
                // Only the departure time is stored as the match "date". The arrival time is used
                // only for the subtitle.
                matchData.put("date", departureDate);
            } else if (stopState == 4) {
                applyTime(arrivalDate, text);
            }
        } else if (tag.equals("/MatchResEntry")) {
            if (matchName != null) {
                StringBuffer sb = new StringBuffer(matchName);
                // Runs of spaces in the name are collapsed to single spaces, then the ends are
                // trimmed. For example, "IC  5   X " becomes "IC 5 X".
                for (int idx = sb.toString().indexOf("  "); idx != -1 ; idx = sb.toString().indexOf("  "))
                    sb.deleteCharAt(idx);
                String title = sb.toString().trim();
                if (direction != null)
                {
                    title += " " + Texts.getText("TO") + " " + direction;
                }
                ListItem item = new ListItem(talnolorContext, title);

                // This requires PrevStop, NextStop and a departure Time in the entry. Otherwise
                // the unboxing casts throw a NullPointerException.
                MenuItemData mid = new MenuItemData(
                        (String)matchData.get("name"),
                        ((Integer)matchData.get("PrevStop")).intValue(),
                        ((Integer)matchData.get("NextStop")).intValue(),
                        ((TalnolorDateTime)matchData.get("date")).getDaysSince1980(),
                        ((TalnolorDateTime)matchData.get("date")).getHhmm(),
                        (String)matchData.get("direction")
                        );
                // Failing to create the icon is ignored, so the item is still listed without an
                // icon.
                try {
                    item.setIcon(
                        TalnolorUtils.createMatchIcon(
                        talnolorContext,
                        mid,
                        0));
                } catch (Exception e) {
                }
                item.setSubtitle(Texts.getText("OV_HEAD_AB") + " " + 
                                 Texts.formatClockOf(departureDate) + " " + 
                                 prevStopName + 
                                 "\n" + 
                                 Texts.getText("OV_HEAD_AN") + " " + 
                                 Texts.formatClockOf(arrivalDate) + " " + 
                                 nextStopName);
                item.setTag(matchData);
                item.setDefaultText(title);

                matchItems.addElement(item);
            }
        }
        // Always returns false, whatever the tag.
        return false;
    }

    /**
     * Parses a date string in format YYYYMMDD to a TalnolorDateTime.
     */
    TalnolorDateTime parseDate(String date) {
        TalnolorDateTime d = new TalnolorDateTime();
        if (date != null) {
            // Expects at least 8 characters in YYYYMMDD form. For example, "20240315" gives year
            // 2024, month index 2 and day 15. Calendar months start at 0. A null date leaves the
            // TalnolorDateTime at its default.
            d.setField(Calendar.YEAR, Integer.parseInt(date.substring(0,4)));
            d.setField(Calendar.MONTH, Integer.parseInt(date.substring(4,6)) - 1);
            d.setField(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(6,8)));
        }
        return d;
    }

    /**
     * Updates a TalnolorDateTime from a time string whose first two digits are
     * a day offset, followed by hours (chars 3-4) and minutes (chars 6-7).
     */
    void applyTime(TalnolorDateTime d, String time) {
        // The expected format is "ddHH:MM:SS"-like. For example, "01:23:45" gives no day offset,
        // hour 23 and minute 45... "01" is actually one day. In general, the first two digits are
        // whole days added as 86,400,000 ms each, before the hour and minute are set.
        int days = Integer.parseInt(time.substring(0,2));

        // The 1000l literal makes the product long, so large day offsets cannot overflow int.
        d.setMillis(d.getMillis() + days * 1000l * 24 * 3600);
        d.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(3,5)));
        d.setField(Calendar.MINUTE, Integer.parseInt(time.substring(6,8)));
    }

    /**
     * Invoked after the response has been processed. Adds all collected matches. 
     */
    @Override
    public void onEnd()
    {
        // With no matches, the placeholder tab stays shown.
        if (matchItems.size() != 0) {
            int last = 0; 
            boolean first = false;
            for (int i=0; i<matchItems.size(); i++) {
                ListItem item = (ListItem)matchItems.elementAt(i);
                // Only items still in the "default" style are restyled. The first becomes TOP and
                // later ones become MEMBER. last records the final restyled index, and that item
                // is then turned into LAST, or into BUTTON when there is only one item.
                if (item.getStyle().equals("default") && first == false) {
                    item.setStyle("TA_LIST_TOP");
                    first = true;
                } else if (item.getStyle().equals("default")) {
                    item.setStyle("TA_LIST_MEMBER");
                    last = i;
                }
            }
            if (matchItems.size() == 1) {
                ((ListItem)matchItems.elementAt(last)).setStyle("TA_LIST_BUTTON");
            } else {
                ((ListItem)matchItems.elementAt(last)).setStyle("TA_LIST_LAST");
            }

            ListItem[] items = new ListItem[matchItems.size()];
            matchItems.copyInto(items);
            showTabs(items);
        }
    }

    /**
     * This is called whenever the content of this Screen is shown.
     */
    @Override
    public void onShowContent()
    {
        super.onShowContent();
    }

    /**
     * Called when a command has been issued.
     * @param comd the issued Command
     * @param callback the fragment that issued the command.
     */
    @Override
    public void onCommand(Command comd, TalnolorFragment callback)
    {
        if (comd == backCommand) {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(this.callback, this.callback, 9);
        } else if (comd == okCommand) {
            ListItem item = getCurrentTab();
            if (item != null && item.getTag() != null) {
                // Without the URL_TALNOLOR_KEY_SOT property, the stopover view opens directly at
                // index 0. With it, a train info request is started from the previous stop
                // instead.
                if (!talnolorContext.getController().hasKey("URL_TALNOLOR_KEY_SOT")) {
					Hashtable temp = (Hashtable)item.getTag();
					MenuItemData mid = new MenuItemData(
						(String)temp.get("name"),
   	                    ((Integer)temp.get("PrevStop")).intValue(),
                        ((Integer)temp.get("NextStop")).intValue(),
						((TalnolorDateTime)temp.get("date")).getDaysSince1980(),
	  					((TalnolorDateTime)temp.get("date")).getHhmm(),
						(String)temp.get("direction")
   					);
   					StopoverInfoScreen si = new StopoverInfoScreen(talnolorContext, mid, null, this);
					si.setStopoverIndex(0);
					si.onCommand(si.einButton, si);
				} else {
					 Hashtable temp = (Hashtable)item.getTag();
					 Location2 loc = new Location2((String)temp.get("externalStationName"), ((Integer)temp.get("PrevStop")).intValue(), 0, 0);
				     ConnectionRequestScreen screen = new ConnectionRequestScreen(talnolorContext);
				     TalnolorDateTime end = new TalnolorDateTime((TalnolorDateTime)temp.get("date"));
				     // The search window ends 24 hours after the match departure time.
				     end.setMillis(end.getMillis() + 24*3600*1000l);
					 screen.setTrain(
			             ((Integer)
                             temp.get("tNr")).intValue(),
                         ((Integer)temp.get("cycle")).intValue(),
                         ((Integer)temp.get("puic")).intValue(),
                         (String)temp.get("name"), 
						 loc, 
						 (TalnolorDateTime)temp.get("date"),
						 end
					);
					talnolorContext.getTalnolorApp().navigateTo(
	                            screen,
	                            null, "connection",
	                            12);
				}
            }
        }
    }
}
