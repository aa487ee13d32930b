/*
 * Stands in for the support library's FragmentPagerAdapter under its obfuscated name
 * android.support.v4.app.ai: each page is a fragment, added to the pager through the platform fragment
 * manager and detached (its view kept by the fragment) when the pager lets go of it.
 */
package android.support.v4.app;

import android.view.View;
import android.view.ViewGroup;

public abstract class ai extends com.android.internal.widget.PagerAdapter {
	private final FragmentManager manager;
	private android.app.FragmentTransaction transaction;
	private Fragment primary;

	public ai(FragmentManager manager) {
		this.manager = manager;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (transaction == null) {
			transaction = manager.platform.beginTransaction();
		}
		// The tag holds the position, where the library uses getItemId, which gives the position
		// unless overridden.
		String name = "android:switcher:" + container.getId() + ":" + position;
		android.app.Fragment added = manager.platform.findFragmentByTag(name);
		Fragment fragment;
		if (added instanceof Fragment.Host) {
			fragment = ((Fragment.Host) added).owner;
			transaction.attach(added);
		} else {
			fragment = getItem(position);
			transaction.add(container.getId(), fragment.host, name);
		}
		if (fragment != primary) {
			fragment.host.setMenuVisibility(false);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null) {
			transaction = manager.platform.beginTransaction();
		}
		transaction.detach(((Fragment) object).host);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != primary) {
			if (primary != null) {
				primary.host.setMenuVisibility(false);
			}
			if (fragment != null) {
				fragment.host.setMenuVisibility(true);
			}
			primary = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
			manager.platform.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).host.getView() == view;
	}
}
