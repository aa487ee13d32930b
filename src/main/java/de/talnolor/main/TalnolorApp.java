/*
 * Runs the app's startup sequence and its pause and release hooks. getRootMenu checks the
 * configured data version and wipes cached stores when data or app versions change. It refreshes
 * online downloads at most once per 720 minutes, loads texts, imports plan data, updates offline
 * plans and starts background loaders. It then waits until about two seconds have passed and
 * returns one StartupResult that collects the messages raised on the way. The "firststart"
 * RecordStoreCache is the shared state, holding data version, app version, download time and
 * stamp.
 */
package de.talnolor.main;

import de.talnolor.android.livemap.TrainProvider;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.BasePage;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.ConfigDownloader;
import de.talnolor.framework.GpsLocationTracker;
import de.talnolor.framework.TalnolorBaseApp;
import de.talnolor.framework.LagePlanDownloader;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.NetworkMapLoader;
import de.talnolor.framework.OfflinePlans;
import de.talnolor.framework.ProgressHelper;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.Texts;

public class TalnolorApp extends TalnolorBaseApp {

  /**
   * Returns the concrete app to code that only holds the base type.
   */
  @Override
  public TalnolorApp getTalnolorApp()
  {
    return this;
  }


  @Override
  public void saveState()
  {
    // Closes any open progress dialog before location updates are stopped.
    AppHelper.cancelProgressDialog();
    GpsLocationTracker.getInstance(this).stop();
  }


  @Override
  public void releaseResources()
  {
    GpsLocationTracker.stopFor(this);
    BasePage.createControlBar();
    trimStacksBeforeMap();
    
    // Uses the same config test that getRootMenu uses to start tracking.
    if (getController().hasKey("WEBBUG_USE_GA") && getController().getConfig("WEBBUG_USE_GA").equals("1"))
      ProgressHelper.stopTracking();
  }

  @Override
  public StartupResult getRootMenu()
  {
    // Taken first, so the two-second minimum display time counts all of startup.
    long startTime = System.currentTimeMillis();
    // Code 0 marks "no message yet"; each later step replaces the result while its code is 0 and
    // appends to it otherwise.
    StartupResult result = new StartupResult("", "", 0);
    if (getController().hasKey("WEBBUG_USE_GA") && getController().getConfig("WEBBUG_USE_GA").equals("1"))
      ProgressHelper.startTracking(this);

    String dataVersion = getController().getConfig("DATA_VERSION");
    // Without DATA_VERSION no other startup step runs and the error with code 3 is returned.
    if (dataVersion == null)
    {
      result = new StartupResult("ERROR", "Startup Error 306 (DATA_VERSION)", 3);
    }
    else
    {

      // Version "4" skips this check. For any other value, all stores are deleted when the stored
      // version is missing or differs, e.g. stored "3" and configured "5".
      if (!dataVersion.equals("4"))
      {
        // clear all stored data when the data version has changed
        RecordStoreCache objCache = RecordStoreCache.getInstance(this, "firststart");
        if (objCache.getString("DATA_VERSION") == null || !objCache.getString("DATA_VERSION").equals(dataVersion))
        {
          RecordStoreCache.deleteAll(this);
        }
      }
      // Fetched again after a possible deleteAll, and the current version is stored so the next
      // start with the same version wipes nothing.
      RecordStoreCache objCache = RecordStoreCache.getInstance(this, "firststart");
      objCache.putString("DATA_VERSION", dataVersion);

      String version = objCache.getString("version");

      // On first run or an app update, removing "onlinedownloadtime" drops the last download time,
      // so the 720-minute check below starts a download at once.
      if (version == null || !version.equals(AppHelper.getAppVersion(this)))
      {

        RecordStoreCache.deleteStore(this, "i18n");
        objCache.remove("onlinedownloadtime");
        objCache.putString("version", AppHelper.getAppVersion(this));

        OfflinePlans.deleteIncludedPlans(this);
        ProgressHelper.sendWebBug(this, 0);
      }

      // check if lastdownload is 12h old, then download new
      int lastdownload;
      if (objCache.contains("onlinedownloadtime"))
      {
        // parseInt throws NumberFormatException on a non-numeric value; the value written below
        // comes from Integer.toString.
        lastdownload = Integer.parseInt(objCache.getString("onlinedownloadtime"));
      }
      else
      {
        lastdownload = 0;
      }
      // Minutes from TalnolorDateTime; with no stored time lastdownload is 0, so a download starts at
      // once. Example: stored 1000, now 1721 gives 1720 < 1721, so it downloads.
      int now = new TalnolorDateTime().getMinutes();
      // 12h = 720min
      if ((lastdownload + 720) < now)
      {
        // The time is stored before the downloads start, so the next attempt waits another 720
        // minutes whatever their outcome.
        objCache.putString("onlinedownloadtime", Integer.toString(now));
        ConfigDownloader.downloadBaseConfig(this, null);
        LagePlanDownloader.startDownload(this);
      }

      ListItem.loadFontSettings(this);
      // If texts fail to load, error code 3 is returned and every later step is skipped.
      if (!Texts.loadTexts(this))
      {
        result = new StartupResult("ERROR", "Can't load resources", 3);
      }
      else
      {
        // The flag is stored before the question is built, so it is asked only once. The result is
        // still code 0 here, so plain assignment loses nothing.
        if (!objCache.contains("addressaccess") && getController().askForContacts())
        {
          objCache.putString("addressaccess", "yes");
          result = new StartupResult(Texts.getText("SECURITY_ADDRESSACCESS"), Texts.getText("SECURITY_ADDRESSACCESS_ASK") + "\n"
              + Texts.getText("SECURITY_ADDRESSACCESS_HINT"), 6, new AppToggleListener(this),
              0);
        }

        LogUploader.startUploader(this);

        // logo
        sharedState = new CachedImage(this, "haf_logo");

        if (!objCache.contains("firststart"))
        {
          new StopCache(this);
        }

        FavoritesScreen.migrateStorage(this);

        String lcs = null;
        byte[] lcb = Texts.readResourceBytes(this, "/stamp");
        if (lcb != null)
        {
          lcs = TalnolorUtils.bytesToString(lcb);
        }
        String storedlcs = objCache.getString("stamp");
        // Plan data is re-imported only when a /stamp resource exists and differs from the stored
        // stamp, or none is stored.
        if (lcs != null && (storedlcs == null || !lcs.equals(storedlcs)))
        {
          objCache.putString("stamp", lcs);

          RelationList.importRelation(this, "/plandata");
          RelationList.importRelation(this, "/plandata1");
          // After /plandata and /plandata1, whose results are ignored, this tries /plandata2,
          // /plandata3 and so on until one import returns false. If /plandata4 fails, i stops at
          // 4.
          for (int i = 2; RelationList.importRelation(this, "/plandata" + i); i++)
            ;
        }

        boolean loaderdata = false;
        if (getController().useOfflineData())
        {
          // Result 1 adds a file error and continues, result 2 returns at once, and any other
          // value allows offline initialization.
          int r = OfflinePlans.updateFirstPart(this);
          if (r == 1)
          {
            StartupResult sr = new StartupResult(Texts.getText("CAP_ERROR"), "File error (1)", 2);
            if (result.getCode() == 0)
            {
              result = sr;
            }
            else
            {
              result.append(sr);
            }
          }
          else if (r == 2)
          {
            // This returns immediately, so messages collected so far, such as the contacts
            // question, are not in the returned result.
            return new StartupResult(Texts.getText("CAP_HINT"), Texts.getText("UPDATE_RESTART"), 4);
          }
          else
          {
            loaderdata = true;
          }

          if (loaderdata && !OfflinePlans.initialize(this))
          {
            // "1".equals tolerates a missing OFFLINE_ONLY. The hint has code 3 when it is "1" and
            // code 2 otherwise.
            StartupResult sr = new StartupResult(Texts.getText("CAP_HINT"), Texts.getText("CORE_PLAN_MISSING"),
                "1".equals(getController().getConfig("OFFLINE_ONLY")) ? 3 : 2);
            if (result.getCode() == 0)
            {
              result = sr;
            }
            else
            {
              result.append(sr);
            }
          }

          // Runs even after a first-part error. Here result 2 is appended rather than returned, 3
          // adds the ask-manager hint with code 5, and other values add nothing.
          r = OfflinePlans.updateSecondPart(this);
          if (r == 1)
          {
            StartupResult sr = new StartupResult(Texts.getText("CAP_ERROR"), "File error (2)", 2);
            if (result.getCode() == 0)
            {
              result = sr;
            }
            else
            {
              result.append(sr);
            }
          }
          else if (r == 2)
          {
            StartupResult sr = new StartupResult(Texts.getText("CAP_HINT"), Texts.getText("UPDATE_RESTART"), 4);
            if (result.getCode() == 0)
            {
              result = sr;
            }
            else
            {
              result.append(sr);
            }
          }
          else if (r == 3)
          {
            StartupResult sr = new StartupResult(Texts.getText("CAP_HINT"), Texts.getText("UPDATE_ASKMANAGER"), 5);
            if (result.getCode() == 0)
            {
              result = sr;
            }
            else
            {
              result.append(sr);
            }

          }
        }


        if (getController().isLivemapEnabled())
        {
          TrainProvider.getInstance(this).loadData("/haf_livemapstations.csv", "/haf_livemaprealgraph.csv");
        }

        // Start load network map
        NetworkMapLoader.startLoad(this);

        // keep the startup screen visible for at least two seconds
        try
        {
          // Sleeps for whatever remains of 2000 ms; Math.abs keeps a backwards clock from
          // lengthening the wait. If startup took 500 ms, delay is 1500 and the loop sleeps ten
          // times 150 ms. If it took 2500 ms, delay is 0. Integer division drops remainders, so
          // 1505 gives ten 150 ms sleeps.
          long delay = Math.max(0, 2000 - Math.abs(System.currentTimeMillis() - startTime));
          for (int ts = 0; ts < 10; ts++)
          {
            Thread.sleep(delay / 10l);
          }
        }
        catch (Exception e1)
        {
        }
        // Once texts have loaded, this hint with code 2 is always added last, after every other
        // message.
        StartupResult sr = new StartupResult(Texts.getText("CAP_HINT"), Texts.getText("ZRPV_DEACTIVATION"), 2);
        if (result.getCode() == 0)
        {
          result = sr;
        }
        else
        {
          result.append(sr);
        }
      }
    }
    // Except for the early restart return, every path ends here with the accumulated result.
    return result;
  }

}
