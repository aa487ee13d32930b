/*
 * Form page that lets the user name a home-screen shortcut and choose whether time and search
 * settings go with it. The constructor builds a name field, two check-box areas and a confirm
 * item. Back returns to parentPage. OK on the confirm item turns the connection request into a
 * launch intent for this same activity. That intent is wrapped in a launcher install intent, which
 * is either returned to the calling activity as its result (returnToCaller -1) or sent as a
 * broadcast before going back.
 */
package de.talnolor.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.NavigateCommand;

import java.util.Vector;

public class ShortcutDialogPage extends InputScreen implements ActionListener {
	private ConnectionRequest requestBuilder;
	private TalnolorFragment parentPage;
	private String shortcutName;
	private CheckBoxArea timeField;
	private CheckBoxArea searchField;
	/**
	 * Written into the launch extras and used to pick the icon: 1 and 2 have their own drawables,
	 * any other value gets the default icon.
	 */
	private final int sourceId;
	/**
	 * -1 selects the activity-result path; the short constructor passes 0, which selects the
	 * broadcast path.
	 */
	private final int returnToCaller;

	public ShortcutDialogPage(AppContext context, int sourceId,
			ConnectionRequest requestBuilder, String shortcutName,
			TalnolorFragment parentPage) {
		this(context, sourceId, requestBuilder, shortcutName, parentPage, 0);
	}

	public ShortcutDialogPage(AppContext context, int sourceId,
			ConnectionRequest requestBuilder, String shortcutName,
			TalnolorFragment parentPage, int returnToCaller) {
		super(context);

		this.returnToCaller = returnToCaller;
		this.requestBuilder = requestBuilder;
		this.shortcutName = shortcutName;
		this.parentPage = parentPage;
		this.sourceId = sourceId;

		// A null or empty name is replaced by the default text, so the input field never starts
		// blank.
		if (this.shortcutName == null || this.shortcutName.equals("")) {
			this.shortcutName = Texts.getText("SHE_DEFAULT");
		}

		addMenuItem(okCommand);
		addMenuItem(backCommand);

		setMenuListener(this);

		Vector vt = new Vector();

		String label = Texts.getText("SHE_TITLE");
		ListItem bogus = new ListItem(talnolorContext, TalnolorApp.sharedState, label);
		setSingleTab(bogus);

		// Gleich im Anschluss wird der Name, der im Shortcut stehen
		// soll, abgefragt
		label = Texts.getText("SHE_CAPTION");
		// onCommand reads the entered name from getTab(0), so this field is expected to stay first
		// in the item list.
		ListItem nameField = new InputField(talnolorContext, label, "name",
				this.shortcutName, 0, 50, this);
		nameField.setStyle("TA_SHORTCUT_INPUT");
		vt.addElement(nameField);

		// Kommen in der Verknuepfung auch die Zeiteinstellungen zur
		// Anwendung?
		timeField = new CheckBoxArea(talnolorContext, Texts.getText("SHE_TIME"),
				"time", "1");
		timeField.setStyle("TA_SHORTCUTS");
		timeField.setEnabledState(true);
		vt.addElement(timeField);

		searchField = new CheckBoxArea(talnolorContext,
				Texts.getText("SHE_SEARCH"), "search", "1");
		searchField.setStyle("TA_SHORTCUTS");
		searchField.setEnabledState(true);
		vt.addElement(searchField);

		bogus = new ListItem(talnolorContext, Texts.getText("CMD_VERIFY"));
		// The OK command acts only while this item is current, since onCommand checks for the "ok"
		// selection.
		bogus.setSelection("ok");
		bogus.setStyle("TA_NEXT");
		vt.addElement(bogus);

		ListItem[] items = new ListItem[vt.size()];
		vt.copyInto(items);
		this.showTabs(items);

	}

	@Override
	public void onCommand(Command command, TalnolorFragment page) {
		ListItem li = getCurrentTab();
		if (command == backCommand) {
			if (parentPage.isStandalone()) {
				talnolorContext.getTalnolorApp().showFragment(parentPage);
			} else {
				talnolorContext.getTalnolorApp().navigateInCurrentStack(parentPage,
						this, 9);
			}

		} else if (command == okCommand
				&& li.getSelection().equals("ok")) {
			// Form in einen Request umwandeln
			String request = requestBuilder.toParameters();

			// Line breaks become spaces and the ends are trimmed: " Home\nWork " becomes "Home
			// Work".
			shortcutName = (String) ((ListItem) getTab(0)).getTag();
			shortcutName = shortcutName.replace('\n', ' ');
			shortcutName = shortcutName.trim();

			// A blank name shows an error dialog whose command leads back to this page, and no
			// shortcut is created.
			if (shortcutName.length() == 0) {
				talnolorContext.getTalnolorApp().showFragment(
						new MessageDialog(talnolorContext, Texts
								.getText("CAP_ERROR"), Texts
								.getText("SHE_ERR_INPUTEMPTY"),
								new NavigateCommand(talnolorContext, this, this,
										9),
								0));
			} else {
				Activity a = talnolorContext.getTalnolorApp();
				Intent shortcutIntent;

				// In the result path the launch intent uses ACTION_MAIN; otherwise it uses
				// ACTION_VIEW.
				if (returnToCaller == -1) {
					shortcutIntent = new Intent(Intent.ACTION_MAIN);
				} else {
					shortcutIntent = new Intent(Intent.ACTION_VIEW);
				}

				// An explicit target, so the shortcut always reopens this same activity class.
				shortcutIntent.setClass(a, a.getClass());

				Bundle extraBundle = new Bundle();
				extraBundle.putInt("de.talnolor.android.source", sourceId);
				extraBundle.putString("de.talnolor.android.requestdata", request);
				extraBundle
						.putBoolean(
								"de.talnolor.android.time",
								((String[]) timeField.getTag())[1].equals("1"));
				extraBundle.putBoolean("de.talnolor.android.search",
						((String[]) searchField.getTag())[1].equals("1"));

				shortcutIntent.putExtras(extraBundle);

				// A shortcut starts the activity outside any existing task, and SINGLE_TOP reuses
				// the instance already on top instead of stacking a new one.
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				Intent intent = new Intent();
				intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

				switch (sourceId) {
				case 1:
					intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							Intent.ShortcutIconResource.fromContext(a,
									R.drawable.haf_icon_station));
					break;

				case 2:
					intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							Intent.ShortcutIconResource.fromContext(a,
									R.drawable.haf_icon_connection));
					break;

				default:
					intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							Intent.ShortcutIconResource.fromContext(a,
									R.drawable.haf_icon));
					break;
				}

				if (returnToCaller == -1) {
					// The install intent goes back to whoever started the activity, which then
					// closes.
					a.setResult(Activity.RESULT_OK, intent);
					a.finish();
				} else {
					intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					// Asks the launcher, through its install-shortcut broadcast, to add the
					// shortcut, then returns to the parent page.
					a.sendBroadcast(intent);

					talnolorContext.getTalnolorApp().navigateInCurrentStack(
							parentPage, this,
							9);
				}
			}
		}
	}

	/**
	 * Leaves without a shortcut by reporting a cancelled result and finishing the activity.
	 */
	public void close() {
		talnolorContext.getTalnolorApp().setResult(Activity.RESULT_CANCELED);
		talnolorContext.getTalnolorApp().finish();
	}

}
