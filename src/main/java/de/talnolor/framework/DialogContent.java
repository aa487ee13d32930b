package de.talnolor.framework;

import android.app.Dialog;
import android.view.View;

/**
 * Basisklasse für ein Fragment, das als Dialog dargestellt wird.
 */
public abstract class DialogContent extends TalnolorFragment {

	/**
	 * Content shown as a Dialog; it has no content view of its own.
	 */
	public DialogContent(AppContext manager) {
		super(manager);
	}

	@Override
	public final View getContentView() {
		// Final, so ContentSwitchTask can tell dialogs apart by their null view.
		return null;
	}

	/**
	 * Methode muss implementiert werden, um den konkreten Dialog zurückzuliefern...
	 *
	 * @return der anzuzeigende Dialog
	 */
	@Override
	public abstract Dialog getDialog();
}
