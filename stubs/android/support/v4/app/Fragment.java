/*
 * Stands in for the support library's Fragment (android.support.v4.app), under the obfuscated method
 * names the app calls and overrides. The work is handed to a platform android.app.DialogFragment owned
 * by each fragment: the platform lifecycle calls the names below (a(Activity), a(LayoutInflater,..), r(),
 * s(), h(), a(MenuItem) ...), so the app's fragments show and update through android.app.FragmentManager.
 */
package android.support.v4.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

	/** The platform fragment that the fragment manager really holds. */
	final Host host = new Host();

	public Fragment() {
		host.owner = this;
	}

	/** onAttach */
	public void a(Activity activity) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onActivityCreated(Bundle savedInstanceState) {
	}

	/** onCreateView */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	/** onResume */
	public void r() {
		onResume();
	}

	public void onResume() {
	}

	/** onPause */
	public void s() {
	}

	/** onDestroyView */
	public void h() {
	}

	/** onOptionsItemSelected */
	public boolean a(MenuItem item) {
		return false;
	}

	/** declared here because the app overrides it; nothing calls it */
	public void b(boolean value) {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onLowMemory() {
	}

	/** setHasOptionsMenu */
	public void d(boolean hasMenu) {
		host.setHasOptionsMenu(hasMenu);
	}

	public void setMenuVisibility(boolean menuVisible) {
		host.setMenuVisibility(menuVisible);
	}

	/** isAdded */
	public boolean m() {
		return host.isAdded();
	}

	/**
	 * The platform fragment; it is created by its owner, and is public and static with an empty
	 * constructor as the platform asks.
	 */
	public static class Host extends android.app.DialogFragment {
		Fragment owner;

		public Host() {
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			owner.a(activity);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			owner.onCreate(savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			owner.onActivityCreated(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return owner.a(inflater, container, savedInstanceState);
		}

		@Override
		public void onResume() {
			super.onResume();
			owner.r();
		}

		@Override
		public void onPause() {
			super.onPause();
			owner.s();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			owner.h();
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			return owner.a(item);
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			owner.onConfigurationChanged(newConfig);
		}

		@Override
		public void onLowMemory() {
			super.onLowMemory();
			owner.onLowMemory();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return owner instanceof r ? ((r) owner).onCreateDialog(savedInstanceState) : super.onCreateDialog(savedInstanceState);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			if (owner instanceof r) {
				((r) owner).onCancel(dialog);
			}
		}
	}
}
