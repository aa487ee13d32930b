/*
 * Shows and maintains the push subscriptions kept in the "push" record store cache, which holds a
 * comma-separated IDLIST plus per-id keys (.JSON, .CHECKSUM, .RP, .ADDINFO, .VTAGETEXT,
 * .EVENTJSON, .TIMESTAMP, .COUNT_NEW). Static helpers let other screens save, look up, mark seen
 * and remove entries, while the screen itself builds its list from the cache in
 * updateCurrentLayout. The delete, delete-all and refresh commands set mode and targetId, create a
 * SearchScreen loader and start it with this screen passed as listener. run() then unsubscribes as
 * the mode asks, fetches server details, reconciles the cache with them and navigates to a fresh
 * list or a history screen. A static updateRequested flag, set by requestRefresh and cleared by
 * startLoad, makes the next onShowContent reload instead of only redrawing.
 */
package de.talnolor.main;

import de.talnolor.android.PushSubscriptions;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.SearchScreen;
import de.talnolor.framework.Styles;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushSubscriptionScreen extends TabbedScreen implements ActionListener, PageListener, Runnable 
{
  /**
   * Static, so it is shared by every instance: a refresh asked for while no list screen is showing
   * is still picked up by the next screen's onShowContent.
   */
  private static boolean updateRequested = false;
  /**
   * Set by startLoad, startSingleLoad and the delete-all command before a load starts; run() takes
   * its connection from here, so run() needs one of those calls to have happened first.
   */
  private CancellableRequest loader;
  private Command editCommand = new Command(Texts.getText("EDIT"), AppHelper.defaultIconSize, 8);
  private Command deleteCommand = new Command(Texts.getText("CMD_DELETE"), AppHelper.defaultIconSize, 9);
  private Command deleteAllCommand = new Command(Texts.getText("CMD_DELETEALL"), Command.TYPE_MENU, 9);
  private Command updateCommand = new Command(Texts.getText("CMD_CR_UPDATE"), Command.TYPE_ACTION, 7);
  int[] normalStyles = { Styles.DEFAULT_TEXT, Styles.DEFAULT_TEXT, Styles.DEFAULT_TEXT };
  /**
   * The three entries line up with the three text columns built in updateCurrentLayout, so only
   * the third column, the new-event count, gets the highlight style.
   */
  int[] newItemStyles = { Styles.DEFAULT_TEXT, Styles.DEFAULT_TEXT, Styles.HIGHLIGHT };

  // selects what run() does before reloading the subscriptions
  private int mode = -1;
  private final int modeIdle = 0;
  private final int modeSingle = 1;
  private final int modeAll = 2;
  /**
   * An empty string means all subscriptions, both for the server query in run() and for deciding
   * whether run() reconciles the whole local list.
   */
  private String targetId = "";

  private TalnolorFragment returnScreen;
  
  public PushSubscriptionScreen(AppContext context, TalnolorFragment returnScreen) 
  {
    super(context);
    this.returnScreen = returnScreen;
    
    addMenuItem(okCommand);
    addMenuItem(backCommand);
    addMenuItem(editCommand);
    addMenuItem(deleteCommand);
    addMenuItem(deleteAllCommand);
    AppHelper.applyIcon(deleteAllCommand, new CachedImage(talnolorContext, "haf_options", "DELETE"));
    AppHelper.applyIcon(updateCommand, new CachedImage(talnolorContext, "haf_action_refresh"));
    
    setMenuListener(this);
    
    setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState, Texts.getText("PUSH_TITLE")));
    // Placeholder tab shown until updateCurrentLayout replaces the tabs with the stored
    // subscriptions.
    ListItem tabItem = new ListItem(talnolorContext, Texts.getText("NO_ABOS"));
    tabItem.setDescriptions(new String[] { " C" });
    showTab(tabItem);
  }

  /**
   * Sets the shared flag first so a screen shown later still reloads; if a list screen is in front
   * now it reloads at once, which clears the flag again. Any exception while finding the current
   * fragment is ignored, leaving only the flag set.
   */
  public static void requestRefresh(AppContext con, String targetId) 
  {
    PushSubscriptionScreen.updateRequested = true;
    try 
    {
      TalnolorFragment currentFragment = con.getTalnolorApp().getCurrentFragment();
      if (currentFragment instanceof PushSubscriptionScreen) 
        ((PushSubscriptionScreen) currentFragment).startLoad("");
    } 
    catch (Exception ex) 
    {
    }
  }

  /**
   * Builds one list row per id in IDLIST, in stored order, from the cached route, count and extra
   * info; an empty or missing IDLIST gives no rows and leaves the update command off the menu.
   */
  private void updateCurrentLayout() 
  {
    RecordStoreCache p = RecordStoreCache.getInstance(talnolorContext, "push");
    String idList = p.getString("IDLIST");
    String[] trips;
    if (idList == null || idList.equals("")) 
      trips = new String[0];
    else 
      trips = TalnolorUtils.split(idList, ",");
    Vector items = new Vector();
    for (int i = 0; i < trips.length; i++) 
    {
      ConnectionRequest rp = new ConnectionRequest(p.getBytes(trips[i] + ".RP"));
      String countNew = p.getString(trips[i] + ".COUNT_NEW");
      ListItem li = new ListItem(talnolorContext,
          null,
          new String[] { Texts.getText("FROM") + "\n" + Texts.getText("TO"),
              rp.getStart().getName() + "\n" + rp.getTarget().getName(), countNew },
          new String[] { " L", "BL", "BR" });
      try 
      {
        // A null or non-numeric count throws here and is swallowed, so such a row keeps the normal
        // styles.
        if (Integer.parseInt(countNew) > 0) 
          li.setColors(newItemStyles);
      } 
      catch (Exception e) 
      {
      }
      // The row's selection is its subscription id, which onCommand later uses as a cache key and
      // as the integer id.
      li.setSelection(trips[i]);
      li.setStyle("TA_GROUP_MEMBER");
      li.setSubtitle(p.getString(trips[i] + ".ADDINFO"));
      items.addElement(li);
    }
    // Group styles follow the row count: one row gets TA_GROUP, with two or more the first is
    // TA_GROUP_TOP, the last TA_GROUP_LAST and any middle rows keep TA_GROUP_MEMBER.
    if (items.size() == 1) 
    {
      ((ListItem) items.elementAt(0)).setStyle("TA_GROUP");
      addMenuItem(updateCommand);
    } 
    else if (items.size() > 0) 
    {
      ((ListItem) items.elementAt(0)).setStyle("TA_GROUP_TOP");
      ((ListItem) items.elementAt(items.size() - 1)).setStyle("TA_GROUP_LAST");
      addMenuItem(updateCommand);
    }
    // The hint row is only added when the text lookup returns something other than its own key,
    // and it goes in front of the subscription rows as a separator.
    if (items.size() > 0 &&
        !"ALARM_HINT".equals(Texts.getText("ALARM_HINT"))) 
    {
      ListItem li = new ListItem(talnolorContext, Texts.getText("ALARM_HINT") + "\n");
      li.setSelection("no select");
      li.setStyle("TA_SEPARATOR");
      items.insertElementAt(li, 0);
    }
    ListItem[] itemsA = new ListItem[items.size()];
    items.copyInto(itemsA);

    showTabs(itemsA);
  }

  @Override
  public void onCommand(Command c, TalnolorFragment replyTo) 
  {
    ListItem cur = getCurrentTab();
    if (c == backCommand) 
    {
      talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen, this, 9);
    }

    else if (c == okCommand) 
    {
      // Opens the event history of the selected subscription, passing this screen so it can come
      // back here.
      talnolorContext.getTalnolorApp().navigateInCurrentStack(new PushHistoryScreen(talnolorContext, cur.getSelection(), this), this, 7);
    }

    else if (c == editCommand) 
    {
      int targetId = Integer.parseInt(cur.getSelection());
      startEventTask(talnolorContext, targetId, this);
    }

    else if (c == deleteCommand) 
      startSingleLoad(cur.getSelection());

    else if (c == deleteAllCommand) 
    {
      mode = modeAll;
      // Delete-all leaves targetId as it is; run() clears it after unsubscribing, so the following
      // reload always covers all subscriptions.
      loader = new SearchScreen(talnolorContext, null, null, "", true);
      ((SearchScreen) loader).setParentPage(this);
      ((SearchScreen) loader).startSearch(Texts.getText(""), this, this, true, null);
    }

    else if (c == updateCommand) 
      startLoad("");
  }

  /**
   * Resets the new count and stores the timestamp that parseSubscriptions later compares each
   * event's received time against, so only later events count as new.
   */
  public static void markSeen(AppContext con, String targetId, String timestamp) 
  {
    RecordStoreCache p = RecordStoreCache.getInstance(con, "push");
    p.putString(targetId + ".TIMESTAMP", timestamp);
    p.putString(targetId + ".COUNT_NEW", "0");
  }

  /**
   * Opens the subscription editor with everything cached for this id; the int id is turned into
   * the same text key used elsewhere.
   */
  public static void startEventTask(AppContext con, int targetId, TalnolorFragment r) 
  {
    RecordStoreCache p = RecordStoreCache.getInstance(con, "push");
    con.getTalnolorApp().navigateInCurrentStack(new PushSubscriptionScreen2(con, p.getString(targetId + ".JSON"), p.getString(targetId + ".CHECKSUM"), p.getString(targetId + ".VTAGETEXT"), new ConnectionRequest(p.getBytes(targetId + ".RP")), r), null, 7);
  }

  public void startSingleLoad(String targetId) 
  {
    mode = modeSingle;
    this.targetId = targetId;
    loader = new SearchScreen(talnolorContext, null, null, "", true);
    ((SearchScreen) loader).setParentPage(this);
    ((SearchScreen) loader).startSearch(Texts.getText(""), this, this, true, null);
  }

  /**
   * Callers in this class pass an empty id; a non-empty id makes run() skip the full
   * reconciliation and, if the id is still stored, open its history instead of rebuilding the
   * list.
   */
  public void startLoad(String targetId) 
  {
    updateRequested = false;
    this.targetId = targetId;
    mode = modeIdle;
    loader = new SearchScreen(talnolorContext, null, null, "", true);
    ((SearchScreen) loader).setParentPage(this);
    ((SearchScreen) loader).startSearch(Texts.getText(""), this, this, true, null);
  }

  /**
   * Scans IDLIST in order and returns the first id whose stored checksum equals the given one, or
   * null when the list is empty or nothing matches.
   */
  public static String findIdByChecksum(AppContext con, String checksum) 
  {
    RecordStoreCache p = RecordStoreCache.getInstance(con, "push");
    String idList = p.getString("IDLIST");
    if (idList == null || idList.equals("")) 
      return null;
    String[] ids = TalnolorUtils.split(idList, ",");
    for (int i = 0; i < ids.length; i++) 
    {
      if (p.getString(ids[i] + ".CHECKSUM").equals(checksum)) 
        return ids[i];
    }
    return null;
  }

  public static String getEventJson(AppContext con, String targetId) 
  {
    RecordStoreCache p = RecordStoreCache.getInstance(con, "push");
    return p.getString(targetId + ".EVENTJSON");
  }

  /**
   * Returns null when no route bytes are stored for the id, rather than building a request from
   * nothing.
   */
  public static ConnectionRequest getRoute(AppContext con, String targetId) 
  {
    byte[] rp = RecordStoreCache.getInstance(con, "push").getBytes(targetId + ".RP");
    return (rp != null ? new ConnectionRequest(rp) : null);
  }

  public static String getAddInfo(AppContext con, String targetId) 
  {
    return RecordStoreCache.getInstance(con, "push").getString(targetId + ".ADDINFO");
  }

  @Override
  public void onShowContent()
  {
    super.onShowContent();
    // A pending refresh makes this show trigger a full load; otherwise the list is only rebuilt
    // from the cache.
    if (updateRequested) 
      startLoad("");
    else
      updateCurrentLayout();
  }

  public static String getJson(AppContext con, String targetId) 
  {
    return RecordStoreCache.getInstance(con, "push").getString(targetId + ".JSON");
  }

  /**
   * Moves the id to the front of IDLIST, so the most recently saved subscription is listed first,
   * then overwrites its data keys; rp must not be null.
   */
  public static void saveSubscription(AppContext con, String id,
                                      String json, String checksum,
                                      String title, 
                                      ConnectionRequest rp, String addInfo) 
  {
    RecordStoreCache p = RecordStoreCache.getInstance(con, "push");

    moveIdToFront(p, id);
    p.putString(id + ".JSON", json);
    p.putString(id + ".CHECKSUM", checksum);
    p.put(id + ".RP", rp.toBytes());
    p.putString(id + ".ADDINFO", addInfo);
    p.putString(id + ".VTAGETEXT", title);
    // TIMESTAMP and COUNT_NEW are only set when absent, so saving an existing subscription again
    // keeps its seen state and new-event count.
    if (p.getString(id + ".TIMESTAMP") == null) 
      p.putString(id + ".TIMESTAMP", "0");
    if (p.getString(id + ".COUNT_NEW") == null) 
      p.putString(id + ".COUNT_NEW", "0");
  }

  /**
   * Returns the ids, as Integer, of server-reported subscriptions that are already in IDLIST;
   * others are skipped and not stored. A missing statusHistory or history array throws
   * JSONException out of the whole call, since only the counting step is guarded.
   */
  public static Vector parseSubscriptions(AppContext con, JSONObject response) throws JSONException 
  {
    RecordStoreCache p = RecordStoreCache.getInstance(con, "push");
    Vector foundIds = new Vector();
    JSONArray subscriptions = (JSONArray) response.get("subscriptions");
    JSONObject curElem;
    JSONArray rtEventHistory;
    JSONObject statusHistory;
    int curId;
    long timestamp;
    int eventCount;
    for (int i = 0; i < subscriptions.length(); i++) 
    {
      curElem = (JSONObject) subscriptions.get(i);
      curId = curElem.getInt("id");
      // containsId checks that the id appears as text in IDLIST.
      if (containsId(con, curId + "")) 
      {
        foundIds.addElement(curId);
        statusHistory = ((JSONObject) subscriptions.get(i)).getJSONObject("statusHistory");
        rtEventHistory = statusHistory.getJSONArray("rtEventHistory");
        p.putString(curId + ".EVENTJSON", rtEventHistory.toString(1));

        eventCount = statusHistory.getInt("eventCount");
        try 
        {
          // count only the events received after the stored timestamp
          String timestampString = p.getString(curId + ".TIMESTAMP");
          // Example: stored timestamp 1000 and events received at 900, 1500 and 2000 gives a new
          // count of 2. A missing TIMESTAMP makes parseLong throw, so the server's eventCount is
          // stored instead.
          timestamp = Long.parseLong(timestampString);
          if (timestamp != 0) 
          {
            int newCount = 0;
            for (int j = 0; j < rtEventHistory.length(); j++) 
            {
              long eventTimestamp = TalnolorDateTime.parseIso8601(rtEventHistory.getJSONObject(j).getString("received")).getMillis();
              if (timestamp < eventTimestamp) 
                newCount++;
            }
            p.putString(curId + ".COUNT_NEW", newCount + "");
          } 
          else 
            p.putString(curId + ".COUNT_NEW", eventCount + "");
        } 
        catch (Exception ex) 
        {
          p.putString(curId + ".COUNT_NEW", eventCount + "");
          ex.printStackTrace();
        }
      }
    }
    return foundIds;
  }
  
  /**
   * Example: removing "7" from "3,7,9" gives "3,,9", then "3,9", then "3 9" and finally "3,9";
   * swapping commas for spaces lets trim() drop a leading or trailing separator left when the
   * first or last id is removed. All per-id keys are then deleted.
   */
  public static void removeSubscription(AppContext con, String subscriptionId) 
  {
    RecordStoreCache p = RecordStoreCache.getInstance(con, "push");
    p.putString("IDLIST", p.getString("IDLIST").replace(subscriptionId, "").replace(",,", ",").replace(",", " ").trim().replace(" ", ","));
    p.remove(subscriptionId + ".JSON");
    p.remove(subscriptionId + ".CHECKSUM");
    p.remove(subscriptionId + ".RP");
    p.remove(subscriptionId + ".ADDINFO");
    p.remove(subscriptionId + ".VTAGETEXT");
    p.remove(subscriptionId + ".EVENTJSON");
    p.remove(subscriptionId + ".TIMESTAMP");
    p.remove(subscriptionId + ".COUNT_NEW");
  }

  /**
   * Example: IDLIST "4,7,9" with id "9" becomes "9,4,7". An empty or missing list is replaced by
   * the id alone, and any earlier copies of the id are dropped.
   */
  private static void moveIdToFront(RecordStoreCache p, String id)
  {
    String idListAsString = p.getString("IDLIST");

    String[] idList = TalnolorUtils.split(idListAsString, ",");
    if ((idList == null) || (idList.length == 0) || (idList[0].length() == 0))
    {
      p.putString("IDLIST", id);
      return;
    }
    Vector existingIds = new Vector();
    for (int i = 0; i < idList.length; ++i)
      if (!idList[i].equals(id))
        existingIds.addElement(idList[i]);
    existingIds.insertElementAt(id, 0);
    String newIdListString = id;
    // Starts at 1 because the id placed at index 0 is already in the string.
    for (int i = 1; i < existingIds.size(); ++i)
      newIdListString += "," + (String)existingIds.elementAt(i);
    p.putString("IDLIST", newIdListString);
  }

  public static boolean containsId(AppContext con, String targetId) 
  {
    RecordStoreCache p = RecordStoreCache.getInstance(con, "push");
    String idList = p.getString("IDLIST");
    return (idList != null && idList.contains(targetId));
  }

  /**
   * Page 0 navigates back to this same screen and page 1 to the screen that opened it; other page
   * ids do nothing.
   */
  @Override
  public void onPageChanged(int pageId) 
  {
    switch (pageId)
    {
      case 0:
        talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
        break;
      case 1:
        talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen, this, 9);
        break;
    }
  }

  @Override
  public void run() 
  {
    // A failure other than the subscription no longer existing shows an error and stops before the
    // reload; a missing subscription counts as already removed.
    if (mode == modeSingle) 
    {
      int id = Integer.parseInt(targetId);
      try 
      {
        PushSubscriptions.unsubscribe(talnolorContext, loader.getConnection(), id);
      } 
      catch (PushException ex) 
      {
        if (!ex.isNoSuchSubscription()) 
        {
          talnolorContext.getTalnolorApp().dispatchAction(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), ex.describeError(), this, 0));
          return;
        }
      }
      targetId = "";
    } 
    else if (mode == modeAll) 
    {
      // Each stored id is unsubscribed in list order and the first real failure ends the run; ids
      // handled before it stay unsubscribed on the server while the cache is unchanged.
      RecordStoreCache p = RecordStoreCache.getInstance(talnolorContext, "push");
      String idList = p.getString("IDLIST");
      if (idList != null && !"".equals(idList)) 
      {
        String[] ids = TalnolorUtils.split(idList, ",");
        for (int i = 0; i < ids.length; i++) 
        {
          int id = Integer.parseInt(ids[i]);
          try 
          {
            PushSubscriptions.unsubscribe(talnolorContext, loader.getConnection(), id);
          } 
          catch (PushException ex) 
          {
            if (!ex.isNoSuchSubscription()) 
            {
              talnolorContext.getTalnolorApp().dispatchAction(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), ex.describeError(), this, 0));
              return;
            }
          }
        }
      }
      targetId = "";
    }

    try 
    {
      // After either unsubscribe branch targetId is empty here, so the details request always
      // covers all subscriptions then.
      JSONObject subscriptionsResult = PushSubscriptions.getSubscriptionDetails(talnolorContext, loader, targetId);
      Vector subscriptionsFound = PushSubscriptionScreen.parseSubscriptions(talnolorContext, subscriptionsResult);

      // find out which subscriptions we already have
      String[] previousIds = TalnolorUtils.split(RecordStoreCache.getInstance(talnolorContext, "push").getString("IDLIST"), ",");
      if (previousIds == null ||
          previousIds.length == 0 ||
          previousIds[0].length() == 0) 
        previousIds = new String[0];

      // remove all local subscriptions that the server no longer reports
      if (targetId.equals("")) 
      {
        for (int i = 0; i < previousIds.length; i++) 
        {
          // The found ids are Integer objects, so the parsed int is boxed for the comparison to
          // succeed.
          if (!subscriptionsFound.contains(Integer.parseInt(previousIds[i]))) 
          {
            removeSubscription(talnolorContext, previousIds[i]);
          }
        }
        // unsubscribe reported subscriptions that are not in the local list
        for (int i = 0; i < subscriptionsFound.size(); i++) 
        {
          int idFound = ((Integer) subscriptionsFound.elementAt(i)).intValue();
          boolean isPreviouslyKnown = false;
          for (int j = 0; j < previousIds.length; j++) 
          {
            if (idFound == Integer.parseInt(previousIds[j])) 
            {
              isPreviouslyKnown = true;
            }
          }
          if (!isPreviouslyKnown) 
          {
            PushSubscriptions.unsubscribe(talnolorContext, loader.getConnection(), idFound);
          }
        }
      }

      // show the target's history if it is still known, otherwise rebuild the list
      boolean targetFound = false;
      if (!targetId.equals("")) 
      {
        for (int i = 0; i < previousIds.length; i++) 
        {
          if (targetId.equals(previousIds[i])) 
          {
            targetFound = true;
          }
        }
      }
      
      // With no target, or one no longer stored, a new list screen is built so it reads the
      // updated cache; otherwise this screen is pushed first so the history screen can return to
      // it.
      if (!targetFound) 
      {
        PushSubscriptionScreen pSS = new PushSubscriptionScreen(talnolorContext, returnScreen);
        talnolorContext.getTalnolorApp().navigateTo(pSS, null, "push", 12);
      } 
      else 
      {
        talnolorContext.getTalnolorApp().pushFragment(this, null, "push", 12);
        talnolorContext.getTalnolorApp().navigateTo(new PushHistoryScreen(talnolorContext, targetId, this), this, "push", 7);
      }
    } 
    catch (PushException ex) 
    {
      talnolorContext.getTalnolorApp().dispatchAction(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), ex.describeError(), this, 0));
    } 
    catch (JSONException e) 
    {
      // Malformed JSON in the server reply only shows a generic push error, not the parser's
      // message.
      talnolorContext.getTalnolorApp().dispatchAction(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("PUSH_ERROR"), this, 0));
    }
  }
}
