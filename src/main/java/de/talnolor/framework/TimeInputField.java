/*
 * Implements a list item holding a clock time. The time is kept as a TalnolorDateTime tag, shown
 * as the subtitle and optionally bounded by minimum and maximum getHhmm values. Tapping opens a
 * DateTimeDialog. Its result comes back through onTripChecked, which stores it with setTag and
 * returns to the callback screen. setTag accepts either a TalnolorDateTime or an hour and minute
 * string split on the localized time separator.
 */
package de.talnolor.framework;

import java.util.Calendar;

import de.talnolor.android.DateTimeDialog;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.TripCheckListener;

public class TimeInputField extends ListItem implements TripCheckListener {

	/**
	 * Command sent to an ActionListener callback after a picked time is stored.
	 */
	public static Command noneCommand = new Command("",
			Command.SCREEN, 99);

	private Command backCommand = new Command(Texts.getText("CMD_BACK"),
			Command.BACK, 1);

	private Command okCommand = new Command(Texts.getText("CMD_OK"),
			Command.OK, 0);

	/**
	 * Limits as getHhmm values; 0 means there is no limit on that side.
	 */
	private int maxTime;
	private int minTime;
	/**
	 * Minute step, 5 unless setMinuteStep changes it.
	 */
	int minuteStep;

	private TalnolorFragment callback = null;

	public TimeInputField(AppContext app, String stationName, String labelText,
			String defaultText, String minTime, String maxTime,
			TalnolorFragment aCallback) {
		super(app, stationName);
		this.minTime = 0;
		this.maxTime = 0;
		this.minuteStep = 5;

		setStyle("TA_TIME");
		setSelection(labelText);
		// Parse errors in the limits or the default are swallowed, and a limit parsed before the
		// error stays in effect.
		try {
			if (minTime != null && minTime.length() != 0) {
				this.minTime = parseTime(minTime).getHhmm();
			}
			if (maxTime != null && maxTime.length() != 0) {
				this.maxTime = parseTime(maxTime).getHhmm();
			}
			// a maximum below the minimum disables both limits
			if (this.maxTime != 0 && this.maxTime < this.minTime) {
				this.minTime = 0;
				this.maxTime = 0;
			}
			// The default becomes the tag when it is empty or there is no minimum. Otherwise the
			// raw minimum string is shown as the subtitle and no tag is set.
			if (defaultText != null
					&& (defaultText.length() == 0 || this.minTime == 0)) {
				setTag(defaultText);
			} else {
				setSubtitle(minTime);
			}
		} catch (Exception e) {
		}

		this.callback = aCallback;
		CachedImage icon = new CachedImage(app, "haf_buttons", "TIME");
		CachedImage iconSet = new CachedImage(app, "haf_buttons_s", "TIME");
		if (icon.isBroken() || iconSet.isBroken()) {
			iconSet = null;
			icon = null;
		}
		setIconSet((icon != null) ? new CachedImage[] { icon } : null,
				(iconSet != null) ? new CachedImage[] { iconSet } : null,
				new int[] { 0 });
	}

	@Override
	public void setEnabledState(boolean state) {
		// Opens the picker with the current tag; the choice comes back through onTripChecked.
		DateTimeDialog dlg = new DateTimeDialog(host, this, 2,
				(TalnolorDateTime) getTag(), true, false);

		host.getTalnolorApp().showFragment(dlg);
	}

	public void setMinuteStep(int minuteStep) {
		this.minuteStep = minuteStep;
	}

	@Override
	public void setTag(Object tag) {
		// The previous tag is kept unless a new value passes the limit check. Empty strings and
		// types other than TalnolorDateTime or String keep it too.
		Object oldTag = getTag();
		TalnolorDateTime newTag = null;
		if (tag instanceof TalnolorDateTime) {
			newTag = (TalnolorDateTime) tag;
		} else if (tag instanceof String) {
			if (((String) tag).length() > 0)
				newTag = parseTime((String) tag);
			else
				newTag = null;
		}
		if (newTag != null) {
			// Four cases: no limits, only a minimum, only a maximum, or both. Each bound is
			// inclusive. Example: with minTime 800 and maxTime 1800, a value whose getHhmm is 1930
			// fails and the old tag stays.
			boolean checkOK = ((minTime == 0) && (maxTime == 0))
					|| ((minTime != 0) && (maxTime == 0) && (newTag
							.getHhmm() >= minTime))
					|| ((minTime == 0) && (maxTime != 0) && (newTag
							.getHhmm() <= maxTime))
					|| ((minTime != 0) && (maxTime != 0)
							&& (newTag.getHhmm() >= minTime) && (newTag
							.getHhmm() <= maxTime));

			if (checkOK)
				oldTag = new TalnolorDateTime(newTag);
		}
		// Without any previous tag, a new TalnolorDateTime is stored so the subtitle always has a
		// time to format.
		if (oldTag == null)
			oldTag = new TalnolorDateTime();
		setSubtitle(Texts
				.formatClockOf(((TalnolorDateTime) oldTag)));
		super.setTag(oldTag);
	}

	public static TalnolorDateTime parseTime(String s) {
		// Removes left-to-right marks (U+200E) and splits on the localized separator. Hours come
		// from the first part and minutes from the second; Integer.parseInt throws on parts that
		// are not numeric.
		s = s.replaceAll("\u200e", "");
		TalnolorDateTime date = new TalnolorDateTime();
		String[] r = TalnolorUtils.split(s, Texts.getText("INT_ZEITSEP"));
		date.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(r[0]));
		date.setField(Calendar.MINUTE, Integer.parseInt(r[1]));
		// The result is copied through its millis into a fresh object before it is returned.
		TalnolorDateTime date2 = new TalnolorDateTime();
		date2.setMillis(date.getMillis());
		return date2;
	}

	protected TalnolorFragment getCallback() {
		return callback;
	}

	/**
	 *Callback-Methode Überschreibt Methode aus TripCheckListener
	 */
	@Override
	public void onTripChecked(TalnolorDateTime dateTime, boolean b) {
		// A null result leaves the time unchanged. In both cases the callback screen is navigated
		// to again.
		if (dateTime != null) {
			setTag(dateTime);
			if (callback instanceof ActionListener) {
				((ActionListener) callback).onCommand(noneCommand,
						getCallback());
			}
		}
		host.getTalnolorApp().navigateInCurrentStack(callback, null, 9);
	}

}
