/*
 * Shows one RSS channel as a tabbed list. Tab 0 is a refresh entry, followed by one entry per
 * item, a "no messages" marker when there are none, and an unsubscribe entry last unless the
 * channel is locked. Opening an item marks it seen, saves the channel and shows its text in a
 * MessageDialog. Refreshing hands a WaitDialog built with this screen to the app's dispatchAction.
 * run() then refreshes the channel over that dialog's connection and saves it, restoring the
 * stored copy if the refresh fails. Unsubscribing goes through a ConfirmScreen whose answer is
 * handled in onToggle.
 */
package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.ConfirmScreen;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.WaitDialog;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Vector;

/**
 * A single channel shown as a list of individual messages.
 */
public final class NewsChannelScreen
  extends TabbedScreen implements ActionListener,
                                  PageListener, FlagChangeListener, Runnable {

  /** The shown channel. */
  private RssChannel channel;

  /**
   * The access for communication with the server.
   */
  private WaitDialog networkAccess = null;

  /**
   * The action to refresh the channel.
   */
  private Command refreshAction = new Command(Texts.getText("CMD_CR_UPDATE"), Command.DEFAULT_ICON, 2);

  /**
   * The action to mark all as read.
   */
  private Command markAllReadAction = new Command(Texts.getText("RSS_MARK_ALL_READED"), Command.DEFAULT_ICON, 3);

  /**
   * The screen to return to.
   */
  private TalnolorFragment returnScreen;

  /**
   * Creates an instance of <b>NewsChannelScreen</b>.
   *
   * @param appContext   The Context that the Fragment belongs to.
   * @param parent       The screen to return to.
   * @param newsChannel  The channel to show.
   */
  public NewsChannelScreen(AppContext appContext, TalnolorFragment parent, RssChannel newsChannel) {
    super(appContext);

    AppHelper.applyIcon(refreshAction, new CachedImage(talnolorContext, "haf_options", "REFRESH"));
    AppHelper.applyIcon(markAllReadAction, new CachedImage(talnolorContext, "haf_options", "READ"));
    
    returnScreen = parent;
    channel = newsChannel;

    addMenuItem(backCommand);
    addMenuItem(okCommand);
    addMenuItem(refreshAction);
    addMenuItem(markAllReadAction);
    setMenuListener(this);

    new ListItem(talnolorContext, channel.getIcon(), channel.getName(), channel.getInfo());

    // The list is built immediately, so the screen has tabs before it is first shown.
    updateCurrentLayout();
  }

  /**
   * Update the layout used to display the channel. Goes through
   * all messages and adds an entry for each message.
   */
  private void updateCurrentLayout() {
    Vector entries = new Vector();

    ListItem i = new ListItem(talnolorContext, Texts.getText("CMD_CR_UPDATE"), Texts.getText("RSS_UPDATE_NEWS_HELP"));
    i.setStyle("TA_NEXT");
    entries.addElement(i);

    // Styles depend on position: a lone item gets TA_LIST_BUTTON, and with three items the styles
    // are TA_LIST_TOP, TA_LIST_MEMBER, TA_LIST_LAST.
    for (int c = 0; c < channel.getItemCount(); ++c) {
      RssItem item = channel.getItem(c);
      ListItem entry = item.toListEntry();
      if (channel.getItemCount() == 1)
        entry.setStyle("TA_LIST_BUTTON");
      else if (c == 0) {
        entry.setStyle("TA_LIST_TOP");
      } else if (c == channel.getItemCount() - 1) {
        entry.setStyle("TA_LIST_LAST");
      } else {
        entry.setStyle("TA_LIST_MEMBER");
      }
      entries.addElement(entry);
    }

    // add a marker saying there are no messages if
    // the list is empty
    if (channel.getItemCount() == 0) {
      ListItem entry = new ListItem(talnolorContext, Texts.getText("RSS_NO_MESSAGES"));
      // The marker sits at tab 1; showLastMessage ignores it because the channel has no items.
      entry.setSelection("no select");
      entries.addElement(entry);
    }

    // onCommand treats the last tab as unsubscribe only for unlocked channels, matching this
    // entry's presence.
    if (!channel.isLocked()) {
      ListItem entry = new ListItem(talnolorContext, Texts.getText("RSS_ABBESTELLEN"), Texts.getText("RSS_ABBESTELLEN_HELP"));
      entry.setStyle("TA_NEXT");
      entries.addElement(entry);
    }

    // copy to array and show
    ListItem[] items = new ListItem[entries.size()];
    entries.copyInto(items);
    showTabs(items);
  }

  private void refreshChannel() {
    // retrieve the latest version of the information
    networkAccess = new WaitDialog(talnolorContext, Texts.getText("NEWS_FEED_INET_ACCESS"), this, this, 0);
    talnolorContext.getTalnolorApp().dispatchAction(networkAccess);
  }

  @Override
  public void run() {
    // Set only for refresh failures other than out-of-memory, so the finally block reloads the
    // stored copy just in those cases.
    boolean restore = false;
    try {
      try {
        channel.refresh(networkAccess.getConnection());
      } catch (TalnolorException e) {
        // Prefixes the error detail with the channel key so the dialog names the failing channel.
        e.setDetail(channel.getKey() + ": " + e.getDetail());
        talnolorContext.getTalnolorApp().showFragment(e.createErrorDialog(talnolorContext, this, 0));
        restore = true;
        return;
      } catch (OutOfMemoryError e) {
        // No restore happens here, so the stored copy is not reloaded after an out-of-memory
        // failure.
        talnolorContext.getTalnolorApp().showFragment(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("ERR_HC_NOMEMORY") + ": " + channel.getKey(), this, 1));
        return;
      } catch (Exception e) {
        talnolorContext.getTalnolorApp().showFragment(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("RSS_ERR_RSS_PARSE") + ": " + channel.getKey(), this, 0));
        restore = true;
        return;
      }

      try {
        channel.save(true);
      } catch (Exception e) {
        // After a failed save the in-memory channel is cleared rather than restored.
        channel.clear(false);
        talnolorContext.getTalnolorApp().showFragment(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("SYNC_CAP_RMS_ERR"), this, 1));
        return;
      }

      invalidateView();
      talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
    } finally {
      // Cleared on every exit path, including the early returns above.
      this.networkAccess = null;
      // restore the stored version after a failed update
      if (restore) {
        try {
          // Reloads the previously stored version and writes it back, and any failure is
          // swallowed.
          channel.load(true);
          channel.save(true);
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }

  @Override
  public void onCommand(final Command cmd, TalnolorFragment source) {
    if (cmd.equals(backCommand)) {
      // Updates the new-message count before leaving, so the parent list shows the current number.
      channel.updateNewCount();
      talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen, this, 9);
    } else if (cmd.equals(okCommand)) {
      // Tab 0 is refresh. For a locked channel every other tab goes to showLastMessage; otherwise
      // the last tab is unsubscribe. For example, with 3 items unlocked, tabs 1 to 3 open items
      // and tab 4 asks for confirmation.
      if (getSelectedIndex() == 0)
        refreshChannel();
      else if (channel.isLocked() || getSelectedIndex() != getTabCount() - 1)
        showLastMessage();
      else { // unsubscribe
        // The ConfirmScreen gets this screen as its listener, and onToggle unsubscribes when the
        // flag is true.
        ConfirmScreen d = new ConfirmScreen(talnolorContext, this, Texts.getText("RSS_CHANNEL_UNSUBSCRIBE_FRAGE"), 0);
        talnolorContext.getTalnolorApp().showFragment(d);
      }
    } else if (cmd.equals(refreshAction)) {
      refreshChannel();
    } else if (cmd.equals(markAllReadAction)) {
      // Every item is marked seen first, then a single save persists them all.
      for (int c = 0; c < channel.getItemCount(); ++c) {
        RssItem item = channel.getItem(c);
        channel.markSeen(item);
      }

      try {
        channel.save(true);
      } catch (Exception e) {
        talnolorContext.getTalnolorApp().showFragment(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("SYNC_CAP_RMS_ERR"), this, 1));
        networkAccess = null;
        return;
      }

      updateCurrentLayout();
    }
  }

  private void showLastMessage() {
    // Tab index minus one is the item index because tab 0 is the refresh entry; an empty channel
    // returns early, which also covers the "no messages" marker.
    if (channel.getItemCount() == 0 || channel.getItem(getSelectedIndex() - 1) == null)
      return;

    // find out which item has been pressed
    RssItem item = channel.getItem(getSelectedIndex() - 1);

    // mark item as read
    channel.markSeen(item);
    try {
      channel.save(true);
    } catch (Exception e) {
      talnolorContext.getTalnolorApp().showFragment(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("SYNC_CAP_RMS_ERR"), this, 1));
      networkAccess = null;
      return;
    }

    // construct content
    String msg = "";
    if (item != null) {
      // HTML body: bold title, two breaks, the description, and a link anchor only when the link
      // is non-empty.
      msg = "<b>" + item.getTitle() + "</b><br><br>" + item.getDescription();
      if (item.getLink() != null && item.getLink().length() > 0)
        msg += " <br><br><a href=\"" + item.getLink() + "\">" + Texts.getText("RSS_OPEN_LINK") + "</a>";
    }
    MessageDialog dialog = new MessageDialog(talnolorContext, Texts.getText("CAP_INFO"), msg, item.getPage(), this, 0);
    talnolorContext.getTalnolorApp().showFragment(dialog);
  }

  @Override
  public void onShowContent() {
    // The selection is captured before the rebuild and restored only while it is still in range,
    // since a refresh can shorten the list.
    int sel = getSelectedIndex();
    updateCurrentLayout();
    super.onShowContent();
    if (sel < getTabCount())
      selectTab(sel);
  }

  @Override
  public void onToggle(boolean isSubscribed, int index) {
    // cancel if not confirmed
    if (!isSubscribed) {
      // A declined confirmation keeps the user on this screen.
      talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
      return;
    }

    // The channel is unsubscribed and cleared, and a failed save is ignored before returning to
    // the parent list.
    channel.setSubscribed(false);
    channel.clear(false);
    try {
      channel.save(true);
    } catch (Exception e) {
      // ignore
    }

    // back to the channel list
    talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen, this, 9);
  }

  @Override
  public void onPageChanged(int pageIndex) {
    // Page 0 stays on this channel and page 1 returns to the parent screen; any other index does
    // nothing.
    switch (pageIndex) {
      case 0:
        talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
        break;
      case 1:
        talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen, returnScreen, 9);
        break;
    }
  }
}
