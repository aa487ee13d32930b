/*
 * A composite list item for a trip's date and time and the choice between departure and arrival.
 * When isAlignVertical() holds, it builds separate date and time pickers, departure, arrival and
 * now toggles, and a row of now, +15 min and +1 h quick buttons, and routes taps on them by view
 * id. Otherwise a single fallback ListItem shows a one-line summary. getTag and setTag keep the
 * pickers in step: the date comes from the date picker, and the hour and minute come from the time
 * picker. Times picked through the quick buttons, the now toggle or the confirm page end in
 * onTripChecked or onCommand, which store the time, notify the owning fragment and navigate back
 * to it.
 */
package de.talnolor.framework;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.talnolor.android.DateTimeDialog;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.TripCheckListener;

/**
 * this is the combined input of date and time
 */
public class DateTimeField extends ListItem implements View.OnClickListener, View.OnFocusChangeListener, ActionListener, TripCheckListener, EmptyValueHolder {

    public static Command emptyCommand = new Command("", Command.NONE, 99);

    /**
     * Confirm page whose back and OK commands are handled in onCommand; commands from any other
     * sender are ignored.
     */
    private ConfirmDialogPage dialogPage;

    private Command backCommand = new Command(Texts.getText("CMD_BACK"), Command.BACK, 1);
    private Command okCommand = new Command(Texts.getText("CMD_OK"), Command.OK, 0);

    private TimeInputField timePicker = null;
    private DateField datePicker = null;

    private ListItem fallbackField = null;

    private ListItem arrivalField = null;
    private ListItem departureField = null;
    private ListItem nowField = null;

    private TalnolorFragment listener = null;

    /**
     * True means departure and false means arrival; the value is passed to the dialog and to
     * onTripChecked from the quick buttons.
     */
    private boolean isDepartureSelected = true;
    private boolean showDepartureArrival = true;
    private boolean showTimeRow = true;
    private boolean quickVisible = false;
    private ListItem[] quickFields = null;
    private LinearLayout quickButtonRow;
    /**
     * While this is true, setEnabledState opens no dialog and the now toggle is hidden.
     */
    private boolean nowSelected = false;

    private boolean dateOnly = false;

    /**
     * View ids for the three quick buttons, in the same order as quickFields (now, +15 min, +1 h);
     * build assigns them by index and onClick matches on them.
     */
    private static final int[] quickButtonIds = new int[]{68, 69, 70};

    public DateTimeField(AppContext ctx, String label, String type, String minMax, boolean dep, String dateTag, String timeTag, TalnolorFragment listener) {
        super(ctx, "");
        setStyle("TA_DATE_TIME");

        // This branch decides which child fields exist, and build, getTag and setTag branch on the
        // same choice.
        if (!isAlignVertical()) {
            // emulate real DateTimeField
            fallbackField = new ListItem(host, null);
            fallbackField.setStyle("TA_DT_DATE");

        } else {
            // real version
            timePicker = new TimeInputField(host, Texts.getText("CAL_TIME"), type, minMax, dateTag, timeTag, listener);
            timePicker.setStyle("TA_DT_TIME");
            // The child pickers lose their own icons and take the normal and selected colors, so
            // they look like parts of this item.
            timePicker.setIconSet(null, null, null);
            timePicker.setColors(new int[]{Styles.COLOR_NORMAL, Styles.COLOR_SELECTED});

            datePicker = new DateField(host, Texts.getText("CAL_DATE"), type, minMax, dateTag, timeTag, listener);
            datePicker.setStyle("TA_DT_DATE");
            datePicker.setColors(new int[]{Styles.COLOR_NORMAL, Styles.COLOR_SELECTED});
            datePicker.setIconSet(null, null, null);

            storeDescriptions(new String[]{Texts.getText("CAL_DATE"), Texts.getText("CAL_TIME")});

            // Without dep, the departure, arrival and now fields stay null; build and
            // setKeyHandler then skip all three together.
            if (dep) { // show departure/arrival switch
                departureField = new ListItem(host, Texts.getText("DEPARTURE"), null, "P");
                departureField.setSmallText(true);
                departureField.setStyle("TA_DT_AB_ACT");

                arrivalField = new ListItem(host, Texts.getText("ARRIVAL"), null, "P");
                arrivalField.setSmallText(true);
                arrivalField.setStyle("TA_DT_AN");

                nowField = new ListItem(host, Texts.getText("TIM_NOW"), null, "P");
                nowField.setSmallText(true);
                nowField.setStyle("TA_DT_NOW");
            }

            // quick buttons
            String[] quickFields = new String[]{Texts.getText("TIM_NOW"), Texts.getText("TIME_IN_15M"), Texts.getText("TIME_IN_1h")};
            this.quickFields = new ListItem[quickFields.length];
            for (int i = 0; i < this.quickFields.length; i++) {
                this.quickFields[i] = new ListItem(host, quickFields[i], null, "P");
                this.quickFields[i].setSmallText(true);
                this.quickFields[i].setStyle("TA_DT_NOW");
            }

        }

        this.listener = listener;

        CachedImage icon = new CachedImage(ctx, "haf_buttons", "TIME");
        // Each icon is dropped on its own when broken, so one of them can be present while the
        // other is missing.
        CachedImage altIcon = new CachedImage(ctx, "haf_buttons", "TIME");
        if (icon.isBroken()) {
            icon = null;
        }
        if (altIcon.isBroken()) {
            altIcon = null;
        }
        setIconSet(icon != null ? new CachedImage[]{icon} : null,
                altIcon != null ? new CachedImage[]{altIcon} : null,
                new int[]{0});
    }
    // ListItem methods

    @Override
    public void setEnabledState(boolean state) {
        if (!nowSelected) {
            // dialog mode 3: date and time
            DateTimeDialog dial = new DateTimeDialog(host, this, 3, (TalnolorDateTime) getTag(), isDepartureSelected, true);
            host.getTalnolorApp().showFragment(dial);
        }
    }

    @Override
    public LinearLayout build(int layoutId) {
        LinearLayout ui = null;

        // Only the vertical layout builds a custom view; otherwise the base ListItem view is used.
        if (isAlignVertical()) {
            // The id is stored so that onClick and onFocusChange can tell a tap on this item's own
            // layout from a tap on a child.
            this.layoutId = layoutId;

            ui = new LinearLayout(host.getTalnolorApp());
            ui.setGravity(Gravity.CENTER_VERTICAL);
            ui.setOrientation(LinearLayout.VERTICAL);

            LinearLayout inner = new LinearLayout(host.getTalnolorApp());
            inner.setGravity(Gravity.CENTER_VERTICAL);
            inner.setOrientation(isAlignVertical() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            inner.setId(layoutId);

            if (getBackgroundRes() != 0) {
                inner.setBackgroundResource(getBackgroundRes());
            }

            // Datum
            LinearLayout dateRow = new LinearLayout(host.getTalnolorApp());
            dateRow.setGravity(Gravity.CENTER_VERTICAL);

            if (datePicker != null) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                // The fixed ids (62 date, 67 now, 61 time, 65 departure, 66 arrival) are the
                // values onClick and onFocusChange switch on, so the two places must stay in step.
                dateRow.addView(datePicker.build(62), lp);
            }
            if (nowField != null) {
                dateRow.addView(nowField.build(67));
            }

            inner.addView(dateRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));


            // Zeit + ankunft/abfahrt
            LinearLayout timeRow = new LinearLayout(host.getTalnolorApp());
            timeRow.setGravity(Gravity.CENTER_VERTICAL);

            if (timePicker != null) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                timeRow.addView(timePicker.build(61), lp);
            }

            //ankunft/abfahrt
            if (departureField != null && arrivalField != null) {
                LinearLayout iconLayout = new LinearLayout(host.getTalnolorApp());
                iconLayout.setGravity(Gravity.CENTER_VERTICAL);

                iconLayout.addView(departureField.build(65));

                // If the departure field has an icon padding resource, it is shown as an image
                // between the departure and arrival toggles.
                int res = departureField.getIconPadding();
                if (res != 0) {
                    ImageView image = new ImageView(host.getTalnolorApp());
                    image.setBackgroundResource(res);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
                    iconLayout.addView(image, lp);
                }

                iconLayout.addView(arrivalField.build(66));

                // The visibility flags are applied again here because the setters only touch row
                // layouts that already exist, and these rows were only just built.
                setDepartureArrivalVisible(showDepartureArrival);
                setNowSelected(nowSelected);

                timeRow.addView(iconLayout);
            }
            // With showTimeRow false, the time row is built but never added, so the time picker
            // and the toggles are not shown.
            if (showTimeRow) {
                inner.addView(timeRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            }

            // quick buttons now/+15 min/+1 h
            this.quickButtonRow = new LinearLayout(host.getTalnolorApp());
            quickButtonRow.setGravity(Gravity.CENTER);
            int i = 0;
            // quickFields is not null here, because the constructor fills it whenever the layout
            // is vertical.
            for (ListItem f : quickFields) {
                quickButtonRow.addView(f.build(quickButtonIds[i]));
                i++;
            }
            inner.addView(quickButtonRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            // The row starts hidden unless setQuickVisible(true) was called earlier, since
            // quickVisible defaults to false.
            setQuickVisible(quickVisible);

            // An arrow is shown only when its resource id is nonzero; with 0 it is GONE and takes
            // no space.
            leftArrow = new ImageView(host.getTalnolorApp());
            leftArrow.setBackgroundResource(leftIconRes);
            leftArrow.setVisibility(leftIconRes != 0 ? View.VISIBLE : View.GONE);

            ui.addView(leftArrow, new LinearLayout.LayoutParams(isFillContent() ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ui.addView(inner, new LinearLayout.LayoutParams(isFillContent() ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            rightArrow = new ImageView(host.getTalnolorApp());
            rightArrow.setBackgroundResource(rightIconRes);
            rightArrow.setVisibility(rightIconRes != 0 ? View.VISIBLE : View.GONE);

            ui.addView(rightArrow, new LinearLayout.LayoutParams(isFillContent() ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            setInnerLayout(inner);
            setContentLayout(ui);
        } else {
            ui = super.build(layoutId);
        }

        return ui;
    }

    @Override
    protected void updateLabel() {
        LinearLayout labelLayout = new LinearLayout(host.getTalnolorApp());
        labelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Runs in the non-vertical layout, where fallbackField exists; the label becomes the
        // fallback row, built with this item's layout id.
        View ui = fallbackField.build(layoutId);
        labelLayout.addView(ui, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        setLabelView(labelLayout);
    }

    @Override
    public Object getTag() {
        TalnolorDateTime result = null;

        // The date picker supplies the day and the time picker supplies the clock time: a date
        // value at 00:00 and a time value at 14:35 combine into that day at 14:35.
        if (datePicker != null && timePicker != null) {
            result = (TalnolorDateTime) datePicker.getTag();
            TalnolorDateTime timeTag = (TalnolorDateTime) timePicker.getTag();
            // fields 11 and 12: hour of day and minute
            result.setField(11, timeTag.getField(11));
            result.setField(12, timeTag.getField(12));
            // Writing the result back through setTag reapplies the date picker's range check and
            // brings both pickers back in step on every read.
            setTag(result);
        } else {
            if (dateOnly) {
                result = new TalnolorDateTime();
            } else {
                // In date-only mode a new TalnolorDateTime is returned instead of the fallback
                // field's value.
                result = (TalnolorDateTime) fallbackField.getTag();
            }
        }

        return result;
    }

    @Override
    public void setTag(Object tag) {
        if (datePicker != null && timePicker != null) {
            datePicker.setTag(tag);
            // The time picker gets the date picker's stored value rather than the raw tag, so it
            // follows whatever the date picker accepted.
            timePicker.setTag(datePicker.getTag());
        } else {
            // refresh field
            TalnolorDateTime date = new TalnolorDateTime();
            // Any tag that is not a TalnolorDateTime is replaced by a new TalnolorDateTime.
            if (tag instanceof TalnolorDateTime) {
                date = (TalnolorDateTime) tag;
            }

            fallbackField.setTag(date);

            // The summary joins the direction label, the day name and the clock time and is shown
            // on the fallback row, while this item's own title is cleared.
            String subtitle = (isDeparture() ? Texts.getText("OV_HEAD_AB") + " " : Texts.getText("OV_HEAD_AN")) + " " + Texts.formatDayName(host, date) + " " + Texts.formatClockOf(date);
            setTitle("");
            fallbackField.setSubtitle(subtitle);
        }
    }

    // (KeyHandler) methods
    @Override
    public void setKeyHandler(TabbedScreen fragment) {
        super.setKeyHandler(fragment);

        // Every clickable part is disabled while the fragment is loading, so no dialog and no
        // quick change can start during a load.
        innerLayout.setEnabled(!fragment.isLoading());

        if (fallbackField != null && fallbackField.getInnerLayout() != null) {
            fallbackField.getInnerLayout().setEnabled(!fragment.isLoading());
        }

        // This item's own layout, which opens the full dialog in onClick, is wired only when it is
        // selectable and has no long-click action.
        if (isSelectable() && longClickAction == null) {
            innerLayout.setFocusable(true);
            innerLayout.setOnClickListener(this);
            innerLayout.setOnFocusChangeListener(this);
        }

        if (departureField != null && arrivalField != null) {
            LinearLayout depLayout = departureField.getInnerLayout();
            depLayout.setClickable(true);
            depLayout.setFocusable(true);
            depLayout.setOnClickListener(this);
            depLayout.setOnFocusChangeListener(this);
            depLayout.setEnabled(!fragment.isLoading());
            LinearLayout arrLayout = arrivalField.getInnerLayout();
            arrLayout.setClickable(true);
            arrLayout.setFocusable(true);
            arrLayout.setOnClickListener(this);
            arrLayout.setOnFocusChangeListener(this);
            arrLayout.setEnabled(!fragment.isLoading());

            // The now field is wired in this block because the constructor creates it together
            // with the departure and arrival fields.
            LinearLayout nowLayout = nowField.getInnerLayout();
            nowLayout.setClickable(true);
            nowLayout.setFocusable(true);
            nowLayout.setOnClickListener(this);
            nowLayout.setOnFocusChangeListener(this);
            nowLayout.setEnabled(!fragment.isLoading());
        }

        if (quickFields != null) {
            for (ListItem f : quickFields) {
                LinearLayout qlay = f.getInnerLayout();
                qlay.setClickable(true);
                qlay.setFocusable(true);
                qlay.setOnClickListener(this);
                qlay.setOnFocusChangeListener(this);
                qlay.setEnabled(!fragment.isLoading());
            }
        }
    }

    // View.OnClickListener methods
    @Override
    public void onClick(View v) {
        // The base handler runs first for every view; the id then picks the action.
        super.onClick(v);
        int id = v.getId();

        if (id == 61) {
            timePicker.setEnabledState(true);
        } else if (id == 62) {
            datePicker.setEnabledState(true);
        } else if (id == 65) {
            setDeparture(true);
        } else if (id == 66) {
            setDeparture(false);
        } else if (id == 67) {
            // The now toggle applies the current time through onTripChecked, and the listener then
            // receives emptyCommand again.
            onTripChecked(new TalnolorDateTime(), isDepartureSelected);
            if (listener instanceof ActionListener) {
                ((ActionListener) listener).onCommand(emptyCommand, this.listener);
            }
        } else if (id == layoutId) {
            setEnabledState(true);
        } else if (id == quickButtonIds[0]) {// sofort
            onTripChecked(new TalnolorDateTime(), isDepartureSelected);
        } else if (id == quickButtonIds[1]) { //15min
            TalnolorDateTime time = new TalnolorDateTime();
            // 15 * 60 * 1000 = 900000 ms added to the current instant, so the result can roll over
            // into the next day.
            time.setMillis(time.getMillis() + 15 * 60 * 1000);
            onTripChecked(time, isDepartureSelected);
        } else if (id == quickButtonIds[2]) { //1h
            TalnolorDateTime time = new TalnolorDateTime();
            // 60 * 60 * 1000 = 3600000 ms, one hour from now.
            time.setMillis(time.getMillis() + 60 * 60 * 1000);
            onTripChecked(time, isDepartureSelected);
        }
    }

    // View.OnFocusChangeListener methods
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int id = v.getId();

        // Focus switches the matching part to its alternate icons; the quick button ids have no
        // case here, so those buttons keep their icons.
        if (id == 61) {
            timePicker.setUseAlternateIcons(hasFocus);
        } else if (id == 62) {
            datePicker.setUseAlternateIcons(hasFocus);
        } else if (id == 65) {
            departureField.setUseAlternateIcons(hasFocus);
        } else if (id == 66) {
            arrivalField.setUseAlternateIcons(hasFocus);
        } else if (id == 67) {
            nowField.setUseAlternateIcons(hasFocus);
        } else if (id == layoutId) {
            setUseAlternateIcons(hasFocus);
        }
    }

    // TripCheckListener methods
    @Override
    public void onTripChecked(TalnolorDateTime foundTripTimes, boolean isDeparture) {
        // The direction is taken over only while the departure/arrival switch is visible; a hidden
        // switch keeps the current choice.
        if (showDepartureArrival) {
            setDeparture(isDeparture);
        }
        if (foundTripTimes != null) {
            setTag(foundTripTimes);
            if (listener instanceof ActionListener) {
                ((ActionListener) listener).onCommand(emptyCommand, listener);
            }
        }
         // Navigation back to the listener's screen runs even when no time was found.
         host.getTalnolorApp().navigateInCurrentStack(listener, null, 9);
    }

    // methods
    public boolean isDeparture() {
        return isDepartureSelected;
    }

    public void setDeparture(boolean departure) {
        isDepartureSelected = departure;

        if (departureField != null && arrivalField != null) {
            // Exactly one of the two toggles carries the active style.
            if (departure) {
                departureField.setStyle("TA_DT_AB_ACT");
                arrivalField.setStyle("TA_DT_AN");
            } else {
                arrivalField.setStyle("TA_DT_AN_ACT");
                departureField.setStyle("TA_DT_AB");
            }
        }
        // The menu listener of the owning fragment is told on every call, even when the value did
        // not change, so listener must not be null here.
        listener.getMenuListener().onCommand(InputScreen.departureChangedCommand, listener);
    }

    // ActionListener (Callback-Methode)

    @Override
    public void onCommand(Command cmd, TalnolorFragment sender) {
        if (cmd == backCommand) {
            if (sender == dialogPage) {
                // zurück zur Eingabe
                // back to InputFragSreen
                host.getTalnolorApp().navigateInCurrentStack(listener, null, 9);
            }
        } else if (cmd == okCommand) {
            if (sender == dialogPage) {
                // OK is acted on only when the page returned settings; navigation runs before
                // setTag, so the tag is updated after leaving the page.
                if (dialogPage.getSettings() != null) {
                    // zurück zur Eingabe
                    // back to InputFragScreen
                    host.getTalnolorApp().navigateInCurrentStack(listener, null, 9);
                    setTag(dialogPage.getSettings());
                    if (listener instanceof ActionListener) {
                        ((ActionListener) listener).onCommand(emptyCommand, listener);
                    }
                }
            }
        }
    }

    // Misc methods
    public void setDepartureArrivalVisible(boolean visible) {
        showDepartureArrival = visible;
        // Before build the rows do not exist, so only the flag is stored here, and build applies
        // it later.
        if (departureField != null && departureField.getRowLayout() != null
                && arrivalField != null && arrivalField.getRowLayout() != null) {
            if (showDepartureArrival) {
                departureField.getRowLayout().setVisibility(View.VISIBLE);
                arrivalField.getRowLayout().setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, unlike GONE, keeps the space, so the time row does not shift.
                departureField.getRowLayout().setVisibility(View.INVISIBLE);
                arrivalField.getRowLayout().setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Gives the date and time pickers description placeholders padded to the
     * longest of the given labels.
     */
    private void storeDescriptions(String[] label) {
        String longest = TalnolorUtils.longestString(label);

        // Both pickers get the same descriptions, built from the longest label plus two spaces, so
        // their label columns share one width.
        timePicker.setDescriptions(new String[]{"BL" + longest + "  ", " L"});
        datePicker.setDescriptions(new String[]{"BL" + longest + "  ", " L"});
    }

    public void setQuickVisible(boolean quickVisible) {
        this.quickVisible = quickVisible;
        if (quickButtonRow != null) {
            // GONE removes the row from the layout; before build only the flag is stored.
            quickButtonRow.setVisibility(this.quickVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setNowSelected(boolean nowSelected) {
        this.nowSelected = nowSelected;
        if (nowField != null && nowField.getRowLayout() != null) {
            if (this.nowSelected) {
                // The now toggle is hidden while it is selected, and INVISIBLE keeps its space in
                // the date row.
                nowField.getRowLayout().setVisibility(View.INVISIBLE);
            } else {
                nowField.getRowLayout().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only affects getTag when the pickers are absent: a new TalnolorDateTime is returned instead of
     * the fallback field's value.
     */
    public void setEmptyValue(boolean dateOnly) {
        this.dateOnly = dateOnly;
    }
}
