/*
 * Builds a settings list for the location layers and writes each change to LocationLayerConfig.
 * The list starts with a traffic situation choice. Each group then gets a label, an optional time
 * field with a reset button, an optional detail info box and the item boxes of that group. When
 * the zoom level is at or below the config's maximum, each group also gets a footnote. onCommand
 * tells rows apart by command identity and by the current tab's selection id, stores the matching
 * setting and notifies the listener.
 */
package de.talnolor.android.detail;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.ChoiceBoxArea;
import de.talnolor.framework.CheckBoxArea;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.TimeInputField;
import de.talnolor.framework.Texts;
import de.talnolor.framework.CachedImage;
import de.talnolor.main.TalnolorDateTime;

import java.util.Hashtable;
import java.util.Vector;

public class TrafficSituationSettings extends TabbedScreen implements ActionListener {
	
	private TalnolorFragment pageInfo;
	
	/**
	 * Receives GROUP_CHANGED_EVENT or MODE_CHANGED_EVENT after each stored change.
	 */
	private ActionListener listener;
	
	private ChoiceBoxArea trafficSituationSelect;
	
	/**
	 * Maps each group's reset command to its time field, so onCommand can find which field a reset
	 * tap belongs to.
	 */
	private Hashtable<Command, ListItem> resetButtons = new Hashtable<Command, ListItem>();
	
	/**
	 * Both events are built from the same arguments, so the listener has to tell them apart by
	 * reference.
	 */
	public static final Command GROUP_CHANGED_EVENT = new Command("",Command.DEFAULT_TYPE,2);
	public static final Command MODE_CHANGED_EVENT = new Command("",Command.DEFAULT_TYPE,2);
	
	public TrafficSituationSettings(AppContext c,TalnolorFragment pageInfo,ActionListener listener,int zoomLevel) {
		super(c);
		this.pageInfo = pageInfo;
		this.listener = listener;
		
		setTitle(Texts.getText("CNF_CAP"));
		
		addMenuItem(backCommand);
		
		setMenuListener(this);
		
		Vector groups = new Vector();
		
		LocationLayerConfig config = LocationLayerConfig.getInstance(talnolorContext);
		
		String[] captions = {Texts.getText("TRAFFIC_SITUATION_OFF"),Texts.getText("TRAFFIC_SITUATION_CURRENT"),Texts.getFormattedText("TRAFFIC_SITUATION_IN_MIN", new String[]{"15"}),Texts.getFormattedText("TRAFFIC_SITUATION_IN_MIN", new String[]{"30"}),Texts.getFormattedText("TRAFFIC_SITUATION_IN_MIN", new String[]{"45"}),Texts.getFormattedText("TRAFFIC_SITUATION_IN_MIN", new String[]{"60"})};
		
		// "-1" turns the overlay off and "0" means the current situation; the others are minutes
		// ahead, parsed back to an int in onCommand.
		String[] tags = {"-1","0","15","30","45","60"};
		
		// The stored current group is passed as the initial tag, in the same string form as the
		// tags above.
		trafficSituationSelect = new ChoiceBoxArea(talnolorContext, Texts.getText("TRAFFIC_SITUATION"), "", captions, tags, "" + config.getCurrentGroup(), this);
		
		groups.addElement(trafficSituationSelect);
		
		ListItem spacer = new ListItem(talnolorContext, "");
		// Rows with selection "no select" are plain labels or spacers and are ignored in onCommand.
		spacer.setSelection("no select");
		groups.addElement(spacer);
		
		int groupCount = config.getGroupCount();
		int itemCount = config.getItemCount();
		
		// Computed once; when true, every item title gets a "*" and every group gets the footnote
		// row.
		boolean showZoomHint = zoomLevel <= config.getMaxZoom(); 
		
		for(int i=0;i<groupCount;i++) {
			ListItem groupLabel = new ListItem(talnolorContext, config.getGroupName(i));
			groupLabel.setSelection("no select");
			groups.addElement(groupLabel);
			
			if(config.hasStoredTimeScheme(i)) {
				// The selection id carries the group index after "groupsettime"; onCommand parses
				// it back, so the prefix must stay the same.
				TimeInputField tif = new TimeInputField(talnolorContext, Texts.getText("CAL_TIME"), "groupsettime" + i, "", "", "", this);
				// A group with a stored scheme slot but no scheme shows the GPS_UNK text;
				// otherwise the field's tag holds the scheme.
				if(!config.hasTimeScheme(i)) {
					tif.setSubtitle(Texts.getText("GPS_UNK"));
				} else {
					tif.setTag(config.getTimeScheme(i));
				}
				Command resetCommand = new Command("reset" + i, Command.DEFAULT_TYPE, 2);
				resetButtons.put(resetCommand, tif);
				// The clear icon is the field's only sub item and is wired to this group's reset
				// command.
				tif.setSubItems(new ListItem[]{new ListItem(talnolorContext,new CachedImage(talnolorContext, "haf_icon_clear"),"")}, new Command[]{resetCommand}, false, this);
				groups.addElement(tif);
			}
			
			if(config.hasDetailInfos(i)) {
				CheckBoxArea cba = new CheckBoxArea(talnolorContext, Texts.getText("DETAIL_INFOS"), "", "0");
				cba.setEnabledState(config.isDetailMode(i));
				cba.setSelection("groupdetailmode" + i);
				groups.addElement(cba);
			}
			
			for(int j=0;j< itemCount;j++) {
				// Item groups count from 1 while i counts from 0, so group index 0 collects items
				// whose group is 1. Items whose group is outside 1 to groupCount are never listed.
				if(config.getItemGroup(j) == i + 1) {
					String title = config.getItemTitle(j);
					if(showZoomHint) {
						title += "*";
					}
					CheckBoxArea cba = new CheckBoxArea(talnolorContext, title, "", "0");
					cba.setEnabledState(config.isItemEnabled(j));
					cba.setTextIcon(config.loadLocation(j));
					// Items are selected by name; onCommand finds an item by the first name that
					// matches, so names must be unique.
					cba.setSelection(config.getItemName(j));
					groups.addElement(cba);
				}
			}
			
			if(showZoomHint) {
				ListItem li = new ListItem(talnolorContext,"* " + Texts.getText("ZOOM_LIMIT_LOCATION"));
				li.setTextSize(8);
				li.setSelection("no select");
				groups.addElement(li);
			}
			
			ListItem spacerAfter = new ListItem(talnolorContext, "");
			spacerAfter.setSelection("no select");
			groups.addElement(spacerAfter);
			
		}
		
		ListItem[] list = new ListItem[groups.size()];
		groups.copyInto(list);
		showTabs(list);
		
	}
	
	@Override
	public void onCommand(Command cmd,TalnolorFragment page) {
		LocationLayerConfig config = LocationLayerConfig.getInstance(talnolorContext);
		if(cmd == backCommand){
			// Goes back to the opening page, passing the code 9 through as given.
			talnolorContext.getTalnolorApp().navigateInCurrentStack(pageInfo,null,9);
		} else if(cmd == okCommand && getCurrentTab() != null) {
			String id = getCurrentTab().getSelection();
			if(id.startsWith("groupdetailmode")) {
				try {
				// The remainder after the prefix is the group index, so "groupdetailmode2" gives
				// 2. The row's tag is read as a String array whose element 1 is "1" when checked.
				// A parse or cast failure is caught before the config is touched.
				config.setDetailMode(Integer.parseInt(id.substring("groupdetailmode".length())),((String[])getCurrentTab().getTag())[1].equals("1"));
				listener.onCommand(GROUP_CHANGED_EVENT, this);
				} catch(Exception e) { }
			} else if(id!=null && id.length() > 0) {
				int itemCount = config.getItemCount();
				// Ids that match no item name, such as "no select", end the loop without any
				// change or event.
				for(int i=0;i<itemCount;i++) {
					if(config.getItemName(i).equals(id)){
						config.setItemEnabled(i,((String[])getCurrentTab().getTag())[1].equals("1"));
						listener.onCommand(GROUP_CHANGED_EVENT, this);
						break;
					}
				}
			}
		} else if(cmd == emptyCommand) {
			if(trafficSituationSelect == getCurrentTab()) {
				try {
				// The chosen tag is parsed back to an int, so "45" stores 45 and "-1" stores -1.
				config.setCurrentGroup(Integer.parseInt(trafficSituationSelect.getTag().toString()));
				listener.onCommand(MODE_CHANGED_EVENT, this);
				} catch(Exception e) { }
				
			}
		} else if(cmd == TimeInputField.noneCommand) {

			try {
			// Expects the current row to be a group time field: "groupsettime3" yields 3. A row
			// with another id leaves a non-numeric remainder, and the catch leaves the config as
			// it was.
			int id = Integer.parseInt(getCurrentTab().getSelection().substring("groupsettime".length()));
			config.setTimeScheme(id, (TalnolorDateTime) getCurrentTab().getTag());
			
			// If the config reports no scheme after storing, the field shows the unknown text
			// again.
			if(!config.hasTimeScheme(id)) {
				getCurrentTab().setSubtitle(Texts.getText("GPS_UNK"));			
			}
			
			listener.onCommand(GROUP_CHANGED_EVENT, this);
			} catch(Exception e) { }
			
		} else if(resetButtons.containsKey(cmd)) {
			try {
			ListItem item = resetButtons.get(cmd);
			int id = Integer.parseInt(item.getSelection().substring("groupsettime".length()));
			// Clearing stores null as the scheme and shows the same unknown text as a group
			// without a scheme.
			config.setTimeScheme(id, null);
			item.setSubtitle(Texts.getText("GPS_UNK"));
			listener.onCommand(GROUP_CHANGED_EVENT, this);
			} catch(Exception e) { }
		}
	}

}
