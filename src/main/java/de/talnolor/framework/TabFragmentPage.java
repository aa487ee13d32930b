/*
 * Hosts several TalnolorFragment pages behind a horizontally scrolling row of tabs built on a
 * TabHost. The constructor inflates the tab layout and calls setTabs, which makes this the parent
 * of each page, adds one tab per title with blank content and selects a given tab or the one last
 * stored in the "tabhost" record cache. On each tab change currentTab is updated from the tag, the
 * tab strip is scrolled to centre it, a fragment transaction with the current page and
 * contentViewId may be run, and the index is stored again. Menu, pending-item and child-attach
 * calls are forwarded to the current page.
 */
package de.talnolor.framework;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import de.talnolor.android.ActivityResultListener;
import de.talnolor.android.dbzugradarpv.R;

/**
 * A ViewPage with several pages the user can switch using tabs.
 */
public class TabFragmentPage extends TalnolorFragment implements TabHost.OnTabChangeListener, ActivityResultListener {
    /**
     * Package-private so TabHostTouchView can reach it.
     */
    TabHost tabHost;
    private ViewGroup rootView;
    /**
     * Index of the selected tab; tabPages is indexed with it directly, so it must stay within the
     * page array.
     */
    private int currentTab;
    private String[] tabTitles;
    private TalnolorFragment[] tabPages;
    /**
     * Container id passed to the fragment transaction in onTabChanged; setContentViewId replaces
     * the default.
     */
    private int contentViewId = R.id.content_field_view2;

    public TabFragmentPage(AppContext ap, TalnolorFragment[] pages, String[] titles) {
        super(ap);
        // Tabs are later built by index from both arrays, so null, empty and unequal arrays are
        // rejected up front.
        if ((pages == null) || (titles == null))
            throw new IllegalArgumentException("Tab array null!");
        if (pages.length == 0)
            throw new IllegalArgumentException("Tab array not filled!");
        if (pages.length != titles.length)
            throw new IllegalArgumentException("Tab/String arrays not equal!");

        setContainerId(R.layout.haf_mainview_tab_scrollview_content);

        // The cast requires the root of haf_tab_fragment to be a LinearLayout.
        rootView = (LinearLayout) talnolorContext.getTalnolorApp().getLayoutInflater().inflate(R.layout.haf_tab_fragment, null);
        tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        // setup() must run before tabs are added to a TabHost found with findViewById.
        tabHost.setup();

        tabHost.setOnTabChangedListener(this);

        // Zero-size helper view; once attached to the window it unregisters the TabHost as a
        // touch-mode listener.
        View v_ = new TabHostTouchView(this, ap.getContext());
        v_.setLayoutParams(new ViewGroup.LayoutParams(0, 0));

        rootView.addView(v_);

        final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.tabhorizontal);
        // Fill viewport lets the tab row stretch across the scroll view when the tabs are narrower
        // than it.
        scrollView.setFillViewport(true);

        // -1 asks setTabs to restore the stored tab for this set of titles.
        setTabs(-1, pages, titles);
    }

    /**
     * Sets the selected tab.
     *
     * @param tabIndex The tab index.
     */
    public void selectTab(int tabIndex) {
        // The caller must pass a valid index, since currentTab is later used to index tabPages
        // directly.
        currentTab = tabIndex;

        tabHost.setCurrentTab(currentTab);
    }

    /**
     * Defines a new set of tabs shown by this view page.
     *
     * @param initialTab The tab to select, or -1 to restore the last stored one.
     * @param pages  The content pages for the tabs.
     * @param titles The titles to be displayed on the tabs.
     */
    public void setTabs(int initialTab, TalnolorFragment[] pages, String[] titles) {
        // Both arrays are stored as given; callers other than the constructor must keep them
        // non-null and equal in length.
        tabPages = pages;
        tabTitles = titles;

        if (initialTab == -1) {
            RecordStoreCache cache = RecordStoreCache.getInstance(talnolorContext, "tabhost");

            // The key is all titles joined with no separator, e.g. "Map" and "List" give
            // "MapList", so each title set keeps its own stored tab.
            String key = "";
            for (int i = 0; i < tabTitles.length; i++) {
                key += tabTitles[i];
            }

            String ct = cache.getString(key);

            // A null or non-numeric entry makes parseInt throw, and tab 0 is used instead.
            try {
                initialTab = Integer.parseInt(ct);
            } catch (Exception exc) {
                initialTab = 0;
            }

            // A stored index outside the titles, e.g. 5 with three titles, also falls back to 0.
            if ((initialTab < 0) || (initialTab >= titles.length))
                initialTab = 0;
        }

        // Old tabs are cleared first, so a repeated setTabs replaces the tabs instead of
        // appending.
        tabHost.clearAllTabs();
        int count = tabPages.length;
        for (int i = 0; i < count; i++) {
            tabPages[i].setParentContent(this);
            View tab = createTabView(talnolorContext.getContext(), tabTitles[i]);

            // Tags are "tab" plus the index, e.g. "tab2"; onTabChanged maps a tag back to its
            // index by the same pattern.
            tabHost.addTab(tabHost.newTabSpec("tab" + i).setIndicator(tab)
                                  .setContent(new EmptyTabContentFactory(this, talnolorContext.getContext())));
        }
        // Goes through selectTab so currentTab and the TabHost agree.
        selectTab(initialTab);
    }

    private View createTabView(final Context context, final String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.haf_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.label);
        tv.setText(title);
        // The font scale is used directly as the text size in sp.
        tv.setTextSize(ListItem.getFontScale());
        return view;
    }

    @Override
    public void onCreateContent() {
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public boolean dispatchPendingItem() {
        return tabPages[currentTab].dispatchPendingItem();
    }

    /**
     * Scrolls to the indicated tab.
     *
     * @param childIndex The index of the tab
     */
    public void scrollToTab(int childIndex) {
        tabHost.setCurrentTab(childIndex);

        // center the selected tab in the scroll view
        TabWidget tabWidget = tabHost.getTabWidget();

        final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.tabhorizontal);
        final int scrollWidth = scrollView.getWidth();

        int tabLeft = tabWidget.getChildAt(childIndex).getLeft();

        int tabMiddle = tabWidget.getChildAt(childIndex).getWidth() / 2;

        // Centres the tab: e.g. left 300, width 100 in a 400-wide scroll view gives 50 + 300 - 200
        // = 150; results below 0 clamp so the first tabs stay at the start.
        int left = (tabMiddle + tabLeft - (scrollWidth / 2));
        if (left < 0)
            left = 0;

        scrollView.smoothScrollTo(left, 0);
    }

    @Override
    public void onTabChanged(String eventTab) {
        // If no tag matches, currentTab keeps its previous value.
        for (int i = 0; i < tabPages.length; ++i)
            if (eventTab.equals("tab" + i)) {
                currentTab = i;
                break;
            }

        scrollToTab(currentTab);

        if (m()
                && !tabPages[currentTab].m()) {
            FragmentTransaction ft = talnolorContext.getTalnolorApp().f().a();

            ft.b(contentViewId, tabPages[currentTab]);

            ft.c();
            talnolorContext.getTalnolorApp().d();

        }

        // Stored under the same title-joined key setTabs reads, so a later setTabs with -1
        // restores this tab.
        RecordStoreCache cache = RecordStoreCache.getInstance(talnolorContext, "tabhost");

        String key = "";
        for (int i = 0; i < tabTitles.length; i++) {
            key += tabTitles[i];
        }

        cache.putString(key, "" + currentTab);
    }

    public void setContentViewId(int contentViewId) {
        this.contentViewId = contentViewId;
    }

    public TalnolorFragment getCurrentPage() {
        return tabPages[currentTab];
    }

    /**
     * Menu building and item handling are left wholly to the current tab's page.
     */
    @Override
    public boolean populateMenu(AppContext ap, Menu menu) {
        return tabPages[currentTab].populateMenu(ap, menu);
    }

    @Override
    public boolean a(MenuItem item) {
        return tabPages[currentTab].a(item);
    }

    @Override
    public void onShowContent() {
        super.onShowContent();
        // Re-centres the selected tab each time this page is shown.
        scrollToTab(currentTab);
    }

    @Override
    public void onChildAttached(TalnolorFragment newChild) {
        // A notice about this page itself is not passed on; other children go first to the current
        // page, then to the superclass.
        if (newChild != this) {
            getCurrentPage().onChildAttached(newChild);
            super.onChildAttached(newChild);
        }
    }
}
