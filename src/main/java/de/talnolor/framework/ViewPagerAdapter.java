/*
 * Serves the owning ViewPagerFragment's pages array to its ViewPager, and reports an empty pager
 * while the owner's pagesHidden flag is set.
 */
package de.talnolor.framework;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class ViewPagerAdapter extends android.support.v4.app.ai {
    final ViewPagerFragment owner;

    public ViewPagerAdapter(ViewPagerFragment viewpagerfragment, FragmentManager fragmentmanager) {
        super(fragmentmanager);
        owner = viewpagerfragment;
    }

    @Override
    public Fragment getItem(int index) {
        return owner.pages[index];
    }

    @Override
    public int getCount() {
        return owner.pagesHidden ? 0 : owner.pages.length;
    }

    @Override
    public int getItemPosition(Object obj) {
        // While hidden, -2 is returned for every item; otherwise the superclass decides.
        return owner.pagesHidden ? -2 : super.getItemPosition(obj);
    }
}
