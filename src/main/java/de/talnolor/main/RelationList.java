/*
 * Stores, finds and lists received binary plan data for start/destination stop pairs. Each plan
 * lives in its own record store and is indexed in the "relationlist" cache by a key made of the
 * start name, the destination name and two numeric fields. The static methods save, look up,
 * export, prune and delete these entries, and they keep a static start/destination index and a
 * change timestamp in step with that cache. The screen instance lists the entries either sorted by
 * last use or grouped by start or destination stop. Slow jobs run on a worker thread picked
 * through taskMode, which must be set before each thread starts; favorites are bit flags in a
 * separate "relationtypes" cache.
 */
package de.talnolor.main;

import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.ListItem;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.ConfirmScreen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The screen is its own menu listener, confirm-dialog receiver (onToggle), page listener and
 * worker Runnable. Every background job reads the instance fields taskMode and selectedRelation,
 * which are set just before the Thread is started.
 */
public class RelationList extends de.talnolor.framework.InputScreen implements de.talnolor.framework.ActionListener, PageListener, FlagChangeListener, Runnable {
    /**
     * Maps a joined "start,destination" key to a Vector of the full relation keys for that pair.
     * rebuildIndex builds it lazily and replaces it after every save or delete; clearIndex sets it
     * to null, so the next lookup rebuilds it from the cache.
     */
    private static Hashtable relationIndex = null;
    /**
     * Wall-clock millis of the last change to relations, type flags or sort order in this process.
     * It starts at 1, so it is non-zero before any change.
     */
    private static long lastModified = 1;

    /**
     * Sorted rows as last built by reloadList. It is null until the first load, which is how
     * onShowContent knows to load only once; filterList filters this array.
     */
    private ListItem[] items = null;
    /**
     * Selects the job that run() performs; it holds one of the mode constants below.
     */
    private int taskMode;
    /**
     * True while the list is being built or rebuilt; onCommand drops list commands until
     * reloadList clears it.
     */
    private boolean loading = true;
    /**
     * Relation key captured for a pending delete or info job; run() clears it after use.
     */
    private String selectedRelation = null;
    /**
     * The three delete modes also serve as ConfirmScreen request codes, which onToggle copies into
     * taskMode. Being final with constant initializers, they are compile-time constants and can be
     * used as case labels.
     */
    private final int modeDeleteRelation = 1;
    private final int modeDeleteAll = 2;
    private final int modeDeleteOutOfDate = 3;
    private final int modeReload = 4;
    private final int modeInfo = 5;
    private final int modeUpdateCurrent = 6;
    private final int modeUpdateNext = 7;
    /**
     * Screen that back navigation returns to. cmdAssume replaces it with a fresh
     * ConnectionRequestScreen, so that openConnection fills that screen instead of starting a
     * search directly.
     */
    private de.talnolor.framework.TalnolorFragment parentState = null;

    private de.talnolor.framework.Command cmdAssume;
    private de.talnolor.framework.Command cmdInfo;
    private de.talnolor.framework.Command cmdTime;
    private de.talnolor.framework.Command cmdStart;
    private de.talnolor.framework.Command cmdDest;
    private de.talnolor.framework.Command cmdCrUpdate;
    private de.talnolor.framework.Command cmdCrUpdateAll;
    private de.talnolor.framework.Command cmdDelete;
    private de.talnolor.framework.Command cmdDeleteOutOfDate;
    private de.talnolor.framework.Command cmdDeleteAll;
    /**
     * 0 means sorted by last use, 1 grouped by start stop, 2 grouped by destination stop. It is
     * read from "relsettings" once, at construction.
     */
    private int sortOrder;
    /**
     * Non-null only while the bulk-update choice dialog is open. onCommand uses it to tell that
     * dialog's commands apart and clears it after a choice.
     */
    private de.talnolor.android.dialog.ListDialog updateAllDialog;

    /**
     * Builds the menu and a waiting placeholder; the rows are loaded later, in onShowContent. A
     * changed sort order only takes effect in a new instance, which is why the sort commands
     * construct a fresh RelationList.
     */
    public RelationList(de.talnolor.framework.AppContext context, de.talnolor.framework.TalnolorFragment state) {
        super(context);
        cmdAssume = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_ASSUME"), AppHelper.defaultIconSize, 2);
        cmdInfo = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_INFO"), AppHelper.defaultIconSize, 3);
        cmdTime = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_TIME"), de.talnolor.framework.Command.NO_ICON, 4);
        cmdStart = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_START"), de.talnolor.framework.Command.NO_ICON, 5);
        cmdDest = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_DEST"), de.talnolor.framework.Command.NO_ICON, 6);
        cmdCrUpdate = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_CR_UPDATE"), AppHelper.defaultIconSize, 7);
        cmdCrUpdateAll = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_CR_UPDATEALL"), de.talnolor.framework.Command.NO_ICON, 7);
        cmdDelete = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_DELETE"), AppHelper.defaultIconSize, 8);
        cmdDeleteOutOfDate = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_DELETEOUTOFDATE"), de.talnolor.framework.Command.NO_ICON, 9);
        cmdDeleteAll = new de.talnolor.framework.Command(de.talnolor.framework.Texts.getText("CMD_DELETEALL"), de.talnolor.framework.Command.NO_ICON, 10);
        parentState = state;
        sortOrder = readSortOrder(talnolorContext);
        addMenuItem(backCommand);
        addMenuItem(okCommand);
        addMenuItem(cmdAssume);
        addMenuItem(cmdCrUpdate);
        addMenuItem(cmdCrUpdateAll);
        addMenuItem(cmdDelete);
        addMenuItem(cmdDeleteOutOfDate);
        addMenuItem(cmdDeleteAll);
        addMenuItem(cmdInfo);
        setMenuListener(this);
        showTab(new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("AW_MOMENT")));
        // The grouped orders get an inline text input; its changes arrive as changeCommand and
        // drive filterList.
        if (sortOrder != 0) {
            inlineInput = true;
        }
        ListItem it = new ListItem(talnolorContext, TalnolorApp.sharedState, de.talnolor.framework.Texts.getText("RL_REL"));
        it.setExpandText(true);
        it.setDescriptions(new String[]{"B"});
        setSingleTab(it);
    }

    @Override
    public void onShowContent() {
        super.onShowContent();
        // Loads only on the first showing; later showings reuse items until a job reloads them.
        if (items == null) {
            taskMode = modeReload;
            new Thread(this).start();
        }
    }

    @Override
    public void onCommand(de.talnolor.framework.Command command, de.talnolor.framework.TalnolorFragment sender) {
        // Commands from the bulk-update dialog are handled first. Its back command returns to this
        // list without starting anything.
        if (sender == updateAllDialog) {
            if (command == backCommand) {
                talnolorContext.getTalnolorApp().navigateInCurrentStack(this, null, 9);
                updateAllDialog = null;
            } else if (command == de.talnolor.android.dialog.ListDialog.SELECT_COMMAND) {
                // Index 0 ("next") selects modeUpdateNext, which passes true to startMultiSearch; any
                // other choice runs modeUpdateCurrent.
                if (updateAllDialog.getSelectedIndex() == 0) {
                    taskMode = modeUpdateNext;
                } else {
                    taskMode = modeUpdateCurrent;
                }
                new Thread(this).start();
                updateAllDialog = null;
            }
        } else if (command == backCommand) {
            // Back always leaves to whatever parentState currently holds.
            talnolorContext.getTalnolorApp().navigateInCurrentStack(parentState, null, 9);
        } else if (command == changeCommand && sortOrder != 0) {
            filterList(updateCurrentLayout());
        } else if (command == cmdDeleteOutOfDate) {
            talnolorContext.getTalnolorApp().dispatchAction(new ConfirmScreen(talnolorContext, this, de.talnolor.framework.Texts.getText("RL_ASK_DELETEOUTOFDATE"), modeDeleteOutOfDate));
        } else if (command == cmdDeleteAll) {
            talnolorContext.getTalnolorApp().dispatchAction(new ConfirmScreen(talnolorContext, this, de.talnolor.framework.Texts.getText("RL_ASK_DELETEALL"), modeDeleteAll));
        } else if (command == cmdTime) {
            // Stores the new order and replaces this screen with a new instance, whose constructor
            // reads the stored order.
            saveSortOrder(talnolorContext, 0);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(new RelationList(talnolorContext, parentState), parentState, 7);
        } else if (command == cmdStart) {
            saveSortOrder(talnolorContext, 1);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(new RelationList(talnolorContext, parentState), parentState, 7);
        } else if (command == cmdDest) {
            saveSortOrder(talnolorContext, 2);
            talnolorContext.getTalnolorApp().navigateInCurrentStack(new RelationList(talnolorContext, parentState), parentState, 7);
        } else if (command == focusCommand || command == submitCommand || command == changeCommand) {
        } else if (loading) {
        } else {
            ListItem tab = getCurrentTab();
            // A null tab means no relation rows are shown.
            if (tab == null) {
                talnolorContext.getTalnolorApp().dispatchAction(new de.talnolor.framework.MessageDialog(talnolorContext, de.talnolor.framework.Texts.getText("CAP_ERROR"), de.talnolor.framework.Texts.getText("RL_NOREL"), this, 2));
                return;
            }

            // A group header row carries no relation key, so the command goes to the row after it,
            // which is the first entry of that group.
            if (tab.getSelection() == null) {
                tab = getTab(getSelectedIndex() + 1);
            }

            // okCommand opens the relation in the existing parentState. cmdAssume does nothing for
            // favorites; otherwise it first swaps parentState for a new ConnectionRequestScreen.
            if (command == cmdAssume || command == okCommand) {
                if (command == cmdAssume) {
                    if (isFavorite(talnolorContext, tab.getSelection())) {
                        return;
                    }
                    parentState = new ConnectionRequestScreen(talnolorContext);
                }
                openConnection(tab.getSelection());
            } else if (command == cmdCrUpdate) {
                showConnection(talnolorContext, tab.getSelection(), this);
            } else if (command == cmdCrUpdateAll) {
                // Offers two choices with index 0 preselected; the dialog branch at the top of
                // this method maps index 0 to modeUpdateNext.
                updateAllDialog = new de.talnolor.android.dialog.ListDialog(talnolorContext, de.talnolor.framework.Texts.getText("CMD_CR_UPDATEALL"), 3);
                updateAllDialog.addMenuItem(backCommand);
                updateAllDialog.addItem(de.talnolor.framework.Texts.getText("RL_UPDALL_NEXT"), null);
                updateAllDialog.addItem(de.talnolor.framework.Texts.getText("RL_UPDALL_CURRENT"), null);
                updateAllDialog.setMenuListener((de.talnolor.framework.ActionListener) this);
                updateAllDialog.setSelected(0, true);
                talnolorContext.getTalnolorApp().dispatchAction(updateAllDialog);
            } else if (command == cmdDelete) {
                // The key is kept so run() can delete it after the user confirms. The prompt shows
                // the start and destination taken from the first two key fields.
                selectedRelation = tab.getSelection();
                String[] fields = de.talnolor.main.TalnolorUtils.split(tab.getSelection());
                talnolorContext.getTalnolorApp().dispatchAction(new ConfirmScreen(talnolorContext , this, de.talnolor.framework.Texts.getText("RL_ASK_DELETE1") + fields[0] + " -> " + fields[1] + de.talnolor.framework.Texts.getText("RL_ASK_DELETE2"), modeDeleteRelation));
            } else if (command == cmdInfo) {
                // A placeholder dialog appears at once, and the worker thread then shows the real
                // info dialog.
                taskMode = modeInfo;
                selectedRelation = tab.getSelection();
                de.talnolor.android.dialog.SectionDialog dlg = new de.talnolor.android.dialog.SectionDialog(talnolorContext, de.talnolor.framework.Texts.getText("RL_REL"));
                dlg.addTextField(de.talnolor.framework.Texts.getText("AW_MOMENT"));
                talnolorContext.getTalnolorApp().navigateInCurrentStack(dlg, null, 7);
                new Thread(this).start();
            }
        }
    }

    /**
     * Builds the display rows from every key in "relationlist". In the grouped orders, favorites
     * are first collected on their own and then placed: for destination grouping they are appended
     * after all other groups, and for start grouping they go inside their start group. It ends by
     * showing the rows and clearing loading.
     */
    private void reloadList() {
        Enumeration keys;
        String currentKey;
        Vector result = new Vector();
        Vector highlighted = new Vector();
        RecordStoreCache cache = RecordStoreCache.getInstance(talnolorContext, "relationlist");
        // Only the grouped orders separate favorites; in order 0 favorites are sorted among the
        // other rows.
        boolean moveFavorites = sortOrder == 2 || sortOrder == 1;
        keys = cache.keys();
        while (keys.hasMoreElements()) {
            currentKey = (String) keys.nextElement();
            if (moveFavorites && isFavorite(talnolorContext, currentKey)) {
                addRelation(highlighted, currentKey);
            } else {
                addRelation(result, currentKey);
            }
        }
        // highlighted is itself sorted and has its own group headers, so inserting its rows in
        // this order keeps the favorites ordered.
        for (int i = 0; i < highlighted.size(); i++) {
            ListItem moved = (ListItem) highlighted.elementAt(i);
            if (sortOrder == 2) {
                result.addElement(moved);
            } else if (sortOrder == 1) {
                // Scans from the end for the last row of the same start group, so the favorite
                // lands after that group's existing entries. A favorite's header row is dropped
                // when the group already exists (break without insert). If no such group exists,
                // index ends at -1 and the row, headers included, goes to its sorted position.
                int index = result.size() - 1;

                while (index >= 0) {
                    ListItem ti = (ListItem) result.elementAt(index);
                    if (moved.getDefaultText().equals(ti.getDefaultText())) {
                        if (moved.getSelection() == null || (moved.getSelection() != null && moved.getSelection().equals("no select"))) {
                            break;
                        }
                        result.insertElementAt(moved, index + 1);
                        break;
                    } else {
                        index--;
                    }
                }

                if (index < 0) {
                    insertSorted(result, moved);
                }
            }
        }

        items = new ListItem[result.size()];
        result.copyInto(items);
        // Grouped orders do not call showTabs here; their rows are shown through filterList in
        // response to changeCommand.
        if (sortOrder == 0) {
            showTabs(items);
        } else {
            setText("");
        }
        showTab(new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("LIST_INIT")));
        loading = false;
        invalidateView();
    }

    /**
     * Builds one row for a relation key and inserts it at its sorted position. In the grouped
     * orders, a header row for the group is created first when no row yet has the group name as
     * default text. Titles: order 1 shows "-> destination | target", order 2 shows "<- start |
     * target", and order 0 shows the start as title with the destination in the subtitle;
     * favorites lose the arrow. The target is value field 1.
     */
    private void addRelation(Vector list, String relationKey) {
        ListItem li;
        String[] fields = de.talnolor.main.TalnolorUtils.split(relationKey);
        // The group is the start name for order 1 and the destination name otherwise; only orders
        // 1 and 2 use it.
        String groupTitle = sortOrder == 1 ? fields[0] : fields[1];
        if (sortOrder == 1 || sortOrder == 2) {
            int index = 0;
            // Header and entry rows of a group share its name as default text, so a match on any
            // of them means the group already exists.
            while (index < list.size() && !((ListItem) list.elementAt(index)).getDefaultText().equals(groupTitle)) {
                index++;
            }
            if (index == list.size()) {
                ListItem header = new ListItem(talnolorContext, groupTitle);
                header.setDefaultText(groupTitle);
                insertSorted(list, header);
            }
        }
        String title;
        String description;
        if (sortOrder == 1) {
            title = (isFavorite(talnolorContext, relationKey) ? " " : " -> ") + fields[1] + " | " + getRelationTarget(talnolorContext, relationKey);
            li = new ListItem(talnolorContext, title);
            li.setDescriptions(new String[] {"  "});
            li.setDefaultText(groupTitle);
        } else if (sortOrder == 2) {
            title = " <- " + fields[0] + " | " + getRelationTarget(talnolorContext, relationKey);
            li = new ListItem(talnolorContext, title);
            li.setDescriptions(new String[] {"  "});
            li.setDefaultText(groupTitle);
        } else {
            title = fields[0];
            li = new ListItem(talnolorContext, title);
            description = (isFavorite(talnolorContext, relationKey) ? "" : " -> ") + fields[1] + " | " + getRelationTarget(talnolorContext, relationKey);
            li.setSubtitle(description);
        }
        // The full key as selection is what commands, sorting and filtering rely on; header rows
        // keep none.
        li.setSelection(relationKey);
        insertSorted(list, li);
    }

    /**
     * Binary search for the first position where isBefore(element, item) is true, relying on
     * earlier inserts having kept the list split into a false run followed by a true run. Example
     * in order 0 with last-use values [300, 200, 100] and new value 250: center 1 gives 200<250,
     * true, so b=1; center 0 gives 300<250, false, so a=1; the result is [300, 250, 200, 100]. An
     * equal value goes after the existing equal rows.
     */
    private void insertSorted(Vector list, ListItem item) {
        int a = 0;
        int b = list.size();

        while (a != b) {
            int center = (a + b) / 2;
            if (isBefore((ListItem) list.elementAt(center), item)) {
                b = center;
            } else {
                a = center + 1;
            }
        }

        list.insertElementAt(item, a);
    }

    /**
     * Returns true when second belongs before first. Order 0 compares last-use millis (value field
     * 2), so newer rows come first. The grouped orders compare group names ignoring case, then,
     * within one group, the key's title part (destination for order 1, start for order 2). Header
     * rows have no key and get an empty title, so each header sorts ahead of its entries.
     */
    private boolean isBefore(ListItem first, ListItem second) {
        if (sortOrder != 1 && sortOrder != 2) {
            long vFirst = Long.parseLong(getRelationField(talnolorContext, first.getSelection(), 2));
            long vSecond = Long.parseLong(getRelationField(talnolorContext, second.getSelection(), 2));
            return vFirst < vSecond;
        } else {
            String vFirstKey = first.getSelection();
            String vFirstGroup = first.getDefaultText();
            String vFirstTitle = "";
            if (vFirstKey != null && !vFirstKey.equals("no select")) {
                String[] fields = de.talnolor.main.TalnolorUtils.split(vFirstKey);
                vFirstTitle = sortOrder == 1 ? fields[1] : fields[0];
            }
            String vSecondKey = second.getSelection();
            String vSecondGroup = second.getDefaultText();
            String vSecondTitle = "";
            if (vSecondKey != null && !vSecondKey.equals("no select")) {
                String[] fields = de.talnolor.main.TalnolorUtils.split(vSecondKey);
                vSecondTitle = sortOrder == 1 ? fields[1] : fields[0];
            }

            // Example: existing group "B" against new group "A" returns true, so "A" goes first.
            // Within one group, existing title "Y" against new title "X" also returns true, so "X"
            // precedes "Y".
            if (TalnolorUtils.compareIgnoreCase(vFirstGroup, vSecondGroup) <= 0) {
                if (vFirstGroup.equals(vSecondGroup)) {
                    return TalnolorUtils.compareIgnoreCase(vFirstTitle, vSecondTitle) > 0;
                }
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Stores received plan bytes as a relation. The key holds the start and destination names plus
     * the plan's parameter and section counts; an entry with the same key is deleted first, so
     * saving again replaces it. The bytes go into a new record store named "R" plus a running
     * counter, followed by an empty second record. The stored value joins the store name, an empty
     * target, the current millis as last use, and the request hash key.
     */
    public static void saveReceivedRelation(de.talnolor.framework.AppContext context, Location2 from, Location2 to, byte[] data) throws Exception {
        RecordStoreCache relations = RecordStoreCache.getInstance(context, "relationlist");
        TalnolorBinaryData plan = new TalnolorBinaryData(data);
        String key = buildKey(from, to, plan.getParamCount(), plan.getSectionCount());
        de.talnolor.android.recordstore.RecordStore store;
        if (relations.contains(key)) {
            deleteRelation(context, key);
        }

        RecordStoreCache settings = RecordStoreCache.getInstance(context, "relsettings");
        // Example: with no stored "lastIndex" the store is R1, and a stored "5" gives R6. The
        // counter is saved only after the store has been written.
        int lastIndex = 1;
        if (settings.getString("lastIndex") != null) {
            lastIndex += Integer.parseInt(settings.getString("lastIndex"));
        }
        String recordKey = "R" + lastIndex;
        store = de.talnolor.android.recordstore.RecordStore.openStore(context, recordKey, true);
        store.addRecord(data, 0, data.length);
        byte[] emptyBytes = new byte[0];
        store.addRecord(emptyBytes, 0, emptyBytes.length);
        store.closeStore();
        String[] info = new String[4];
        info[0] = recordKey;
        info[1] = "";
        info[2] = String.valueOf(new TalnolorDateTime().getMillis());
        ConnectionRequest creq;
        // Extended plans build the request with only the destination name, other plans with the
        // full destination. Both paths run syncSettings before the hash is taken.
        if (plan.isExtended()) {
            creq = new ConnectionRequest(from, to.getName(), null);
            creq.setPersistent(false);
            ChannelDataHolder.syncSettings(creq, plan);
            info[3] = creq.getHashKey(context);
        } else {
            creq = new ConnectionRequest(from, to, null);
            creq.setPersistent(false);
            ChannelDataHolder.syncSettings(creq, plan);
            info[3] = creq.getHashKey(context);
        }
        // Type 99 marks a favorite destination, the same marker openConnection creates. The key
        // and the start stop name both get the favorite flag.
        if (to != null && to.getType() == 99) {
            markFavorite(context, key);
            if (from != null) {
                markFavorite(context, from.getName());
            }
        }
        relations.putString(key, TalnolorUtils.join(info));
        settings.putString("lastIndex", String.valueOf(lastIndex));
        lastModified = System.currentTimeMillis();
        // The index is rebuilt only after the value is written, so it includes the new key;
        // pruning follows.
        rebuildIndex(context);
        pruneOldest(context);
    }

    /**
     * Deletes at most one relation per call: the non-favorite whose last-use millis is smallest
     * and earlier than now. It runs only when the relation count exceeds MAX_REL plus the number
     * of favorites; a missing or non-numeric MAX_REL skips pruning. Example: MAX_REL 10 with 2
     * favorites gives a limit of 12, so 13 relations lead to one deletion.
     */
    private static void pruneOldest(de.talnolor.framework.AppContext context) {
        RecordStoreCache relations = RecordStoreCache.getInstance(context, "relationlist");
        try {
            int limit = Integer.parseInt(context.getController().getConfig("MAX_REL"));
            limit += FavoritesScreen.countFavorites(context);
            if (!(limit < relations.size())) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        String relKey = null;
        // Because the search starts from now, only relations used strictly earlier can be chosen.
        long last = new TalnolorDateTime().getMillis();
        Enumeration keys = relations.keys();
        while (keys.hasMoreElements()) {
            String candidate = (String) keys.nextElement();
            String day = getRelationField(context, candidate, 3);
            String[] parts = de.talnolor.main.TalnolorUtils.split(candidate);

            // A relation is skipped when FavoritesScreen accepts its start, its destination and
            // its stored field 3 (the request hash) as a favorite key.
            if (!FavoritesScreen.isFavoriteKey(context, TalnolorUtils.join(new String[]{parts[0], parts[1], day}))) {
                long lastUsed = Long.parseLong(getRelationField(context, candidate, 2));
                if (last > lastUsed) {
                    last = lastUsed;
                    relKey = candidate;
                }
            }
        }
        if (relKey != null) {
            deleteRelation(context, relKey);
        }

    }

    /**
     * A missing setting means 0, the last-use order.
     */
    private static int readSortOrder(de.talnolor.framework.AppContext context) {
        int sortOrder = 0;
        RecordStoreCache settings = RecordStoreCache.getInstance(context, "relsettings");
        if (settings.getString("sortorder") != null) {
            sortOrder = Integer.parseInt(settings.getString("sortorder"));
        }
        return sortOrder;
    }

    /**
     * Drops the cached index; findBestRelation and deleteOutdated rebuild it on their next use.
     */
    public static void clearIndex() {
        relationIndex = null;
    }

    /**
     * Also bumps lastModified.
     */
    private static void saveSortOrder(de.talnolor.framework.AppContext context, int sortOrder) {
        RecordStoreCache settings = RecordStoreCache.getInstance(context, "relsettings");
        settings.putString("sortorder", String.valueOf(sortOrder));
        lastModified = System.currentTimeMillis();
    }

    /**
     * An empty filter shows every row in stored order. Otherwise, rows whose default text starts
     * with the whole filter come first, followed by rows whose default text contains every
     * space-separated token; both tests ignore case. In the grouped orders the default text is the
     * group name, so matching works on stop groups. Example: the filter "lin ber" fails the prefix
     * test on "Berlin", but both tokens occur, so that row is listed after the prefix hits.
     */
    private void filterList(String filter) {
        Vector filteredItems = new Vector();
        Vector backupItems = new Vector();
        String[] filterTokens = de.talnolor.main.TalnolorUtils.split(filter, " ");

        for (int i = 0; i < items.length; i++) {
            ListItem item = items[i];

            boolean accept = filter.length() == 0;
            if (accept) {
                filteredItems.addElement(item);
                continue;
            }

            if (item.getDefaultText().toUpperCase().startsWith(filter.toUpperCase())) {
                filteredItems.addElement(item);
                continue;
            }

            accept = true;
            for (int k = 0; k < filterTokens.length; k++) {
                if (item.getDefaultText().toUpperCase().indexOf(filterTokens[k].toUpperCase()) == -1) {
                    accept = false;
                }
            }

            if (accept) {
                backupItems.addElement(item);
            }
        }

        // Token matches are appended after all prefix matches, each set keeping the order of
        // items.
        for (int i = 0; i < backupItems.size(); i++) {
            filteredItems.addElement(backupItems.elementAt(i));
        }

        ListItem[] finalItems = new ListItem[filteredItems.size()];
        filteredItems.copyInto(finalItems);
        showTabs(finalItems);
        selectTab(0);
    }

    /**
     * Removes a relation's record store, its cache entry and its type flags, plus the flags on the
     * start and destination stop names when StopCache knows those stops. It then restores
     * start-name favorite flags from the remaining favorites and rebuilds the index.
     */
    private static void deleteRelation(de.talnolor.framework.AppContext context, String key) {
        RecordStoreCache ril = RecordStoreCache.getInstance(context, "relationlist");
        // Value field 0 is the record store name.
        String recordKey = getRelationField(context, key, 0);
        String[] names = de.talnolor.main.TalnolorUtils.split(key);
        Location2 location1 = StopCache.getStation(context, names[0]);
        Location2 location2 = StopCache.getStation(context, names[1]);
        // Store deletion failures are ignored, but the key and the type flags are still removed in
        // finally and favorite start flags are re-applied from the remaining favorite relations.
        try {
            de.talnolor.android.recordstore.RecordStore.deleteStore(context, recordKey);
        } catch (de.talnolor.android.recordstore.RecordStoreIOException e) {
        } catch (de.talnolor.android.recordstore.RecordStoreException e) {
        } finally {
            ril.remove(key);
            RecordStoreCache.getInstance(context, "relationtypes").remove(key);
            if (location1 != null) {
                RecordStoreCache.getInstance(context, "relationtypes").remove(location1.getName());
            }
            if (location2 != null) {
                RecordStoreCache.getInstance(context, "relationtypes").remove(location2.getName());
            }
            deleteRelationsFlagCleanup(context);
        }

        // Rebuilding after the removal keeps relationIndex from returning the deleted key.
        rebuildIndex(context);
        lastModified = System.currentTimeMillis();

    }

    /**
     * Deletes every relation whose start or destination name equals the given stop's name.
     */
    public static void deleteRelationsFor(de.talnolor.framework.AppContext context, Location2 location) {
        RecordStoreCache ril = RecordStoreCache.getInstance(context, "relationlist");
        if (ril.isEmpty()) {
            return;
        }

        Enumeration keys = ril.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String[] names = de.talnolor.main.TalnolorUtils.split(key);
            if ((names[0] != null && names[0].equals(location.getName()))
                    || (names[1] != null && names[1].equals(location.getName()))) {
                deleteRelation(context, key);
            }

        }

    }

    /**
     * The loop ends when findBestRelation returns null. Each deleteRelation rebuilds the index, so
     * the next lookup sees only the relations left; with a given day, only relations covering that
     * day are found.
     */
    public static void deleteMatching(de.talnolor.framework.AppContext context, Location2 stop1,
                                             Location2 stop2, TalnolorDateTime day) {
        String key;
        while ((key = findBestRelation(context, stop1, stop2, day)) != null) {
            deleteRelation(context, key);
        }
    }

    /**
     * Deletes relations of this exact start/destination pair whose key field 3, read as the last
     * valid day, lies before today.
     */
    public static void deleteOutdated(de.talnolor.framework.AppContext context, Location2 stop1, Location2 stop2) {
        if (stop1 == null || stop2 == null) {
            return;
        }
        if (relationIndex == null) {
            rebuildIndex(context);
        }
        String baseKey = de.talnolor.main.TalnolorUtils.join(new String[]{stop1.getName(), stop2.getName()});
        // matches comes from the table as it was before any deletion. rebuildIndex installs new
        // Vectors, so deleteRelation does not change this list while it is being walked.
        Vector matches = (Vector) relationIndex.get(baseKey);
        if (matches != null) {
            int day = new TalnolorDateTime().getDaysSince1980();
            for (int i = 0; i < matches.size(); i++) {
                String match = (String) matches.elementAt(i);
                String[] parts = de.talnolor.main.TalnolorUtils.split(match);
                int maxDay = Integer.parseInt(parts[3]);
                if (day > maxDay) {
                    deleteRelation(context, match);
                }
            }
        }
    }

    /**
     * Applies the same last-day test as deleteOutdated, but to every stored relation.
     */
    private void deleteOutOfDate() {
        RecordStoreCache ril = RecordStoreCache.getInstance(talnolorContext, "relationlist");
        if (ril.isEmpty()) {
            return;
        }
        Enumeration keys = ril.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String[] names = de.talnolor.main.TalnolorUtils.split(key);
            int day = new TalnolorDateTime().getDaysSince1980();
            if (day > Integer.parseInt(names[3])) {
                deleteRelation(talnolorContext, key);
            }
        }
    }

    /**
     * Opens a relation in one of two ways: it fills parentState with start and destination when
     * parentState is a ConnectionRequestScreen, and otherwise starts a search at once. For
     * favorites, the destination is replaced by a name-only location of type 99 with "-1" as its
     * second argument, the marker that saveReceivedRelation tests.
     */
    private void openConnection(String key) {
        String[] names = de.talnolor.main.TalnolorUtils.split(key);
        Location2 from = StopCache.getStation(talnolorContext, names[0]);
        Location2 to = StopCache.getStation(talnolorContext, names[1]);
        if (isFavorite(talnolorContext, key)) {
            to = new Location2(names[1], "-1");
            to.setType(99);
        }
        ConnectionRequestScreen setScreen = null;
        // A parentState of another type leaves setScreen null, and a null parentState also casts
        // to null; both lead to the direct search.
        try {
            setScreen = (ConnectionRequestScreen) parentState;
        } catch (ClassCastException e) {
        }
        if (setScreen != null) {
            setScreen.onStationSelected(from, 1);
            setScreen.onStationSelected(to, 2);
            talnolorContext.getTalnolorApp().navigateTo(setScreen, null, "connection", 12);
        } else {
            ConnectionRequest creq = new ConnectionRequest(from, to, null);
            creq.setPersistent(false);

            ConnectionRequestTask.startSearchWithDefaults(talnolorContext, creq, this);
        }
    }

    /**
     * Starts a search for one relation. An unknown destination falls back to a name-only location.
     * If constructing ChannelDataHolder throws, an error dialog is shown whose command navigates
     * back to parentState, and no search starts; type 1 is set only after that check.
     */
    private static void showConnection(de.talnolor.framework.AppContext context, String key, de.talnolor.framework.TalnolorFragment parentState) {
        String[] names = de.talnolor.main.TalnolorUtils.split(key);
        Location2 from = StopCache.getStation(context, names[0]);
        Location2 to = StopCache.getStation(context, names[1]);
        if (to == null) {
            to = new Location2(names[1]);
        }
        ConnectionRequest creq = new ConnectionRequest(from, to, null);
        creq.setPersistent(false);

        try {
            new ChannelDataHolder(context, creq);
        } catch (Throwable ioe) {
            context.getTalnolorApp().dispatchAction(new de.talnolor.framework.MessageDialog(context, de.talnolor.framework.Texts.getText("CAP_ERROR"), ioe.getMessage(), new NavigateCommand(context, parentState, null, 9), 0));
            return;
        }

        creq.setType(1);
        ConnectionRequestTask.startSearchWithDefaults(context, creq, parentState);
    }

    /**
     * Builds a request for every stored relation and starts a single multi-search, passing true
     * only for modeUpdateNext. The first ChannelDataHolder failure shows an error and aborts, so
     * nothing is searched; with no relations an empty list is passed.
     */
    private void loadConnections(int tag) {
        Vector searches = new Vector();
        RecordStoreCache ril = RecordStoreCache.getInstance(talnolorContext, "relationlist");
        if (!ril.isEmpty()) {
            Enumeration keys = ril.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String[] names = de.talnolor.main.TalnolorUtils.split(key);
                Location2 from = StopCache.getStation(talnolorContext, names[0]);
                Location2 to = StopCache.getStation(talnolorContext, names[1]);
                if (to == null) {
                    to = new Location2(names[1]);
                }
                ConnectionRequest creq = new ConnectionRequest(from, to, null);
                creq.setPersistent(false);
                try {
                    new ChannelDataHolder(talnolorContext, creq);
                } catch (Throwable ioe) {
                    talnolorContext.getTalnolorApp().dispatchAction(new de.talnolor.framework.MessageDialog(talnolorContext, de.talnolor.framework.Texts.getText("CAP_ERROR"), ioe.getMessage(), this, 1));
                    return;
                }
                searches.addElement(creq);
            }
        }

        ConnectionRequestTask.startMultiSearch(talnolorContext, null, searches, this, tag == modeUpdateNext);
    }

    /**
     * Value field 1; saveReceivedRelation writes it as "".
     */
    private static String getRelationTarget(de.talnolor.framework.AppContext context, String key) {
        return getRelationField(context, key, 1);
    }

    /**
     * Returns the plan bytes (record 1) of the relation that best matches the stops and time, or
     * null when none matches. A found relation first gets its last-use time refreshed, so it sorts
     * as newest and is pruned last.
     */
    public static byte[] exportRelation(de.talnolor.framework.AppContext context, Location2 stop1,
                                               Location2 stop2, TalnolorDateTime timepoint) {
        String relKey = findBestRelation(context, stop1, stop2, timepoint);
        if (relKey != null) {
            touchRelation(context, relKey);
        }
        return loadRelationData(context, relKey, 1);
    }

    /**
     * Example: names "A" and "B" with counts 3 and 7 give the join of ["A","B","3","7"]; the other
     * methods read the key back with split.
     */
    private static String buildKey(Location2 from, Location2 to, int parameterSum, int sectionsSum) {
        String[] temp = new String[4];
        temp[0] = from.getName();
        temp[1] = to.getName();
        temp[2] = String.valueOf(parameterSum);
        temp[3] = String.valueOf(sectionsSum);
        return TalnolorUtils.join(temp);
    }

    /**
     * Stops scanning at the first key that names the stop as start or destination.
     */
    public static boolean hasRelationWith(de.talnolor.framework.AppContext context, Location2 stop) {
        RecordStoreCache ril = RecordStoreCache.getInstance(context, "relationlist");
        if (!ril.isEmpty()) {
            Enumeration keys = ril.keys();
            boolean has = false;
            while (keys.hasMoreElements() && !has) {
                String relKey = (String) keys.nextElement();
                String[] names = de.talnolor.main.TalnolorUtils.split(relKey);
                if ((names[0] != null && names[0].equals(stop.getName()))
                        || (names[1] != null && names[1].equals(stop.getName()))) {
                    has = true;
                }
            }
            return has;
        } else {
            return false;
        }
    }

    /**
     * A relation counts as valid when one matches the stops and time. If the request has options,
     * the stored field 3 must also be missing or equal to the request's hash key or short hash.
     */
    public static boolean isRelationValid(de.talnolor.framework.AppContext context, ConnectionRequest request,
                                                 TalnolorDateTime timepoint) {
        boolean hit = false;
        String key = findBestRelation(context, request.getStart(), request.getTarget(), timepoint);
        if (key != null) {
            if (request.hasOptions()) {
                String version = getRelationField(context, key, 3);
                if (version == null || version.equals(request.getHashKey(context)) || version.equals(request.getShortHash())) {
                    hit = true;
                }
            } else {
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Rebuilds the index from scratch, with one entry per start/destination pair holding every
     * full key for that pair. A null key enumeration leaves an empty table.
     */
    private static void rebuildIndex(de.talnolor.framework.AppContext context) {
        relationIndex = new Hashtable();
        RecordStoreCache cache = RecordStoreCache.getInstance(context, "relationlist");
        Enumeration keys = cache.keys();
        while (keys != null && keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String[] fields = de.talnolor.main.TalnolorUtils.split(key);
            String baseKey = de.talnolor.main.TalnolorUtils.join(new String[]{fields[0], fields[1]});
            Vector matches = (Vector) relationIndex.get(baseKey);
            if (matches == null) {
                matches = new Vector();
            }
            matches.addElement(key);
            relationIndex.put(baseKey, matches);
        }
    }

    // Picks a relation whose range covers the day; an out-of-range one is only returned when no day was given.
    private static String findBestRelation(de.talnolor.framework.AppContext context, Location2 from,
                                                  Location2 to, TalnolorDateTime timepoint) {
        // Null stops never match.
        if (from == null || to == null) {
            return null;
        }

        if (relationIndex == null) {
            rebuildIndex(context);
        }

        String baseKey = de.talnolor.main.TalnolorUtils.join(new String[]{from.getName(), to.getName()});
        Vector matches = (Vector) relationIndex.get(baseKey);

        if (matches == null) {
            return null;
        }

        // Days since 1980 for the given time, or for now; key fields 2 and 3 are compared with it
        // as the first and last valid day.
        int day = (timepoint == null ? new TalnolorDateTime() : timepoint).getDaysSince1980();

        String outdated = null;
        int lastDateFrom = 0;
        int lastDateTo = 0;
        String current = null;
        int currentDateFrom = 0;
        int currentDateTo = 0;

        // Keeps two candidates: current, the best match whose range covers the day, and outdated,
        // a match whose range does not. A later covering match replaces current unless current's
        // first and last day are both at least as large; a non-covering match replaces outdated
        // under the same test against the last outdated range. Example for day 100 with ranges
        // 50..120 and then 80..150: the first becomes current, then 50>=80 fails, so 80..150
        // replaces it. In the reverse order, 80..150 is kept.
        for (int i = 0; i < matches.size(); i++) {
            String match = (String) matches.elementAt(i);
            String[] fields = de.talnolor.main.TalnolorUtils.split(match);
            int dateFrom = Integer.parseInt(fields[2]);
            int dateTo = Integer.parseInt(fields[3]);
            if (day >= dateFrom && day <= dateTo) {
                if (currentDateFrom >= dateFrom && currentDateTo >= dateTo) {
                    dateFrom = currentDateFrom;
                    dateTo = currentDateTo;
                } else {
                    current = (String) matches.elementAt(i);
                }
            } else if (lastDateFrom >= dateFrom && lastDateTo >= dateTo) {
                dateFrom = currentDateFrom;
                dateTo = currentDateTo;
            } else {
                outdated = (String) matches.elementAt(i);
                lastDateFrom = dateFrom;
                lastDateTo = dateTo;
                dateFrom = currentDateFrom;
                dateTo = currentDateTo;
            }
            currentDateFrom = dateFrom;
            currentDateTo = dateTo;
        }

        return (current != null || timepoint != null) ? current : outdated;
    }

    /**
     * Rewrites value field 2 with the current millis; pruneOldest and order-0 sorting read it as
     * the last-use time.
     */
    private static void touchRelation(de.talnolor.framework.AppContext context, String key) {
        RecordStoreCache ril = RecordStoreCache.getInstance(context, "relationlist");
        String info = ril.getString(key);
        String parts[] = de.talnolor.main.TalnolorUtils.split(info);
        parts[2] = String.valueOf(new TalnolorDateTime().getMillis());
        ril.putString(key, TalnolorUtils.join(parts));
        lastModified = System.currentTimeMillis();
    }

    /**
     * Splits the stored value. An index outside the fields yields null because the exception is
     * swallowed. Fields are 0 store name, 1 target, 2 last-use millis, 3 request hash.
     */
    private static String getRelationField(de.talnolor.framework.AppContext context, String key, int index) {
        RecordStoreCache ril = RecordStoreCache.getInstance(context, "relationlist");
        String info = ril.getString(key);
        String[] fields = de.talnolor.main.TalnolorUtils.split(info);
        String out = null;
        try {
            out = fields[index];
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * Opens the store without creating it; a null key or a store error gives null.
     */
    private static byte[] loadRelationData(de.talnolor.framework.AppContext context, String key, int record) {
        byte[] data = null;
        if (key != null) {
            String recordKey = getRelationField(context, key, 0);
            try {
                de.talnolor.android.recordstore.RecordStore store;
                store = de.talnolor.android.recordstore.RecordStore.openStore(context, recordKey, false);
                data = store.getRecord(record);
                store.closeStore();
            } catch (de.talnolor.android.recordstore.RecordStoreException e) {
                data = null;
            }


        }
        return data;
    }

    /**
     * Deletes every relation and removes the lastIndex counter, so the next saved relation again
     * uses the store name R1.
     */
    public static void clearAll(de.talnolor.framework.AppContext context) {
        RecordStoreCache ril = RecordStoreCache.getInstance(context, "relationlist");
        if (!ril.isEmpty()) {
            Enumeration keys = ril.keys();
            while (keys.hasMoreElements()) {
                deleteRelation(context, (String) keys.nextElement());
            }
        }
        RecordStoreCache settings = RecordStoreCache.getInstance(context, "relsettings");
        if (!settings.isEmpty()) {
            settings.remove("lastIndex");
        }
        lastModified = System.currentTimeMillis();
    }

    /**
     * Receives ConfirmScreen answers. A yes for one of the delete modes shows a waiting
     * placeholder, empties the rows and sets loading so commands are ignored, then returns to this
     * screen and starts the worker. A no just returns to the list, and a yes with any other
     * request code does nothing.
     */
    @Override
    public void onToggle(boolean result, int requestCode) {
        if (result) {
            switch (requestCode) {
                case modeDeleteRelation:
                case modeDeleteAll:
                case modeDeleteOutOfDate:
                    taskMode = requestCode;
                    loading = true;
                    showTab(new ListItem(talnolorContext, de.talnolor.framework.Texts.getText("AW_MOMENT")));
                    showTabs((ListItem[]) null);
                    invalidateView();
                    talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
                    new Thread(this).start();
                    break;
            }
        } else {
            talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
        }
    }

    /**
     * Builds a text summary from the relation's plan bytes and shows it. Any failure, missing data
     * included, shows an error dialog with the throwable's text instead; both dialogs navigate
     * back to backState.
     */
    private static void showRelationInfo(de.talnolor.framework.AppContext context, String key, de.talnolor.framework.TalnolorFragment backState) {
        NavigateCommand cmd = new NavigateCommand(context, backState, null, 9);
        try {
            RecordStoreCache ril = RecordStoreCache.getInstance(context, "relationlist");
            String[] names = de.talnolor.main.TalnolorUtils.split(key);
            String from = names[0];
            String to = names[1];

            byte[] ba = loadRelationData(context, key, 1);
            TalnolorBinaryData hbd = new TalnolorBinaryData(ba);

            String info = new String();
            info += from + (isFavorite(context, key) ? " " : " -> ") + to + "\n";
            info += "\n";
            info += hbd.getDescription().replace('\n', ' ') + "\n\n";
            info += de.talnolor.framework.Texts.getText("RL_INFO_ERST.AM") + "\n";
            // getChecksum is read as days since 1980 and shown as a date.
            info += de.talnolor.framework.Texts.formatDate(context, TalnolorDateTime.fromDaysSince1980(hbd.getChecksum())) + "\n\n";
            info += de.talnolor.framework.Texts.getText("RL_INFO_PLANKEN") + "\n";
            info += hbd.getVersionTag() + "\n\n";
            // Integer division, so 2500 bytes shows as "2KB".
            info += ba.length / 1024 + "KB\n\n";
            info += de.talnolor.framework.Texts.getText("RL_INFO_ANZVERB") + "\n";
            info += hbd.getTimeBase();

            context.getTalnolorApp().dispatchAction(new de.talnolor.framework.MessageDialog(context, de.talnolor.framework.Texts.getText("CAP_INFO"), info, cmd, 0));
        } catch (Throwable t) {
            context.getTalnolorApp().dispatchAction(new de.talnolor.framework.MessageDialog(context, de.talnolor.framework.Texts.getText("CAP_ERROR"), de.talnolor.framework.Texts.getText("RL_NOPLAN") + t, cmd, 0));
        }
    }

    /**
     * Returns 0 when no relation has been saved yet or after clearAll.
     */
    public static int getLastIndex(de.talnolor.framework.AppContext context) {
        RecordStoreCache settings = RecordStoreCache.getInstance(context, "relsettings");
        int lastIndex = 0;
        if (settings.getString("lastIndex") != null) {
            lastIndex = Integer.parseInt(settings.getString("lastIndex"));
        }
        return lastIndex;
    }

    /**
     * Reads plan bytes from a resource, registers the start and destination stops taken from the
     * plan header, saves the relation and adds it as a favorite connection. It returns false only
     * when no bytes were read; once bytes exist it returns true, even when a later step fails and
     * stops early.
     */
    public static boolean importRelation(de.talnolor.framework.AppContext context, String url) {
        boolean ok = false;
        byte[] data = de.talnolor.framework.Texts.readResourceBytes(context, url);
        if (data != null) {
            ok = true;
            TalnolorBinaryData hbd;
            try {
                hbd = new TalnolorBinaryData(data);
            } catch (Throwable ex) {
                return ok;
            }
            Location2 from = new Location2(hbd.getTitle(), hbd.getSubtitle());
            from.setType(hbd.getHeaderSize());
            int[] coord = hbd.getTimeRange();
            from.setOriginX(coord[0]);
            from.setOriginY(coord[1]);

            StopCache.saveStation(context, from);
            Location2 to = new Location2(hbd.getSourceName(), hbd.getDescription());
            to.setType(hbd.getRecordCount());
            coord = hbd.getCoordinates();
            to.setOriginX(coord[0]);
            to.setOriginY(coord[1]);
            StopCache.saveStation(context, to);
            try {
                saveReceivedRelation(context, from, to, data);
            } catch (Throwable ex) {
                return ok;
            }
            ConnectionRequest creq = new ConnectionRequest(from, to, null);
            creq.setPersistent(false);

            try {
                new ChannelDataHolder(context, creq);
            } catch (Throwable ex) {
                return ok;
            }
            FavoritesScreen.addFavoriteConnection(context, creq);
            ok = true;
        }
        return ok;

    }

    /**
     * Worker body for the mode in taskMode. Delete and reload modes rebuild the list and then
     * return to this screen. Info and update modes hand off to their own dialog or search and
     * return without navigating.
     */
    @Override
    public void run() {
        switch (taskMode) {
            case modeDeleteRelation:
                if (selectedRelation != null) {
                    deleteRelation(talnolorContext, selectedRelation);
                    selectedRelation = null;
                    reloadList();
                }
                break;
            case modeDeleteAll:
                clearAll(talnolorContext);
                reloadList();
                break;
            case modeDeleteOutOfDate:
                deleteOutOfDate();
                reloadList();
                break;
            case modeReload:
                reloadList();
                break;
            case modeInfo:
                showRelationInfo(talnolorContext, selectedRelation, this);
                selectedRelation = null;
                return;
            case modeUpdateCurrent:
                loadConnections(modeUpdateCurrent);
                return;
            case modeUpdateNext:
                loadConnections(modeUpdateNext);
                return;
        }
        talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
    }

    // Type flags are stored as a bit mask per key in "relationtypes".
    private static void addTypeFlag(de.talnolor.framework.AppContext context, String key, int type) {
        // Example: a stored "2" plus type 1 gives "3". A non-numeric stored value counts as 0.
        RecordStoreCache typesStore = RecordStoreCache.getInstance(context, "relationtypes");
        String info = typesStore.getString(key);
        if (info == null) {
            typesStore.putString(key, "" + type);
        } else {
            int types = 0;
            try {
                types = Integer.parseInt(info);
            } catch (Exception e) {
            }
            types = types | type;
            RecordStoreCache.getInstance(context, "relationtypes").putString(key, "" + types);
        }
        lastModified = System.currentTimeMillis();
    }

    private static void markFavorite(de.talnolor.framework.AppContext context, String key) {
        addTypeFlag(context, key, 1);
    }

    /**
     * True only when every bit of type is set; a missing entry gives false.
     */
    private static boolean hasTypeFlag(de.talnolor.framework.AppContext context, String key, int type) {
        RecordStoreCache typesStore = RecordStoreCache.getInstance(context, "relationtypes");
        String info = typesStore.getString(key);
        boolean flagged = false;
        if (info != null) {
            int types = 0;
            try {
                types = Integer.parseInt(info);
            } catch (Exception e) {
            }
            if ((types & type) == type) {
                flagged = true;
            }
        }
        return flagged;
    }

    private static boolean isFavorite(de.talnolor.framework.AppContext context, String key) {
        return hasTypeFlag(context, key, 1);
    }

    /**
     * deleteRelation removes flags on stop names that other favorites may still share; this loop
     * marks the start name of each remaining favorite relation again. Destination names are not
     * restored.
     */
    private static void deleteRelationsFlagCleanup(de.talnolor.framework.AppContext context) {
        RecordStoreCache ril = RecordStoreCache.getInstance(context, "relationlist");
        Enumeration keys = ril.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String[] names = de.talnolor.main.TalnolorUtils.split(key);
            Location2 from = StopCache.getStation(context, names[0]);
            Location2 to = StopCache.getStation(context, names[1]);
            if (isFavorite(context, key) && from != null) {
                markFavorite(context, from.getName());
            }
        }
    }

    /**
     * Page 0 returns to this list, page 1 to parentState, and page 2 opens a new connection
     * request screen.
     */
    @Override
    public void onPageChanged(int index) {
        switch (index) {
            case 0:
                talnolorContext.getTalnolorApp().navigateInCurrentStack(this, this, 9);
                break;
            case 1:
                talnolorContext.getTalnolorApp().navigateInCurrentStack(parentState, this, 9);
                break;
            case 2:
                talnolorContext.getTalnolorApp().navigateTo(new ConnectionRequestScreen(talnolorContext), null, "connection", 12);
                break;
        }
    }

    /**
     * Changes whenever relations, flags or the sort order change; stays 1 until the first change.
     */
    public static long getLastModified() {
        return lastModified;
    }
}
