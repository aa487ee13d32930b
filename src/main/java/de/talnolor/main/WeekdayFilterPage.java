/*
 * Builds a screen of weekday check boxes that filter a push subscription's service days. The
 * constructor reads the selected and selectable day masks and the begin and end dates from the
 * screen's subscription JSON, and shows an info text with those dates. It then adds one
 * CheckBoxArea per configured weekday key. Each box shows how many selectable days are still
 * ahead, is disabled when that count is zero, and is pre-checked from the weekdays in the selected
 * mask. getSelectionText turns the boxes' state into names or a seven-character mask.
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

import org.json.JSONObject;

final class WeekdayFilterPage extends TabbedScreen implements ActionListener
{
	final PushSubscriptionScreen2 screen;
	private int beginDay;
	private int endDay;
	
	private Vector checkBoxes = new Vector();
	private TalnolorFragment previous;
	private String selectableDays = "";
	private String selectedDays = "";
	
	public WeekdayFilterPage(final PushSubscriptionScreen2 screen, final AppContext context, final String title, final String text, String pref, TalnolorFragment previousFragment)
	{
		super(context);
		this.screen = screen;
		
		addMenuItem(okCommand);
		addMenuItem(backCommand);
		setMenuListener(this);

		previous = previousFragment;
		setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState, title));
		
		try
		{
			// A missing key or a parse failure ends in the catch, and any field not yet read keeps
			// its default of an empty mask or day 0.
			JSONObject o = (JSONObject) screen.subscriptionJson.get("subscription");
			o = (JSONObject) o.get("connection");
			o = (JSONObject) o.get("serviceDays");
			
			selectedDays = (String) o.get("selected");
			selectableDays = (String) o.get("selectable");
			beginDay = TalnolorDateTime.parseIso8601((String) o.get("begin")).getDaysSince1980();
			endDay = TalnolorDateTime.parseIso8601((String) o.get("end")).getDaysSince1980();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		Vector pois = new Vector();
		
		Vector generated = MessageDialog.parseLinks(context, Texts.getFormattedText(text, new String[] { 
				Texts.formatDate(context, TalnolorDateTime.fromDaysSince1980(beginDay)), 
				Texts.formatDate(context, TalnolorDateTime.fromDaysSince1980(endDay)), screen.connectionInfo }));
		
		// Items generated from the text become non-selectable info rows placed ahead of the check
		// boxes.
		for (int i = 0; i < generated.size(); i++)
		{
			ListItem ipoi = (ListItem) generated.elementAt(i);
			ipoi.setSelection("no select");
			ipoi.setStyle("NO_SELECT_INFO");
			pois.addElement(ipoi);
		}
		
		int[] counts = countSelectableDays();
		boolean[] sel = updateCurrentLayout();
		
		// Keys pref0, pref1 and onward are read until the first one is missing. Each value is
		// split on ':', and its second part is the weekday's text key. The loop index i picks the
		// matching entry of counts and sel.
		for (int i = 0; talnolorContext.getController().hasKey(pref + i); i++)
		{
			String[] tms = TalnolorUtils.split(talnolorContext.getController().getConfig(pref + i), ":");
			
			if (tms != null && tms.length >= 2)
			{
				String name = Texts.getText("EVERY") + " " + Texts.getText(tms[1]);
				final boolean dis = counts[i] == 0;
				
				if (!"1".equals(context.getController().getConfig("PUSH_NO_WEEKDAY_BRACKETS")))
					name += (" (" + counts[i] + ")");
					
				CheckBoxArea ip = new CheckBoxArea(context, name, pref, tms[1]);
				if (dis) ip.setInnerEnabled(false);
				ip.setStyle("TA_POIS");
				checkBoxes.addElement(ip);
				ip.setEnabledState(sel[i]);
				pois.addElement(ip);
			}
		}
		
		ListItem[] points = new ListItem[pois.size()];
		pois.copyInto(points);
		
		showTabs(points);
	}
	
	/**
	 * Marks the weekdays that occur among the selected service days,
	 * unless only a single day is selected.
	 */
	private boolean[] updateCurrentLayout()
	{
		boolean[] buf = new boolean[] { false, false, false, false, false, false, false };
		
		// Stripping every '0' leaves only the '1's, so a mask such as "0010000", with one day
		// selected, yields all false.
		if (selectedDays.replaceAll("0", "").length() == 1)
			return buf;
		
		for (int i = 0; i < selectedDays.length(); i += 7)
		{
			for (int j = 0; j < 7 && i+j < selectedDays.length(); j++)
			{
				// Position i+j is a day offset from beginDay, and k folds it onto a weekday slot:
				// with beginDay % 7 = 5 and j = 3, k is 8 - 7 = 1.
				int k = (beginDay % 7) + j;
				if (k >= 7) k -= 7;
				
				if (selectedDays.charAt(i+j) == '1')
					buf[k] = true;
			}
		}
		
		return buf;
	}
	
	/**
	 * Counts the selectable service days from today on, per weekday.
	 */
	private int[] countSelectableDays()
	{
		int[] buf = new int[] { 0, 0, 0, 0, 0, 0, 0 };
		
		int today = new TalnolorDateTime().getDaysSince1980();
		
		for (int i = 0; i < selectableDays.length(); i += 7)
		{
			for (int j = 0; j < 7 && i+j < selectableDays.length(); j++)
			{
				int k = (beginDay % 7) + j;
				if (k >= 7) k -= 7;

				// Days before today are skipped: with beginDay 100 and today 103, offsets 0 to 2
				// are not counted.
				if (selectableDays.charAt(i+j) == '1' && i+j >= today - beginDay)
					buf[k]++;
			}
		}
		
		return buf;
	}

	@Override
	public void onCommand(Command arg0, TalnolorFragment f)
	{
		if (arg0 == backCommand)
			talnolorContext.getTalnolorApp().navigateInCurrentStack(previous, null, 0);
	}

	public String getSelectionText(boolean names)
	{
		String ret = "";

		if (checkBoxes == null || checkBoxes.size() == 0)
		{
			ret = "";
		}
		else
		{
			char[] day = new char[] { '0', '0', '0', '0', '0', '0', '0' };

			for (int i = 0; i < checkBoxes.size(); i++)
			{
				ListItem ipoi = (ListItem) checkBoxes.elementAt(i);
				
				// A box counts as checked when its tag is a two-element String array whose second
				// element is "1". The first element is the text key used when names are requested.
				if (ipoi.getTag() != null && ipoi.getTag() instanceof String[] && ((String[]) ipoi.getTag()).length == 2 && ((String[]) ipoi.getTag())[1].equals("1"))
				{
					if (names)
					{
						ret += (ret.length() == 0 ? "" : ", ") + Texts.getText(((String[]) ipoi.getTag())[0]);
					}
					else
						day[i] = '1';
				}
			}
			
			// Without names the result is a seven-character mask indexed by check box position, so
			// checking boxes 0 and 2 gives "1010000".
			if (!names)
				ret = new String(day);
		}

		return ret;
	}
}
