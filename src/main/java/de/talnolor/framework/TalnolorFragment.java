package de.talnolor.framework;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

import de.talnolor.android.dbzugradarpv.R;

/**
 * Base fragment that keeps a list of menu commands, an optional menu delegate and a default
 * pending command.
 */
public class TalnolorFragment extends android.support.v4.app.r {


	/**
	 * Hält Titel
	 */
	protected String title;

	/**
	 * Hält den verwendeten Kontext
	 */
	public AppContext talnolorContext;

	/**
	 * Dient der Speicherung der Konfiguration (Landscape/Portrait) 
	 */
	protected Configuration configuration;
	
	/**
	 * Hält das Item, das mittels dispatchPendingItem ausgeführt werden soll...
	 */
	private Command pendingItem = null;

	/**
	 * Hält den Listener für Menuänderungen
	 */
	private ActionListener menuListener = null;

	/**
	 * Hält Liste der verfügbaren Items im Menu.
	 */
	private Vector<Command> menuItems = new Vector<Command>();

	/**
	 * Hält die gesetzte Custom-View...
	 */
	private View customView = null;

	/**
	 * Hält das übergeordnete Fragment...
	 */
	private TalnolorFragment parentContent = null;

	/**
	 * Hält die TalnolorFragment, dessen Menu delegiert werden soll...
	 */
	private TalnolorFragment menuDelegate;

	/**
	 * Hält die TalnolorFragment, vor der sich das Aktuelle befand...
	 */
	private TalnolorFragment previousFragment;

	/**
	 * Zeigt an, ob der Fragment einen Dialog anzeigt...
	 */
	private boolean dialogShown = false;

	private boolean overlay = false;

	/**
	 * Hält die Id des Contentlayouts, um welches das Child-Fragment erweitert
	 * werden soll.
	 */
	private int contentLayoutId = R.layout.haf_mainview_content;

	/**
	 * Erzeugt ein neues TalnolorFragment mit dem angegebenen Kontext.
	 * 
	 * @param context
	 *            Kontext des TalnolorFragments
	 */
	public TalnolorFragment(AppContext context, TalnolorFragment parent) {
		// The parent argument is ignored; use setParentContent to link the two.
		this(context);
	}
	/**
	 * Erzeugt ein neues TalnolorFragment mit dem angegebenen Kontext.
	 *
	 * @param context
	 *            Kontext des TalnolorFragments
	 */
	public TalnolorFragment(AppContext context) {
		// A null context is refused, since menu refreshes and popups reach the app through it.
		if (context == null) {
			throw new IllegalArgumentException("TalnolorContext nicht definiert.");
		}
		this.talnolorContext = context;

		d(true);
	}

	/**
	 * Liefert den Bildschirminhalt des Fragments.
	 * 
	 * @return View des Bildschirminhalts...
	 */
	public View getContentView() {
		return null;
	}

	/**
	 * Hilfsmethode um die Breite des Content-Containers zu bestimmen
	 * 
	 * @return 0, wenn keine View vorhanden ist
	 */
	public int getContentWidth() {
		return getContentView() == null ? 0 : getContentView().getWidth();
	}

	/**
	 * Mit der Methode wird der Inhalt des Contents erzeugt, wenn dieser
	 * angefordert wird.
	 */
	public void onCreateContent() {
	}

	/**
	 * Wird aufgerufen, wenn der Inhalt angezeigt wird.
	 */
	public void onShowContent() {
	}

	/**
	 * Wird aufgerufen, wenn der Inhalt verborgen wird.
	 */
	public void onHideContent() {
	}

	/**
	 * Mit der Methode werden Inhalte nachgeladen.
	 */
	public void onDelayedInit() {

	}

	/**
	 * Methode wird aufgerufen, nachdem ein bereits angezeigter Content
	 * wiederhergestellt wurde...
	 */
	public void onRestoreContent() {
	}

	/**
	 * Fügt ein neues Menüelement in die Menuliste ein.
	 *
	 * @param action Befehl, der bei Auswahl durchgeführt wird
	 */
	public void addMenuItem(Command action) {

		// Back, cancel and stop commands never enter the menu; they only replace the pending item.
		if (action.getType() != Command.BACK
				&& action.getType() != Command.CANCEL
				&& action.getType() != Command.TYPE_STOP) {

			// Menu Item merken, falls noch keines gesetzt ist
			if (action.getType() == Command.DEFAULT_TYPE) {
				// Only the first default command becomes pending; later ones are ignored.
				if (pendingItem == null) {
					pendingItem = action;
				}
			}

			if (action.getType() != Command.TYPE_HIDDEN) {
				// Adding the same command twice does not add a second entry.
				if (!menuItems.contains(action)) {
					menuItems.addElement(action);
				}
				// A hidden command causes no menu refresh.
				talnolorContext.getTalnolorApp().runOnUiThread( new MenuRefreshTask(this));
			}
		} else {
			// Wird nicht ins Menu aufgenommen, sondern nur gemerkt
			pendingItem = action;
		}
	}

	/**
	 * Löscht alle Menu-Elemente.
	 */
	public void clearMenuItems() {
		menuItems.removeAllElements();
		pendingItem = null;
		talnolorContext.getTalnolorApp().runOnUiThread( new ClearRefreshTask(this));
	}

	/**
	 * Entfernt ein Item aus dem Menu.
	 *
	 * @param action
	 *            das zu entfernende Menüelement.
	 */
	public void removeMenuItem(Command action) {
		// Compared by identity, so the pending item is cleared only when it is this same command.
		if (pendingItem == action)
			pendingItem = null;
		
		menuItems.removeElement(action);
		talnolorContext.getTalnolorApp().runOnUiThread( new RemoveRefreshTask(this));
	}

	public ActionListener getMenuListener() {
		return menuListener;
	}

	/**
	 * Setzt den Listener für die per addMenuItem hinzugefügten
	 * Menüpunkte...
	 * 
	 * @param listener
	 */
	public void setMenuListener(ActionListener listener) {
		this.menuListener = listener;
	}

	/**
	 * Führt den Menüpunkt durch, der als Standard behandelt wird.
	 */
	public boolean dispatchPendingItem() {
		// Returns false when there is no pending item or no listener, and nothing is run.
		if (pendingItem != null && menuListener != null) {
			menuListener.onCommand(pendingItem, TalnolorFragment.this);
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Setzt den Titel...
	 * 
	 * @param title
	 *            Der Titel
	 */
	public void setTitle(String title) {
		this.title = title;

		// Title von Parent entsprechend changen...
		if (getParentContent() != null) {
			// A title set here is passed up through every parent.
			getParentContent().setTitle(title);
		}
	}

	/**
	 * Liefert den Titel zurück.
	 * 
	 * @return Titel des Fragments
	 */
	public String getTitle2() {
		return title;
	}

	/**
	 * Aktualisiert die View des TalnolorFragments.
	 */
	public void invalidateView() {
		if (this.getContentView() != null) {
			this.getContentView().postInvalidate();
		}
	}

	/**
	 * Startet den übergebenen Menueintrag ...
	 * 
	 * @param item
	 *            Der Item, das gestartet werden soll...
	 * @return true wenn Item bei dem Fragment vorhanden war, ansonsten false
	 */
	@Override
	public boolean a(MenuItem item) {

		// The delegate handles the item first; only when it does not are this fragment's own
		// commands checked.
		if (menuDelegate != null && menuDelegate.a(item)) {
			return true;
		} else {

			for (int i = 0; i < menuItems.size(); i++) {
				Command c = menuItems.elementAt(i);
				if (c.getType() != Command.TYPE_ACTION) {
					// The menu item id is the hashCode of the command, as set in populateMenu; two
					// commands with the same hash would both match the first one.
					if (c.hashCode() == item.getItemId() && menuListener != null) {
						menuListener.onCommand(c, this);
						return true;
					}
				}
			}

			return false;
		}

	}

	/**
	 * Wird bei Menüerzeugung aufgerufen und befüllt das Menu.
	 *
	 * @param allInstances
	 *            Kontext der App
	 * @param menu
	 *            Das zu befüllende Menu
	 */
	public boolean populateMenu(AppContext allInstances, Menu menu) {

		boolean menuCreated = false;
		// Delegate...
		if (menuDelegate != null) {
			// With a delegate, its items are kept and this fragment's items are added after them.
			menuCreated = menuDelegate.populateMenu(allInstances, menu);
		} else {
			// Root Menu clearen...
			if (!AppHelper.busy) {
				menu.clear();
			}
		}

		if (!menuItems.isEmpty()) {
			for (int i = 0; i < menuItems.size(); i++) {

				// Item nur anlegen, wenn nicht schon vorhanden...
				Command act = menuItems.elementAt(i);

				// Actions nicht ins Menu
				if (act.getType() == Command.TYPE_ACTION) {
					continue;
				}

				// Item bisher nicht vorhanden?
				boolean hidden = false;
				// A command whose label is already in the menu is skipped, so the delegate's item
				// wins.
				for (int x = 0; x < menu.size(); x++) {
					if (act.getLabel().equals(menu.getItem(x).getTitle())) {
						hidden = true;
						break;
					}
				}
				if (hidden) {
					continue;
				}

				MenuItem menuItem = menu.add(0, act.hashCode(), act.getPriority(),
						act.getLabel());

				if (act.getType() == Command.TYPE_ACTION_BAR) {
					// Passes 1 to the support helper for commands of TYPE_ACTION_BAR.
					android.support.v4.view.ac.a(menuItem, 1);
				}

				// Icon
				if (act.getIcon() != null) {

                    BitmapDrawable icon;

                    // Uses the constructor with Resources when it exists and the one without
                    // otherwise.
                    try {
                        // Konstruktor per Reflection, ohne den veralteten Konstruktor zu nutzen
                        icon = BitmapDrawable.class.getConstructor(Resources.class, Bitmap.class )
                                .newInstance(allInstances.getTalnolorApp().getResources(), act.getIcon().getBitmap());
                    } catch( Exception ex ){
                        //noinspection deprecation
                        icon = new BitmapDrawable(act.getIcon().getBitmap());
                    }

                    menuItem.setIcon(icon);
				}
			}
			// True as soon as the list holds any item, even when every item was skipped.
			menuCreated = true;
		}
		return menuCreated;
	}

	/**
	 * Wird bei Device-Orientation-Change aufgerufen
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		this.configuration = newConfig;
	}

	/**
	 * Setzt eine Custom-View...
	 *
	 * @param customView
	 *            Custom View
	 */
	public void setCustomView(View customView) {
		this.customView = customView;
	}

	/**
	 * Ermittelt die Liste der Menu-Actions
	 *
	 * @return Vector mit den Actions...
	 */
	public Vector<Command> getMenuActions() {

		// Returns the TYPE_ACTION commands that populateMenu leaves out of the menu.
		Vector<Command> result = new Vector<Command>();

		for (int i = 0; i < menuItems.size(); i++) {
			Command c = menuItems.elementAt(i);
			if (c.getType() == Command.TYPE_ACTION) {
				result.add(c);
			}
		}

		return result;
	}

	/**
	 * Attached das Fragment, an einen neuen Kontext...
	 * 
	 * @param activity
	 *            Main Activity
	 */
	@Override
	public void a(Activity activity) {
		super.a(activity);

		// Copy Context ...
		if (activity instanceof TalnolorBaseApp) {
			// Only a TalnolorBaseApp replaces the context given to the constructor.
			this.talnolorContext = (AppContext) activity;
		}
	}

	/**
	 * Bindet das Fragment in die Ansicht ein.
	 */
	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
										Bundle savedInstanceState) {

		onCreateContent();

		if (savedInstanceState != null) {
			onRestoreContent();
		}

		// A fragment that shows a dialog returns no view.
		return d() ? null : getContentView();

	}

	/**
	 * Zerstört das TalnolorFragment
	 */
	@Override
	public void h() {
		super.h();

		// View aus dem Elternlayout lösen
		if (getContentView() != null) {
			// The content view is kept across fragment instances, so it has to be taken out of its
			// old parent.
			if (getContentView().getParent() != null) {
				((ViewGroup) getContentView().getParent())
						.removeView(getContentView());
			}
		}
	}

	/**
	 * Wird gerufen wenn das Fragment gepaused wird
	 */
	@Override
	public void s() {
		super.s();
		onHideContent();
	}

	/**
	 * Wird gerufen wenn das Fragment wieder aktiviert wird
	 */
	@Override
	public void r() {
		super.r();

		onShowContent();
	}

	/**
	 * Ruft onDelayedInit() über einen Thread auf dem UI-Thread auf.
	 */
	public void runDelayedInit() {
		// Runs only when AppHelper.busy is set; the thread posts onDelayedInit straight back to
		// the UI thread.
		if (AppHelper.busy) {
			new Thread(new DelayedInitThread(this)).start();
		}
	}

	/**
	 * Liefert das übergeordnete Fragment...
	 *
	 * @return Das TalnolorFragment des übergeordneten Kontextes.
	 */
	public TalnolorFragment getParentContent() {
		return this.parentContent;
	}

	/**
	 * Setzt das übergeordnete Fragment...
	 * 
	 * @param parentContent
	 *            Das Elternfragment, bei dem setTitle mit aufgerufen wird...
	 */
	public void setParentContent(TalnolorFragment parentContent) {
		this.parentContent = parentContent;
	}

	/**
	 * Liefert das Fragment zurück, an das das Menu delegiert wird.
	 * 
	 * @return
	 */
	public TalnolorFragment getMenuDelegate() {
		return menuDelegate;
	}

	/**
	 * Den Menuaufruf delegieren...
	 */
	public void setMenuDelegate(TalnolorFragment delegate) {
		this.menuDelegate = delegate;
		// The delegate must not be null, because it is told this fragment is its previous one.
		this.menuDelegate.setPreviousFragment(this);
	}

	/**
	 * Das tiefer stehende Fragment setzen...
	 * 
	 * @param previousFragment
	 *            Das Fragment, das VOR diesem liegt...
	 */
	private void setPreviousFragment(TalnolorFragment previousFragment) {
		this.previousFragment = previousFragment;
	}

	/**
	 * Liefert das tiefer stehende Fragment...
	 * 
	 * @return
	 */
	public TalnolorFragment getPreviousFragment() {
		return this.previousFragment;
	}

	/**
	 * @return the contentLayoutId
	 */
	public int getContainerId() {
		return this.contentLayoutId;
	}

	@Override
	public void b(boolean add) {

	}

	/**
	 * @param contentLayoutId
	 *            the contentLayoutId to set
	 */
	public void setContainerId(int contentLayoutId) {
		this.contentLayoutId = contentLayoutId;
	}

	/**
	 * Liefert die Anzeige des Dialogs zurück.
	 */
	@Override
	public boolean d() {
		return dialogShown;
	}

	/**
	 * Legt fest, ob das Fragment als Dialog angezeigt wird.
	 */
	public void setDialog(boolean dialog) {
		dialogShown = dialog;
	}

	/**
	 * Legt fest, ob das Fragment als Overlay über dem aktuellen Stack angezeigt wird.
	 */
	public void setOverlay(boolean overlay) {
		this.overlay = overlay;
	}

	/**
	 * Fragmente, die keinen eigenen Titel in der Navigation zeigen, liefern true.
	 */
	public boolean hidesTitle() {
		return false;
	}

	/**
	 * Fragmente, die bei jedem Anzeigen neu geladen werden müssen, liefern true.
	 */
	public boolean needsRefresh() {
		return false;
	}

	/**
	 * Liefert true für Seiten, die ohne übergeordnete Seite geöffnet wurden.
	 */
	public boolean isStandalone() {
		return false;
	}

	@Override
	public void a(android.support.v4.app.aa manager, String tag) {
		a(manager.a(), tag);
	}

	@Override
	public int a(android.support.v4.app.ap transaction, String tag) {
		// Once shown in this way, the fragment counts as a dialog until setDialog changes it.
		dialogShown = true;
		transaction.a();
		// The fragment is added under an empty tag, so the tag argument is ignored.
		transaction.a(this, "");

		return transaction.c();
	}

	/**
	 * Wird von einem Childcontent aufgerufen, wenn sich dieser angehängt hat
	 * 
	 * @param child
	 *            Der entsprechende child
	 */
	public void onChildAttached(TalnolorFragment child) {

	}

    @Override
    public Dialog c(Bundle savedInstanceState) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

}
