/*
 * Shows an array of TalnolorFragment pages in a ViewPager and forwards menu and pending-item calls
 * to the page at currentPage. The adapter reads pages and pagesHidden directly, so hidePages and
 * showPages switch the pager between empty and full and refresh it. onPageSelected moves
 * currentPage and tells the old and new page, when their m() returns true, to hide or show.
 */
package de.talnolor.framework;

import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.talnolor.android.FragmentCallback;

public class ViewPagerFragment extends TalnolorFragment
        implements ViewPager.OnPageChangeListener, FragmentCallback {
    TalnolorFragment[] pages;
    private ViewPager viewPager;
    private ViewGroup pagerView;
    private int currentPage;
    boolean pagesHidden;
    // notified when another page is selected
    private TabViewPage pageListener;

    /**
     * Before onCreateContent the index is only stored and later applied when the pager is built;
     * afterwards pages are unhidden and the adapter refreshed first so the item exists.
     */
    public void setCurrentPage(int index) {
        currentPage = index;
        if (viewPager != null) {
            pagesHidden = false;
            viewPager.getAdapter().notifyDataSetChanged();
            viewPager.setCurrentItem(currentPage);
        }
    }

    @Override
    public void onCreateContent() {
        // Builds the view only once; later calls keep the existing pager and its position.
        if (pagerView == null) {
            pagerView = (LinearLayout) talnolorContext.getTalnolorApp().getLayoutInflater().inflate(de.talnolor.android.dbzugradarpv.R.layout.haf_viewpager_fragment, null);
            viewPager = (ViewPager) pagerView.findViewById(de.talnolor.android.dbzugradarpv.R.id.viewpager);
            viewPager.setOnPageChangeListener(this);
            viewPager.setAdapter(new ViewPagerAdapter(this, talnolorContext.getTalnolorApp().getSupportFragmentManager()));
            viewPager.setCurrentItem(currentPage);
        }
    }

    @Override
    public View getContentView() {
        return pagerView;
    }

    @Override
    public boolean dispatchPendingItem() {
        // pages must be set and currentPage in range before these forwarding calls.
        return pages[currentPage].dispatchPendingItem();
    }

    @Override
    public boolean populateMenu(AppContext talnolorApp, Menu menu) {
        return pages[currentPage].populateMenu(talnolorApp, menu);
    }

    @Override
    public boolean a(MenuItem item) {
        return pages[currentPage].a(item);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageScrolled(int i, float offset, int pixelOffset) {
    }

    @Override
    public void onPageSelected(int i) {
        // The old page is handled before currentPage changes and the new one after, so each call
        // reaches the right page.
        if (pages[currentPage].m()) {
            pages[currentPage].onHideContent();
        }

        currentPage = i;

        if (pages[currentPage].m()) {
            pages[currentPage].onShowContent();
        }

        if(pageListener != null)
        {
            pageListener.selectTab(i);
        }
    }

    /**
     * Requires onCreateContent to have run, since viewPager is used without a null check.
     */
    public void showPages() {
        pagesHidden = false;
        viewPager.getAdapter().notifyDataSetChanged();
    }

    public void hidePages() {
        pagesHidden = true;
        viewPager.getAdapter().notifyDataSetChanged();
    }

    protected ViewPagerFragment() {
        super(null);
    }
}
