/*
 * Stands in for the support library's ActionBarDrawerToggle (v4) under its obfuscated name
 * android.support.v4.app.a: the home button of the action bar opens and closes the start drawer of a
 * DrawerLayout, and shows the drawer image as its indicator while enabled.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class a implements DrawerLayout.DrawerListener {
	private final Activity activity;
	private final DrawerLayout layout;
	private final int drawerImage;
	private boolean enabled = true;

	/**
	 * The open and close descriptions are ignored; the library sets them as the home button's
	 * content description.
	 */
	public a(Activity activity, DrawerLayout layout, int drawerImageRes, int openDescription, int closeDescription) {
		this.activity = activity;
		this.layout = layout;
		this.drawerImage = drawerImageRes;
	}

	/** syncState: shows the drawer image as the home indicator while enabled */
	public void a() {
		if (activity.getActionBar() != null) {
			activity.getActionBar().setHomeAsUpIndicator(enabled ? drawerImage : 0);
		}
	}

	/** setDrawerIndicatorEnabled */
	public void a(boolean enable) {
		enabled = enable;
		a();
	}

	/** onConfigurationChanged */
	public void a(Configuration newConfig) {
		a();
	}

	/** onOptionsItemSelected: the home button toggles the start drawer */
	public boolean a(MenuItem item) {
		if (item == null || item.getItemId() != android.R.id.home || !enabled) {
			return false;
		}
		if (layout.isDrawerOpen(Gravity.START)) {
			layout.closeDrawer(Gravity.START);
		} else {
			layout.openDrawer(Gravity.START);
		}
		return true;
	}

	/** onDrawerSlide */
	@Override
	public void a(View drawerView, float slideOffset) {
	}

	/** onDrawerOpened */
	@Override
	public void a(View drawerView) {
	}

	/** onDrawerClosed */
	@Override
	public void b(View drawerView) {
	}
}
