/*
 * Screen that starts a location request as soon as it is built and then polls the tracker once a
 * second while it is shown. The Timer in onShowContent runs a DelayedTask that calls
 * onValueChanged(1). That call advances the progress counter and either shows a status dialog or
 * refreshes the rows through refreshStatus. When a non-zero coordinate exists, the accept command
 * or the "ok" row turns it into a Location2 named by reverse geocoding, optionally prefixed with
 * the user's text, and passes it to the listener with the caller's request code. The timer is
 * cancelled and cleared in onHideContent.
 */
package de.talnolor.main;

import de.talnolor.framework.ListItem;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.Command;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.GpsLocationTracker;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.InputField;
import de.talnolor.framework.InputScreen;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.Texts;

import java.util.Timer;

public class GpsPositionScreen extends InputScreen
    implements ActionListener, ValueListener, PageListener
{

    /**
     * i is passed back to the listener as the request code, j is stored as mode, and flag allows
     * the name field to appear once a fix exists.
     */
    public GpsPositionScreen(AppContext context, TalnolorFragment hafasfragment, StationSelectListener stationlistener, int i, int j, boolean flag)
    {
        super(context);
        okValue = "ok";
        nameValue = "name";
        maxSteps = 20;
        stepCount = 0;
        nameEnabled = false;
        acceptAction = new Command(Texts.getText("ACCEPT"), Command.DEFAULT_TYPE, 1);
        gpsSource = GpsLocationTracker.getInstance(talnolorContext);
        gpsSource.requestLocation(-1L, 0L);
        target = hafasfragment;
        listener = stationlistener;
        requestCode = i;
        mode = j;
        nameEnabled = flag;
        // The menu starts with only back; refreshStatus adds or removes accept as the fix appears
        // or disappears.
        clearMenuItems();
        addMenuItem(backCommand);
        nameField = new InputField(talnolorContext, Texts.getText("GPS_NAME"), "name", "", 0, 20, this);
        nameField.setVisible(false);
        setMenuListener(this);
        setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState, Texts.getText("CMD_GPS")));
        statusField = new ListItem(talnolorContext, gpsSource.getPositionText());
        statusField.setExpandText(true);
        statusField.setSelection("no select");
        dotsField = new ListItem(talnolorContext, " ");
        dotsField.setExpandText(true);
        dotsField.setSelection("no select");
        okButton2 = new ListItem(talnolorContext, Texts.getText("ACCEPT"));
        okButton2.setStyle("TA_NEXT");
        // onCommand treats okCommand as accept only when this row, with selection "ok", is the
        // current tab.
        okButton2.setSelection("ok");
        okButton2.setVisible(false);
        showTabs(new ListItem[] {
            statusField, dotsField, nameField, okButton2
        });
    }

    // Shows the current position text and progress dots; once a fix exists, offers accepting it.
    private synchronized void refreshStatus()
    {
        statusField.setTitle(gpsSource.getPositionText());
        // Builds one dot per step: stepCount 3 gives "...", and stepCount 0 leaves a single space.
        String s = " ";
        for(int i = 1; i <= stepCount; i++)
            s = s.trim() + ".";

        dotsField.setTitle(s);
        // A latitude and longitude that are both 0 count as no fix.
        if(gpsSource.getLatitudeE6() == 0 && gpsSource.getLongitudeE6() == 0)
        {
            removeMenuItem(acceptAction);
        } else
        {
            // The name field appears only when a listener will receive the result and naming was
            // enabled.
            if(listener != null && nameEnabled)
                nameField.setVisible(true);
            okButton2.setVisible(true);
            dotsField.setVisible(false);
            addMenuItem(acceptAction);
            addMenuItem(okCommand);
        }
        invalidateView();
    }

    @Override
    public void onCommand(Command command, TalnolorFragment hafasfragment)
    {
        // The current tab is read first because the okCommand branch depends on its selection.
        ListItem listitem = getCurrentTab();
        if(command == backCommand)
        {
            // The tracker is stopped unless its status is 2, then the screen returns to the target
            // fragment.
            if(gpsSource != null)
            {
                int i = gpsSource.getStatus();
                if(i != 2)
                    gpsSource.stop();
            }
            talnolorContext.getTalnolorApp().navigateInCurrentStack(target, this, 9);
        } else
        if((command == acceptAction || command == okCommand && listitem.getSelection().equals("ok")) && (gpsSource.getLatitudeE6() != 0 || gpsSource.getLongitudeE6() != 0))
        {
            gpsSource.stop();
            // timer2 exists only while the screen is shown, which is when commands arrive.
            timer2.cancel();
            if(listener != null)
            {
                // The name comes from reverse geocoding. Non-empty user text, with newlines
                // flattened, is put in front, so "Home" and "Main St" give "Home-Main St".
                String s = AppHelper.reverseGeocodeLocation(talnolorContext, gpsSource.getLatitudeE6(), gpsSource.getLongitudeE6());
                if(nameEnabled)
                {
                    String s1 = ((String)nameField.getTag()).replace('\n', ' ').trim();
                    if(!s1.equals(""))
                        s = s1 + "-" + s;
                }
                if(gpsSource != null)
                {
                    // The ID string carries the name, X as longitude and Y as latitude, both as E6
                    // integers. The same values are set as the origin, and the type is set to 2.
                    Location2 location2 = new Location2(s, "A=2@O=" + s + "@X=" + gpsSource.getLongitudeE6() + "@Y=" + gpsSource.getLatitudeE6());
                    location2.setOriginX(gpsSource.getLongitudeE6());
                    location2.setOriginY(gpsSource.getLatitudeE6());
                    location2.setType(2);
                    // The location is marked active only when naming is disabled.
                    boolean flag = !nameEnabled;
                    location2.setActive(flag);
                    listener.onStationSelected(location2, requestCode);
                }
            } else
            {
                // Without a listener, an information dialog is shown instead of a selection being
                // made.
                MessageDialog messagedialog = new MessageDialog(talnolorContext, Texts.getText("CAP_INFO"), Texts.getText("GPS_TYPE_SAVE"), this, 1);
                talnolorContext.getTalnolorApp().dispatchAction(messagedialog);
            }
        }
    }

    @Override
    public void onValueChanged(int i)
    {
        // 1 is the tick code the DelayedTask was built with. Without a fix the counter climbs to
        // 20 and then wraps to 0. Once a fix exists it is held at 0, so refreshStatus shows no
        // dots.
        if(i == 1)
        {
            if(gpsSource.getLatitudeE6() == 0 && gpsSource.getLongitudeE6() == 0 && stepCount != 20)
                stepCount++;
            else
                stepCount = 0;
            int j = gpsSource.getStatus();
            // Status 0 shows the position text in a dialog instead of updating the rows.
            if(j == 0)
                talnolorContext.getTalnolorApp().dispatchAction(new MessageDialog(talnolorContext, Texts.getText("CMD_GPS"), gpsSource.getPositionText(), this, 1));
            else
                refreshStatus();
        } else
        {
            super.onValueChanged(i);
        }
    }

    @Override
    public void onShowContent()
    {
        super.onShowContent();
        // The first tick runs at once and the rest follow every 1000 ms.
        DelayedTask delayedtask = new DelayedTask(talnolorContext, this, 1);
        timer2 = new Timer();
        timer2.schedule(delayedtask, 0L, 1000L);
    }

    @Override
    public void onHideContent()
    {
        super.onHideContent();
        // A cancelled java.util.Timer cannot be rescheduled, so the field is cleared and
        // onShowContent creates a new one.
        if(timer2 != null)
            timer2.cancel();
        timer2 = null;
    }

    @Override
    public void onPageChanged(int i)
    {
        // Page 0 navigates to this screen itself, page 1 returns to the target, and any other page
        // is ignored.
        switch(i)
        {
        case 0:
            talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
            break;

        case 1:
            talnolorContext.getTalnolorApp().navigateInCurrentStack(target, this, 9);
            break;
        }
    }

    private StationSelectListener listener;
    private GpsLocationTracker gpsSource;
    private final String okValue;
    private final String nameValue;
    private final int maxSteps;
    /**
     * Ranges over 0..20 and drives the number of progress dots.
     */
    private int stepCount;
    private boolean nameEnabled;
    private Command acceptAction;
    private TalnolorFragment target;
    private int requestCode;
    private int mode;
    private ListItem nameField;
    private ListItem statusField;
    private ListItem dotsField;
    private ListItem okButton2;
    private Timer timer2;
}
