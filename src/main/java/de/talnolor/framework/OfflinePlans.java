/*
 * Manages offline timetable plans for the native "talnolor" library, with all state in static
 * fields shared by every caller. initialize loads the library, copies bundled plans out of the app
 * assets and rejoins split files, chooses a plan directory and enables the kernel through the
 * de.talnolor.handle wrappers. checkOfflineRequest decides whether a ConnectionRequest can be
 * answered offline. prepareQuery writes its start, target, via points, product bitmask and filters
 * into the shared kernel profile or alert objects, and runQuery, waitForOfflineData and
 * waitForHandle then run the query or wait for its results. Lookups convert kernel stops back into
 * Location2, and updateFirstPart and updateSecondPart swap plan directories on external storage
 * around a restart, using the marker files "starttest" and "finish".
 */
package de.talnolor.framework;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import de.talnolor.android.JNICallback;
import de.talnolor.android.TalnolorConverter;
import de.talnolor.main.Location2;
import de.talnolor.main.StopCache;
import de.talnolor.main.ConnectionRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Every member is static, so all callers share one kernel state, one plan directory and one route
 * session.
 */
public class OfflinePlans
{
    /**
     * Set to true only after Settings.isEnabledFor succeeds in initialize, and never reset here.
     * checkOfflineRequest, getOfflineStatusText, getStoredLocation and updateSecondPart branch on
     * it.
     */
    public static boolean    kernelLoaded   = false;

    /**
     * Chosen by selectPlanDir. It stays null when neither candidate directory holds a planb or
     * pooldir entry, and then initialize stops before any kernel setup.
     */
    private static String    planDir        = null;

    private static String    pendingPath     = "";
    private static String    pendingLabel    = "";
    private static String    pendingSuffix   = "";
    /**
     * Holds -2 before a successful initialize and -1 once the kernel is enabled but not yet
     * measured. After that it holds the byte length of the planb file, and File.length gives 0
     * when that file is missing. It is shown only in the plan B status text.
     */
    private static long      planbLength     = -2;

    /**
     * Created on the first runQuery and reused afterwards. Each later query releases the previous
     * session's results before connecting again.
     */
    private static de.talnolor.handle.LegRef routeSession = null;

    /**
     * Set as soon as the library is loaded and the context is registered, even if enabling the
     * kernel fails later. Once it is set, updateFirstPart returns 2 instead of moving directories.
     */
    private static boolean talnolorLoaded=false;

    /*
     * registers the JNI callback, copies included plans from assets if necessary and initializes the kernel
     */
    public static synchronized boolean initialize(AppContext con)
    {
        // Only the first successful call does the full setup. Later calls only reset the kernel
        // level for the current language.
        if (!kernelLoaded)
        {
            // The native library has to be loaded before any de.talnolor.handle call below.
            System.loadLibrary("talnolor");
            JNICallback.setActivity(con);
            talnolorLoaded=true;
            // Copying comes before selectPlanDir so that on a first start the freshly copied
            // included plans can qualify as the fallback directory.
            copyIncludedPlans(con);
            selectPlanDir(con);
            // Without a usable plan directory this returns false, and the next call tries again
            // from the start. The library and the callback are not loaded or registered twice
            // because talnolorLoaded is already set, although the library load itself is repeated.
            if (planDir == null || !new File(planDir).exists()) return kernelLoaded;

            // The chosen directory and mode 2 are handed to Settings before isEnabledFor is asked
            // below.
            de.talnolor.handle.Settings.hasKey(planDir);
            de.talnolor.handle.Settings.applyMode(2);

            // isEnabledFor receives the language index and the plan B flag. If it refuses,
            // kernelLoaded stays false and the revision is logged, so the next call repeats the
            // whole block.
            boolean isb = con.getController().isPlanB();
            if (!de.talnolor.handle.Settings.isEnabledFor(getLanguageIndex(), isb))
            {
                Log.e("TalnolorCore", "Error initializing Kernel: " + de.talnolor.handle.Settings.getRevision());
            }
            else
            {
                kernelLoaded = true;
                // -1 marks "enabled but not measured" and is kept if reading the length throws.
                planbLength = -1;
                de.talnolor.handle.GlobalSettings.clearAll();
                try
                {
                    planbLength = new File(planDir, "planb").length();
                } catch (Exception e)
                {

                }
            }
        }
        else
        {
            // Only the language level changes on this path; no plans are reloaded or copied.
            de.talnolor.handle.Settings.resetLevel(getLanguageIndex());
        }
        return kernelLoaded;
    }

    /**
     * The external directory named by the OFFLINE_PLAN_DIR config key is preferred over the
     * included copy. If neither qualifies, planDir keeps its previous value, which is null at
     * first start.
     */
    private static void selectPlanDir(AppContext context) {
        if (isPlanDir(getOfflinePlanDir(context))) {
            planDir = getOfflinePlanDir(context);
        }
        else if(isPlanDir(getIncludedPlanDir(context))){
            planDir = getIncludedPlanDir(context);
        }
    }

    /**
     * A path qualifies when it is a directory containing a planb or a pooldir entry. A null path,
     * meaning the config key is absent, never qualifies.
     */
    private static boolean isPlanDir(String dir) {
        if (dir == null)
            return false;
        File path = new File(dir);
        if (path.isDirectory() &&
            ((new File(path.getAbsolutePath() + File.separator + "planb").exists())
                ||
                (new File(path.getAbsolutePath() + File.separator + "pooldir").exists()))) {
            return true;
        }
        return false;
    }

    /**
     * Copies only when the target directory does not exist yet, so an existing directory is never
     * refreshed. deleteIncludedPlans removes it so the next run copies again. It returns false
     * after logging an IOException.
     */
    private static boolean copyIncludedPlans(AppContext context)
    {
        String targetDir = getIncludedPlanDir(context);
        try
        {
            if (!new File(targetDir).exists()) // kreiere planDir nur, wenn noch
            // nicht vorhanden
            {
                new File(targetDir).mkdirs();
                // Read folder from assets
                copyAssetDir(context,"included-plan",targetDir);
                // Joining runs after the full copy because split parts such as "planb.001" and
                // "planb.002" arrive from the assets as separate files.
                joinSplitFiles(targetDir);
            }
        } catch (IOException e)
        {
            Log.e("TalnolorCore", "copyPlansFromAssets: " + Log.getStackTraceString(e));
            return false;
        }

        return true;
    }

    /**
     * Walks the asset tree recursively. An entry whose list has children is treated as a
     * directory; any other entry is streamed into a file of the same name. targetDir must end with
     * a separator because child paths are built by plain concatenation.
     */
    private static void copyAssetDir(AppContext context, String assetDir, String targetDir) throws IOException {
        AssetManager assets = context.getContext()
            .getAssets();
        String[] entries;
        entries = assets.list(assetDir);
        for (int i = 0; i < entries.length; i++) {
            final String childAssetDir = assetDir + File.separator + entries[i];
            // With targetDir ".../included-plan/" and entry "planb", this gives
            // ".../included-plan/planb".
            final String targetDirChild = targetDir + entries[i];
            String[] childEntries = assets.list(childAssetDir);
            if (childEntries != null && childEntries.length > 0) {
                new File(targetDirChild).mkdirs();
                // The separator is appended so the recursive call can keep concatenating child
                // names.
                copyAssetDir(context, childAssetDir, (targetDirChild.endsWith(File.separator) ? targetDirChild : targetDirChild + File.separator));
            }
            else {
                new File(targetDirChild).createNewFile();
                InputStream in = assets.open(childAssetDir);
                OutputStream out = new FileOutputStream(targetDirChild);

                // Copies in 64 KB chunks until read returns -1.
                byte[] buf = new byte[65535];
                int len = 0;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                out.flush();
                out.close();
                in.close();
            }

        }
    }

    /**
     * For each name ending in ".001", for example "planb.001", it writes "planb" by appending
     * every "planb.<digits>" part in sorted order, deleting each part after it is appended.
     * Sorting is lexical, so parts need equal-width numbers: ".010" sorts after ".009".
     * Subdirectories are handled recursively.
     */
    private static void joinSplitFiles(String targetDir) throws IOException {
        byte[] buf=new byte[65535];
        int len;
        File dir=new File(targetDir);
        if (dir.isDirectory())
        {
            // The listing is taken once. The joined file written during the loop is not visited,
            // and later parts such as "planb.002" are skipped because they neither end in ".001"
            // nor exist as directories anymore.
            String fileList[] = dir.list();
            String tmp;
            for (int i = 0; i < fileList.length; i++)
            {
                tmp=fileList[i];
                if (tmp.endsWith(".001"))
                {
                    // The base name is everything before the first ".001" occurrence.
                    String filename = tmp.substring(0, tmp.indexOf(".001"));
                    FileOutputStream out = new FileOutputStream(targetDir + filename);
                    // Matches the base name followed by a dot and digits, as in "planb.001" or
                    // "planb.002".
                    Pattern p = Pattern.compile(filename + "[.][0-9]+");
                    String listP[] = dir.list(new PatternFilenameFilter(p));
                    Arrays.sort(listP);
                    for (int j = 0; j < listP.length; j++)
                    {
                        FileInputStream in = new FileInputStream(targetDir + listP[j]);
                        while ((len = in.read(buf)) > 0)
                        {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                        in.close();
                        new File(targetDir + listP[j]).delete();
                    }
                    out.close();
                }
                else if(new File(targetDir+tmp).isDirectory())
                {
                    // The separator is added because joinSplitFiles, too, builds paths by
                    // concatenation.
                    joinSplitFiles(targetDir+tmp + File.separator);
                }
            }
        }
    }

    /**
     * Lies inside the app's private files directory and ends with a separator, as copyAssetDir and
     * joinSplitFiles require.
     */
    private static String getIncludedPlanDir(AppContext context)
    {
        return context.getContext().getFilesDir() + File.separator + "included-plan" + File.separator;
    }

    /**
     * Returns the external storage root plus the configured relative name. It returns null when
     * the key is absent, which makes isPlanDir false and makes both update methods return 0.
     */
    private static String getOfflinePlanDir(AppContext context)
    {
        if (!context.getController().hasKey("OFFLINE_PLAN_DIR")) return null;

        return Environment.getExternalStorageDirectory() + File.separator + context.getController().getConfig("OFFLINE_PLAN_DIR") + File.separator;
    }

    /**
     * The staging directory from which updateFirstPart installs new plan data.
     */
    private static String getOfflinePlanDirNew(AppContext context)
    {
        if (!context.getController().hasKey("OFFLINE_PLAN_DIR_NEW")) return null;

        return Environment.getExternalStorageDirectory() + File.separator + context.getController().getConfig("OFFLINE_PLAN_DIR_NEW") + File.separator;
    }

    /**
     * The backup directory that holds the previous plan data while a new one is being tested.
     */
    private static String getOfflinePlanDirOld(AppContext context)
    {
        if (!context.getController().hasKey("OFFLINE_PLAN_DIR_OLD")) return null;

        return Environment.getExternalStorageDirectory() + File.separator + context.getController().getConfig("OFFLINE_PLAN_DIR_OLD") + File.separator;
    }

    /**
     * Returns false if any part of the included copy could not be removed.
     */
    public static boolean deleteIncludedPlans(AppContext context)
    {
        return deleteRecursive(new File(getIncludedPlanDir(context)));
    }

    /**
     * Deletes depth-first and stops at the first failure, leaving the rest in place. The result is
     * the final File.delete, which is false for a path that does not exist.
     */
    private static boolean deleteRecursive(File dir)
    {
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Maps the two-letter code from the text CNF_LANG_KEY2 to the kernel's language index. For
     * example "nb" gives 12, and an unknown or missing code falls back to 0, the same index as
     * "de". The map is rebuilt on every call.
     */
    public static int getLanguageIndex()
    {
        HashMap<String,Integer> m=new HashMap<String,Integer>();
        m.put("de",0);
        m.put("en",1);
        m.put("fr",2);
        m.put("it",3);
        m.put("da",4);
        m.put("pl",5);
        m.put("nl",6);
        m.put("es",7);
        m.put("hu",8);
        m.put("sv",9);
        m.put("tr",10);
        m.put("ga",11);
        // Norsk
        m.put("nb",12);

        String key=Texts.getText("CNF_LANG_KEY2");
        if (m.containsKey(key))
        {
            return m.get(key);
        }

        return 0;
    }

    /**
     * Returns true only when the kernel is loaded, the request is not forced online, plan B is
     * off, the type is 0, 1 or 2, and the needed locations resolve to kernel stops.
     */
    public static boolean checkOfflineRequest(AppContext c, ConnectionRequest sp)
    {
        if (!kernelLoaded || sp.isForceOnline()) return false;

        // Refuses when more via slots are configured than Filter2.getMask(2) allows and the first
        // slot past that limit is filled. For example, with viaCount 3 and a mask of 2, a via at
        // index 2 makes the request online-only.
        if ((de.talnolor.main.ConnectionOptionsScreen.viaCount > de.talnolor.handle.Filter2.getMask(2)
            && sp.getViaLocation(de.talnolor.handle.Filter2.getMask(2)) != null) || c.getController().isPlanB()) return false;

        if (sp.getType() != 0 && sp.getType() != 1
            && sp.getType() != 2) return false;

        boolean ok = false;

        Location2 mainstart = sp.getStart();
        Location2 mainend = sp.getTarget();

        // resolve unknown locations if necessary
        if (mainstart.getType() == 0)
        {
            mainstart = StopCache.getStation(c, mainstart.getName());
        }
        if (mainend.getType() == 0)
        {
            mainend = StopCache.getStation(c, mainend.getName());
        }

        // Type 0 needs both start and target to be stops (type 1), type 1 needs only the start,
        // and type 2 also accepts an empty start.
        if (sp.getType() == 0)
        {
            // all statuses must be stop
            if (!(mainstart!=null && mainend!=null && mainstart.getType() == 1 && mainend.getType() == 1)) return false;
        }
        else if (sp.getType() == 1){
            if (!(mainstart!=null && mainstart.getType() == 1)) return false;
        }
        else
        {
            // An empty start for type 2 is accepted before any kernel match is tried.
            if (mainstart == null || mainstart.getName().equals("")) return true;
            if (mainstart.getType() != 1) return false;
        }

        boolean startok = false;
        boolean endok = false;
        boolean viaOK = true;

        // test, if location objects can be imported
        de.talnolor.handle.Stop imp;
        // matchToLocation serves only as an existence test here; a null result means the kernel
        // has no such stop, and the handle is closed straight away.
        imp = TalnolorConverter.matchToLocation(mainstart);
        if (imp != null)
        {
            startok = true;
            imp.close();
        }

        if (sp.getType() == 0)
        {
            // check  endpoint for routes
            imp = TalnolorConverter.matchToLocation(mainend);
            if (imp != null)
            {
                endok = true;
                imp.close();
            }
        }
        else
        {
            // Types 1 and 2 have no target to check; type 2 only gets here with a stop as its
            // start.
            endok = sp.getType() == 1 || sp.getType() == 2;
        }

        // The stop-over is the first via for type 0 and the first possible destination for type 1.
        if (sp.getType() == 0 || sp.getType() == 1) {
            Location2 mainStopOver = null;
            if (sp.getType() == 0)
                mainStopOver = sp.getViaLocation(0);
            else if (sp.getType() == 1)
                mainStopOver = sp.getPossibleDestinations() != null && sp.getPossibleDestinations().length > 0 ? sp.getPossibleDestinations()[0] : null;

            if (mainStopOver != null) {
                Location2 resolvedStopOver = mainStopOver;
                if (mainStopOver.getType() == 0) {
                    resolvedStopOver = StopCache.getStation(c, mainStopOver.getName());
                }

                // If StopCache cannot resolve it, a prefix search by name decides instead, and it
                // fails when there is no hit or the first hit has no name.
                if (resolvedStopOver == null) {
                    // Versuch über Namen zu suchen.
                    Location2 byName = new Location2(mainStopOver.getName());
                    byName.setType(1);
                    Vector<Location2> stops = lookupLocations(byName, 1, true);
                    if (stops.size() < 1 || stops.firstElement().getName() == null) viaOK = false;

                } else if (resolvedStopOver.getType() == 1) {
                    // A matched stop must also report isOpen to count.
                    imp = TalnolorConverter.matchToLocation(resolvedStopOver);
                    if (imp != null) {
                        viaOK = imp.isOpen();
                        imp.close();
                    } else {
                        viaOK = false;
                    }
                } else
                    return false;
            }
        }

        if (startok && endok && viaOK)
        {
            ok = true;
        }
        return ok;
    }

    /**
     * Runs prepareQuery, then only for type 0 requests. Without a start list and with non-default
     * settings, it reads the revision and returns false. Without a start list, or in debug mode,
     * it waits and returns true. Otherwise it returns false.
     */
    public static boolean waitForOfflineData(ConnectionRequest sp) {
        boolean ret = false;
        if (prepareQuery(sp)) {
            if (sp.getType() == 0) {
                if (sp.getStarts() == null && !de.talnolor.handle.Settings.isDefault()) {
                    de.talnolor.handle.Settings.getRevision();
                } else if (sp.getStarts() == null || de.talnolor.handle.Settings.isDebug()) {
                    // The wait deadline is 5000 ms from now.
                    long endTime = System.currentTimeMillis();
                    endTime += 5000;
                    // Polls with an empty body until the kernel reports 3 status entries, the
                    // deadline passes or compatibility is lost. The result is true whichever
                    // condition ends the loop.
                    while (de.talnolor.handle.Settings.getPreferences().getAmount() < 3
                            && endTime > System.currentTimeMillis()
                            && de.talnolor.handle.Settings.isCompatible(sp.usePrimaryPlan())) {
                    }
                    ret = true;
                }
            }
        }
        return ret;
    }

    public static de.talnolor.handle.Fare getKernelStatus()
    {
        return de.talnolor.handle.Settings.getPreferences();
    }

    /**
     * prepareQuery always returns true for type 1, so this reports GlobalSettings.isReady for type
     * 1 requests and false for any other type.
     */
    public static boolean isSecondaryOfflineReady(ConnectionRequest sp)
    {
        if (prepareQuery(sp) && sp.getType() == 1)
        return de.talnolor.handle.GlobalSettings.isReady();
        else return false;
    }

    public static de.talnolor.handle.Profile getDataHandle()
    {
        return de.talnolor.handle.GlobalSettings.getProfiles();
    }

    /**
     * Returns the result of routeSession.connects. Missing products, journey filter or start or
     * target options are replaced by empty kernel objects, and every temporary handle is closed
     * after the call.
     */
    public static boolean runQuery(ConnectionRequest sp)
    {
        if (routeSession != null)
        {
            routeSession.release();
        }
        else {
            routeSession = new de.talnolor.handle.LegRef();
        }

        de.talnolor.handle.Stop start;
        start = TalnolorConverter.matchToLocation(sp.getStart());
        // An unmatched start becomes an empty Stop so that connects always gets an object.
        if (start == null)
        {
            start = new de.talnolor.handle.Stop();
        }

        de.talnolor.handle.Station v;
        if (sp.getProducts() != null)
        {
            v = TalnolorConverter.toProductFilter(sp.getProducts());
        }
        else
            v = new de.talnolor.handle.Station();
        de.talnolor.handle.Platform attributes;
        if (sp.getJourneyFilter() != null)
        {
            attributes = TalnolorConverter.toAttributeFilter(sp.getJourneyFilter());
        }
        else
            attributes = new de.talnolor.handle.Platform();
        de.talnolor.handle.Location2 vm;
        if (sp.getStartOptions() != null)
        {
            vm = TalnolorConverter.encodeString(sp.getStartOptions());
        }
        else
            vm = new de.talnolor.handle.Location2();
        de.talnolor.handle.Location2 am;
        if (sp.getTargetOptions() != null)
        {
            am = TalnolorConverter.encodeString(sp.getTargetOptions());
        }
        else
            am = new de.talnolor.handle.Location2();
        // The target is passed by its encoded name rather than matched to a stop like the start.
        // The false flag and 1000 are passed unchanged.
        boolean res = routeSession.connects(TalnolorConverter.encodeString(sp.getTarget().getName()), start, v, attributes, vm, am, false,
                1000);
        if (start!= null) start.close();
        v.close();
        attributes.close();
        vm.close();
        am.close();
        return res;
    }

    public static de.talnolor.handle.LegRef getRouteSession()
    {
        return routeSession;
    }

    /**
     * For type 1 it configures the global alerts and returns true. For type 0 it rebuilds the
     * shared profile and returns false when a filter is rejected. Other types return true without
     * any setup. The temporary journey filter is removed only on the type 0 path that reaches the
     * end.
     */
    public static boolean prepareQuery(ConnectionRequest sp)
    {
        sp.setOfflineFailed(false); // ermittelt, ob Anfrage im Offlinemodus zum Fehler geführt hat.

        boolean ret = false;

        boolean deleteJourneyFilter=false;

        // wenn kein JourneyFilter gesetzt ist
        if (sp.getJourneyFilter() == null && sp.getType()!=2)
        {
            deleteJourneyFilter=true;
            sp.setJourneyFilter(new de.talnolor.main.JourneyFilter());
        }

        if (sp.getType() == 1){
            de.talnolor.handle.Alert plb=de.talnolor.handle.GlobalSettings.getAlerts();
            de.talnolor.handle.Stop imp = TalnolorConverter.matchToLocation(sp.getStart());

            // The start is added even when matchToLocation returned null.
            plb.addStop(imp);
            if (imp!=null) imp.close();
            // With a first possible destination the alerts run silent; without one, silent is off.
            if (sp.getPossibleDestinations() != null && sp.getPossibleDestinations().length > 0)
            {
                imp = TalnolorConverter.matchToLocation(sp.getPossibleDestinations()[0]);
                plb.hasStop(imp);
                if (imp!=null) imp.close();
                plb.setSilent(true);
            }
            else {
                plb.setSilent(false);
            }

            plb.setVibrate(sp.usePrimaryPlan());

            // The default mask is used as the highest index, inclusive, so each loop below runs
            // types + 1 times.
            int types=de.talnolor.handle.Filter2.getDefaultMask();

            String bm=sp.getProducts();
            for (int i=0;i<=types;i++)
                plb.setRepeat(i, false);
            if (bm == null || "".equals(bm))
            {
              for (int i=0;i<=types;i++)
                plb.setRepeat(i, true);
            }
            else
            {
                // Each character switches one index. For example, "101" sets indices 0 and 2 and
                // leaves 1 off, while indices past the string's length stay off from the loop
                // above.
                for (int i=0;i<bm.length();i++)
                    plb.setRepeat(i, bm.charAt(i) == '1');
            }

            plb.setActive(true);

            de.talnolor.handle.Platform p=TalnolorConverter.toAttributeFilter(sp.getJourneyFilter());
            de.talnolor.handle.Station e=TalnolorConverter.toProductFilter(sp.getJourneyFilter());
            // 1439 is passed unchanged.
            plb.schedule(e, p, 1439);

            de.talnolor.handle.StopRef time;
            // Uses the request time if one is set, otherwise a default StopRef.
            if (sp.getRequestTime() != null)
                time = new de.talnolor.handle.StopRef(TalnolorConverter.toKernelTime(sp.getRequestTime()));
            else time = new de.talnolor.handle.StopRef();
            plb.attach(time, e, p);
            // time, e and p are released only after attach has used them.
            time.release();
            e.close();
            p.close();

            return true;
        } else if (sp.getType() == 0) {

            // The shared profile is cleared first so settings from an earlier query do not carry
            // over.
            de.talnolor.handle.Filter2 navigation = de.talnolor.handle.Settings.getProfile();

            navigation.clear();

            // Products go in first, then the target as endpoint 1 and the vias in order, stopping
            // at the first empty via slot, and the start last.
            applyBitmask(sp.getProducts());
            setEndpoint(1, sp.getTarget());
            for (int i = 0; i < de.talnolor.main.ConnectionOptionsScreen.viaCount
                    && sp.getViaLocation(i) != null; i++) {
                setIntermediate(sp.getViaLocation(i), i);
            }

            // A start list goes through setVia into ranges of slot 0; otherwise the single start
            // becomes endpoint 0.
            if(sp.getStarts()!=null) applyLocations(sp.getStarts());
            else setEndpoint(0, sp
                    .getStart());

            // Sets denies for index 0 and for each filled via below Filter2.getMask(2).
            if (sp.exportStationServices()) {
                // export station services
                navigation.denies(0, 3, true);

                for (int i = 0; i < de.talnolor.main.ConnectionOptionsScreen.viaCount
                        && i < de.talnolor.handle.Filter2.getMask(2)
                        && sp.getViaLocation(i) != null; i++) {
                    navigation.denies(i + 1, 3, true);
                }
            }

            de.talnolor.handle.Station from = TalnolorConverter.toProductFilter(sp.getJourneyFilter());
            boolean ok = navigation.matchesVehicle(from);
            from.close();
            // A rejected vehicle or platform filter marks the request as an offline failure before
            // returning false.
            if (ok) {
                de.talnolor.handle.Platform fp = TalnolorConverter.toAttributeFilter(sp.getJourneyFilter());
                ok = navigation.matchesPlatform(fp);
                fp.close();
            } else {
                sp.setOfflineFailed(true);
                return ret;
            }

            if (ok) {
                // set maximum travel time
                int maxtt = sp.getMaxTravelTime();
                if (maxtt > 0) {
                    ok = navigation.accepts(maxtt);

                }
            } else {
                sp.setOfflineFailed(true);
                return ret;
            }

            // A rejected travel time or change time returns false without setting the
            // offline-failure flag.
            if (ok) {
                if (sp.useMinimumChangeTime())
                {
                    ok = navigation.excludes(0);
                }
            } else {
                return ret;
            }

            if (ok) {
                // Passes 0 for the primary plan and 1 otherwise.
                navigation.includes(sp.usePrimaryPlan() ? 0 : 1);
            }
            else {
                return ret;
            }

            if (deleteJourneyFilter)
            {
                sp.setJourneyFilter((de.talnolor.main.JourneyFilter)null); // alle JourneyFilter löschen, um diese nicht in spätere Anfragen zu überführen
            }
        }

        // Types other than 0 and 1 also arrive here and count as prepared.
        return true;
    }

    /**
     * Caps the count at Filter2.getMask(0). For example, with 5 locations and a mask of 3, only
     * the first three become vias.
     */
    private static void applyLocations(Location2[] locs)
    {
        if (locs!=null)
        {
            int max=Math.min(locs.length,de.talnolor.handle.Filter2.getMask(0));
            for (int i=0;i<max;i++)
                setVia(locs[i],i);
        }
    }

    /**
     * An empty or null bitmask allows indices 0 through the default mask. Otherwise the count is
     * capped at the string's last index: with a mask of 9 and "1101", only indices 0 to 3 are
     * written and index 2 is denied.
     */
    private static void applyBitmask(String bm)
    {
        int count=de.talnolor.handle.Filter2.getDefaultMask();

        de.talnolor.handle.Filter2 navigation = de.talnolor.handle.Settings.getProfile();

        if (bm == null || bm.equals(""))
        {
            for (int i=0;i<=count;i++)
                navigation.allows(0, i, true);
        }
        else
        {
            count = Math.min(count, bm.length() - 1);
            for (int i = 0; i <= count; i++)
                navigation.allows(0, i, bm.charAt(i) == '1');
        }
    }

    /**
     * Called with 0 for the start and 1 for the target. A null or non-stop location resets that
     * endpoint with matchesPair(type, 0).
     */
    private static void setEndpoint(int type, Location2 sp)
    {
        de.talnolor.handle.Filter2 navigation = de.talnolor.handle.Settings.getProfile();

        if (sp != null && sp.getType()==1)
        {
            de.talnolor.handle.Stop end = TalnolorConverter.matchToLocation(sp);
            navigation.matches(type, end);
            if (end!=null)end.close();
        }
        else
        {
            navigation.matchesPair(type, 0);
        }
    }

    /**
     * The value passed with the stop is its stay duration plus Filter2.getStopMask for the matched
     * stop. A null or non-stop location resets pair 0 of slot 0, whatever the index.
     */
    private static void setVia(Location2 sp,int index)
    {
        de.talnolor.handle.Filter2 navigation = de.talnolor.handle.Settings.getProfile();

        if (sp != null && sp.getType()==1)
        {
            de.talnolor.handle.Stop via = TalnolorConverter.matchToLocation(sp);
            int second=sp.getStayDuration()+de.talnolor.handle.Filter2.getStopMask(via);
            navigation.matchesRange(0, via, second,index);
            if (via!=null)via.close();
        }
        else
        {
            navigation.matchesPair(0, 0);
        }
    }

    /**
     * Stops at indexes at or beyond Filter2.getMask(2) are ignored. A null or non-stop location
     * resets every pair of slot 0, from the mask value down to 0.
     */
    private static void setIntermediate(Location2 sp,int index)
    {
        de.talnolor.handle.Filter2 navigation= de.talnolor.handle.Settings.getProfile();

        int count=de.talnolor.handle.Filter2.getMask(2);
        if (sp != null && sp.getType()==1)
        {
            if (index<count)
            {
                de.talnolor.handle.Stop end = TalnolorConverter.matchToLocation(sp);
                navigation.matchesWithin(2, end, index);
                if (end!=null)end.close();
            }
        }
        else
        {
            for (int i=count;i>=0;i--)
                navigation.matchesPair(0, i);
        }
    }

    /**
     * Waits on the route handle with plan type 1.
     */
    public static de.talnolor.handle.Fare getRouteHandle()
    {
        return waitForHandle(1);
    }

    /**
     * Waits on the primary handle with plan type 0.
     */
    public static de.talnolor.handle.Fare getPrimaryHandle()
    {
        return waitForHandle(0);
    }

    /**
     * While the kernel is compatible with the requested plan, it records the current status count
     * and busy-waits up to 5 s for 3 more entries. For example, starting at 4 it waits until 7.
     * The preferences are returned in every case.
     */
    private static de.talnolor.handle.Fare waitForHandle(int plantype)
    {

        if (de.talnolor.handle.Settings.isCompatible(plantype == 0))
        {
            int s=de.talnolor.handle.Settings.getPreferences().getAmount();
            long endTime = System.currentTimeMillis();
            endTime += 5000;
            while (de.talnolor.handle.Settings.getPreferences().getAmount() - s < 3 // wait for 3 more status entries, at most 5 seconds
                && endTime > System.currentTimeMillis()
                && de.talnolor.handle.Settings.isCompatible(plantype == 0))
            {
                // NOP
            }
        }

        return de.talnolor.handle.Settings.getPreferences();
    }

    /**
     * Prefix matching is the default.
     */
    public static Vector<Location2> lookupLocations(Location2 input, int type)
    {
        return lookupLocations(input, type, true);
    }

    public static Vector<Location2> lookupLocations(Location2 input, int type, boolean prefix)
    {
       return lookupLocationsLimited(input, type, prefix, -1);
    }

    /**
     * Synchronized because the search state in Query is global. Query types map 2 to 1 and 7 to 2,
     * and everything else to 0. A numeric id, when set, is searched instead of the name.
     */
    public synchronized static Vector<Location2> lookupLocationsLimited(
            Location2 input, int type, boolean prefix, int maxResults)
    {
        Vector<Location2> result=new Vector<Location2>();

        de.talnolor.handle.Location2 search=null;

        int fuzzyType=0;
        switch (type)
        {
            case 2:
                fuzzyType=1;
                break;
            case 7:
                fuzzyType=2;
                break;
            default:
                fuzzyType=0;
        }

        if (input.getNumericId()!=0)
        {
            search = TalnolorConverter.encodeString(String.valueOf(input.getNumericId()));
        }
        else
        {
            search = TalnolorConverter.encodeString(input.getName());
        }

        // Without prefix mode only accepts runs. With prefix mode matches runs first, and accepts
        // runs only if matches fails.
        if (!prefix || !de.talnolor.handle.Query.matches(search, fuzzyType)) de.talnolor.handle.Query.accepts(search, fuzzyType);
        search.close();

        int total;
        // -1 means the default limit of 30.
        if (maxResults == -1) total = 30;
        else total = maxResults;

        // The limit is further capped at the kernel's hit count. For example, maxResults 10 with 4
        // hits gives 4.
        total = (int)Math.min(de.talnolor.handle.Query.getTotal(), total);

        for (int i=0;i<total;i++)
        {
            de.talnolor.handle.Stop imp = de.talnolor.handle.Query.getStopById(i);
            result.add(TalnolorConverter.locationToMatch(imp));

            imp.close();
        }

        return result;
    }

    /**
     * Returns an empty string when no offline data is available, and only the bold header when the
     * kernel is not loaded. Version handles are closed here only when they are not appended.
     */
    public static String getOfflineStatusText(AppContext context)
    {
        StringBuilder sb=new StringBuilder();
        if (context.getController().isOfflineDataAvailable())
        {
            sb.append("<b>"+Texts.getText("CORE_OFFLINE_DATA")+"</b>\n");
            if (kernelLoaded)
            {
                de.talnolor.handle.Location2 pool = de.talnolor.handle.Settings.getDefaultLocation();
                if (pool.isValid() && !pool.isEmpty())
                    sb.append(Texts.getText("CORE_VERSION_KERNEL")+":\nV").append(TalnolorConverter.decodeString(pool));
                else
                    pool.close();

                // planDir can still be null here and then prints as "null".
                sb.append("\n\n").append(Texts.getText("CORE_PLAN_DIR") + ":\n").append(de.talnolor.framework.OfflinePlans.planDir).append("\n");
                if (context.getController().isPlanB())
                {
                    // Prints -2 or -1 when the length was never measured.
                    sb.append("planb: " + getPlanbLength());
                }
                else
                {
                    // pool
                    for (int i = 0; i < de.talnolor.handle.Settings.getVersion(); i++)
                    {
                        sb.append("\n");

                        pool = de.talnolor
                                .handle.Settings
                                .getLocationAt(0, i);
                        if (pool.isValid() && !pool.isEmpty())
                            sb.append(Texts.getText("CORE_VERSION_POOLS") + ":\n")
                                    .append(TalnolorConverter.decodeString(pool))
                                    .append("\n");
                        else
                            pool.close();

                        pool = de.talnolor.handle.Settings.getLocationAt(
                                1, i);
                        if (pool.isValid() && !pool.isEmpty())
                            sb.append(Texts.getText("CORE_VERSION_SCHEDULE_DURATION")).append(":\n")
                                    .append(TalnolorConverter.decodeString(pool))
                                    .append("\n");
                        else
                            pool.close();

                        de.talnolor.handle.Location2 poolFrom = de.talnolor.handle.Settings.getLocationAt(
                                2, i);
                        de.talnolor.handle.Location2 poolTo = de.talnolor.handle.Settings.getLocationAt(
                                3, i);
                        // The release range is printed only when both ends are valid and
                        // non-empty.
                        if (poolFrom.isValid() && !poolFrom.isEmpty() && poolTo.isValid()
                                && !poolTo.isEmpty())
                            sb.append(Texts.getText("CORE_VERSION_DATA_RELEASE")).append(":\n")
                                    .append(TalnolorConverter.decodeString(poolFrom))
                                    .append(" - ")
                                    .append(TalnolorConverter.decodeString(poolTo))
                                    .append("\n");
                        else
                        {
                            poolFrom.close();
                            poolTo.close();
                        }

                    }
                }
            }
        }
        return sb.toString();
    }

    private static long getPlanbLength()
    {
        return planbLength;
    }

    /**
     * Returns null when the kernel is not loaded or no open stop has this id. The name parameter
     * is not used.
     */
    public static Location2 getStoredLocation(int id, String name)
    {
        Location2 locObj=null;
        if (kernelLoaded)
        {
            de.talnolor.handle.Stop kernelObj=new de.talnolor.handle.Stop(id);

            if (kernelObj.isOpen())
                locObj=TalnolorConverter.locationToMatch(kernelObj);
            kernelObj.close();
        }

        return locObj;
    }

    public static boolean isLoaded()
    {
        return kernelLoaded;
    }

    /**
     * The range check receives the origin coordinates and 30000 unchanged. At most 50 stops are
     * returned, each with its mode stored as its index. Session.reset runs even when the origin is
     * out of range.
     */
    public static Vector findNearbyStops(Location2 location)
    {
        Vector v=new Vector();
        if (de.talnolor.handle.Session.isInRange(location.getOriginX(),location.getOriginY(),30000))
            for (int i = 0; i < de.talnolor.handle.Session.getCount() && i<50; i++)
            {
                de.talnolor.handle.Stop imp = de.talnolor.handle.Session.getStopAt(i);
                Location2 loc=TalnolorConverter.locationToMatch(imp);
                loc.setIndex(de.talnolor.handle.Session.getModeFor(i));
                imp.close();
                v.addElement(loc);
            }
        de.talnolor.handle.Session.reset();
        return v;
    }

    /**
     * Returns 0 when nothing is pending, the work finished or a directory key is missing, 1 when a
     * file operation fails, and 2 when the library is already loaded. It has to run before
     * initialize in the process for any move to happen. A leftover starttest in the current
     * directory means an installed update was never confirmed by updateSecondPart.
     */
    public static int updateFirstPart(AppContext context)
    {
        String planbDir=getOfflinePlanDir(context);
        String newDir=getOfflinePlanDirNew(context);
        String oldDir=getOfflinePlanDirOld(context);
        if (planbDir==null || newDir==null || oldDir==null)
        {
            return 0;
        }

        Log.i("update", "---update first part begin");

        // problem can occur on different stages
        Log.i("update", "checking for problem");
        if(new File(planbDir,"starttest").exists())
        {
            Log.i("update", "starttest found");

            // Directories are never moved once the native library has been loaded in this process.
            if(talnolorLoaded)
            {
                Log.i("update", "talnolor loaded, restart");
                onRestartRequested();
                return 2;
            }

            Log.i("update", "rollback");

            // Rollback: the unconfirmed data returns to newDir, or is deleted if newDir already
            // holds something, and the backup in oldDir becomes current again.
            if (new File(newDir).exists())
            {
                Log.i("update", newDir + " exists, delete plandata dir " + planbDir);

                if (!deleteRecursive(new File(planbDir)))
                {
                    Log.i("update", "fail!!!!!");
                    return 1;
                }
            }
            else
            {
                Log.i("update", "move " + planbDir + " to " + newDir);
                if (!new File(planbDir).renameTo(new File(newDir)))
                {
                    Log.i("update", "fail!!!!!");
                    return 1;
                }
            }

            Log.i("update", "check for old plandata");
            if (new File(oldDir).exists())
            {
                Log.i("update", "move " + oldDir + " to " + planbDir);
                if (!new File(oldDir).renameTo(new File(planbDir)))
                {
                    Log.i("update", "fail!!!!!");
                    return 1;
                }
            }
        }

        // check for finished update
        Log.i("update", "checking for updates");
        // After a rollback, newDir still contains starttest, so the same update is not installed
        // again.
        if(new File(newDir,"finish").exists() && !new File(newDir,"starttest").exists())
        {
            Log.i("update", "new update found");

            if (talnolorLoaded)
            {
                Log.i("update", "talnolor loaded, restart");
                onRestartRequested();
                return 2;
            }
            Log.i("update", "install update");

            // Install order: the previous backup is deleted, the current data moves to oldDir, the
            // new data moves in, and the starttest marker is created last.
            if (new File(oldDir).exists())
            {
                Log.i("update", "old dir found, delete");
                if (!deleteRecursive(new File(oldDir)))
                {
                    Log.i("update", "fail!!!!!");
                    return 1;
                }
            }

            if (new File(planbDir).exists())
            {
                Log.i("update", "move " + planbDir + " to " + oldDir);
                if (!new File(planbDir).renameTo(new File(oldDir)))
                {
                    Log.i("update", "fail!!!!!");
                    return 1;
                }
            }

            Log.i("update", "move " + newDir + " to " + planbDir);
            if (!new File(newDir).renameTo(new File(planbDir)))
            {
                Log.i("update", "fail!!!!!");
                return 1;
            }

            try {
                Log.i("update", "createfile starttest");
                // createNewFile returns false if starttest already exists, which counts as a
                // failure.
                if(!new File(planbDir,"starttest").createNewFile())
                {
                    Log.i("update","fail!!!!!");
                    return 1;
                }
            } catch (Exception e) {
                Log.i("update", "Exception "+e.getMessage());
                return 1;
            }
        }

        Log.i("update", "---update first part end");

        return 0;
    }

    private static void onRestartRequested() {
    }

    /**
     * Runs after initialize. If starttest is present and the kernel is loaded, the new data is
     * accepted: the marker and the backup are deleted. If starttest is present but the kernel is
     * not loaded, it returns 2, so the next updateFirstPart rolls back. Without starttest, an
     * unloaded kernel gives 3. It returns 1 on a failed deletion and 0 otherwise, including when a
     * directory key is missing.
     */
    public static int updateSecondPart(AppContext context) {
        String planbDir = getOfflinePlanDir(context);
        String oldDir = getOfflinePlanDirOld(context);
        if (planbDir == null || oldDir == null) {
            return 0;
        }

        Log.i("update", "---update second part begin");

        Log.i("update", "checking for starttest");
        if (new File(planbDir, "starttest").exists()) {
            Log.i("update", "starttest found");

            if (!kernelLoaded) {
                Log.i("update", "talnolor not initialized, trigger restart");
                return 2;
            } else {
                Log.i("update", "talnolor is running, cleanup");
                if (!new File(planbDir, "starttest").delete()) {
                    Log.i("update", "fail!!!!!");
                    return 1;
                }
                if (new File(oldDir).exists() && !deleteRecursive(new File(oldDir))) {
                    Log.i("update", "fail!!!!!");
                    return 1;
                }
            }
        }
        else { //starttest not found
            if (!kernelLoaded) {
                Log.i("update", "talnolor not initialized");
                return 3;
            }
        }

        Log.i("update", "---update second part end");
        return 0;
    }
}
