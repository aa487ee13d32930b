/*
 * Stands in for appcompat's ActionBar (android.support.v7.app), under the obfuscated method names the
 * app calls. It hands every call to the window's platform android.app.ActionBar; where the window has
 * none (a theme without an action bar), it keeps navigation mode, display options, tabs and selection
 * itself and tells the listeners as the bar would.
 */
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.support.v4.app.ap;
import android.view.View;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The support library's getSupportActionBar gives null when the theme has no action bar, but here
 * ActionBarActivity always gives one of these, which then keeps navigation mode, display options,
 * tabs and selection itself.
 */
public class ActionBar {
	public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;
	public static final int NAVIGATION_MODE_LIST = android.app.ActionBar.NAVIGATION_MODE_LIST;
	public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;
	public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

	private final ActionBarActivity activity;
	private int navigationMode = NAVIGATION_MODE_STANDARD;
	private int displayOptions = android.app.ActionBar.DISPLAY_SHOW_HOME | android.app.ActionBar.DISPLAY_SHOW_TITLE;
	private final List<Tab> tabs = new ArrayList<Tab>();
	private int selected = -1;
	private SpinnerAdapter listAdapter;
	private b listListener;

	ActionBar(ActionBarActivity activity) {
		this.activity = activity;
	}

	private android.app.ActionBar bar() {
		return activity.getActionBar();
	}

	public static class LayoutParams extends android.app.ActionBar.LayoutParams {

		public LayoutParams(int width, int height, int gravity) {
			super(width, height, gravity);
		}
	}

	/**
	 * With no platform bar the custom view is dropped and nothing is drawn, as is the case for the
	 * home button, show and hide, where the support library's own bar would draw them.
	 */
	public void setCustomView(View view) {
		if (bar() != null) {
			bar().setCustomView(view);
		}
	}

	public void setCustomView(View view, LayoutParams layoutParams) {
		if (bar() != null) {
			bar().setCustomView(view, layoutParams);
		}
	}

	/** setDisplayShowHomeEnabled */
	public void a(boolean showHome) {
		setOption(android.app.ActionBar.DISPLAY_SHOW_HOME, showHome);
	}

	/** setDisplayHomeAsUpEnabled */
	public void b(boolean showHomeAsUp) {
		setOption(android.app.ActionBar.DISPLAY_HOME_AS_UP, showHomeAsUp);
	}

	/** setDisplayShowTitleEnabled */
	public void c(boolean showTitle) {
		setOption(android.app.ActionBar.DISPLAY_SHOW_TITLE, showTitle);
	}

	/** setHomeButtonEnabled */
	public void d(boolean enabled) {
		if (bar() != null) {
			bar().setHomeButtonEnabled(enabled);
		}
	}

	private void setOption(int option, boolean on) {
		b(on ? d() | option : d() & ~option);
	}

	/** getDisplayOptions */
	public int d() {
		return bar() != null ? bar().getDisplayOptions() : displayOptions;
	}

	/** setDisplayOptions */
	public void b(int options) {
		displayOptions = options;
		if (bar() != null) {
			bar().setDisplayOptions(options);
		}
	}

	/** getNavigationMode */
	public int c() {
		return bar() != null ? bar().getNavigationMode() : navigationMode;
	}

	/** setNavigationMode */
	public void c(int mode) {
		navigationMode = mode;
		if (bar() != null) {
			bar().setNavigationMode(mode);
		}
	}

	/** getSelectedNavigationIndex */
	public int a() {
		return bar() != null ? bar().getSelectedNavigationIndex() : selected;
	}

	/** setSelectedNavigationItem */
	public void a(int position) {
		if (bar() != null) {
			bar().setSelectedNavigationItem(position);
		} else if (navigationMode == NAVIGATION_MODE_TABS) {
			select(tabs.get(position));
		} else if (navigationMode == NAVIGATION_MODE_LIST) {
			selected = position;
			if (listListener != null) {
				listListener.a(position, listAdapter.getItemId(position));
			}
		}
	}

	/** getNavigationItemCount */
	public int b() {
		if (bar() != null) {
			return bar().getNavigationItemCount();
		}
		if (navigationMode == NAVIGATION_MODE_TABS) {
			return tabs.size();
		}
		return navigationMode == NAVIGATION_MODE_LIST && listAdapter != null ? listAdapter.getCount() : 0;
	}

	/** setTitle */
	public void a(String title) {
		if (bar() != null) {
			bar().setTitle(title);
		} else {
			activity.setTitle(title);
		}
	}

	/** setListNavigationCallbacks */
	public void a(SpinnerAdapter adapter, final b listener) {
		listAdapter = adapter;
		listListener = listener;
		if (bar() != null) {
			bar().setListNavigationCallbacks(adapter, new android.app.ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					return listener.a(itemPosition, itemId);
				}
			});
		}
	}

	/** newTab */
	public c e() {
		return new Tab(bar() != null ? bar().newTab() : null);
	}

	/** addTab */
	public void a(c tab, boolean setSelected) {
		tabs.add((Tab) tab);
		if (bar() != null) {
			bar().addTab(((Tab) tab).platform, setSelected);
		} else if (setSelected) {
			select((Tab) tab);
		}
	}

	/** removeAllTabs */
	public void f() {
		tabs.clear();
		selected = -1;
		if (bar() != null) {
			bar().removeAllTabs();
		}
	}

	/** show */
	public void g() {
		if (bar() != null) {
			bar().show();
		}
	}

	/** hide */
	public void h() {
		if (bar() != null) {
			bar().hide();
		}
	}

	/**
	 * Lacking a platform bar, the stub plays the tab listener calls itself, on a transaction from
	 * the support fragment manager that it commits allowing state loss.
	 */
	private void select(Tab tab) {
		Tab old = selected >= 0 ? tabs.get(selected) : null;
		ap transaction = activity.f().a();
		if (old == tab) {
			tab.listener.c(tab, transaction);
		} else {
			selected = tabs.indexOf(tab);
			if (old != null) {
				old.listener.b(old, transaction);
			}
			tab.listener.a(tab, transaction);
		}
		transaction.b();
	}

	private class Tab extends c implements android.app.ActionBar.TabListener {
		final android.app.ActionBar.Tab platform;
		d listener;

		Tab(android.app.ActionBar.Tab platform) {
			this.platform = platform;
			if (platform != null) {
				platform.setTabListener(this);
			}
		}

		@Override
		public c a(CharSequence text) {
			// With no platform bar the text and icon of a tab are not kept, so nothing shows them.
			if (platform != null) {
				platform.setText(text);
			}
			return this;
		}

		@Override
		public c a(Drawable icon) {
			if (platform != null) {
				platform.setIcon(icon);
			}
			return this;
		}

		@Override
		public c a(d tabListener) {
			listener = tabListener;
			return this;
		}

		@Override
		public int a() {
			return tabs.indexOf(this);
		}

		@Override
		public void onTabSelected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction transaction) {
			listener.a(this, new ap(transaction));
		}

		@Override
		public void onTabUnselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction transaction) {
			listener.b(this, new ap(transaction));
		}

		@Override
		public void onTabReselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction transaction) {
			listener.c(this, new ap(transaction));
		}
	}
}
