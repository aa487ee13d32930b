package de.talnolor.main;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.Command;
import de.talnolor.framework.ConfirmScreen;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.MessageDialog;
import de.talnolor.framework.WaitDialog;
import de.talnolor.framework.TabbedScreen;
import de.talnolor.framework.Texts;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Screen listing the available {@link de.talnolor.main.RssChannel RssChannels}. Supports subscribing and
 * unsubscribing channels and refreshing the channel list from the server.
 */
public final class NewsFeedController
  extends TabbedScreen implements ActionListener,
                                  ValueListener, PageListener, RequestHandler, FlagChangeListener, Runnable {

  /** The collection of channels. */
  private Vector channels = new Vector(); // of class RssChannel

  /** Is there something wrong with the data downloaded from the server? */
  private boolean parseFailed;

  /** The action to subscribe or unsubscribe from a channel. */
  private Command subscribeAction = new Command(Texts.getText("RSS_ABONNIEREN"), AppHelper.defaultIconSize, 2);
  private Command unsubscribeAction = new Command(Texts.getText("RSS_ABBESTELLEN"), AppHelper.defaultIconSize, 2);

  /**
   * The action to refresh the feed list.
   */
  private Command updateAction = new Command(Texts.getText("CMD_CR_UPDATE"), Command.DEFAULT_ICON, 2);

  /**
   * The access for communication with the server.
   */
  private WaitDialog feedAccess = null;

  /**
   * The screen to return to.
   */
  private TalnolorFragment returnScreen;

  /**
   * Flag that this is the very first time we are showing and we should
   * load the channel list immediately.
   */
  private boolean firstLoad = true;

  /**
   * Creates an instance of <b>NewsFeedController</b>.
   *
   * @param appContext  The context that the screen belongs to.
   * @param parent      The screen to return to.
   */
  public NewsFeedController(final AppContext appContext, TalnolorFragment parent) {
    super(appContext);

    AppHelper.applyIcon(updateAction, new CachedImage(talnolorContext, "haf_options", "REFRESH"));
    
    returnScreen = parent;

    // put together menu items
    addMenuItem(backCommand);
    addMenuItem(okCommand);
    addMenuItem(updateAction);
    addMenuItem(subscribeAction);
    addMenuItem(unsubscribeAction);
    setMenuListener(this);

    setSingleTab(new ListItem(talnolorContext, TalnolorApp.sharedState, Texts.getText("NEWS_FEED")));

    channels = RssChannel.listChannels(talnolorContext);

  }

  /**
   * Update the current layout to show the latest version of the channel list
   * and keep the selection if possible.
   */
  private void updateCurrentLayout() {
    // keep selection
    int sel = getSelectedIndex();
    // No selection (negative index) is treated as the first entry.
    if (sel < 0)
      sel = 0;

    // create entries
    Vector entries = new Vector();

    // first entry is the update action
    ListItem i = new ListItem(talnolorContext, Texts.getText("CMD_CR_UPDATE"), Texts.getText("RSS_UPDATE_CHANNELS_HELP"));
    i.setStyle("TA_NEXT");
    entries.addElement(i);

    for (int c = 0; c < channels.size(); ++c) {
      RssChannel channel = (RssChannel)channels.elementAt(c);
      ListItem item = channel.toListEntry();
      if (channels.size() == 1)
        item.setStyle("TA_LIST_BUTTON");
      else if (c == 0)
        item.setStyle("TA_LIST_TOP");
      else if (c == channels.size() - 1)
        item.setStyle("TA_LIST_LAST");
      else
        item.setStyle("TA_LIST_MEMBER");
      entries.addElement(item);
    }

    // copy to array and show
    ListItem[] items = new ListItem[entries.size()];
    entries.copyInto(items);
    showTabs(items);

    // restore selection
    if (sel < getTabCount())
      selectTab(sel);
  }

  /**
   * Respond to a user action.
   *
   * @param cmd     The action taken.
   * @param source  The screen the action came from.
   */
  @Override
  public void onCommand(final Command cmd, TalnolorFragment source) {
    if (cmd.equals(backCommand)) {
      talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen, this, 9);
    } else if (cmd.equals(subscribeAction)) {
      // the first entry is the update action
      if (getSelectedIndex() >= 1) {
        // Tab index minus one gives the channel index, because tab 0 is the update entry. The same
        // index is passed to the confirm screen, and onToggle receives it as channelIndex.
        RssChannel channel = (RssChannel)channels.elementAt(getSelectedIndex() - 1);
        if (!channel.isLocked() && !channel.isSubscribed()) {
          ConfirmScreen d = new ConfirmScreen(talnolorContext, this, Texts.getText("RSS_CHANNEL_SUBSCRIBE_FRAGE"), getSelectedIndex() - 1);
          talnolorContext.getTalnolorApp().showFragment(d);
        }
      }
    } else if (cmd.equals(unsubscribeAction)) {
      // the first entry is the update action
      if (getSelectedIndex() >= 1) {
        RssChannel channel = (RssChannel)channels.elementAt(getSelectedIndex() - 1);
        if (!channel.isLocked() && channel.isSubscribed()) {
          // Unsubscribing clears the stored content. A failed save is ignored, and the list is
          // still redrawn.
          channel.setSubscribed(false);
          channel.clear(false);
          try {
            channel.save(true);
          } catch (Exception e) {
            // ignore
          }
          updateCurrentLayout();
        }
      }
    } else if (cmd.equals(updateAction)) {
      // The value argument is ignored; any call starts a full list refresh.
      onValueChanged(0);
    } else if (cmd.equals(okCommand)) {
      if (getSelectedIndex() == 0) {
        onValueChanged(0);
      } else {
        RssChannel channel = (RssChannel)channels.elementAt(getSelectedIndex() - 1);
        if (channel.isSubscribed()) {
          talnolorContext.getTalnolorApp().navigateInCurrentStack(new NewsChannelScreen(talnolorContext, this, channel), this, 7);
        } else {
          // OK on an unsubscribed channel leads to the subscribe confirmation instead of opening
          // it.
          onCommand(subscribeAction, this);
        }
      }
    }
  }

  private void scheduleUpdate() {
    // start the update asynchronously
    Timer keepAliveTimer = new Timer();
    // A new timer is created for each call, with zero delay.
    keepAliveTimer.schedule(new DelayedTask(talnolorContext, this, 1), (long)0);
  }

  @Override
  public void onValueChanged(int value) {
    feedAccess = new WaitDialog(talnolorContext, Texts.getText("NEWS_FEED_INET_ACCESS"), this, this, 0);
    talnolorContext.getTalnolorApp().dispatchAction(feedAccess);
  }

  /**
   * The thread actually loading the newsfeed.
   */
  @Override
  public void run() {
    // first, get the channel list
    String url = talnolorContext.getController().getConfig("RSS_CHANNEL_LIST_URL");
    // Without a configured list URL, the current channel list is left untouched.
    if (url == null) {
      talnolorContext.getTalnolorApp().showFragment(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("RSS_ERR_RSS_LIST"), this, 0));
      return;
    }

    // request channel data
    TalnolorFragment errorDialog = null;
    try {
      // Parsing drives onBegin and request, which empty the channel list and refill it. On a
      // failed parse, the list is reloaded from storage below.
      new XmlStreamParser(this).parse(feedAccess.getConnection().fetch(ConfigResolver.applyLanguage(talnolorContext, url)));
      // Set when any channel lacks an id or a link; this is handled as a parse error.
      if (parseFailed)
        throw new Exception();
    } catch (TalnolorException e) {
      if (!feedAccess.isCancelled())
        talnolorContext.getTalnolorApp().showFragment(e.createErrorDialog(talnolorContext, this, 0));
      return;
    } catch (Exception e) {
      if (!feedAccess.isCancelled()) {
        channels = RssChannel.listChannels(talnolorContext);
        talnolorContext.getTalnolorApp().showFragment(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("RSS_ERR_RSS_LIST_PARSE"), this, 0));
      }
      return;
    }

    // then, for each channel, get the data
    int c = 0;
    // c advances only when a channel is kept. After removeElementAt, the next channel moves into
    // slot c, so the loop continues without incrementing.
    while (c < channels.size()) {

      // have we been asked to stop?
      if (feedAccess.isCancelled()) {
        // On cancel, the stored channel list replaces the partly processed one.
        channels = RssChannel.listChannels(talnolorContext);
        return;
      }

      RssChannel channel = (RssChannel)channels.elementAt(c);
      try {
        // Load failure is ignored, so channels not yet stored still go through refresh and save.
        channel.load(false);
      } catch (Exception e) {
        // ignore
      }
      // Order is the 1-based position in the server list, e.g. the third channel gets order 3.
      channel.setOrder(c + 1);

      // only locked or subscribed channels are updated
      if (channel.isLocked() || channel.isSubscribed()) {
        try {
          channel.refresh(feedAccess.getConnection());
        } catch (TalnolorException e) {
          // restore old version
          try {
            // After a server error, the previous stored version is reloaded. If that also fails,
            // the channel is dropped; the finally block still records the error.
            channel.load(true);
            channel.updateNewCount();
          } catch (Exception f) {
            // cannot be loaded
            channels.removeElementAt(c);
            continue;
          } finally {
            // show error
            e.setDetail(channel.getKey() + ": " + e.getDetail());
            errorDialog = e.createErrorDialog(talnolorContext, this, 0);
          }
          ++c;
          continue;
        } catch (OutOfMemoryError e) {
          // Out of memory aborts the whole loop, with no stale cleanup and no layout update.
          talnolorContext.getTalnolorApp().showFragment(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("ERR_HC_NOMEMORY"), this, 1));
          return;
        } catch (Exception e) {
          // cannot parse channel, but continue with other channels
          channels.removeElementAt(c);
          errorDialog = new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("RSS_ERR_RSS_PARSE") + ": " + channel.getKey(), this, 0);
          continue;
        }
      }

      try {
        channel.save(true);
        ++c;
      } catch (Exception e) {
        // A channel that cannot be saved is dropped from the list.
        channels.removeElementAt(c);
        errorDialog = new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("SYNC_CAP_RMS_ERR"), this, 0);
      }

    }

    // loop has ended, cleanup and display result
    RssChannel.removeStaleChannels(talnolorContext, channels);
    updateCurrentLayout();
    // errorDialog is overwritten per failure, so only the last error is shown.
    if (errorDialog != null)
      talnolorContext.getTalnolorApp().showFragment(errorDialog);
    else
      talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
  }

  @Override
  public void onShowContent() {
    super.onShowContent();

    updateCurrentLayout();

    // if we have no channels, might as well load them right away
    if ((channels.size() == 0) && firstLoad)
      scheduleUpdate();
    firstLoad = false;
  }

  // implementation of XML RequestHandler interface

  @Override
  public void onBegin() {
    channels.removeAllElements();
    parseFailed = false;
  }

  @Override
  public boolean request(String name, Hashtable parms, boolean isOpening, String content) {
    // Only newschannel elements create channels. Returning false in every case is part of the
    // handler contract.
    if (name == null || !name.equals("newschannel"))
      return false;

    // Channels missing an id or link are still added, but they set parseFailed.
    RssChannel channel = new RssChannel(talnolorContext, "", "", "");

    String key = (String)parms.get("id");
    if (key != null)
      channel.setKey(key);
    else
      parseFailed = true;

    String fixed = (String)parms.get("fixed");
    // Only the exact value "true" locks a channel; a missing attribute means unlocked.
    if (fixed != null)
      channel.setLocked(fixed.equals("true"));
    else
      channel.setLocked(false);

    String url = (String)parms.get("link");
    if (url != null)
      channel.setUrl(url);
    else
      parseFailed = true;

    String icon = (String)parms.get("icon");
    if (icon != null)
      channel.iconUrl = icon;

    channels.addElement(channel);

    return false;
  }

  @Override
  public void onEnd() {
    invalidateView();
  }

  @Override
  public void onToggle(boolean isSubscribed, int channelIndex) {
    // get back to top level
    talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);

    if (isSubscribed) {
      // channelIndex is the channel index from the subscribe confirmation. If saving fails, the
      // channel is removed from the list and no update is scheduled.
      RssChannel channel = (RssChannel)channels.elementAt(channelIndex);
      channel.setSubscribed(true);
      try {
        channel.save(true);
      } catch (Exception e) {
        channels.removeElementAt(channelIndex);
        talnolorContext.getTalnolorApp().showFragment(new MessageDialog(talnolorContext, Texts.getText("CAP_ERROR"), Texts.getText("SYNC_CAP_RMS_ERR"), this, 0));
        return;
      }

      scheduleUpdate();
    }
  }

  @Override
  public void onPageChanged(int pageIndex) {
    // Page 0 stays on this screen; page 1 returns to the parent screen.
    switch (pageIndex) {
      case 0:
        talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
        break;
      case 1:
        talnolorContext.getTalnolorApp().navigateInCurrentStack(returnScreen, this, 9);
        break;
    }
  }

}
