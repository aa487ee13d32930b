/*
 * Supplies the text labels for a wheel of 1461 consecutive days starting on 1 January of a base
 * year that is a multiple of four, one label per day index. Today's entry gets a fixed text and
 * other days read "day. month". setBaseYear moves the range, and the two leap-shift flags adjust
 * the year used for December or January entries near the ends of the range.
 */
package de.talnolor.android;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import de.talnolor.framework.Texts;
import de.talnolor.main.TalnolorDateTime;

import java.util.Calendar;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class DateWheelAdapter extends AbstractWheelTextAdapter {

   /**
    * Shared scratch calendar; getItemText resets it to 1 January of baseYear before each use, so
    * labels do not depend on earlier calls.
    */
   private Calendar calendar = Calendar.getInstance();
   private String[] weekdayNames = new String[] { Texts.getText("INT_WE6"),
         Texts.getText("INT_WE0"), Texts.getText("INT_WE1"),
         Texts.getText("INT_WE2"), Texts.getText("INT_WE3"),
         Texts.getText("INT_WE4"), Texts.getText("INT_WE5") };

   private String[] monthNames = new String[] { Texts.getText("INT_MON1"),
         Texts.getText("INT_MON2"), Texts.getText("INT_MON3"),
         Texts.getText("INT_MON4"), Texts.getText("INT_MON5"),
         Texts.getText("INT_MON6"), Texts.getText("INT_MON7"),
         Texts.getText("INT_MON8"), Texts.getText("INT_MON9"),
         Texts.getText("INT_MON10"), Texts.getText("INT_MON11"),
         Texts.getText("INT_MON12") };

   private boolean skipDecemberLeap = false;
   private boolean addJanuaryLeap = false;

   private int baseYear;

   public DateWheelAdapter(Context context, int baseYear) {
      super(context);
      // Rounds down to a multiple of four, e.g. 2023 gives 2020.
      this.baseYear = baseYear / 4 * 4;

      calendar.set(Calendar.YEAR, this.baseYear);
      calendar.set(Calendar.MONTH, Calendar.JANUARY);
      calendar.set(Calendar.DAY_OF_MONTH, 1);
   }

   public DateWheelAdapter(Context context) {
      this(context, Calendar.getInstance().get(Calendar.YEAR) / 4 * 4);
   }

   @Override
   public CharSequence getItemText(int index) {

      calendar.set(Calendar.YEAR, baseYear);
      calendar.set(Calendar.MONTH, Calendar.JANUARY);
      calendar.set(Calendar.DAY_OF_MONTH, 1);

      // Index 0 is 1 January of baseYear and Calendar.add rolls over months and years, e.g. index
      // 366 is 1 January of the second year.
      calendar.add(Calendar.DAY_OF_MONTH, index);
      String text;
      TalnolorDateTime now = new TalnolorDateTime();
      if (now.getField(Calendar.YEAR) == calendar.get(Calendar.YEAR)
            && now.getField(Calendar.MONTH) == calendar.get(Calendar.MONTH)
            && now.getField(Calendar.DAY_OF_MONTH) == calendar
                  .get(Calendar.DAY_OF_MONTH)) {
         text = Texts.getText("CAL_HEUTE");
      } else {

         int day = calendar.get(Calendar.DAY_OF_MONTH);

         int month = calendar.get(Calendar.MONTH);

         int febmonth = month + 1;
         int year = baseYear;

         // the first year of the range is a leap year
         if (index >= 366) {
            // Year of the index, counting 366 days for the first year and 365 for later ones:
            // index 731 gives baseYear + 2.
            year += (index - 366) / 365 + 1;
         }
         if (skipDecemberLeap && month == Calendar.DECEMBER) {
            year -= 4;
         }

         if (addJanuaryLeap && month == Calendar.JANUARY) {
            year += 4;
         }

         // January and February count as months 13 and 14 of the previous year in the weekday
         // formula below.
         if (month < Calendar.MARCH) {
            febmonth = febmonth + 12;
            year--;
         }

         // weekday of the date; computed but not part of the label
         int c0 = febmonth * 2 + day;
         c0 = (febmonth * 3 + 3) / 5 + c0 + year + year / 4 - year / 100;
         int weekday = (year / 400 + c0 + 1) % 7;

         text = day + ". " + monthNames[month];
      }

      return text;
   }

   @Override
   public int getItemsCount() {
      // four years, one of them a leap year
      return 1461;
   }

   public void setBaseYear(int year) {
      baseYear = 4 * (year / 4);
   }

   public int getBaseYear() {
      return baseYear;
   }

   public void setSkipDecemberLeap() {
      skipDecemberLeap = true;
   }

   public void setAddJanuaryLeap() {
      addJanuaryLeap = true;
   }

   public void resetLeapShifts() {
      addJanuaryLeap = skipDecemberLeap = false;
   }

   // Layout properties
   @Override
   protected void configureTextView(TextView view) {
      super.configureTextView(view);
      view.setGravity(Gravity.RIGHT);
   }
}
