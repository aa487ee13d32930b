/*
 * Tab container that pairs a TabHost with a page switcher: a tab change updates currentTab from
 * the tag, centres that tab in the horizontal scroll view and tells pageSwitcher to show the same
 * page. When hidden, the current index is saved in the "tabhost" record cache under all titles
 * joined. Menu, pending-item and child-attach calls go to the current tab's page.
 */
package de.talnolor.framework;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import de.talnolor.android.ActivityResultListener;
import de.talnolor.android.dbzugradarpv.R;

/**
 * A ViewPage with several pages the user can switch using tabs.
 */
public class TabViewPage extends TalnolorFragment implements
        TabHost.OnTabChangeListener, ActivityResultListener {

    private ViewGroup rootView;
    private TabHost tabHost;

    private ViewPagerFragment pageSwitcher;
    /**
     * Index shared by tabPages, the TabHost tags and pageSwitcher; it must be valid before any
     * forwarding method runs.
     */
    private int currentTab;

    private TalnolorFragment[] tabPages;
    private String[] tabTitles;

    /**
     * Sets the selected tab.
     *
     * @param tabIndex The tab index.
     */
    public void selectTab(int tabIndex) {
        currentTab = tabIndex;

        tabHost.setCurrentTab(currentTab);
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

        // Same centring as TabFragmentPage: e.g. left 120, width 80, a 200-wide scroll view gives
        // 40 + 120 - 100 = 60; negative results clamp to 0.
        int left = (tabMiddle + tabLeft - (scrollWidth / 2));
        if (left < 0)
            left = 0;

        scrollView.smoothScrollTo(left, 0);
    }

    @Override
    public void onTabChanged(String eventTab) {
        // Tags follow "tab" plus the index; an unknown tag leaves currentTab unchanged.
        for (int i = 0; i < tabPages.length; ++i)
            if (eventTab.equals("tab" + i)) {
                currentTab = i;
                break;
            }

        scrollToTab(currentTab);
        // Keeps the page switcher on the same index as the tab strip.
        pageSwitcher.setCurrentPage(currentTab);
    }

    public ViewPagerFragment getPageSwitcher() {
        return pageSwitcher;
    }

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
        scrollToTab(currentTab);
    }

    @Override
    public void onHideContent() {
        super.onHideContent();

        // Only the tab current at hide time is saved; the key is every title joined, e.g. "A" and
        // "B" give "AB".
        RecordStoreCache cache = RecordStoreCache.getInstance(
                talnolorContext, "tabhost");

        String key = "";
        for (int i = 0; i < tabTitles.length; i++) {
            key += tabTitles[i];
        }

        cache.putString(key, "" + currentTab);
    }

    @Override
    public void onChildAttached(TalnolorFragment newChild) {
        if (newChild != this) {
            // Other children go first to the current tab's page, then to the superclass.
            tabPages[currentTab].onChildAttached(newChild);
            super.onChildAttached(newChild);
        }
    }

    /**
     * Protected no-argument constructor that passes null to the TalnolorFragment constructor.
     */
    protected TabViewPage() {
        super(null);
    }
}
