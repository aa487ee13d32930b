/*
 * Shows a date and/or time picker in an AlertDialog, keeps the edited value in `time` and reports
 * it with an arrival/departure choice to a TripCheckListener. buildDialog creates the views and
 * refresh copies `time` into them; picker listeners, DateWheelListener and the shortcut buttons
 * write back into `time`. From API level 11 the date is a NumberPicker wheel of day labels from
 * DateWheelAdapter, and `recalcDays` marks when those labels must be rebuilt. OK, abort and cancel
 * all end in onCommand, which calls the callback with the time or with null.
 */
package de.talnolor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.Command;
import de.talnolor.framework.ActionListener;
import de.talnolor.framework.EmptyValueHolder;
import de.talnolor.framework.Texts;
import de.talnolor.framework.DialogContent;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.framework.AppHelper;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TripCheckListener;

import java.util.Calendar;

public class DateTimeDialog extends DialogContent implements
      DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
      View.OnClickListener, DatePicker.OnDateChangedListener,
      RadioGroup.OnCheckedChangeListener, TimePicker.OnTimeChangedListener,
      ActionListener, TripCheckListener {

   // Commands
   private Command okCommand = null;
   private Command abortCommand = null;

   /**
    * Must not be null: onCommand calls it for OK and for cancel.
    */
   private TripCheckListener callback = null;

   private int pickerMode = 5;

   /**
    * Edited value; replaced by the shortcut buttons and by a nested dialog's result, and updated
    * in place by the picker listeners and DateWheelListener.
    */
   TalnolorDateTime time = null;

   private boolean use12Hour;

   /**
    * Direction returned to the callback; onCheckedChanged keeps it in step with the radio group
    * and refresh writes it back.
    */
   private boolean departure = true;
   private boolean showArrDep = false;

   /*
    * Views
    */
   private AlertDialog dialog;

   private TimePicker timePicker;
   /**
    * A NumberPicker day wheel from API level 11 on, otherwise a DatePicker; DateWheelListener
    * compares the changed picker against it.
    */
   View dateView;
   private Button inputDateButton;

   private Button nowButton;

   private Button min15Button;
   private Button h1Button;

   private RadioGroup arrDepGroup;

   private RadioButton depButton;
   private RadioButton arrButton;

   /**
    * Set when dayAdapter's leap-shift flags change, so the next refresh rebuilds the wheel labels.
    */
   boolean recalcDays = false;

   /**
    * True only while the value came from the now button; edits and the other shortcuts clear it,
    * and OK hands it to an EmptyValueHolder callback.
    */
   boolean nowPressed = false;

   // mode bits: 1 = date, 2 = time, 3 = date and time
   private final int mode;

   DateWheelAdapter dayAdapter;

   public DateTimeDialog(AppContext haf, TripCheckListener callback, int mode,
         TalnolorDateTime t, boolean departure, boolean showArrDep) {

      super(haf);
      this.mode = mode;
      this.time = new TalnolorDateTime(t);
      this.departure = departure;
      this.showArrDep = showArrDep;
      this.dayAdapter = new DateWheelAdapter(talnolorContext.getTalnolorApp());

      this.callback = callback;

      okCommand = new Command(Texts.getText("CMD_OK"), Command.OK, 1);
      addMenuItem(okCommand);

      abortCommand = new Command(Texts.getText("CMD_ABORT"),
            Command.CANCEL, 2);

      addMenuItem(abortCommand);

      setMenuListener(this);

      use12Hour = !DateFormat.is24HourFormat(talnolorContext.getTalnolorApp());

      buildDialog();
      refresh();

   }

   private void buildDialog() {
      LinearLayout dialoglayout = (LinearLayout) (talnolorContext.getTalnolorApp()
            .getLayoutInflater()).inflate(R.layout.haf_datetimepicker, null);
      LinearLayout titleView = (LinearLayout) (talnolorContext.getTalnolorApp()
            .getLayoutInflater()).inflate(R.layout.haf_datetimepicker_titel,
            null);

      nowButton = (Button) titleView.findViewById(R.id.nowButton);
      nowButton.setText(Texts.getText(nowButton.getText().toString()));
      nowButton.setOnClickListener(this);

      min15Button = (Button) titleView.findViewById(R.id.min15Button);
      min15Button.setText(Texts.getText(min15Button.getText().toString()));
      min15Button.setOnClickListener(this);

      h1Button = (Button) titleView.findViewById(R.id.h1Button);
      h1Button.setText(Texts.getText(h1Button.getText().toString()));
      h1Button.setOnClickListener(this);

      dateView = dialoglayout.findViewById(R.id.date);

      // API level 11 and later use the NumberPicker wheel; older platforms get a DatePicker
      // initialised from `time` that reports to onDateChanged.
      if (AppHelper.getSdkVersion() >= 11) {
         ((NumberPicker) dateView)
               .setOnValueChangedListener(new DateWheelListener(this));
      } else {
         dateView = (DatePicker) dialoglayout.findViewById(R.id.date);

         ((DatePicker) dateView).init(time.getField(Calendar.YEAR),
               time.getField(Calendar.MONTH), time.getField(Calendar.DAY_OF_MONTH), this);
      }

      timePicker = (TimePicker) dialoglayout.findViewById(R.id.time);
      timePicker.setOnTimeChangedListener(this);

      timePicker.setIs24HourView(!use12Hour);

      this.inputDateButton = (Button) dialoglayout
            .findViewById(R.id.inputDate);
      this.inputDateButton.setOnClickListener(this);

      arrDepGroup = (RadioGroup) dialoglayout.findViewById(R.id.groupArrDep);
      arrDepGroup.setOnCheckedChangeListener(this);
      if (showArrDep) {
         arrDepGroup.setVisibility(View.VISIBLE);
      } else {
         arrDepGroup.setVisibility(View.GONE);
      }

      depButton = (RadioButton) dialoglayout.findViewById(R.id.depButton);
      depButton.setText(Texts.getText(depButton.getText().toString()));

      arrButton = (RadioButton) dialoglayout.findViewById(R.id.arrButton);
      arrButton.setText(Texts.getText(arrButton.getText().toString()));

      // Date only: the shortcut title, the time picker and the button that opens a separate date
      // dialog are hidden.
      if (mode == 1) {
         dateView.setVisibility(View.VISIBLE);
         titleView.setVisibility(View.GONE);

         inputDateButton.setVisibility(View.GONE);
         timePicker.setVisibility(View.GONE);
      }
      // In combined mode the date is already inline, so the separate date button is not needed.
      if (mode == 3 && dateView
            .getVisibility() == View.VISIBLE) {
         inputDateButton.setVisibility(View.GONE);
      }

      if (mode == 2) {
         inputDateButton.setVisibility(View.GONE);
         dateView.setVisibility(View.GONE);
      }

      if (dialog != null) {
         dialog.dismiss();
      }

      // Both buttons and cancelling reach onCommand through this object's listeners.
      dialog = new AlertDialog.Builder(talnolorContext.getTalnolorApp())
            .setPositiveButton(Texts.getText("CMD_OK"), this)
            .setNegativeButton(Texts.getText("CMD_ABORT"), this)
            .setOnCancelListener(this)
            .setView(dialoglayout).create();

      if (titleView.getVisibility() == View.VISIBLE) {
         dialog.setCustomTitle(titleView);
      }

      dialog.setInverseBackgroundForced(true);

   }

   @Override
   public void onCommand(Command command, TalnolorFragment source) {
      // Cancel reports null with the direction, so the callback tells abort from OK by the value.
      if (command.getType() == Command.OK) {
         if (callback instanceof EmptyValueHolder) {
            ((EmptyValueHolder) callback).setEmptyValue(nowPressed);
         }
         callback.onTripChecked(time, departure);
      } else if (command.getType() == Command.CANCEL) {
         callback.onTripChecked(null, departure);
      }
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
         onCommand(okCommand, this);
      } else if (which == DialogInterface.BUTTON_NEGATIVE) {
         onCommand(abortCommand, this);
      }
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      onCommand(abortCommand, this);
   }

   @Override
   public Dialog getDialog() {
      return dialog;
   }

   /**
    * In 12-hour form the hour maps 0 to 12 AM, 12 to 12 PM and 13–23 to 1–11 PM, e.g. 15:05
    * becomes 03:05 PM and 00:30 becomes 12:30 AM.
    */
   private void updateTitle() {
      String tempDate = "";
      if ((mode & 1) != 0) {
         tempDate = Texts.formatDate(talnolorContext, time);
      }
      if ((mode & 2) != 0) {
         if (use12Hour) {
            String am = "AM";
            int hour = time.getField(Calendar.HOUR_OF_DAY);

            if (hour == 12) {
               am = "PM";
            }

            if (hour == 0) {
               hour = 12;
            }

            if (hour > 12) {
               am = "PM";
               hour = hour - 12;
            }
            if (mode == 3) {
               String.format("%s %02d:%02d %s", tempDate, hour,
                     time.getField(Calendar.MINUTE), am);
            } else {
               String.format("%02d:%02d %s", hour, time.getField(Calendar.MINUTE),
                     am);
            }
         } else {
            if (mode == 3) {
               String.format("%s %s", tempDate, Texts.formatClockOf(time));
            } else {
               String.format("%s", Texts.formatClockOf(time));
            }
         }
      }
   }

   @Override
   public void onClick(View v) {

      // The nested date-only dialog has this object as its callback, so its result returns through
      // onTripChecked.
      if (v == inputDateButton) {

         DateTimeDialog d = new DateTimeDialog(talnolorContext, this,
               1, time, departure, false);

         talnolorContext.getTalnolorApp().dispatchAction(d);

      } else if (v == nowButton) {
         // The now choice keeps nowPressed set through refresh.
         time = new TalnolorDateTime();
         nowPressed = true;
         refresh();
      } else if (v == min15Button) {
         // Shortcuts count from the current clock, not from the selected value: at 10:50, +15 min
         // gives 11:05 and +1 h gives 11:50.
         time = new TalnolorDateTime();
         time.setMillis(time.getMillis() + 15 * 60 * 1000L);
         nowPressed = false;

         refresh();
      } else if (v == h1Button) {
         time = new TalnolorDateTime();
         time.setMillis(time.getMillis() + 60 * 60 * 1000L);
         nowPressed = false;

         refresh();
      }
   }

   /**
    * Works on a copy and restores nowPressed at the end because setting the pickers fires
    * onTimeChanged or onDateChanged, which write half-updated picker values into `time` and clear
    * the flag; after setCurrentMinute, for instance, the listener still sees the old hour.
    */
   final void refresh() {
      TalnolorDateTime tempTime = new TalnolorDateTime(this.time);
      boolean keepNowPressed = nowPressed;

      timePicker.setCurrentMinute(tempTime.getField(Calendar.MINUTE));
      timePicker.setCurrentHour(tempTime.getField(Calendar.HOUR_OF_DAY));

      // Rounds down to a multiple of four, e.g. 2023 to 2020, the first year of the wheel's range.
      int yearToSet = 4 * (tempTime.getField(Calendar.YEAR) / 4);

      dayAdapter.setBaseYear(yearToSet);

      if (AppHelper.getSdkVersion() >= 11) {
         // Labels are built once and again whenever recalcDays is set; the array is set before the
         // range 0..1460 so the two match.
         if (recalcDays
               || ((NumberPicker) dateView).getDisplayedValues() == null) {
            String[] days = new String[dayAdapter.getItemsCount()];
            for (int i = 0; i != days.length; i++) {
               days[i] = dayAdapter.getItemText(i).toString();
            }
            ((NumberPicker) dateView).setDisplayedValues(days);
            ((NumberPicker) dateView).setMinValue(0);
            ((NumberPicker) dateView).setMaxValue(days.length - 1);

            ((NumberPicker) dateView).setWrapSelectorWheel(true);

            recalcDays = false;
         }
      } else {
         ((DatePicker) dateView).updateDate(tempTime.getField(Calendar.YEAR),
               tempTime.getField(Calendar.MONTH),
               tempTime.getField(Calendar.DAY_OF_MONTH));
      }

      {
         // index of the day within the four-year range starting at a leap year
         int year = tempTime.getField(Calendar.YEAR) % 4;
         // Zero-based offset in the month; earlier years follow, the first year of the range
         // counting 366 days.
         int day = tempTime.getField(Calendar.DAY_OF_MONTH) - 1;
         if (year > 0) {
            day += 366;

            day += (year - 1) * 365;

         }
         // Each case adds the length of the month before it and falls through to January, e.g. 5
         // March with year % 4 == 2 gives 4 + 366 + 365 + 28 + 31 = 794.
         switch (tempTime.getField(Calendar.MONTH)) {
         case Calendar.DECEMBER:
            day += 30;
         case Calendar.NOVEMBER:
            day += 31;
         case Calendar.OCTOBER:
            day += 30;
         case Calendar.SEPTEMBER:
            day += 31;
         case Calendar.AUGUST:
            day += 31;
         case Calendar.JULY:
            day += 30;
         case Calendar.JUNE:
            day += 31;
         case Calendar.MAY:
            day += 30;
         case Calendar.APRIL:
            day += 31;
         case Calendar.MARCH:
            day += 28;

            if (year == 0) {
               day++;
            }
         case Calendar.FEBRUARY:
            day += 31;
         case Calendar.JANUARY:
            // Only the wheel takes the index; a DatePicker was already set above.
            if (AppHelper.getSdkVersion() >= 11) {
               ((NumberPicker) dateView).setValue(day);
            }
         }
         // Near the start or the end of the range the wrapping wheel shows
         // days of the neighbouring range, so their year labels are shifted.
         if (day < 200) {
            dayAdapter.setSkipDecemberLeap();
            recalcDays = true;
         }

         if (day > 1200) {
            dayAdapter.setAddJanuaryLeap();
            recalcDays = true;
         }
      }

      inputDateButton.setText(Texts.formatDate(talnolorContext, tempTime));

      arrDepGroup
            .check(departure ? depButton.getId() : arrButton.getId());
      if (showArrDep) {
         arrDepGroup.setVisibility(View.VISIBLE);
      } else {
         arrDepGroup.setVisibility(View.GONE);
      }

      updateTitle();
      // Undoes any clearing of the flag by listeners fired while the views were set.
      nowPressed = keepNowPressed;
   }

   @Override
   public void onTimeChanged(TimePicker picker, int hourOfDay, int minute) {
      // A manual edit means the value is no longer a plain now choice.
      nowPressed = false;
      time.setField(Calendar.HOUR_OF_DAY, hourOfDay);
      time.setField(Calendar.MINUTE, minute);
      updateTitle();
   }

   @Override
   public void onDateChanged(DatePicker view, int year, int monthOfYear,
         int dayOfMonth) {
      nowPressed = false;
      time.setField(Calendar.DAY_OF_MONTH, dayOfMonth);
      time.setField(Calendar.MONTH, monthOfYear);
      time.setField(Calendar.YEAR, year);
      updateTitle();
   }

   /**
    * Result of the nested date dialog: null, from an abort, keeps the previous value; either way
    * the views refresh and this dialog is dispatched again.
    */
   @Override
   public void onTripChecked(TalnolorDateTime trip, boolean departure) {
      this.departure = departure;
      if (trip != null) {
         time = trip;
         nowPressed = false;
      }
      refresh();

      talnolorContext.getTalnolorApp().dispatchAction(this);
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      // buildDialog does not set the time picker or the wheel, so refresh fills the new views from
      // `time` after the new dialog is shown.
      dialog.dismiss();

      buildDialog();
      dialog.show();
      refresh();
      super.onConfigurationChanged(newConfig);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      // Returns the dialog built in the constructor; buildDialog runs here only when none exists.
      if (dialog == null) {
         buildDialog();
      }
      return dialog;
   }

   @Override
   public void onCheckedChanged(RadioGroup group, int checkedId) {
      departure = checkedId == depButton.getId();
   }
}
