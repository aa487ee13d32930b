/*
 * Builds a screen from rows of ListItem objects inside a root FrameLayout: optional header and
 * footer rows plus a list of selectable rows, each with its own layout. Selection is tracked by
 * index. Focus, click and long click on a row view select it by its view id, then forward a
 * command to the menu listener or offer the menu actions in a choice dialog. Layout work runs on
 * the UI thread and is waited for. While the screen is shown and updatable rows exist, a timer
 * runs ScrollListener every 800 ms. Menu commands added here are tracked so they can be swapped as
 * a set.
 */
package de.talnolor.framework;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import de.talnolor.main.MainMenuHandler;

/**
 * Base class for screens with tabs. Takes care of tab selection, scrolling and fly-ins.
 */
public class TabbedScreen extends TalnolorFragment implements View.OnClickListener, View.OnFocusChangeListener, 
	View.OnKeyListener, View.OnLongClickListener {
	
	/**
	 * Size of the content view when a screen was last hidden; the fields are static, so all
	 * screens share them.
	 */
	public static int lastWidth = 0;
	public static int lastHeight = 0;
	
	/**
	 * Sent to the menu listener whenever a row gains focus.
	 */
	public static final Command focusCommand = new Command("", Command.SCREEN, 2);
	public static final Command okCommand = new Command(Texts.getText("CMD_OK"), Command.OK, 0);
	public static final Command backCommand = new Command(Texts.getText("CMD_BACK"), Command.BACK, 1);
	public static final Command emptyCommand = new Command("", Command.SCREEN, 2);
	
	protected FrameLayout rootLayout = null;	
	protected ViewGroup contentView = null;
	
	/**
	 * Set by onCreateDialog and returned by getDialog; null until a dialog is created.
	 */
	private Dialog dialog;
	public final Command titleCommand = new Command(Texts.getText("REQ_TITLE"), Command.SCREEN, 30);	
	protected final Command quitCommand = new Command(Texts.getText("CMD_QUIT"), Command.SCREEN, 60);
	protected final Command quitMenuCommand = new Command(Texts.getText("CMD_QUIT"), Command.EXIT, 30);
	
	protected boolean active = true;
	protected boolean interactive = true;
	protected boolean paused = false;
	protected int initialIndex = 0;
	
	private ListItem[] headerTabs = null;
	ListItem[] tabs = null;
	private ListItem[] footerTabs = null;
	private ListItem currentTab = null;
	private LinearLayout currentLayout = null;
	LinearLayout[] tabLayouts = null;
	
	/**
	 * Index of the selected row; -1 means none, as showTab sets it.
	 */
	private int selectedTab = -1;
	
	private Timer timer = new Timer();
	
	/**
	 * Rows that turn on the update timer when present and that are told onDetached on a
	 * configuration change.
	 */
	Vector<ListItem> updatableTabs = new Vector<ListItem>();	
	
	/**
	 * Loading state, mirrored on the first header row's highlight by setLoading.
	 */
	boolean busy = false;
	
	MainMenuHandler talnolorManager;
	
	public TabbedScreen(AppContext context) {
		super(context);
		talnolorManager = new MainMenuHandler(context); 
		menuCommands = new Vector<Command>();
		talnolorManager.init(this);
		
		rootLayout = new FrameLayout(talnolorContext.getTalnolorApp());
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Blocks until ContentViewInflater has run on the UI thread.
		talnolorContext.getTalnolorApp().runOnUiThreadAndWait(new ContentViewInflater(this));
	}

    /**
	 * Clears the background drawable and the padding of the content view.
	 */
	public void clearBackground() {
		contentView.setBackgroundResource(0);
		contentView.setPadding(0, 0, 0, 0);
    }
	
	/**
	 * Wraps the given listener in a NavigationChangeListener before setting it.
	 */
	@Override
	public void setMenuListener(ActionListener l) {
		// Each listener passed here is wrapped in a NavigationChangeListener tied to this screen.
		super.setMenuListener(new NavigationChangeListener(this, l));
	}
	
	/**
	 * Replaces the current menuListener and returns the old one.
	 * @param l the new listener-object
	 * @return the old listener-object
	 */
	public synchronized ActionListener replaceCurrent(ActionListener l) {
		ActionListener old = getMenuListener();
		// An already wrapped listener is stored as is, so it is not wrapped twice.
		if (l instanceof NavigationChangeListener) {
			super.setMenuListener(l);
		} else {
			setMenuListener(l);
		}
		return old;
	}
	
	protected void setSingleTab(ListItem tab) {
		setHeaderTabs(new ListItem[] {tab});
	}
	
	protected void setHeaderTabs(ListItem[] tabs) {
		headerTabs = tabs;
	}
		
	protected void showTabs(ListItem[] tabs) {
		// Keeps the current selection index; a value of -1 becomes 0 in showTabsAt.
		showTabsAt(tabs, selectedTab);
	}
	
	protected void showTabsAt(ListItem[] tabs, int pos) {
		this.tabs = tabs;
		// The rebuild runs on the UI thread and is waited for before selection, so the selected
		// row is looked up after its layout work has finished.
		talnolorContext.getTalnolorApp().runOnUiThreadAndWait(new LayoutRebuildRunnable(this));
		selectTab(pos == -1 ? 0 : pos);
	}
	
	/**
	 * Shows one row on its own: a default style becomes TA_EMPTY, the selection is cleared to -1,
	 * and the row's layout is built and pushed through updateCurrentLayout.
	 */
	protected void showTab(ListItem tab) {
		currentTab = tab;
		if(currentTab.getStyle().equals("default")) {
			currentTab.setStyle("TA_EMPTY");
		}
		selectTab(-1);
		currentLayout = currentTab.build(0);
		
		updateCurrentLayout();
	}
	
	private void updateCurrentLayout() {
		// Prefers the layouts of a row list, then falls back to the single layout from showTab;
		// with neither, nothing is updated.
		LinearLayout[] layouts = tabLayouts != null && tabLayouts.length > 0 ? tabLayouts :
			currentLayout != null ? new LinearLayout[] { currentLayout } : null;
		
		if (layouts != null) {
			talnolorContext.getTalnolorApp().runOnUiThreadAndWait(new LayoutUpdater(this, layouts));
		}
	}
	
	void createTabLayout() {
		updateCurrentLayout();
	}

	/** Lays out the rows that the screen holds so far (none yet when a constructor calls it). */
	protected void buildListInit() {
		createTabLayout();
	}
	
	public void animateChange(int old, final int toIndex) {
		// Animates only on API level 11 or higher and only when the index changes; the move runs
		// on a new thread.
		if (old != toIndex && AppHelper.getSdkVersion() >= 11 ) {
			new Thread(new ViewMoveTask(this, old, toIndex)).start();
		}
	}
	
	protected void selectTab(int pos) {
		setSelectedTab(pos, false);
	}
	
	protected void setSelectedTab(int pos, boolean estimate) {
		// pos is stored even when it is -1 or out of range. The view changes only for a valid row
		// with a layout, and with estimate set a ScrollView also scrolls to it.
		selectedTab = pos;
		
		if (tabs != null && pos>=0 && pos<tabs.length && tabs[pos].getRowLayout() != null) {
			setCustomView(tabs[pos].getRowLayout());
			if (estimate && contentView instanceof ScrollView) {
				//make sure the selected element is inside visible region but not necessarily centered
				scrollToTab(pos);
			}
		}
	}
	
	protected void scrollToTab(int pos) {
		int top = tabs[pos].getRowLayout().getTop();
		// A top of 0 for a row after the first means it is not laid out yet, so scrolling waits
		// for the next global layout.
		if (top == 0 && pos != 0) {
			contentView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this, pos));
		} else {
			// Turns top into the offset that centers the row. For example, top 900 in a 600 px
			// view gives 600; a scroll is posted only when the current scroll is more than 300
			// away, that is below 300 or above 900.
			top = top - contentView.getMeasuredHeight()/2 ;
			if (Math.abs(contentView.getScrollY() - top) > contentView.getMeasuredHeight()/2) {
				contentView.post(new ScrollRunnable(this));
			}
		}
	}

	protected int getSelectedIndex() {
		return selectedTab;
	}
	
	protected void selectTabItem(ListItem item) {
		for (int i=0; tabs!= null && i<tabs.length; i++) {
			if (item == tabs[i]) {
				selectTab(i);
				break;
			}
		}
	}

	public ListItem getCurrentTab() {
		// Null when there are no rows, no selection, or an index past the end.
		return (tabs != null && selectedTab >= 0) ? (tabs.length > selectedTab ? tabs[selectedTab] : null) : null;
	}
	
	protected ListItem getTab(int pos) {
		// tabs must be set; a pos outside the list gives null.
		return (pos >= 0 && pos < tabs.length) ? tabs[pos] : null;
	}
	
	protected ListItem[] getTabs() {
		return tabs;
	}
	
	protected int getTabCount() {
		// Returns -1, not 0, for a missing or empty list.
		return tabs != null && tabs.length > 0 ? tabs.length : -1;
	}
	
	@Override
	public View getContentView() {
		// No content view is offered when d() is true.
		return d() ? null : rootLayout;
	}	
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// The view id is used as the row index, and alternate icons follow focus.
			selectTab(v.getId());
			if(getCurrentTab() != null) {
				getCurrentTab().setUseAlternateIcons(hasFocus);
			}
			
			ActionListener l = getMenuListener();
			if (l != null) {
				l.onCommand(focusCommand, this);
			}
		} else {
			if(getCurrentTab() != null) {
				getCurrentTab().setUseAlternateIcons(hasFocus);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Selects the clicked row by view id before its pending action is taken.
		selectTab(v.getId());
		ActionListener l = getMenuListener();
		if (l != null) {
			v.setPressed(false);
			// The row's pending action is sent when there is one; otherwise the row is disabled
			// and okCommand is sent. With no listener, the row is only disabled.
			Command cmd = getCurrentTab().takePendingAction(true);
			if(cmd == null) {
				getCurrentTab().setEnabledState(false);
				cmd = okCommand;
			}
			
			l.onCommand(cmd, this);
		} else {
			getCurrentTab().setEnabledState(false);
		}
	}
	
	@Override
	public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
		// Key events are never consumed here.
		return false;
	}
	
	@Override
	public void onShowContent() {
		super.onShowContent();
		// The update timer restarts each time the content is shown.
		startUpdateTimer();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle bundle) {	
		//remove the view from the last parent
		if(contentView.getParent() != null) {
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
		
		ScrollView dialogScroll = new ScrollView(talnolorContext.getTalnolorApp());
		dialogScroll.addView(contentView);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(talnolorContext.getTalnolorApp());
		dialogBuilder.setView(dialogScroll).setOnKeyListener(new BackKeyListener(this));
		if (title != null && title.length() > 0) {
			dialogBuilder.setTitle(title);
		}
		dialog = dialogBuilder.create();
		
		// Touches outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	@Override
	public Dialog getDialog() {
		return dialog;
	}
	
	@Override
	public void onHideContent() {
		super.onHideContent();
		
		if(flyInShown) {
			hideFlyIn();
		}
		
		// Stops the update timer; the sizes recorded after it stay available to other screens
		// through the static fields.
		timer.cancel();
		lastWidth = contentView.getWidth();
		lastHeight = contentView.getHeight();
	}
	
	private void startUpdateTimer() {
		// A cancelled Timer cannot schedule again, so a new one replaces it. The task starts at
		// once and repeats every 800 ms, and only when updatable rows exist.
		timer.cancel();
		timer = new Timer();
		if (updatableTabs.size() > 0) {
			timer.schedule(new DelayedTask(talnolorContext, new ScrollListener(this)), 0, 800);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Every updatable row is detached before the superclass handles the new configuration.
		for(int i = 0; i < updatableTabs.size(); i++) {
			updatableTabs.elementAt(i).onDetached();
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	public boolean allowsBack() {
		return false;
	}
	
	/**
	 * Empty hook for subclasses.
	 */
	public void onVisibilityChanged(boolean visible) {
		
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Selects the pressed row, then offers the menu actions as a cancelable list; with no
		// actions the long click is not consumed.
		selectTab( v.getId());
		Vector<Command> actions = getMenuActions();
		if (actions.size() < 1) {
			return false;
		}
		
		String[] labels = new String[actions.size()];
		for (int i=0; i<actions.size(); i++) {
			labels[i] = actions.elementAt(i).getLabel();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(talnolorContext.getTalnolorApp());
		builder.setCancelable(true).setItems(labels, new ChoiceClickListener(this, actions));
		AlertDialog choice = builder.create();
		choice.show();
		return true;
	}
	

	/**
	 * vector of commands added by addMenuItem in order of their addition
	 */
	Vector<Command> menuCommands;
	/**
	 * Adds given command to current menu and tracks it in menuCommands
	 * if it wasn't tracked before.
	 */
	@Override
	public synchronized void addMenuItem(Command c) {
		// The menu item is added even when it is already tracked; only the tracking skips
		// duplicates.
		super.addMenuItem(c);
		if (!menuCommands.contains(c)) {
			menuCommands.add(c);
		}
	}
	/**
	 * Replaces old commands with given new commands.
	 * Returns old Commands  
	 */
	public synchronized Vector<Command> replaceCommands(Vector<Command> newCommands) {
		// The tracked list is copied before clearMenuItems empties it; each new command is then
		// added and tracked, and the copy is returned.
		Vector<Command> old = new Vector<Command>();
		for (Enumeration<Command> oldCmds = menuCommands.elements(); oldCmds.hasMoreElements();) {
			old.addElement(oldCmds.nextElement());
		}
		clearMenuItems();
		for (Enumeration<Command> newCmds = newCommands.elements(); newCmds.hasMoreElements();) {
			addMenuItem(newCmds.nextElement());
		}
		return old;
	}

	/**
	 * Removes all tracked commands from the menu and clears the tracking.
	 */
	@Override
	public synchronized void clearMenuItems() {
		//remove from parent
		for (Enumeration<Command> cmds = menuCommands.elements(); cmds.hasMoreElements();) {
			// Only commands tracked here are removed; items that reach the menu by other paths
			// stay.
			super.removeMenuItem(cmds.nextElement());
		}
		//remove from tracker
		menuCommands.clear();
	} 
	/**
	 * Removes the command from the tracker and from the menu.
	 */
	@Override
	public synchronized void removeMenuItem(Command cmd) {
		// super.removeMenuItem runs whether or not the command was tracked.
		if(menuCommands.contains(cmd)) {
			menuCommands.removeElement(cmd);
		}
		super.removeMenuItem(cmd);
	}

	public boolean isLoading() {
		return busy;
	}

	public void setLoading(boolean aBusyFlag) {
		busy = aBusyFlag;
		// The header highlight and the menu's progress state follow the flag.
		updateHeaderState(busy);
	}
	
	public void updateHeaderState(boolean busy) {
		if (headerTabs != null && headerTabs.length > 0) {
			// Only the first header row shows the loading state.
			headerTabs[0].setHighlight(busy);
		}
		//refresh the progress state of the menuitem
		talnolorContext.getTalnolorApp().runOnUiThreadAndWait(new MenuRefreshTask(this));
	}

	protected void scrollToTop() {
		contentView.scrollTo(0, 0);
	}

	public MainMenuHandler getTalnolorManager() {
		return talnolorManager;
	}

	@Override
	public String getTitle2() {
		// The title comes from the first header row's first title, then from the title field, and
		// otherwise is an empty string.
		return headerTabs != null && headerTabs.length > 0 ? headerTabs[0].getTitles()[0] : title != null ? title : "";
	}
	
	private boolean flyInShown = false;
	
	public void showFlyIn(final ListItem[] items) { 
		// An earlier fly-in is removed before the new panel is built.
		hideFlyIn();
		flyInShown = true;
		
		LinearLayout flyInRoot = (LinearLayout) talnolorContext.getTalnolorApp().getLayoutInflater().inflate(de.talnolor.android.dbzugradarpv.R.layout.haf_flyin_top, null);		
		flyInRoot.setOnClickListener(new BackClickForwarder(this));		
		
		LinearLayout flyInLayout = (LinearLayout)flyInRoot.findViewById(de.talnolor.android.dbzugradarpv.R.id.haf_flyin_content);
		
		for(int i = 0; i < items.length; i++) {
			ListItem item = items[i];

			// Each item is built with its index and tagged with this screen before its view joins
			// the panel.
			LinearLayout tabView = item.build(i);
			item.setTag(this);
			item.setVisible(item.isVisible());
			
			flyInLayout.addView(tabView);
		}

		rootLayout.addView(flyInRoot);
	}
	
	public void hideFlyIn() {
		// The panel is looked up in the root by its id.
		if(rootLayout.findViewById(de.talnolor.android.dbzugradarpv.R.id.haf_flyin) != null) {
			rootLayout.removeView(rootLayout.findViewById(de.talnolor.android.dbzugradarpv.R.id.haf_flyin));
		}
		flyInShown = false;
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {		
		// A fling counts only when it covers more than half the content width. For example, in a
		// 1080 px view, a start at x 900 and an end at x 300 is a left swipe of 600 px.
		boolean swipeLeft = e1.getRawX() > e2.getRawX();
		
		if(Math.abs(e1.getRawX() - e2.getRawX()) > contentView.getWidth() / 2) { //see if abs. distance is > 50% of the content width
			int x = (int)e1.getRawX();
			int y = (int)e1.getRawY();
			
			int index = -1;
			
			//see if we got a header-item
			if(headerTabs != null) {
				for(ListItem i : headerTabs) {
					if(hitTestTab(i, -1, x, y, swipeLeft)) {
						return true;
					}
				}
			}
			
			//no header-item...
			if(tabs != null) {
				index = -1;
				for(ListItem i : tabs) {
					index++;
					
					if(hitTestTab(i, index, x, y, swipeLeft)) {
						return true;
					}
				}
			}

			//no tab-item...
			if(footerTabs != null) {
				for(ListItem i : footerTabs) {
					if(hitTestTab(i, -1, x, y, swipeLeft)) {
						return true;
					}
				}
			}
			// A wide swipe that hits no row still calls onTabTouched with null and is consumed.
			onTabTouched(null, -1, swipeLeft);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Does nothing here; subclasses can override it to react to swipes.
	 */
	protected void onTabTouched(ListItem t, int index, boolean swipeLeft) {
		
	}
	
	// checks whether the screen position lies on the item's row and notifies onTabTouched if so
	private boolean hitTestTab(ListItem item, int index, int x, int y, boolean swipeLeft) {
		// getHitRect is relative to the parent, so the rect is moved to the row's screen position
		// before it is compared with the raw event coordinates.
		Rect other = new Rect();
		
		if(item != null && item.getRowLayout() != null) {
			item.getRowLayout().getHitRect(other);
			
			int[] l = new int[2];
			item.getRowLayout().getLocationOnScreen(l);
			other.offset(l[0] - other.left, l[1] - other.top);

			if(other.contains(x, y)) {
				onTabTouched(item, index, swipeLeft);
				return true;
			}
		}
		
		return false;
	}

	public boolean isFlyInShown() {
		return flyInShown;
	}
}
