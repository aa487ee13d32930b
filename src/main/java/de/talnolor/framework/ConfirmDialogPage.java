/*
 * Turns date and time picker callbacks into ok or cancel commands. A callback with state false is
 * treated as cancel and sends cancelAction. Otherwise it writes the picked fields into settings
 * and then sends okAction, so the listener can read the new values. A missing listener or command
 * simply sends nothing.
 */
package de.talnolor.framework;

import android.app.Dialog;

import java.util.Calendar;

import de.talnolor.android.CombinedListener;
import de.talnolor.android.DateTimePickerDialog;
import de.talnolor.main.TalnolorDateTime;

public final class ConfirmDialogPage extends DialogContent implements
		CombinedListener {

	private TalnolorDateTime settings;
	private DateTimePickerDialog dialogHolder;
	private ActionListener listener;
	private Command cancelAction;
	private Command okAction;

	public TalnolorDateTime getSettings() {
		return settings;
	}

	@Override
	public Dialog getDialog() {
		// The dialog itself comes from the picker holder; this page only supplies the callbacks.
		return dialogHolder.getDialog();
	}

	@Override
	public void onPositionChanged(boolean state, int day, int month, int year) {
		if (!state) {
			if (listener != null && cancelAction != null) {
				listener.onCommand(cancelAction, this);
			}
		} else {
			// The values are stored as passed, with no range checks, before the listener is told.
			settings.setField(Calendar.DAY_OF_MONTH, day);
			settings.setField(Calendar.MONTH, month);
			settings.setField(Calendar.YEAR, year);

			if (listener != null && okAction != null) {
				listener.onCommand(okAction, this);
			}
		}
	}

	@Override
	public void onStateChanged(boolean state, int hour, int minutes) {
		if (!state) {
			if (listener != null && cancelAction != null) {
				listener.onCommand(cancelAction, this);
			}
		} else {
			// Only hour and minute are written; the date fields in settings stay as they were.
			settings.setField(Calendar.HOUR_OF_DAY, hour);
			settings.setField(Calendar.MINUTE, minutes);
			if (listener != null && okAction != null) {
				listener.onCommand(okAction, this);
			}
		}
	}

	protected ConfirmDialogPage() {
		super(null);
	}

}
