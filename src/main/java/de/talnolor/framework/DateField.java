/*
 * Holds a TalnolorDateTime as this list item's tag and shows it as the subtitle, optionally
 * bounded by a minimum and a maximum day given as ISO 8601 strings. The bounds are stored as days
 * since 1980, where 0 means no bound. The constructor fixes both bounds before it picks the
 * initial tag, so that setTag can check the range. Tapping the item opens a date-only
 * DateTimeDialog. A found date comes back through onTripChecked, which applies it, notifies the
 * owning fragment and navigates back to it.
 */
package de.talnolor.framework;

import de.talnolor.android.DateTimeDialog;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TripCheckListener;

/**
 * List item for entering a date, optionally limited to a range of days.
 */
public class DateField extends ListItem
        implements TripCheckListener {

    /**
     * Shared command with no text that is passed to the listener's onCommand after a date has been
     * applied.
     */
    public static Command emptyCommand = new Command("", Command.NONE, 99);

    private Command backCommand = new Command(Texts.getText("CMD_BACK"), Command.BACK, 1);
    private Command okCommand = new Command(Texts.getText("CMD_OK"), Command.OK, 0);

    /**
     * Lower bound in days since 1980; 0 doubles as "no lower bound", and maxValue follows the same
     * rule for the upper end.
     */
    private int minValue = 0;
    private int maxValue = 0;
    

    private TalnolorFragment listener;

    public DateField(AppContext ctx, String title, String selection,
            String tag, String minDate, String maxDate, TalnolorFragment listener) {
        super(ctx, title);
        setStyle("TA_DATE");
        setSelection(selection);

        // Parsing of min and max date
        try {
            // Any exception thrown while parsing either bound is swallowed by the catch below,
            // which also skips the remaining steps, including setting the initial tag.
            if (minDate != null && minDate.length() != 0) {
                minValue = TalnolorDateTime.parseIso8601(minDate).getDaysSince1980();
            }
            if (maxDate != null && maxDate.length() != 0) {
                maxValue = TalnolorDateTime.parseIso8601(maxDate).getDaysSince1980();
            }
            // An inverted range drops both bounds, not just one: a minimum of day 500 and a
            // maximum of day 400 become 0 and 0, and then any date is accepted.
            if (maxValue < minValue) {
                minValue = 0;
                maxValue = 0;
            }
            // A given tag is used only when it is empty or there is no lower bound. Otherwise, and
            // also when tag is null, the field starts on the minimum day: with a minimum of 500 it
            // starts on day 500 even if a tag was passed.
            if (tag != null && (tag.length() == 0 || minValue == 0)) {
                setTag(tag);
            } else {
                setTag(TalnolorDateTime.fromDaysSince1980(minValue));
            }
        } catch (Exception e) {
        }

        this.listener = listener;

        CachedImage icon = new CachedImage(ctx, "haf_buttons", "CALENDAR");
        CachedImage altIcon = new CachedImage(ctx, "haf_buttons_s", "CALENDAR");
        // The icons are kept only as a pair; if either image is broken, both are dropped and the
        // item shows no icon.
        if (icon.isBroken() || altIcon.isBroken()) {
            icon = null;
            altIcon = null;
        }
        setIconSet(icon != null ? new CachedImage[]{icon} : null,
                altIcon != null ? new CachedImage[]{altIcon} : null,
                new int[]{0});
    }
    // ListItem methods

    @Override
    public void setEnabledState(boolean state) { // TODO: übergebenes Flag ist hier egal
        // dialog mode 1: date only
        DateTimeDialog dial = new DateTimeDialog(host, this, 1, (TalnolorDateTime) getTag(), true, false);
        // Each call builds a new dialog fragment that starts from the current tag and hands it to
        // the app to show.
        host.getTalnolorApp().showFragment(dial);
    }

    /**
     * Accepts a TalnolorDateTime or an ISO 8601 string; anything out of range or unparsable keeps the
     * current tag, and with no current tag falls back to a new TalnolorDateTime.
     */
    @Override
    public void setTag(Object tag) {
        Object dateTag = getTag();

        TalnolorDateTime date = null;

        if (tag instanceof TalnolorDateTime) {
            date = (TalnolorDateTime) tag;
        } else if (tag instanceof String && ((String) tag).length() > 0) {
            date = TalnolorDateTime.parseIso8601(((String) tag));
        }

        if (date != null) {
            // A bound is checked only when it is nonzero, and both bounds are inclusive: with a
            // minimum of 500 and a maximum of 0, day 520 is accepted and day 480 is rejected.
            if ((minValue == 0 && maxValue == 0)
                    || (minValue != 0 && maxValue == 0 && date.getDaysSince1980() >= minValue)
                    || (minValue == 0 && maxValue != 0
                    && date.getDaysSince1980() <= maxValue)
                    || ((minValue != 0 && maxValue != 0
                    && date.getDaysSince1980() >= minValue
                    && date.getDaysSince1980() <= maxValue))) {
                dateTag = new TalnolorDateTime(date);
            }
        }
        if (dateTag == null) {
            dateTag = new TalnolorDateTime();
        }

        // The subtitle is refreshed on every call, even when the input was rejected, so it always
        // shows the tag that is stored next.
        setSubtitle(Texts.formatDate(host, (TalnolorDateTime) dateTag));

        super.setTag(dateTag);
    }

    protected TalnolorFragment getListener() {
        return listener;
    }

    // TripCheckListener Methods
    @Override
    public void onTripChecked(TalnolorDateTime foundTripTimes, boolean isDeparture) {
        if (foundTripTimes != null) {
            // setTag applies the range check, so a found date outside the bounds is dropped, yet
            // the listener is still notified.
            setTag(foundTripTimes);
            if (listener instanceof ActionListener) {
                ((ActionListener) listener).onCommand(emptyCommand, getListener());
            }
        }

        // Navigation back to the listener's screen runs even when no date was found.
        host.getTalnolorApp().navigateInCurrentStack(listener, null, 9);
    }
}
