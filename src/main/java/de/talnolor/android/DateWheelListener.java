/*
 * Turns a change of the day wheel's index into a date in the owner dialog. It resets and
 * re-applies the adapter's leap-shift flags for the new position, and marks the labels for
 * rebuilding when the wheel wraps from one end to the other. It then writes the year, month and
 * day into the owner's time before refreshing.
 */
package de.talnolor.android;

import android.widget.NumberPicker;

import java.util.Calendar;

class DateWheelListener implements NumberPicker.OnValueChangeListener {

   final DateTimeDialog owner;

   DateWheelListener(DateTimeDialog dialog) {
      owner = dialog;
   }

   @Override
   public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
      if (picker == owner.dateView) {

         if (oldVal < 200 && newVal > 1200) {
            owner.recalcDays = true;
         }

         if (oldVal > 1200 && newVal < 200) {
            owner.recalcDays = true;
         }

         owner.dayAdapter.resetLeapShifts();
         if (newVal < 200) {
            owner.dayAdapter.setSkipDecemberLeap();
         }

         if (newVal > 1200) {
            owner.dayAdapter.setAddJanuaryLeap();
         }

         Calendar cal = Calendar.getInstance();
         cal.set(Calendar.YEAR, owner.dayAdapter.getBaseYear());
         cal.set(Calendar.MONTH, Calendar.JANUARY);
         cal.set(Calendar.DAY_OF_MONTH, 1);

         // E.g. base year 2024 and index 59 give 29 February 2024.
         cal.add(Calendar.DAY_OF_MONTH, newVal);

         owner.time.setField(Calendar.YEAR, cal.get(Calendar.YEAR));
         owner.time.setField(Calendar.MONTH, cal.get(Calendar.MONTH));
         owner.time.setField(Calendar.DAY_OF_MONTH,
               cal.get(Calendar.DAY_OF_MONTH));
         owner.nowPressed = false;

         owner.refresh();

      }

   }
}
