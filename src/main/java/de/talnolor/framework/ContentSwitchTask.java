/*
 * Switches the app's visible content from its current fragment to its pending fragment. It first
 * hides the soft keyboard and the options menu, then closes a current fragment that is shown as a
 * dialog. Next it shows the pending fragment, either as a dialog or as page content, and makes it
 * current. Last it updates the navigation drawer: the drawer is hidden once the current stack
 * holds more pages than its base level, and it is hidden and disabled when navigation is off.
 */
package de.talnolor.framework;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.Stack;

class ContentSwitchTask implements Runnable {

	final PostOnUiRunnable owner;

	ContentSwitchTask(PostOnUiRunnable owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Nothing is done when the pending fragment is already current and a transition is
		// running, so a repeated post does not redo the switch.
		if (owner.app.pendingFragment == owner.app.currentFragment && owner.app.inTransition) {
			return;
		}

		if (owner.app.currentFragment != null && owner.app.currentFragment.getContentView() != null) {
			// ggf. Virtuelle Tastatur ausblenden
			InputMethodManager mgr = ((InputMethodManager) owner.app
					.getSystemService(Context.INPUT_METHOD_SERVICE));
			if (mgr != null) {
				mgr.hideSoftInputFromWindow(owner.app.currentFragment.getContentView()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		owner.app.closeOptionsMenu();

		// Dialoge ggf. schließen...
		if (owner.app.currentFragment != null
				&& (owner.app.currentFragment instanceof DialogContent || owner.app.currentFragment.d())) {

			// A DialogContent is dismissed through its abstract getDialog with no null check; for
			// other fragments getDialog is checked for null first.
			if (owner.app.currentFragment instanceof DialogContent) {
				((DialogContent) owner.app.currentFragment).getDialog().dismiss();
			} else if (owner.app.currentFragment.getDialog() != null) {
				owner.app.currentFragment.getDialog().dismiss();
			}
			// onHideContent runs on both dialog paths, after the dismiss.
			owner.app.currentFragment.onHideContent();
		}

		if (owner.app.pendingFragment != null) {
			if (owner.app.pendingFragment instanceof DialogContent) {
				if (owner.app.currentFragment != null) {
					// The dialog takes over the container id of the fragment it covers; with no
					// current fragment it keeps its own id.
					owner.app.pendingFragment.setContainerId(owner.app.currentFragment.getContainerId());
				}
				((DialogContent) owner.app.pendingFragment).getDialog().setCanceledOnTouchOutside(
						false);
				((DialogContent) owner.app.pendingFragment).getDialog().show();
				owner.app.pendingFragment.onShowContent();

			} else {
				// owner.flag picks direct display of the pending fragment with its title;
				// otherwise the layout is rebuilt, by a column update under owner.code while
				// AppHelper.busy is set, else by refreshing the content fragments.
				if (owner.flag) {
					// neuen Inhalt anzeigen.
					owner.app.pendingFragment.a(owner.app.f(),
							owner.app.pendingFragment.getTitle2());
					owner.app.pendingFragment.onShowContent();

				} else if (AppHelper.busy) {
					owner.app.updateColumns(owner.code);
				} else {
					owner.app.updateContentFragments();
				}
			}
		}

		// This is assigned only after the show steps, because step 128 still needs currentFragment
		// to be the outgoing fragment.
		owner.app.currentFragment = owner.app.pendingFragment;

		owner.app.d();

		if (owner.app.navEnabled && owner.app.navDrawer != null) {
			owner.app.navDrawer.refreshList();

			// Example: with AppHelper.busy unset, lower is 1, so a stack of 2 pages hides the
			// drawer; with busy set, visibleStackCount 2 and a BasePage on top, lower is 3, so the
			// drawer stays visible up to 3 pages.
			int lower = 1;

			if (AppHelper.busy) {
				lower = owner.app.visibleStackCount;

				if (!((Stack) owner.app.stacksByName.get(owner.app
						.getCurrentStackName())).isEmpty()
						&& ((Stack) owner.app.stacksByName.get(owner.app
								.getCurrentStackName())).peek() instanceof BasePage) {
					lower = owner.app.visibleStackCount + 1;
				}
			}

			// Liegen mehr Seiten als die unteren auf dem Stack?
			boolean hideNav = ((Stack) owner.app.stacksByName.get(owner.app
					.getCurrentStackName())).size() > lower;

			owner.app.navDrawer.setEnabled(true);

			// In navMode 2 the drawer's visibility is left alone; unless the USE_MODULES config is
			// "1", hideNav is passed to g().b instead.
			if (owner.app.navMode != 2) {
				owner.app.navDrawer.setVisible(!hideNav);
			} else {
				if (!"1".equals(owner.app.getController()
						.getConfig("USE_MODULES"))) {
					owner.app.g().b(hideNav);
				}
			}

		} else if (!owner.app.navEnabled && owner.app.navDrawer != null) {
			owner.app.navDrawer.setVisible(false);
			owner.app.navDrawer.setEnabled(false);
		}

		owner.app.refreshCurrentStack();
	}
}
