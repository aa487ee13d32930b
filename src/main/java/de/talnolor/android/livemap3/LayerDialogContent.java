/*
 * Builds a plain alert with the not-available text and a back button.
 */
package de.talnolor.android.livemap3;

import android.app.AlertDialog;
import android.app.Dialog;

import de.talnolor.framework.DialogContent;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.Texts;

/**
 * Dialog shown instead of the live map when the map services cannot be used.
 */
class LayerDialogContent extends DialogContent {

	final MapController owner;
	final TalnolorFragment frame;

	LayerDialogContent(MapController owner, TalnolorFragment frame) {
		super(owner.activityContext);
		this.owner = owner;
		this.frame = frame;
	}

	@Override
	public Dialog getDialog() {
		// A null button listener is enough, because an AlertDialog button dismisses the dialog
		// after its click, so back just closes it.
		return new AlertDialog.Builder(talnolorContext.getContext())
				.setMessage(Texts.getText("LIVEMAP_NOT_AVAILABLE"))
				.setPositiveButton(Texts.getText("CMD_BACK"), null)
				.create();
	}
}
