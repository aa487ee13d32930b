/*
 * Offers a connection's export choices in a ListDialog and carries out the chosen one: calendar,
 * e-mail, and SMS when AppHelper.canSendSms allows it. show must run before onCommand, because it
 * stores the parent screen and progress listener and creates the dialog whose selected index
 * onCommand reads. The three text builders turn the JourneySections into a subject line, a
 * multi-line body for sharing, and a compact SMS text. Back and each handled choice return to
 * parentScreen.
 */
package de.talnolor.main;

import de.talnolor.android.dialog.ListDialog;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.RequestLauncher;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

public class ExportHandler implements ActionListener {

    private AppContext talnolorContext;
    private ListDialog exportMenu;
    private TalnolorFragment parentScreen;
    private ProgressListener parentMenu;

    private JourneySections connections;

    public ExportHandler(AppContext talnolorContext,
                         JourneySections connections) {
        this.talnolorContext = talnolorContext;
        this.connections = connections;
    }

    public void show(TalnolorFragment parentScreen, ProgressListener parentMenu) {

        this.parentScreen = parentScreen;
        this.parentMenu = parentMenu;
        exportMenu = new ListDialog(talnolorContext, Texts.getText("EXPORT"), 3);
        exportMenu.addMenuItem(TabbedScreen.backCommand);
        exportMenu.addItem(Texts.getText("CMD_SAVE_CALEN"), null);
        exportMenu.addItem(Texts.getText("CMD_EMAIL"), null);
        // SMS is added last, so index 2 exists only when SMS can be sent.
        if (AppHelper.canSendSms(talnolorContext))
            exportMenu.addItem(Texts.getText("CMD_SMS"), null);
        exportMenu.setMenuListener(this);
        talnolorContext.getTalnolorApp().dispatchAction(exportMenu);

    }

    /**
     * Joins the first section's departure label, the last section's arrival, the count info with
     * an "x" suffix, and the getTripId value formatted with formatClockShort.
     */
    public String getSubjectLine() {
        return Texts.getText("CAL_FAHRT") +
                " " + Texts.getText("FROM") +
                " " + connections.getTimeLabel(0) +
                " " + Texts.getText("TO") +
                " " + connections.getArrival(
                connections.getSize() - 1) + "; " +
                Texts.getText("OV_HEAD_UM") + ": " +
                connections.getCountInfo() + "x; " +
                Texts.getText("OV_HEAD_DAUER") + ": " +
                Texts.formatClockShort(connections.getTripId());
    }

    public String getBodyText() {

        String result = "";
        int rideType;

        for (int i = 0; i < connections.getSize(); i++) {
            // Sections are numbered "1)\t", "2)\t" only when there is more than one.
            if (connections.getSize() > 1) {
                result += (i + 1);
                result += ")\t";
            }
            rideType = connections.getType2(i);

            result += connections.getDetailText(i) + "\n";

            // A type 2 section adds a "-> label" line unless the label is null or "---".
            if (rideType == 2) {
                String trainText = connections.getLabel(i);
                if (trainText != null && !trainText.equals("---"))
                    result += "-> " + connections.getLabel(i) + "\n";
            }
            // Time and place lines appear only for type 2 sections and for the first and last
            // sections; for example, a middle section of another type gets only its header line.
            // Platforms of "---" are omitted.
            if (rideType == 2 || i == 0 || i == connections.getSize() - 1) {
                result += "\t" + Texts.getText("OV_HEAD_AB") + " " +
                        Texts.formatClockShort(connections.getTimeMinutes(i)) +
                        " " + connections.getTimeLabel(i);
                if (!connections.getDescriptionAt(i).equals("---"))
                    result += ", " + Texts.getText("PLATF") + " " + connections.getDescriptionAt(i);
                result += "\n";
                result += "\t" + Texts.getText("OV_HEAD_AN") + " " +
                        Texts.formatClockShort(connections.getTimeValue(i)) +
                        " " + connections.getArrival(i);
                if (!connections.getPlatform(i).equals("---"))
                    result += ", " + Texts.getText("PLATF") + " " + connections.getPlatform(i);
                result += "\n";
            }


            // A blank line separates sections, but none follows the last.
            if (i != connections.getSize() - 1)
                result += "\n";
        }

        return result;
    }

    public String getShortText() {
        String result = "";

        int[] bounds = connections.getRideBounds();

        // Without ride bounds the text describes section 0 as both start and end.
        if (bounds == null) {
            bounds = new int[2];
            bounds[0] = 0;
            bounds[1] = 0;
        }

        result = Texts.getText("EXPORT_SHORT_FROM") + " ";
        result += connections.getTimeLabel(bounds[0]);
        result += " (" + connections.getCompactName(bounds[0]);
        result += ", " + Texts.getText("EXPORT_SHORT_AB") + " ";
        result += Texts.formatClockShort(
                connections.getTimeMinutes(bounds[0]));

        if (!"---".equals(connections.getDescriptionAt(bounds[0]))) {
            result += ", " + Texts.getText("EXPORT_SHORT_GLEIS") + " ";
            result += connections.getDescriptionAt(bounds[0]);

        }
        result += ") ";

        result += Texts.getText("EXPORT_SHORT_TO") + " ";
        result += connections.getArrival(bounds[1]);
        result += " (" + Texts.getText("EXPORT_SHORT_AN") + " ";
        result += Texts.formatClockShort(connections.getTimeValue(bounds[1]));

        if (!"---".equals(connections.getPlatform(bounds[1]))) {
            result += ", " + Texts.getText("EXPORT_SHORT_GLEIS") + " ";
            result += connections.getPlatform(bounds[1]);
        }

        result += ")";

        boolean first = true;

        // Lists the sections after the start up to and including the end, skipping types 1, 3 and
        // 4. With bounds [0, 4] and types 1, 2, 3, 2 for sections 1 to 4, sections 2 and 4 are
        // listed: the first after EXPORT_SHORT_VIA_1, the next after EXPORT_SHORT_VIA_N.
        for (int i = bounds[0] + 1; i <= bounds[1]; i++) {

            int rideType = connections.getType2(i);

            if (rideType == 3 ||
                    rideType == 1 ||
                    rideType == 4)
                continue;

            if (first) {
                result += ", " + Texts.getText("EXPORT_SHORT_VIA_1") + " ";
                first = false;
            } else {
                result += ", " + Texts.getText("EXPORT_SHORT_VIA_N") + " ";
            }

            result += connections.getTimeLabel(i);
            result += " (" + connections.getCompactName(i);
            result += ", " + Texts.getText("EXPORT_SHORT_AB") + " ";
            result += Texts.formatClockShort(
                connections.getTimeMinutes(i));

            if (!"---".equals(connections.getDescriptionAt(i))) {
                result += ", " + Texts.getText("EXPORT_SHORT_GLEIS") + " ";
                result += connections.getDescriptionAt(i);

            }

            result += ") ";
        }

        return result;
    }

    @Override
    public void onCommand(Command action, TalnolorFragment sourceScreen) {

        if (action == TabbedScreen.backCommand) {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen,
                     parentScreen, 9);
        } else if (action == ListDialog.SELECT_COMMAND) {
            // The index follows the order items were added in show: 0 calendar, 1 e-mail, 2 SMS.
            int selected = exportMenu.getSelectedIndex();
            if (selected == 0) {
                // The calendar export receives parentMenu as its progress listener.
                new RequestLauncher().
                        show(talnolorContext, connections, parentMenu);
                talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen,
                         parentScreen, 9);
            } else if (selected == 1) {
                AppHelper.shareText(talnolorContext,
                        getSubjectLine(), getBodyText());
                talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen,
                         parentScreen, 9);
            } else if (selected == 2) {
                AppHelper.sendSms(talnolorContext, getShortText());
                talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen,
                         parentScreen, 9);
            }
        }
    }

}
