/*
 * Listens for key presses on a dialog and hands the back key to the owning tabbed screen, which
 * decides whether the press is consumed.
 */
package de.talnolor.framework;

import android.content.DialogInterface;
import android.view.KeyEvent;

// Zurück-Button

class BackKeyListener implements DialogInterface.OnKeyListener
{
  final TabbedScreen owner;

	BackKeyListener(TabbedScreen owner)
	{
		this.owner = owner;
	}

	@Override
	public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
	{
		// Only the key-down event is handled, so one press is not handled twice (down and up);
		// other keys return false and keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			return owner.dispatchPendingItem();
		}
		else
		{
			return false;
		}
	}
}
