/*
 * Shows a checklist of place types to search for: a continue row, a stations checkbox, and
 * optional point-of-interest checkboxes read from configuration. Confirming turns the checked
 * boxes into a numeric category sum and a "|"-joined list of ids. These are passed to an
 * ItemSelectionTask that replaces this screen in the current navigation stack. Nothing checked
 * produces a warning dialog instead.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CheckBoxArea;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Vector;

public class PoiSelectionScreen extends TabbedScreen implements ActionListener, PageListener
{
    private StationSelectListener request = null;
    private Command continueCommand = new Command(Texts.getText("CMD_CONTINUE"), Command.DEFAULT_TYPE,1);
    private boolean autoContinue = false;
    private boolean flagGroups = false;
    private Location2 routeSelection;
    private TalnolorFragment callback;
    private int mode;

    public PoiSelectionScreen(AppContext hc, final TalnolorFragment callback,
            final StationSelectListener request, final int mode, Location2 routeSelection)
    {
        this(hc, callback, request, mode, routeSelection, false);
    }

    public PoiSelectionScreen(AppContext hc, final TalnolorFragment callback,
            final StationSelectListener request, final int mode, Location2 routeSelection, final boolean autoContinue)
    {
        super(hc);
        this.routeSelection = routeSelection;
        this.callback = callback;
        this.request = request;
        this.mode = mode;
        this.autoContinue = autoContinue;
        addMenuItem(okCommand);
        addMenuItem(backCommand);
        addMenuItem(continueCommand);
        setMenuListener(this);
        Vector vData = new Vector();
        ListItem continueItem;
        continueItem = new ListItem(talnolorContext,Texts.getText("CMD_CONTINUE"));
        continueItem.setStyle("TA_NEXT");
        continueItem.setSelection("ok");
        vData.addElement(continueItem);
        CheckBoxArea poiBox;
        poiBox = new CheckBoxArea(talnolorContext,Texts.getText("LOC_STATION"),"poi","0");
        poiBox.setStyle("TA_POIS");
        poiBox.setEnabledState(true);
        vData.addElement(poiBox);
        // Reads config keys POI1, POI2 and so on until the first missing number. Only values of at
        // least three ":"-separated parts whose first part is "V" become boxes, with the second
        // part as value and the third as a text key. In auto-continue mode no extra boxes are
        // added.
        for (int i = 1; !autoContinue && talnolorContext.getController().hasKey("POI"+i);i++)
        {
            String poiStr = talnolorContext.getController().getConfig("POI"+i);
            String[] basePoi = TalnolorUtils.split(poiStr,":");
            if ( basePoi.length >= 3 && basePoi[0].equals("V") )
            {
                poiBox=new CheckBoxArea(talnolorContext,Texts.getText(basePoi[2]),"poi",basePoi[1]);
                poiBox.setStyle("TA_POIS");
                poiBox.setEnabledState(false);
                vData.addElement(poiBox);
            }
        }
        ListItem tabs[] = new ListItem[vData.size()];
        vData.copyInto(tabs);
        showTabs(tabs);
        ListItem tab0 = new ListItem(talnolorContext,TalnolorApp.sharedState,Texts.getText("POI_FORM_TITLE"));
        setSingleTab(tab0);
    }

    /**
     * Only records the flag; it is forwarded to the ItemSelectionTask when the user confirms.
     */
    public void updateCurrentLayout()
    {
        autoContinue = true;
    }

    @Override
    public void onCommand(Command com, TalnolorFragment frag)
    {
        ListItem lit = getCurrentTab();
        if (com == backCommand)
        {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(callback, this, 9);
        }
        else if (com == continueCommand || (com == okCommand && lit.getSelection().equals("ok")))
        {
            String toStr = "";
            int value2 = 0, value1 = 0;
            // Tab 0 is the continue row, so scanning starts at 1. A tab counts as checked when its
            // tag's second element is "1". Tab 1, the stations box, adds 2 and every later box
            // adds 4 once. Example: stations plus boxes tagged "A" and "B" give toStr "A|B" and a
            // sum of 6.
            for (int i = 1; i < getTabCount(); i++)
            {
                if (getTab(i).getTag()!=null && ((String[])getTab(i).getTag())[1].equals("1"))
                {
                    if (i==1)
                        value2 = 2;
                    else
                    {
                        if (!toStr.equals(""))
                            toStr+="|";
                        toStr+=((String[])getTab(i).getTag())[0];
                        value1 = 4;
                    }
                }
            }	
            if (value2==0 && value1==0)
                talnolorContext.getTalnolorApp().showFragment(new MessageDialog(talnolorContext,Texts.getText("CAP_WARN"),Texts.getText("POI_FORM_WARN"),this,0));
            else
            {
                ItemSelectionTask ist = new ItemSelectionTask(talnolorContext, routeSelection, request, mode, callback, value1+value2,toStr);
                ist.setUseDetails(flagGroups);
                if (autoContinue)
                    ist.updateCurrentLayout();
                talnolorContext.getTalnolorApp().navigateInCurrentStack(ist, this, 9);
            }
        }                
    }

    @Override
    public void onPageChanged(int idx)
    {
        talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
    }

    public void setFlagGroups(final boolean flagGroups)
    {
        this.flagGroups = flagGroups;
    }

}
