/*
 * Shows the settings list, reacts to the user's choices and stores each choice in a named record
 * store, so that static getters here and elsewhere can read it back. The constructor reads the
 * configured language codes, creates empty choosers and builds the item list; the menu's OK
 * command on the current item then opens a chooser, confirmation, sub-screen or toggle. Results
 * come back through onCommand when the source is one of the chooser fields, through onToggle with
 * the action code given to ConfirmScreen, and through onStationSelected. A language change sets
 * pendingStep and selectedLanguage before a WaitDialog is dispatched, and run() then reads them.
 */
package de.talnolor.main;

import de.talnolor.android.dialog.ListDialog;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.Command;
import de.talnolor.framework.ConfirmScreen;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.LocationFinderScreen;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.framework.PlaceholderScreen;
import de.talnolor.framework.WaitDialog;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements several listener interfaces so that it can register itself as the menu listener for
 * itself and its choosers, and pass itself as the callback to ConfirmScreen, LocationFinderScreen,
 * ConnectionSync and WaitDialog.
 */
public final class SettingsScreen extends TabbedScreen implements 
		ActionListener, PageListener, StationSelectListener, FlagChangeListener, Runnable {
	
	/**
	 * Target of navigation when back is pressed in basic mode, or when page 1 is reported.
	 */
	private TalnolorFragment parentScreen;
	/**
	 * Kept so that run() can ask after a failed text save whether the user cancelled the dialog.
	 */
	private WaitDialog languageDialog;
	
	/**
	 * Language codes in the order of the LANGS config; the language chooser lists their display
	 * names in the same order, after the OS entry.
	 */
	private Vector languages = new Vector();
	private String selectedLanguage;
	/**
	 * run() does any work only when this equals 3, which onCommand sets just before dispatching
	 * the WaitDialog.
	 */
	private int pendingStep = 0;

	/**
	 * The mode handed to buildMenu is kept in currentMode; back on this screen rebuilds the basic
	 * mode whenever currentMode is anything else.
	 */
	private final int modeBasic = 1;
	private final int modeFull = 3;
	private final int modeExtended = 4;
	private final int modeAdvanced = 5;
	private final int modeExpert = 7;
	private final int modeMaximum = 8;
	
	private final int stateDefault = 1;
	private final int stateLanguage = 2;
	private final int stateCache = 3;
	private final int stateRealtime = 4;
	private final int stateOffline = 5;
	
	private int currentMode = modeBasic;
	
	/**
	 * Items are final because onCommand matches getCurrentTab() by identity, so the list shown
	 * must contain these exact instances; titles are looked up in Texts once, at construction.
	 */
	private final ListItem langItem = new ListItem(talnolorContext, Texts.getText("CNF_LANG"));
	private final ListItem awItem = new ListItem(talnolorContext, Texts.getText("CNF_AW_ONOFF"));

	private final ListItem tilestoreItem = new ListItem(talnolorContext, Texts.getText("CNF_TILESTORE"));
	private final ListItem resetItem = new ListItem(talnolorContext, Texts.getText("CNF_RESET"));
	private final ListItem gpsItem = new ListItem(talnolorContext, Texts.getText("CNF_GPS"));
	private final ListItem homeLocItem = new ListItem(talnolorContext, Texts.getText("CNF_HOMELOC"));
	private final ListItem downloadItem = new ListItem(talnolorContext, Texts.getText("CNF_DOWNLOAD"));
	private final ListItem ticketProfileItem = new ListItem(talnolorContext, Texts.getText("TICKET_ENTER_PROFILE"));
	private final ListItem fontItem = new ListItem(talnolorContext, Texts.getText("CNF_FONT"));

	private final ListItem relCacheItem = new ListItem(talnolorContext, Texts.getText("CNF_RELCACHE"));
	private final ListItem alwaysRtItem = new ListItem(talnolorContext, Texts.getText("CNF_ALWAYSRT"));
	private final ListItem relDeleteItem = new ListItem(talnolorContext, Texts.getText("CNF_RELDELETE"), Texts.getText("CNF_RELDELETE_HELP"));
	private final ListItem syncItem = new ListItem(talnolorContext, Texts.getText("REQ_SYNC"), Texts.getText("REQ_SYNC_HELP"));
	private final ListItem progCapItem = new ListItem(talnolorContext, Texts.getText("PROG_CNF_CAP"),Texts.getText("PROG_CNF_HELP"));
	private final ListItem intCapItem = new ListItem(talnolorContext, Texts.getText("INT_CNF_CAP"),Texts.getText("INT_CNF_HELP"));
	private final ListItem infoItem = new ListItem(talnolorContext, Texts.getText("REQ_INFO"), Texts.getText("REQ_INFO_HELP"));
	private final ListItem uberItem = new ListItem(talnolorContext, Texts.getText("H_UBER"));
	
	private final ListItem fullscreenItem = new ListItem(talnolorContext, Texts.getText("CNF_FSCR"));
	private final ListItem addressAccessItem = new ListItem(talnolorContext, Texts.getText("SECURITY_ADDRESSACCESS"));
	
	
	// Choosers
	private ListDialog langChooser;
	/**
	 * Each chooser field starts as an untitled placeholder and is replaced before it is shown;
	 * onCommand compares the command source with the field, so the field must hold the dialog that
	 * is on screen.
	 */
	private ListDialog spareChooser;
	private ListDialog fontChooser;
	private ListDialog cacheChooser;
	private ListDialog rtChooser;
	
	public SettingsScreen(AppContext context, TalnolorFragment parentScreen) {
		super(context);
		this.parentScreen = parentScreen;
		
		// Comma-separated codes, e.g. "de,en" gives two entries, which is enough for the language
		// item to appear.
		String[] codes = TalnolorUtils.split(talnolorContext.getController().getConfig("LANGS"),",");
		for (int i = 0; i < codes.length; i++) {
			languages.addElement(codes[i]);
		}
		
		// The screen is its own menu listener, so OK and back arrive in onCommand with source ==
		// this.
		addMenuItem(okCommand);
		addMenuItem(backCommand);
		replaceCurrent(getTalnolorManager().defaultStyle);
		setMenuListener(this);
		
		// Placeholders keep the fields non-null for the source comparisons in onCommand before any
		// chooser has been opened.
		langChooser = new ListDialog(talnolorContext, "", 3);
		spareChooser = new ListDialog(talnolorContext, "", 3);
		fontChooser = new ListDialog(talnolorContext, "", 3);
		cacheChooser = new ListDialog(talnolorContext, "", 3);
		rtChooser = new ListDialog(talnolorContext, "", 3);
		
		buildMenu(modeBasic);
		setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState, Texts.getText("CNF_CAP")));
		setTitle(Texts.getText("CNF_CAP"));
	}
	
	/**
	 * Collects the items for the given mode, styles them by position, refreshes their subtitles
	 * and hands them to showTabs as an array.
	 */
	private void buildMenu(int mode) {
		currentMode = mode;
		Vector items = new Vector();
		
		if (mode == modeBasic) {
			// The language entry needs at least two codes, and it is hidden when the
			// NO_LANG_SETTING config is "1".
			if (languages.size() > 1) {
				langItem.setSubtitle(Texts.getText("CNF_LANG_CURRENT"));
				
				// No stored "loc" bytes means the OS language is in use; run() removes that key
				// when "system" is chosen.
				if (RecordStoreCache.getInstance(talnolorContext, "i18n").getBytes("loc") == null) {
					langItem.setSubtitle(Texts.getText("LANG_NAME_OS"));
				}
				if (!"1".equals(talnolorContext.getController().getConfig("NO_LANG_SETTING"))) {
					items.addElement(langItem);
				}
			}
			
			if (talnolorContext.getController().hasTicketServer()) {
				ticketProfileItem.setSubtitle(Texts.getText("TICKET_ENTER_PROFILE_HELP"));
				items.addElement(ticketProfileItem);
			}
			
			items.addElement(fontItem);
			
			if (talnolorContext.getController().hasFwServer() || talnolorContext.getController().hasConnectionStore()) {
				items.addElement(syncItem);
			}
			
			if (talnolorContext.getController().hasFwServer() || talnolorContext.getController().hasConnectionStore()) {
				items.addElement(relDeleteItem);
			}
			
			if (talnolorContext.getController().bringMeHomeAvailable()) {
				items.addElement(homeLocItem);
			}
			
			if (talnolorContext.getController().askForContacts()) {
				items.addElement(addressAccessItem);
			}
			
			resetItem.setSubtitle(Texts.getText("CNF_RESET_HELP"));
			items.addElement(resetItem);
			items.addElement(infoItem);
		}
		
		// Position-based styling: index 0 is always TOP, even in a one-item list, because that
		// check comes first; with two items the result is TOP and LAST, and with more the middle
		// ones are MEMBER.
		for (int i = 0; i < items.size(); i++) {
			ListItem item = (ListItem)items.elementAt(i);
            if (i == 0) {
				item.setStyle("TA_LIST_TOP");
			} else if (i == items.size() - 1) {
				item.setStyle("TA_LIST_LAST");
			} else {
				item.setStyle("TA_LIST_MEMBER");
			}
        }
		
		// Subtitles are set before showTabs so that the list appears with current values.
		refreshItems();
		
		ListItem[] fps = new ListItem[items.size()];
		items.copyInto(fps);
		showTabs(fps);
	}
	
	@Override
	public void onCommand(Command command, TalnolorFragment source) {
		// Gewählte Sprache anwenden
		if (command == ListDialog.SELECT_COMMAND && source == langChooser) {
			// The chosen entry is matched by its display text, not by index, because the chooser
			// puts the OS entry in front of the configured languages.
			String value = langChooser.getItem(langChooser.getSelectedIndex());
			
			Enumeration e = languages.elements();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				
				// The OS check sits inside the loop, so it matches on the first pass; the loop
				// runs because the language item requires at least two codes.
				if (value.equals(Texts.getText("LANG_NAME_OS"))) {
					// State for run() is set before the WaitDialog is dispatched; break stops at
					// the first match.
					pendingStep = 3;
					selectedLanguage = "system";
					languageDialog = new WaitDialog(talnolorContext, Texts.getText("CNF_ASK_INET_LNG"), this, this, 0);
					talnolorContext.getTalnolorApp().dispatchAction(languageDialog);
					break;
				}
				
				if (value.equals(talnolorContext.getController().getConfig("LANG_NAME_" + key))) {
					pendingStep = 3;
					selectedLanguage = key;
					languageDialog = new WaitDialog(talnolorContext, Texts.getText("CNF_ASK_INET_LNG"), this, this, 0);
					talnolorContext.getTalnolorApp().dispatchAction(languageDialog);
					break;
				}
			}
		}
		// Gewählte Schriftgröße anwenden
		else if (command == ListDialog.SELECT_COMMAND && source == fontChooser) {
			// Chooser index 0 to 2 follows the FONT0 to FONT2 entry order and is stored as the
			// font size; the restart applies it.
			ListItem.setFontSize(talnolorContext, fontChooser.getSelectedIndex());
			talnolorContext.getTalnolorApp().restartApp();
		}
		// Gewählten Cache-Modus anwenden
		else if (command == ListDialog.SELECT_COMMAND && source == cacheChooser) {
			// Index 0 is the CNF_CACHE_ON entry; switching the cache off also clears the stored
			// relations.
			if (cacheChooser.getSelectedIndex() == 0) {
				setCacheEnabled(true);
			} else {
				setCacheEnabled(false);
				RelationList.clearAll(talnolorContext);
			}
			refreshItems();
			talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
		}
		// Gewählter Realtime-Modus anwenden
		else if (command == ListDialog.SELECT_COMMAND && source == rtChooser) {
			if (rtChooser.getSelectedIndex() == 0) {
				setRealtimeAlways(talnolorContext, true);
			} else {
				setRealtimeAlways(talnolorContext, false);
			}
			refreshItems();
			talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
		}
		// Backkommando
		else if (command == backCommand) {
			if (source == this) {
				if (currentMode == modeBasic) {
					talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen, this, 9);	
				} else {
					buildMenu(modeBasic);
					talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
				}
			} else {
				talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
			}
		}
		// Nach Auswahl eines Eintrags
		else if (command == okCommand) {
			// Dispatches on the identity of the highlighted item.
			ListItem item = getCurrentTab();
			
			// Sprachwahl anzeigen
			if (item == langItem) {
				// Rebuilt on each opening so that the entries reflect the current Texts and config
				// values.
				langChooser = new ListDialog(talnolorContext, Texts.getText("CNF_LANG"), 3);
				langChooser.addMenuItem(backCommand);
				
				langChooser.addItem(Texts.getText("LANG_NAME_OS"), null);
				
				Enumeration e = languages.elements();
				while (e.hasMoreElements()) {
					String key = (String)e.nextElement();
					String name = talnolorContext.getController().getConfig("LANG_NAME_" + key);
					langChooser.addItem(name, null);
				}
				langChooser.setMenuListener(this);
				talnolorContext.getTalnolorApp().showFragment(langChooser);
			} 
			// Heimatorte auswählen
			else if(item == homeLocItem) {
				// The finder is given the current home station; the chosen station comes back
				// through onStationSelected.
				LocationFinderScreen finder = new LocationFinderScreen(talnolorContext, this, this, 
						2, this.getHomeLocation(talnolorContext));
				
				// AppHelper.busy decides whether the sub-screen is shown as a fragment with its
				// own title or pushed onto the current stack.
				if (AppHelper.busy) {
					finder.setTitle(Texts.getText("CNF_HOMELOC"));
					talnolorContext.getTalnolorApp().showFragment(finder);
				} else {
					talnolorContext.getTalnolorApp().navigateInCurrentStack(finder, this, 7);
				}
			}
			// Verbindungsabgleich
			else if (item == syncItem) {
				ConnectionSync sync = new ConnectionSync(talnolorContext, this);
				if (AppHelper.busy) {
					sync.setTitle(Texts.getText("REQ_SYNC"));
					talnolorContext.getTalnolorApp().showFragment(sync);
				} else {
					talnolorContext.getTalnolorApp().navigateInCurrentStack(sync, this, 7);
				}
			}
			// Verbindungsspeicher löschen
			else if (item == relDeleteItem) {
				// A confirmation here returns to onToggle with action 5.
				talnolorContext.getTalnolorApp().showFragment(new ConfirmScreen(talnolorContext, this, Texts.getText("CNF_RELDELETE") + "?", 5));
			}
			// Echtzeit-Modus auswählen
			else if (item == alwaysRtItem) {
				rtChooser = new ListDialog(talnolorContext, Texts.getText("CNF_ALWAYSRT"), 3);
				rtChooser.addMenuItem(backCommand);
				rtChooser.addItem(Texts.getText("CNF_RT_ON"), null);
				rtChooser.addItem(Texts.getText("CNF_RT_OFF"), null);
				rtChooser.setMenuListener(this);
				// Preselects index 0 (on) or 1 (off) to match the stored value.
				rtChooser.setSelected(isRealtimeAlways(talnolorContext) ? 0 : 1, true);
				talnolorContext.getTalnolorApp().showFragment(rtChooser);
			}
			// Cache-Modus auswählen
			else if (item == relCacheItem) {
				cacheChooser = new ListDialog(talnolorContext, Texts.getText("CNF_RELCACHE"), 3);
				cacheChooser.addMenuItem(backCommand);
				cacheChooser.addItem(Texts.getText("CNF_CACHE_ON"), null);
				cacheChooser.addItem(Texts.getText("CNF_CACHE_OFF"), null);
				cacheChooser.setMenuListener(this);
				
				if (isCacheActive()) {
					cacheChooser.setSelected(0, true);
				} else {
					cacheChooser.setSelected(1, true);
				}

				talnolorContext.getTalnolorApp().showFragment(cacheChooser);
			}
			// Schriftgröße auswählen
			else if (item == fontItem) {
				fontChooser = new ListDialog(talnolorContext, Texts.getText("CNF_FONT"), 3);
				fontChooser.addMenuItem(backCommand);
				fontChooser.addItem(Texts.getText("FONT0"), null);
				fontChooser.addItem(Texts.getText("FONT1"), null);
				fontChooser.addItem(Texts.getText("FONT2"), null);
				fontChooser.setMenuListener(this);
				// The stored font size is used directly as the index, so it has to lie within the
				// three entries added above.
				fontChooser.setSelected(ListItem.getFontSize(), true);
				
				talnolorContext.getTalnolorApp().showFragment(fontChooser);
			}
			// Reset auslösen
			else if (item == resetItem) {
				talnolorContext.getTalnolorApp().showFragment(new ConfirmScreen(talnolorContext, this, Texts.getText("CNF_ASK_RESET"), 1));
			}
			// Zugriff auf Adressdaten abfragen
			else if (item == addressAccessItem) {
				talnolorContext.getTalnolorApp().showFragment(new ConfirmScreen(talnolorContext, this, 
						Texts.getText("SECURITY_ADDRESSACCESS"), 
						Texts.getText("SECURITY_ADDRESSACCESS_ASK"), 
						7,
						Texts.getText("CMD_YES"),
						Texts.getText("CMD_NO")));
			}
			// AW-Einstellung umschalten
			else if (item == awItem) {
				// Flips the stored flag, then refreshItems redraws its on/off subtitle.
				WaitDialog.setAskEnabled(talnolorContext, !WaitDialog.isAskEnabled(talnolorContext));
				refreshItems();
			}
			// Vollbildmodus umschalten
			else if (item == fullscreenItem) {
				// setStartModus reads allowsBack() after onVisibilityChanged has run, so it stores
				// whatever value that call leaves.
				this.onVisibilityChanged(!allowsBack());
				setStartModus(talnolorContext, allowsBack());
				refreshItems();
			}
			// GPS-Einstellungen ändern
			else if (item == gpsItem) {
				talnolorContext.getTalnolorApp().navigateInCurrentStack(
						new PlaceholderScreen(talnolorContext, this, null, 0, false), this, 7);
			}
			// Profileinstellungen ändern
			else if (item == ticketProfileItem) {
				talnolorContext.getTalnolorApp().navigateInCurrentStack(
						new TicketProfileScreen(talnolorContext, null, this), this, 7);
			}
			// Download-Statistik anzeigen
			else if (item == downloadItem) {
				// The statistics text uses action 4, which onToggle treats as a plain return to
				// this screen.
				talnolorContext.getTalnolorApp().showFragment(new ConfirmScreen(talnolorContext, this, Texts.getText("CAP_STATISTIK"), 
						Texts.getText("CNF_DOWNLOAD_TEXT1") + " " + getDownloadCount() + " " 
						+ Texts.getText("CNF_DOWNLOAD_TEXT2") + " " + formatSize(getCacheSize()) + " " 
						+ Texts.getText("CNF_DOWNLOAD_TEXT3") + " " + formatSize(getDownloadCacheSize()) + " " 
						+ Texts.getText("CNF_DOWNLOAD_TEXT4") + " " + formatSize(getCacheSize() +  getDownloadCacheSize()) + " " 
						+ Texts.getText("CNF_DOWNLOAD_TEXT5")
						, 4));
			}
			// Untermenü PROG_CNF anzeigen
			else if (item == progCapItem) {
				// The list is rebuilt first and this screen is then navigated to again, so the new
				// items are shown.
				buildMenu(modeFull);
				talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
			}
			// Untermenü INT_CNF anzeigen
			else if (item == intCapItem) {
				buildMenu(2);
				talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
			}
			// Informationen anzeigen
			else if (item == infoItem) {
				getTalnolorManager().onAction(getTalnolorManager().reqInfo);
			}
		}
	}
	
	/**
	 * Action codes match those passed to ConfirmScreen: 1 for reset, 5 for deleting connections, 7
	 * for address access; every other result, including a "no" to 1 or 5, returns to this screen
	 * unchanged.
	 */
	@Override
	public void onToggle(boolean decision, int action) {
		// Reset durchführen
		if (decision && action == 1) {
			resetAll();
		}
		// Cachedaten löschen (Detailverbindungen)
		else if (decision && action == 5) {
			RelationList.clearAll(talnolorContext);
			talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
		}
		// Zugriff auf Adressdaten ändern
		else if (action == 7) {
			if (decision) {
				// A restart happens only when the stored value actually changes; e.g. "yes" while
				// access is already allowed just returns here.
				if (isAddressAccessAllowed(talnolorContext)) {
					talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
				} else {
					SettingsScreen.setAddressAccess(talnolorContext, true);
					talnolorContext.getTalnolorApp().restartApp();
				}
			} else {
				if (isAddressAccessAllowed(talnolorContext)) {
					SettingsScreen.setAddressAccess(talnolorContext, false);
					talnolorContext.getTalnolorApp().restartApp();
				} else {
					talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
				}
			}
		}
		// Ohne Änderung zurückkehren
		else {
			talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
		}
	}
	
	/**
	 * Setzt das Programm auf Standardwerte zurueck
	 */
	private void resetAll() {
		// Stores and caches are emptied first and the restart comes last, so the restarted app
		// starts from the defaults.
		OnlineConfig.getInstance(talnolorContext).reset();
		OnlineLageplanCache.getInstance(talnolorContext).clear();
		RelationList.clearIndex();
		LogQueue.clear(talnolorContext);
		RecordStoreCache.deleteAll(talnolorContext);
		talnolorContext.getTalnolorApp().restartApp();
	}
	
	/**
	 * Laeuft im Thread und laedt die Texte der gewaehlten Sprache
	 */
	@Override
	public void run() {
		// For "system" the stored "loc" entry is removed and the texts are reloaded; for a code,
		// its LANG_URL is applied and the resource haf_texte_<code> is saved as the new text set.
		if (pendingStep == 3) {
			if (selectedLanguage.equalsIgnoreCase("system")) {
				
				RecordStoreCache rms = RecordStoreCache.getInstance(talnolorContext, "i18n");
				rms.remove("loc");
				
				Texts.loadTexts(talnolorContext);
			} else {
				ConfigResolver.applyLanguage(talnolorContext, talnolorContext.getController().getConfig("LANG_URL_" + selectedLanguage));
				byte[] texts = Texts.readResourceBytes(talnolorContext, "haf_texte_" + selectedLanguage);
				
				try{
					Texts.saveTexts(talnolorContext, texts);				
					TextListeners.notifyChanged();
				} catch(RuntimeException e) {
					// If the save fails after the user has cancelled, nothing more is shown;
					// otherwise an error dialog appears, and in both cases there is no restart.
					if(languageDialog.isCancelled()) {
						return;						
					}
					talnolorContext.getTalnolorApp().showFragment(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("LV_ERR_OUTPUTEMPTY"), this, 2));
					return;
				}				
			}
			// The restart is reached only on the paths that did not return early.
			talnolorContext.getTalnolorApp().restartApp();
		}
	}
	
	/**
	 * Liefert einen Station-Object für den Home-Bahnhof
	 * @param context Referenz auf den Talnolor-Kontext
	 * @return Element des Types [Location] mit allen Daten zum Heimatort
	 */
	public static Location2 getHomeLocation(AppContext context) {
		// Returns null when no "home" entry is stored, when the lookup throws, or when the station
		// is unknown; in the last case the stored entry is replaced by "-".
		Location2 home = null;
		
		RecordStoreCache rmsHome = RecordStoreCache.getInstance(context, "HomeInfo");
		String homeStation = rmsHome.getString("home");
		
		if (homeStation != null) {
			try {
				home = StopCache.getStation(context, homeStation);
				
				if (home == null) {
					rmsHome.putString("home", "-");
				}
			} catch (Exception e) {
			}
		}
		
		return home;
	}
	
	/**
	 * Groesse des Tilestores/Cache; liefert derzeit immer 0
	 * @return Groesse in Bytes
	 */
	public static int getCacheSize() {
		int result = 0;
		
		return result;
	}
	
	/**
	 * Groesse des Downloadcaches; liefert derzeit immer 0
	 * @return Groesse in Bytes
	 */
	public static int getDownloadCacheSize() {
		int maxSize = 0;
		
		return maxSize;
	}
	
	/**
	 * Anzahl der Download-Tiles; liefert derzeit einen leeren Text
	 * @return Anzahl als Text
	 */
	public static String getDownloadCount() {
		String result = "";
		
		return result;
	}

	/**
	 * Recomputes each subtitle from the persisted state; it is called after each change and
	 * whenever the screen is shown, and ends by redrawing the view.
	 */
	void refreshItems() {
		awItem.setSubtitle(Texts.getText(
				 	WaitDialog.isAskEnabled(talnolorContext) 
				 	? "CNF_AW_ON" : "CNF_AW_OFF"));
		
		// The fullscreen item reuses the CNF_AW_ON and CNF_AW_OFF texts.
		fullscreenItem.setSubtitle(Texts.getText(this.allowsBack() 
				? "CNF_AW_ON" : "CNF_AW_OFF"));
		
		alwaysRtItem.setSubtitle(Texts.getText(
				isRealtimeAlways(talnolorContext) ? "CNF_RT_ON" : "CNF_RT_OFF"
			));
		
		relCacheItem.setSubtitle(isCacheActive() ? Texts.getText("CNF_CACHE_ON") : Texts.getText("CNF_CACHE_OFF"));
		
		fontItem.setSubtitle(Texts.getText("FONT" + ListItem.getFontSize()));
		
		// getHomeLocation is called twice here, and each call may rewrite the stored home entry to
		// "-".
		if (getHomeLocation(talnolorContext) == null) {
			homeLocItem.setSubtitle("-");
		} else {
			homeLocItem.setSubtitle(getHomeLocation(talnolorContext).getName());
		}
		
		// With both sizes at 0, this subtitle reads "0 Byte".
		downloadItem.setSubtitle(formatSize(getCacheSize() + getDownloadCacheSize()));
		
		addressAccessItem.setSubtitle(Texts.getText(isAddressAccessAllowed(talnolorContext)
				? "SECURITY_ADDRESSACCESS_YES" : "SECURITY_ADDRESSACCESS_NO"));
		
		invalidateView();
	}

	@Override
	public void onStationSelected(Location2 location, int mode) {
		// The mode values 2 and 3 are those this class passes to LocationFinderScreen and
		// GpsPositionScreen.
		RecordStoreCache rmsHome = RecordStoreCache.getInstance(talnolorContext, "HomeInfo");
		
		if (StopCache.getStation(talnolorContext, location.getName()) == null) {
			// An unknown station is saved and made home only in mode 3; in other modes, type 98
			// leads to the GPS screen, whose callback uses mode 3, and any other type clears home
			// to "-".
			if (mode == 3) {
				StopCache.saveStation(talnolorContext, location);
				rmsHome.putString("home", location.getName());
				talnolorContext.getTalnolorApp().navigateInCurrentStack(this, null, 9);
			} else {
				if (location.getType() == 98) {
					talnolorContext.getTalnolorApp().navigateInCurrentStack(
							new GpsPositionScreen(talnolorContext, this, this, 3, PlaceholderScreen.updateCurrentLayout(), true), 
							null, 7);
					return;
				}
				rmsHome.putString("home", "-");
			}
		} else {
			rmsHome.putString("home", location.getName());
		}

		if (mode == 2) {
			talnolorContext.getTalnolorApp().navigateInCurrentStack(this, null, 9);
		}

		// Mode 1 always ends with the station name stored; e.g. an unknown station of a type other
		// than 98 is first stored as "-" and then overwritten here.
		if (mode == 1) {
			rmsHome.putString("home", location.getName());
		}
	}
	
	@Override
	public void onShowContent() {
		// The subtitles are refreshed each time the screen is shown, so changes made on
		// sub-screens appear; navigation is enabled according to AppHelper.busy and enabled again
		// in onHideContent.
		super.onShowContent();
		refreshItems();
		talnolorContext.getTalnolorApp().setNavEnabled(AppHelper.busy);
	}
	
	@Override
	public void onHideContent() {
		super.onHideContent();
		talnolorContext.getTalnolorApp().setNavEnabled(true);
	}
	
	/**
	 * The value is stored as "1" or "0" under "active" in the CacheP2W store.
	 */
	void setCacheEnabled(boolean enabled) {
		RecordStoreCache rms = RecordStoreCache.getInstance(talnolorContext, "CacheP2W");
		
		if (enabled == true) {
			rms.putString("active", "1");
		} else {
			rms.putString("active", "0");
		}
	}
	
	boolean isCacheActive() {
		String value = RecordStoreCache.getInstance(talnolorContext, "CacheP2W").getString("active");
		
		// Defaults to on: null gives true, "1" gives true, and only "0" gives false.
		return value == null || value.equals("0") == false; 
	}
	
	public static void setRealtimeAlways(AppContext context, boolean enabled) {
		RecordStoreCache rms = RecordStoreCache.getInstance(context, "RT");
		
		if (enabled == true) {
			rms.putString("always", "1");
		} else {
			rms.putString("always", "0");
		}
	}
	
	public static boolean isRealtimeAlways(AppContext context) {
		String value = RecordStoreCache.getInstance(context, "RT").getString("always");
		
		// Same default rule as the cache flag: a missing value counts as always-realtime.
		return value == null || value.equals("0") == false; 
	}
	
	public static void setAddressAccess(AppContext context, boolean enabled) {
		RecordStoreCache rms = RecordStoreCache.getInstance(context, "Security");
		
		if (enabled == true) {
			rms.putString("AddressAccess", "1");
		} else {
			rms.putString("AddressAccess", "0");
		}
	}
	
	/**
	 * When the controller does not ask for contacts, access is always allowed; otherwise only a
	 * stored "1" allows it, so a missing value means denied.
	 */
	public static boolean isAddressAccessAllowed(AppContext context) {
		if (context.getController().askForContacts()) {
			String value = RecordStoreCache.getInstance(context, "Security").getString("AddressAccess");
			
			return value != null && value.equals("1"); 
		} else {
			return true; 
		}
	}
	
	
	/**
	 * Truncates to one decimal digit: 1536 gives 1 and (512*10)/1024 = 5, so "1.5 KByte"; exactly
	 * 1024 gives "1024 Byte" because the test is strictly greater than.
	 */
	public String formatSize(int size) {
		String result = "";
		
		if (size > 1024 * 1024) {
			// e.g. 3500000: 3500000 / 1048576 = 3, and (354272*10)/1048576 = 3, so "3.3 MByte";
			// the remainder times ten stays well inside int range.
			result = (size / (1024 * 1024)) + "." + ((size % (1024 * 1024)) * 10) / (1024 * 1024) + " MByte";
		} else {
			if (size > 1024) {
				result = (size / 1024) + "." + ((size % 1024) * 10) / 1024 + " KByte";
			} else {
				result = size + " Byte";
			}
		}
		
		return result;
	}
	
	@Override
	public void onPageChanged(int page) {
		// Page 0 returns to this screen, 1 to the parent and 2 restarts the app; other pages are
		// ignored.
		switch(page) {
		case 0:
			talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
			break;
		case 1:
			talnolorContext.getTalnolorApp().navigateInCurrentStack(parentScreen, this, 9);
			break;					
		case 2:
			talnolorContext.getTalnolorApp().restartApp();
			break;
		}
	}
	
	public static void setOfflineMode(AppContext context, boolean enabled) {
		RecordStoreCache rms = RecordStoreCache.getInstance(context, "rmsonoffmode");
		
		// The store and the key share the name rmsonoffmode, and the value is "1" or "0".
		rms.putString("rmsonoffmode", enabled ? "1" : "0");
	}
	
	public static boolean isOfflineMode(AppContext context) {
		boolean result = false;
		
		// With OFFLINE_ONLY set to "1", only loaded plans matter; otherwise the stored flag must
		// also be "1". E.g. flag "1" with no plans loaded gives false.
		if ("1".equals(context.getController().getConfig("OFFLINE_ONLY"))) {
			result = OfflinePlans.isLoaded();
		} else {
			String value = RecordStoreCache.getInstance(context, "rmsonoffmode").getString("rmsonoffmode");
			
			if (value != null && value.equals("1")) {
				result = OfflinePlans.isLoaded();
			}
		}
		
		return result;
	}

	/**
	 * A search on the offline plans can be offered once they are loaded.
	 */
	public static boolean isOfflineSearchEnabled(AppContext context) {
		return OfflinePlans.isLoaded();
	}

	/**
	 * Refreshing stored offline relations needs the server, which offline mode rules out.
	 */
	public static boolean isUpdateBlocked(AppContext context) {
		return isOfflineMode(context);
	}
	
	public static void setStartModus(AppContext context, boolean enabled) {
		// The value is stored under "modus" in the firststart store; the fullscreen toggle passes
		// the value of allowsBack().
		RecordStoreCache rms = RecordStoreCache.getInstance(context, "firststart");
		
		rms.putString("modus", enabled ? "1" : "0");
	}
}
