/*
 * Keeps a persistent list of saved connection requests and syncs them against the server. Each
 * connection is keyed "start->target" and spread over five record-store caches: request map
 * ("millis url"), start name, target name, check hash, plus a dummy map that marks unresolved
 * station names. addConnection writes all of them, updateCurrentLayout prunes incomplete entries,
 * and rebuildList renders the rest as tabs. A sync command opens a WaitDialog whose run() calls
 * performSync, which runs syncOne per key to fetch a property reply, fetch its "url" and store the
 * result through RelationList. The static lastSyncTime is set to the current time whenever entries
 * are added, rescheduled or removed.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.WaitDialog;
import de.talnolor.framework.DialogContent;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves as its own menu listener (onCommand), page listener (onPageChanged) and Runnable (run)
 * for the sync dialog.
 */
public class ConnectionSync extends TabbedScreen implements ActionListener,
		PageListener, Runnable {
	/**
	 * Screen shown for page 1 in onPageChanged.
	 */
	private TalnolorFragment pendingScreen;
	private Command syncCommand = new Command(Texts.getText("CMD_SYNC"),
			Command.iconType, 2);
	private Command deleteCommand = new Command(Texts.getText("CMD_DELETE"),
			AppHelper.defaultIconSize, 2);
	private Command deleteAllCommand = new Command(Texts
			.getText("CMD_DELETEALL"), Command.iconType, 2);
	private static String syncTag = Texts.getText("MYHAFAS_SYNC");
	/**
	 * Static, so one value is shared by every instance and by the static helpers; it starts at 1
	 * and becomes System.currentTimeMillis() on each change to the stored connections.
	 */
	private static long lastSyncTime=1;
	/**
	 * Set by onCommand before the dialog is dispatched; run() reads its connection, so run depends
	 * on that order.
	 */
	private CancellableRequest syncDialog = null;
	/**
	 * Non-null only while the list is empty; onCommand compares the current tab against it to
	 * decide whether OK opens a new request screen.
	 */
	private ListItem newConnectionItem = null;
	private TalnolorFragment returnScreen;

	/**
	 * rebuildList fills the tabs from the stored data before the extra LIST_INIT and REQ_SYNC tab
	 * calls run.
	 */
	public ConnectionSync(AppContext ap, TalnolorFragment returnScreen) {
		super(ap);
		AppHelper.applyIcon(deleteAllCommand, new CachedImage(talnolorContext,
				"haf_options", "DELETE"));
		AppHelper.applyIcon(syncCommand, new CachedImage(talnolorContext,
				"haf_options", "REFRESH"));
		this.returnScreen = returnScreen;
		addMenuItem(okCommand);
		addMenuItem(backCommand);
		addMenuItem(syncCommand);
		addMenuItem(deleteCommand);
		addMenuItem(deleteAllCommand);
		setMenuListener(this);
		rebuildList();
		showTab(new ListItem(talnolorContext, Texts.getText("LIST_INIT")));
		setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState, Texts
				.getText("REQ_SYNC")));
	}

	/**
	 * Values are "millis url": the next sync time in milliseconds, one space, then the address
	 * that syncOne fetches first.
	 */
	private static RecordStoreCache getRequestMap(AppContext ap) {
		return RecordStoreCache.getInstance(ap, "hafasrequestmap");
    }

    private static RecordStoreCache getRequestMapFrom(AppContext ap) {
		return RecordStoreCache.getInstance(ap, "hafasrequestmapfrom");
    }

    private static RecordStoreCache getRequestMapTo(AppContext ap) {
		return RecordStoreCache.getInstance(ap, "hafasrequestmapto");
    }

    private static RecordStoreCache getRequestCheck(AppContext ap) {
		return RecordStoreCache.getInstance(ap, "hafasrequestcheck");
    }

    /**
     * Unlike the other four caches, storeConnection keys this one by station name, not by
     * "start->target".
     */
    private static RecordStoreCache getRequestMapDummy(AppContext ap) {
		return RecordStoreCache.getInstance(ap, "hafasrequestmapdummy");
    }

    /**
     * Keys are collected first and removed in a second loop so the cache is not changed while its
     * keys are enumerated. A station is only looked up in StopCache when it has no dummy mark; any
     * Throwable counts the entry as broken. lastSyncTime changes only if at least one entry is
     * removed.
     */
    public void updateCurrentLayout() {// drop entries whose stations or check data are missing
		Vector nachfragen = new Vector();

		for (Enumeration keys = getRequestMap(talnolorContext).keys(); keys
				.hasMoreElements();) {
			String key = (String) keys.nextElement();
			boolean ok = true;
			try {
				if (getRequestMapDummy(talnolorContext).getString(
						getRequestMapFrom(talnolorContext).getString(key)) == null) {
					ok &= (StopCache.getStation(talnolorContext,
							getRequestMapFrom(talnolorContext).getString(key)) != null);
				}
				if (getRequestMapDummy(talnolorContext).getString(
						getRequestMapTo(talnolorContext).getString(key)) == null) {
					ok &= (StopCache.getStation(talnolorContext,
							getRequestMapTo(talnolorContext).getString(key)) != null);
				}
				if (getRequestCheck(talnolorContext).getString(key) == null) {
					ok = false;
				}
			} catch (Throwable t2) {
				ok = false;
			}
			if (!ok) {
				nachfragen.addElement(key);
			}
		}
		for (Enumeration keys2 = nachfragen.elements(); keys2
				.hasMoreElements();) {
			String key = (String) keys2.nextElement();
			getRequestMap(talnolorContext).remove(key);
			getRequestMapFrom(talnolorContext).remove(key);
			getRequestMapTo(talnolorContext).remove(key);
			getRequestCheck(talnolorContext).remove(key);
			getRequestMapDummy(talnolorContext).remove(key);
			lastSyncTime = System.currentTimeMillis();
		}
	}

	/**
	 * Prunes first so only complete entries are listed.
	 */
	private void rebuildList() {	
		updateCurrentLayout();
		Vector listItems = new Vector();
        
		int count = 0;
		for (Enumeration names = getRequestMap(talnolorContext).keys(); names
				.hasMoreElements();) {
			String name = (String) names.nextElement();
			String value = (String) getRequestMap(talnolorContext).getString(name);
			// Entries without a space at a position above 0 are skipped, but count still advances,
			// so styles follow each key's position among all keys.
			int p = value.indexOf(' ');
			if (p > 0) {
				String dateString = value.substring(0, p);
				long dateValue = Long.parseLong(dateString);

				TalnolorDateTime date = new TalnolorDateTime();
				date.setMillis(dateValue);

				ListItem item = new ListItem(talnolorContext, Texts
						.formatRelativeTime(talnolorContext, date)
						+ ": ");
				item.setSubtitle(name);
				item.setSelection(name);
				// Example with three keys: TA_LIST_TOP, TA_LIST_MEMBER, TA_LIST_LAST; a single key
				// gets TA_LIST_BUTTON.
				if (getRequestMap(talnolorContext).size() == 1) {
					item.setStyle("TA_LIST_BUTTON");
				} else if (count == 0) {
					item.setStyle("TA_LIST_TOP");
				} else if (count == (getRequestMap(talnolorContext).size() - 1)) {
					item.setStyle("TA_LIST_LAST");
				} else {
					item.setStyle("TA_LIST_MEMBER");
				}

				listItems.addElement(item);
			}
			count++;
		}
		// With nothing stored the list is an info line, a separator and the create-connection
		// button; otherwise a sync hint is appended.
		if (listItems.size() == 0) {
			ListItem noConnections = new ListItem(talnolorContext, Texts
					.getText("LIST_INIT"));
			noConnections.setSelection("no select");
			listItems.addElement(noConnections);
			ListItem decoration = new ListItem(talnolorContext, "");
			decoration.setSelection("no select");
			decoration.setStyle("TA_SEPARATOR");
			listItems.addElement(decoration);
			newConnectionItem = new ListItem(talnolorContext, Texts
					.getText("CREATE_NEW_CONN"));
			newConnectionItem.setStyle("TA_BUTTON_TYPE2");
			listItems.addElement(newConnectionItem);
		} else {
			newConnectionItem = null;
			ListItem empty = new ListItem(talnolorContext, Texts
					.getText("SYNC_KLICK"));

			empty.setStyle("TA_LIST_INFO");
			empty.setSelection("no select");
			empty.setExpandText(true);
			listItems.addElement(empty);
		}

		ListItem[] items = new ListItem[listItems.size()];
		listItems.copyInto(items);
		showTabs(items);
	}

	/**
	 * Example: start "A", ziel "B" gives key "A->B" and request value "<millis> <currentDate>". A
	 * false startOK or zielOK marks that station name as dummy, so syncOne later builds it as a
	 * Location2 with id "-1" and type 99 instead of looking it up in StopCache.
	 */
	private static void storeConnection(AppContext ap, TalnolorDateTime date,
			String start, String ziel, String currentDate, String reqStr,
			boolean startOK, boolean zielOK) {
		String name = start + "->" + ziel;
		getRequestMap(ap).putString(name, date.getMillis() + " " + currentDate);
		getRequestMapFrom(ap).putString(name, start);
		getRequestMapTo(ap).putString(name, ziel);
		getRequestCheck(ap).putString(name, reqStr);
		if (!startOK) {
			getRequestMapDummy(ap).putString(start, "dummy");
		}
		if (!zielOK) {
			getRequestMapDummy(ap).putString(ziel, "dummy");
		}
		lastSyncTime = System.currentTimeMillis();
	}

	/**
	 * Treats both stations as resolved, so no dummy marks are written.
	 */
	private static void storeConnection(AppContext ap, TalnolorDateTime date,
			String start, String ziel, String currentDate, String reqStr) {
		storeConnection(ap, date, start, ziel, currentDate, reqStr, true, true);
	}

	@Override
	public void onCommand(Command c, TalnolorFragment src) {
		if (c == backCommand) {
			talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen, null,
					9);
		} else if (c == okCommand && getCurrentTab() == newConnectionItem) {
			talnolorContext.getTalnolorApp().pushFragment(
					new ConnectionRequestScreen(talnolorContext), null,
					"connection",
					12);
		} else if (c == syncCommand || c == okCommand) {
			// This screen is passed as both listener and task, and run() later reads the
			// connection from this dialog.
			syncDialog = new WaitDialog(talnolorContext, Texts
					.getText("SYNC_ASK_SYNC"), this, this, 0);
			talnolorContext.getTalnolorApp().dispatchAction(
					(DialogContent) syncDialog);
		} else if (c == deleteCommand) {
			ListItem li = getCurrentTab();
			// Placeholder items carry the selection "no select", so deleting them removes nothing
			// that exists.
			if (li != null && li.getSelection() != null) {
				getRequestMap(talnolorContext).remove(li.getSelection());
				getRequestMapFrom(talnolorContext).remove(li.getSelection());
				getRequestMapTo(talnolorContext).remove(li.getSelection());
				getRequestCheck(talnolorContext).remove(li.getSelection());
				getRequestMapDummy(talnolorContext).remove(li.getSelection());
				rebuildList();
				lastSyncTime = System.currentTimeMillis();
			}
		} else if (c == deleteAllCommand) {
			// Clears the request, start, target and dummy caches, then redraws the now empty list.
			getRequestMap(talnolorContext).clear();
			getRequestMapFrom(talnolorContext).clear();
			getRequestMapTo(talnolorContext).clear();
			getRequestMapDummy(talnolorContext).clear();
			rebuildList();
			lastSyncTime = System.currentTimeMillis();
		}
		return;
	}

	@Override
	public void run() {
		// A null request syncs every stored key and a null errorText makes performSync show its
		// result in a dialog.
		performSync(talnolorContext, syncDialog.getConnection(), returnScreen,
				null, null);
	}

	/**
	 * With request null every stored connection is synced, otherwise only the one matching the
	 * request's station names, and none if it is not stored. When errorText is given, the result
	 * text is written into it and true is returned; otherwise a dialog is shown and false is
	 * returned. Any cancel, exception or TalnolorException also returns false.
	 */
	public static boolean performSync(AppContext ap,
			HttpRequestTask progressDialog, TalnolorFragment returnScreen,
			ConnectionRequest request, StringBuffer errorText) {
		if (progressDialog.isCancelled()) {
			return false;
		}
		String[] requestURLs;

		// Snapshots the keys into an array before any sync, because syncs can remove entries from
		// the map.
		if (request == null) {
			requestURLs = new String[getRequestMap(ap).size()];
			int i = 0;
			for (Enumeration keys = getRequestMap(ap).keys(); keys
					.hasMoreElements(); i++) {
				requestURLs[i] = (String) keys.nextElement();
			}
		} else {
			// Uses the same "start->target" key format as storeConnection.
			String key = request.getStart().getName() + "->"
					+ request.getTarget().getName();
			if (getRequestMap(ap).contains(key)) {
				requestURLs = new String[1];
				requestURLs[0] = key;
			} else {
				requestURLs = new String[0];
			}
		}
		int errorCode;
		String errorCapString = "";
		String errorCapString2 = "";
		String summ = "";
		// Cancellation is checked before, during and after each syncOne, and any cancel returns
		// false without a result dialog.
		for (int i = 0; i < requestURLs.length; i++) {
			String name = requestURLs[i];
			boolean remove;
			try {
				if (progressDialog.isCancelled()) {
					return false;
				}
				errorCapString2 = syncOne(ap, name, progressDialog);
			} catch (TalnolorException exception) {
				if (progressDialog.isCancelled()) {
					return false;
				}
				// The first failure aborts the whole run; keys already processed stay removed or
				// rescheduled.
				ap
						.getTalnolorApp()
						.dispatchAction(
								exception
										.createErrorDialog(ap,
												new NavigateCommand(ap, returnScreen, null,
														9), 0));
				return false;
			} catch (Exception e) {
				if (progressDialog.isCancelled()) {
					return false;
				}
				ap.getTalnolorApp().dispatchAction(
						new MessageDialog(ap, Texts
								.getText("CAP_ERROR"), e.toString(),
								new NavigateCommand(ap, returnScreen, null, 9),
								0));
				return false;
			}
			// a sync cancelled while running must not count as a success
			if (progressDialog.isCancelled()) {
				return false;
			}

			// status code prefix of the sync result
			int p = errorCapString2.indexOf(' ');
			if (p > 0) {
				errorCode = Integer.parseInt(errorCapString2.substring(0, p));
				errorCapString2 = errorCapString2.substring(p + 1);
			} else {
				errorCode = 0;
			}

			// Only codes 1 and 7 keep the entry; success and every error code remove it.
			if (errorCode == 1) {
				errorCapString = Texts.getText("CAP_INFO");
				remove = false;
			} else if (errorCode == 7) {
				errorCapString = Texts.getText("SYNC_CAP_NOT_READY");
				remove = false;
			} else if (errorCode == 8) {
				errorCapString = Texts.getText("SYNC_CAP_DOWNLOAD_ERROR");
				remove = true;
			} else if (errorCode == 9) {
				errorCapString = Texts.getText("SYNC_CAP_RMS_ERR");
				remove = true;
			} else if (errorCode == 11) {
				errorCapString = Texts.getText("SYNC_TOOMUCH_ERR");
				remove = true;
			} else if (errorCode == 0) {
				errorCapString = Texts.getText("SYNC_CAP_SUCCESS");
				remove = true;
				String start = getRequestMapFrom(ap).getString(name);
				String ziel = getRequestMapTo(ap).getString(name);
				boolean startS = (getRequestMapDummy(ap).getString(start) != null);
				boolean zielS = (getRequestMapDummy(ap).getString(ziel) != null);
				// On success only the caption is reported, without detail text.
				errorCapString2 = "";
			} else if (errorCode == 10) {
				errorCapString = Texts.getText("SYNC_CAP_SRV_ERR");
				remove = true;
			} else {
				errorCapString = "Error Code " + errorCode;
				remove = true;
			}

			if (remove) {
				getRequestMap(ap).remove(name);
				getRequestMapFrom(ap).remove(name);
				getRequestMapTo(ap).remove(name);
				getRequestCheck(ap).remove(name);
				getRequestMapDummy(ap).remove(name);
				lastSyncTime = System.currentTimeMillis();
			}
			// Collects one "name: caption detail" block per key for the multi-entry summary.
			summ = summ + name + ": " + errorCapString + " "
					+ errorCapString2 + "\n\n";
		}
		// When a full sync leaves entries behind, the dialog returns to a fresh ConnectionSync so
		// the remaining list is shown.
		if (request == null && errorText == null && !getRequestMap(ap).isEmpty()) {
			returnScreen = new ConnectionSync(ap, returnScreen);
			if (AppHelper.busy) {
				returnScreen.setTitle(Texts.getText("REQ_SYNC"));
			}
		}
		String info = "";
		// With zero keys the summary header is shown with an empty body.
		if (requestURLs.length == 1) {
			info = errorCapString + " " + errorCapString2;
		} else {
			info = Texts.getText("SYNC_CAP_SUMMARY") + "\n\n" + summ;
		}
		if (errorText != null) {
			errorText.setLength(0);
			errorText.append(info);
			return true;
		} else {
			ap.getTalnolorApp().dispatchAction(
					new MessageDialog(ap,
							Texts.getText("CAP_INFO"), info,
							new NavigateCommand(ap, returnScreen, null, 9,
									AppHelper.busy
											&& returnScreen instanceof ConnectionSync),
							0));
			return false;
		}
	}

	// status code +" "+ message;
	protected static String syncOne(AppContext ap, String name,
			HttpRequestTask progressDialog) {
		String date_msg = "";
		byte[] reply;
		Hashtable properties = null;

		String reqStr = null;
		boolean operate = true;

		reqStr = ((String) getRequestMap(ap).getString(name));

		int errorCode = 0;
		// Code 2 marks a stored value without a space, so no address can be extracted.
		int p = reqStr.indexOf(' ');
		if (p < 0) {
			errorCode = 2;
			operate = false;
		}

		if (operate) {
			String currentDate = reqStr.substring(p + 1, reqStr.length());
			try {
				// Fetches the address stored after the first space; running out of memory becomes
				// code 11 with the error message.
				reply = progressDialog.fetch(currentDate);
			} catch (OutOfMemoryError e1) {
				return 11 + " " + e1.getMessage();
			}
			properties = TalnolorUtils.parseProperties(reply);
			if (properties == null) {
				date_msg = Texts.getText("SYNC_NORESP");
				errorCode = 3;
				operate = false;
			} else if (properties.containsKey("time")) {
				date_msg = (String) properties.get("time");
				TalnolorDateTime date = TalnolorDateTime.parseMinutesOffset(date_msg);
				date_msg = Texts.getText("SYNC_NOTYET") + " " + Texts.formatRelativeTime(ap, date);
				getRequestMap(ap).putString(name,
						date.getMillis() + " " + currentDate);
				errorCode = 7;
				operate = false;
				lastSyncTime = System.currentTimeMillis();
			} else if (properties.containsKey("error")) {
				int errorCodehafas = Integer.parseInt(((String) properties
						.get("error")).trim());
				// An "error" value of 0 leaves operate true, so the second fetch of "url" follows.
				if (errorCodehafas != 0) {
					errorCode = 10;
					date_msg = Texts.getText("TALNOLOR_SERVER_ERROR_"
							+ errorCodehafas);
					operate = false;
				}
			} else if (!properties.containsKey("error")
					|| !properties.containsKey("url")) {
				date_msg = Texts.getText("SYNC_INVALID");
				errorCode = 4;
				operate = false;
			}
		}

		if (progressDialog.isCancelled()) {
			return "";
		}

		byte[] serverReply = null;
		if (operate) {
			String externalurl = (String) properties.get("url");
			try {
				serverReply = progressDialog.fetch(externalurl);
			} catch (OutOfMemoryError e1) {
				return 11 + " " + e1.getMessage();
			}
			if (progressDialog.isCancelled()) {
				return "";
			}
			// A null second reply is code 6 and nothing is saved.
			if (serverReply == null) {
				date_msg = Texts.getText("SYNC_NODATA");
				errorCode = 6;
				operate = false;
			}
		}

		if (!operate) {
			// Repeats the reschedule for a "time" reply, so that path always ends as code 7 with
			// the entry kept.
			if (properties != null && properties.containsKey("time")) {
				String currentDate = reqStr.substring(p + 1, reqStr.length());
				TalnolorDateTime date = TalnolorDateTime
						.parseMinutesOffset((String) properties.get("time"));
				date_msg = Texts.getText("SYNC_NOTYET") + " " + Texts.formatRelativeTime(ap, date);
				getRequestMap(ap).putString(name,
						date.getMillis() + " " + currentDate);
				lastSyncTime = System.currentTimeMillis();
				errorCode = 7;
			}
		} else {

			try {
				Location2 start;
				Location2 ziel;
				// Stations marked dummy become a Location2 with id "-1" and type 99 instead of a
				// StopCache lookup.
				if (getRequestMapDummy(ap).getString(
						getRequestMapFrom(ap).getString(name)) == null) {
					start = StopCache.getStation(ap, getRequestMapFrom(ap)
							.getString(name));
				} else {
					start = new Location2(getRequestMapFrom(ap)
							.getString(name), "-1");
					start.setType(99);
				}
				if (getRequestMapDummy(ap).getString(
						getRequestMapTo(ap).getString(name)) == null) {
					ziel = StopCache.getStation(ap, getRequestMapTo(ap)
							.getString(name));
				} else {
					ziel = new Location2(getRequestMapTo(ap).getString(name),
							"-1");
					ziel.setType(99);
				}
				RelationList.saveReceivedRelation(ap, start, ziel, serverReply);
			} catch (Throwable e1) {
				errorCode = 9;
				date_msg = Texts.getText("SYNC_CAP_RMS_ERR") + " "
						+ Texts.getText("SYNC_TOOMUCH_ERR") + " "
						+ e1.toString();
				e1.printStackTrace();
			}

		}
		return errorCode + " " + date_msg;
	}

	/**
	 * Removes the request's entry from all five caches by its "start->target" key.
	 */
	public static void removeConnection(AppContext ap, ConnectionRequest req) {
		String name = req.getStart().getName() + "->"
				+ req.getTarget().getName();
		getRequestMap(ap).remove(name);
		getRequestMapFrom(ap).remove(name);
		getRequestMapTo(ap).remove(name);
		getRequestCheck(ap).remove(name);
		getRequestMapDummy(ap).remove(name);
		lastSyncTime = System.currentTimeMillis();
	}

	/**
	 * True only when the entry exists and its stored check hash equals the request's current hash
	 * key.
	 */
	public static boolean isSynced(AppContext ap, ConnectionRequest req) {
		String name = req.getStart().getName() + "->"
				+ req.getTarget().getName();
		if (getRequestMap(ap).contains(name)) {
			return req.getHashKey(ap).equals(
					(getRequestCheck(ap).getString(name)));
		} else {
			return false;
		}
	}

	/**
	 * Returns "" when nothing is stored or the value has no leading millis; otherwise the next
	 * sync time as relative text.
	 */
	public static String getSyncTime(AppContext ap, ConnectionRequest req) {
		String name = req.getStart().getName() + "->"
				+ req.getTarget().getName();
		String reqStr = (String) getRequestMap(ap).getString(name);
		if (reqStr == null) {
			return "";
		} else {
			int p = reqStr.indexOf(' ');
			if (p > 0) {
				String dateString = reqStr.substring(0, p);
				long dateValue = Long.parseLong(dateString);

				TalnolorDateTime date = new TalnolorDateTime();
				date.setMillis(dateValue);
				return Texts.formatRelativeTime(ap, date);
			} else {
				return "";
			}
		}
	}

	@Override
	public void onPageChanged(int newIndex) {
		// Page 0 stays on this screen, page 1 moves to pendingScreen; other indices do nothing.
		switch (newIndex) {
		case 0:
			talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
			break;
		case 1:
			talnolorContext.getTalnolorApp().navigateInCurrentStack(pendingScreen, this, 9);
			break;
		}
	}

	public static void addConnection(AppContext ap, ConnectionRequest req,
			String url, TalnolorDateTime onlineinfo) {
		// Type 0 stores both stations as resolved, type 1 marks the target as dummy, and any other
		// type stores nothing.
		if (req.getType() == 0) {
			storeConnection(ap, onlineinfo, req.getStart()
					.getName(), req.getTarget().getName(), url, req
					.getHashKey(ap));
		} else if (req.getType() == 1) {
			storeConnection(ap, onlineinfo, req.getStart()
					.getName(), req.getTarget().getName(), url, req
					.getHashKey(ap), true, false);
		} 
	}

	/**
	 * Returns 1 until the first change to the stored connections, then the time of the most recent
	 * change.
	 */
	public static long getLastSyncTime() {
		return lastSyncTime;
	}
}
