/*
 * Builds a read-only price list for the selected journey. The rows are grouped by the attribute
 * sets of the JourneySections selection. Each group gets a title row, a column header, one row for
 * each price entry with styles marking the first and last member, an optional remark, and a
 * separator. When nothing qualifies, a "no price" item is shown instead.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Hashtable;
import java.util.Vector;

public class TicketPriceScreen extends TabbedScreen implements ActionListener
{    
    private TalnolorFragment callback;
  
    public TicketPriceScreen(AppContext hc,JourneySections jss, TalnolorFragment hf)
    {
        super(hc);
        callback = hf;
        addMenuItem(okCommand);
        addMenuItem(backCommand);
        setMenuListener(this);
        Vector vData = new Vector();
        ListItem row;
        JourneyAttributes ja = jss.getSelection();
        // Prices are only listed for journeys with more than one section, or whose first section
        // has type 2, and only when a selection exists and holds at least one set.
        if ((jss.getSize()>1 || jss.getType2(0)==2) && ja!=null && ja!=null && ja.getCount()!=0)
        {
            for (int i=0;i<ja.getCount();i++)
            {
                Vector vec = new Vector();
                int key=ja.getTypeCode(i);
                // Three levels of index lookups lead from a set's type code to the entry index m,
                // which holds the label, price, currency name and extra map read below.
                for (int j=0;j<ja.getIndexValue(key);j++)
                {
                    int k = ja.getFlagValue(key,j);
                    for (int l=0;l<ja.getPriority(k);l++)
                    {
                        String[] val = new String[] {"",""};
                        int m = ja.getFlagMask(k,l);
                        String levelName = (String)ja.getExtraMap(m).get("Tarifflevel");
                        val[0]=ja.getLabel(m);
                        String price = ja.getColumnValue(m)+"";
                        // The price is in cents and gets a comma before the last two digits, so
                        // 1250 becomes "12,50". Shorter values are padded with leading zeros
                        // first.
                        while (price.length()<3)
                            price = "0"+price;
                        // Example: "7" is padded to "007" and becomes "0,07"; "1250" needs no
                        // padding and becomes "12,50".
                        price = price.substring(0,price.length()-2)+","+price.substring(price.length()-2);
                        val[1]=price+" "+ja.getName2(m);
                        row = new ListItem(talnolorContext,null,val,new String[] {"BL","BR"});
                        row.setSubtitle(levelName);
                        row.setStyle("TA_GROUP_MEMBER");
                        row.setSelection("no select");
                        vec.addElement(row);
                    }
                }
                // Sets without price rows add nothing. A single row gets the standalone group
                // style; otherwise only the first and last rows are restyled, and middle rows keep
                // the member style.
                if (vec.size()>0)
                {
                    if (vec.size()==1)
                        ((ListItem)vec.elementAt(0)).setStyle("TA_GROUP");
                    else
                    {
                        ((ListItem)vec.elementAt(0)).setStyle("TA_GROUP_TOP");
                        ((ListItem)vec.elementAt(vec.size()-1)).setStyle("TA_GROUP_LAST");
                    }
                    String title = Texts.getText("TICKET_PRICE_LEVEL");
                    Hashtable details = ja.getAttributeMap(key);
                    // The set's own "SetName" replaces the default title when present.
                    if (details.containsKey("SetName"))
                        title = (String)details.get("SetName");
                    row = new ListItem(talnolorContext,null,new String[] {title},new String[] {"BL"});
                    row.setStyle("TA_CONGROUP_TITLE");
                    row.setTextSize((int)ListItem.getFontScale()+1);
                    row.setSelection("no select");
                    vData.addElement(row);
                    row = new ListItem(talnolorContext,null,new String[] {Texts.getText("TICKET_PRICE_LEVEL"),Texts.getText("TICKET_PRICE")},new String[] {"BL","BR"});
                    row.setStyle("TA_LIST_INFO");
                    row.setSelection("no select");
                    vData.addElement(row);
                    for (int g=0;g<vec.size();g++)
                    {
                        vData.addElement(vec.elementAt(g));
                    }
                    if (details.containsKey("Remark"))
                    {
                        row = new ListItem(talnolorContext,(String)details.get("Remark"));					
                        row.setSelection("no select");
                        row.setStyle("FAV_LEGEND");
                        row.setDescriptions(new String[] {" L"});
                        vData.addElement(row);
                    }
                    row = new ListItem(talnolorContext,"");
                    row.setSelection("no select");
                    row.setStyle("TA_SEPARATOR");
                    vData.addElement(row);
                }
            }
        }
        ListItem tabs[] = new ListItem[vData.size()];
        vData.copyInto(tabs);
        showTabs(tabs);
        // The no-price item is added after showTabs, so it only appears when the list is empty.
        if (vData.size()==0)
            showTab(new ListItem(talnolorContext,Texts.getText("NO_PRICE")));
        setTitle(Texts.getText("PRICE_INFO_HEADER"));  
    }
   
    @Override
    public void onCommand(Command com, TalnolorFragment frag)
    {
        // Only the back command is handled; it returns to the screen that opened this one.
        if (com == backCommand)
            talnolorContext.getTalnolorApp().navigateInCurrentStack(callback, callback, 9);
    }
   
}
