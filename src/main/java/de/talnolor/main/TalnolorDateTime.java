package de.talnolor.main;

import de.talnolor.framework.AppContext;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Represents a date and time in TALNOLOR.
 * The time is held as milliseconds since 1970-01-01 00:00 in local time.
 */
public class TalnolorDateTime
{
	/**
	 * The millis count is local wall time, so UTC plus the zone offset, not a true UTC epoch
	 * value.
	 */
	private long millis;

	private static long cachedValue = 0;
	private static long baseOffset = 0;

	private static long lastHour = 0; 
	private static long zoneOffset = 0;

	/**
	 * Caches the default zone's offset per wall-clock hour, so a DST change is picked up within an
	 * hour. The static fields are not synchronized.
	 */
	private static long getZoneOffset()
	{
		long now = System.currentTimeMillis();
		if(lastHour != (now/(3600*1000)))
		{
			lastHour = now/(3600*1000);
			// the zone offset is recomputed at most once per hour
			Calendar cal = Calendar.getInstance();
			TimeZone tz = TimeZone.getDefault();
			// The offset is asked for the current date and time, so it covers DST as it is now,
			// not at the time being represented.
			zoneOffset = (long)tz.getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.DAY_OF_WEEK), (cal.get(Calendar.HOUR_OF_DAY)*3600*1000) + (cal.get(Calendar.MINUTE)*60*1000));
		}

		return zoneOffset;
	}

	/**
	 * Day of year before the first of each month in a non-leap year, e.g. March starts after 59
	 * days.
	 */
	private final static int[] monthStartDays = new int[]{0,31,59,90,120,151,181,212,243,273,304,334};

	private final static String initialTime = null;

	/**
	 * Holds day, month, year, hour, minute, second and millisecond, in this order.
	 */
	private int fields[] = null;
	private boolean fieldsComputed = false;
	private boolean fieldsInitialized = false;
	private boolean millisUpToDate = true;

	/**
	 * Creates an talnolorTime object set to the current time.
	 */
	public TalnolorDateTime()
	{
		// Local time equals UTC plus the zone offset, shifted further by baseOffset.
		millis = System.currentTimeMillis() + getZoneOffset() + baseOffset;
		// initialTime is a null constant, so this block never runs. The setField indices it uses
		// are Calendar constants, not array indices.
		if(initialTime != null)
		{
			String[] dateAndTime = TalnolorUtils.split(initialTime, " ");
			String[] date = TalnolorUtils.split(dateAndTime[0], "-");
			int year = Integer.parseInt(date[0]);
			int day = Integer.parseInt(date[2]);
			if(year < 1000)
			{
				throw new RuntimeException();
			}
			setField(1, year);
			setField(5, day);
			setField(2, Integer.parseInt(date[1]) - 1);
			String[] time = TalnolorUtils.split(dateAndTime[1], ":");
			setField(11, Integer.parseInt(time[0]));
			setField(12, Integer.parseInt(time[1]));
			if(time.length > 2)
			{
				setField(13, Integer.parseInt(time[2]));
			}
			else
			{
				setField(13, 0);
			}
		}
	}

	/**
	 * Creates an talnolorTime object set to the time of another talnolorTime object.
	 */
	public TalnolorDateTime(TalnolorDateTime other)
	{
		millis = other.getMillis();
	}


	/**
	 * Ensures that the fields are synced with the milliseconds.
	 * Must be called before reading fields.
	 */
	private void computeFields()
	{
		if(fields == null)
		{
			fields = new int[7];
		}

		// Times before 1970 are clamped to the epoch, so fields never go negative.
		if(millis < 0)
		{
			millis = 0;
		}
		// An int of minutes holds about 4000 years, which is enough for this range.
		int minutes = (int) (millis / (60*1000));
		// day 1 is 1968-01-01
		int day = ((731*24*60) + minutes + (24*60)) / (24*60);

		int leapYears = 0;
		int daysPerYear = 366;

		// Year 0 of the cycle (1968) is a leap year, so every year with leapYears % 4 == 0 has 366
		// days. Century years are not special-cased, which is correct for 1901 to 2099.
		while(day > daysPerYear)
		{
			++leapYears;
			day -= daysPerYear;
			daysPerYear = (leapYears % 4 == 0) ? 366 : 365;
		}

		boolean isLeapDay = false;
		// In a leap year, days from Feb 29 on are shifted down by one so the non-leap month table
		// applies. Day 60 (Feb 29) becomes 59 and is marked as the leap day.
		if((leapYears % 4 == 0) && day >= 60)
		{
			--day;
			isLeapDay = true;
		}

		int month = 11;
		// This finds the last month whose start is before the day. Day 32 gives month 1
		// (February).
		for (; month > 0 && monthStartDays[month] >= day; --month);

		// Feb 29 was folded onto day 59. Adding one back gives 60 - 31 = 29.
		int dayOfMonth = ((isLeapDay && day == 59) ? (day+1) : day) - monthStartDays[month];

		fields[2] = leapYears+1968;
		// The month is stored zero-based, the same as Calendar.MONTH.
		fields[1] = month+1-1;
		fields[0] = dayOfMonth;
		fields[3] = (minutes % (24*60)) / 60;
		fields[4] = minutes % 60;
		fields[5] = (int)(millis % (60*1000)) / 1000;
		fields[6] = (int)(millis % 1000);

		fieldsComputed = true;
		fieldsInitialized = true;
	}

	/**
	 * Ensures that the milliseconds are synced with the fields.
	 * Must be called before the milliseconds are read.
	 */
	private void computeMillis()
	{
		int day = fields[0];
		int month = fields[1]+1;
		int year = fields[2];
		// Years before 1970 are clamped, which mirrors the clamp in computeFields.
		if(year < 1970)
		{
			year = 1970;
		}

		year -= 1968;

		// (year+3)/4 counts the leap years before this one since 1968. For 1970 (year 2) that is
		// 1, for 1968.
		day += (365*year) + monthStartDays[month-1] + (year+3)/4;
		if(month > 2)
		{
			// The current year's Feb 29 is added only for dates after February.
			if((year % 4) == 0)
			{
				day++;
			}
		}
		// This is the inverse of computeFields: it removes the 1968 base and the 1-based offset.
		// The arithmetic is done in long so the multiplication does not overflow.
		millis = ((day * 24*60) - (731*24*60) - (24*60)
		        + (fields[3]*60 + fields[4])) * (60*1000L)
		        + (fields[5] * 1000L) + fields[6];

		millisUpToDate = true;
	}

	/**
	 * Helper method to get the corresponding index in fields[] for the
	 * given Calendar field.
	 */
	private int fieldIndex(int field)
	{
		// Any unknown field falls through to the millisecond slot.
		return field == Calendar.YEAR ? 2 :
			field == Calendar.MONTH ? 1 :
				field == Calendar.DAY_OF_MONTH ? 0 :
					field == Calendar.HOUR_OF_DAY ? 3 :
						field == Calendar.MINUTE ? 4 :
							field == Calendar.SECOND ? 5 :
								field == Calendar.MILLISECOND ? 6 : 6;
	}

	/**
	 * Sets a field in this object.
	 * <br>e.g. <code>t.setField(Calendar.YEAR, 2005);</code>
	 *
	 * @param field
	 * @param value
	 */
	public void setField(int field, int value)
	{
		int index = fieldIndex(field);
		// On first use the other fields are filled from millis, so a single setField keeps the
		// rest of the date.
		if(!fieldsInitialized)
			computeFields();
		fields[index] = value;
		// The fields are now dirty. getField normalizes them through computeMillis, and
		// out-of-range values roll over, e.g. 61 minutes becomes one hour later.
		fieldsComputed = false;
		fieldsInitialized = true;
		millisUpToDate = false;
	}

	/**
	 * Returns the value for the given field.
	 * @param field
	 * @return the value for the given field.
	 */
	public int getField(int field)
	{
		int index = fieldIndex(field);
		// Dirty fields are made canonical by a round trip through millis before reading.
		if(fieldsInitialized && !fieldsComputed)
		{
			computeMillis();
			computeFields();
		}
		else if(!fieldsInitialized)
		{
			computeFields();
		}
		return fields[index];
	}

	/**
	 * Returns the milliseconds of the talnolorTime object, in local time.
	 * @return the milliseconds of the talnolorTime object, in local time.
	 */
	public long getMillis()
	{
		if(!millisUpToDate)
		{
			computeMillis();
		}

		return millis;
	}

	/**
	 * Returns the milliseconds with the time zone offset substracted.
	 * This way, the local time can be formatted e.g. as "10:25" using
	 * only the local timezone, without any GMT support.
	 * @return the milliseconds with time zone offset substracted.
	 */
	public long getLocalMillis()
	{
		// toDate and this method assume the offset for the current hour, not for the stored date.
		return getMillis() - getZoneOffset();
	}

	/**
	 * Returns the time, as minutes since 1970-01-01 00:00 local time.
	 * @return the time, as minutes since 1970-01-01 00:00 local time.
	 */
	public int getMinutes()
	{
		return (int) (getMillis() / (60*1000));
	}

	/**
	 * Sets the internal millis representation of this talnolorTime object.
	 * After this, the fields are recomputed when next read.
	 * @param millis the time in the internal millis representation.
	 */
	public void setMillis(long millis)
	{
		this.millis = millis;
		fieldsComputed = false;
		fieldsInitialized = false;
		millisUpToDate = true;
	}

	/**
	 * Returns a Date object representing this talnolorTime object.
	 * For formatting use e.g. the class SimpleDateFormat.
	 * @return a Date object representing this talnolorTime object.
	 */
	public Date toDate()
	{
		return new Date(getLocalMillis());
	}

	/**
	 * Formats this TalnolorDateTime to a String of kind yyyy-MM-dd.
	 *
	 * @return Format: yyyy-MM-dd
	 */
	public String formatDate()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(getField(Calendar.YEAR));
		buffer.append("-");
		int month = getField(Calendar.MONTH) + 1;
		if(month < 10)
		{
			buffer.append("0");
		}
		buffer.append(month);
		buffer.append("-");
		int day = getField(Calendar.DAY_OF_MONTH);
		if(day < 10)
		{
			buffer.append("0");
		}
		buffer.append(day);

		return buffer.toString();
	}

	/**
	 * Formats the time as HH:mm.
	 */
	public String formatTime()
	{
		StringBuffer buffer = new StringBuffer();
		int hour = getField(Calendar.HOUR_OF_DAY);
		if(hour < 10)
		{
			buffer.append("0");
		}
		buffer.append(hour);
		buffer.append(":");
		int minute = getField(Calendar.MINUTE);
		if(minute < 10)
		{
			buffer.append("0");
		}
		buffer.append(minute);
		return buffer.toString();
	}

	/**
	 * Returns the number of days since 1980-01-01, counting that day as 1.
	 */
	public int getDaysSince1980()
	{
		int day = getField(Calendar.DAY_OF_MONTH);
		int month = getField(Calendar.MONTH)+1;
		int year = getField(Calendar.YEAR);

		if(year < 1980)
		{
			return 0;
		}

		year -= 1980;

		// This uses the same leap-year arithmetic as computeMillis, but with a 1980 base.
		// 1980-01-01 gives 1, and any date before 1980 gives 0.
		day += (365*year) + TalnolorDateTime.monthStartDays[month-1] + (year+3)/4;
		if(month > 2)
		{
			if((year % 4) == 0)
			{
				day++;
			}
		}

		return day;
	}

	/**
	 * Returns the day of the week, 0 for Sunday to 6 for Saturday. 1980-01-01, day 1 of
	 * getDaysSince1980, was a Tuesday.
	 */
	public int getWeekday()
	{
		return (getDaysSince1980() + 1) % 7;
	}

	/**
	 * Returns the 4 digit hour/minute field.
	 * e.g. 1:50pm is represented as 1350
	 *
	 * @return the 4 digit hour/minute field.
	 */
	public int getHhmm()
	{
		return getField(Calendar.HOUR_OF_DAY)*100 + getField(Calendar.MINUTE);
	}

	/**
	 * Returns a compact String based on this TalnolorDateTime.
	 *
	 * @return Format: yyyyMMddHHmm
	 */
	public String toCompactString()
	{
		// Each field is recomputed on every call. This is harmless because getField normalizes the
		// fields only once.
		return ""
			+ getField(Calendar.YEAR)
			+ ((getField(Calendar.MONTH)+1 < 10) ? "0" + (getField(Calendar.MONTH)+1) : "" + (getField(Calendar.MONTH)+1))
			+ ((getField(Calendar.DAY_OF_MONTH) < 10) ? "0" + getField(Calendar.DAY_OF_MONTH) : "" + getField(Calendar.DAY_OF_MONTH))
			+ ((getField(Calendar.HOUR_OF_DAY) < 10) ? "0" + getField(Calendar.HOUR_OF_DAY) : "" + getField(Calendar.HOUR_OF_DAY))
			+ ((getField(Calendar.MINUTE) < 10) ? "0" + getField(Calendar.MINUTE) : "" + getField(Calendar.MINUTE));
	}

	/**
	 * Formats the date as ISO 8601 <code>2008-10-31</code> if the controller
	 * asks for ISO dates, else as <code>31.10.2008</code>.
	 *
	 * @param context
	 * @return formatted date.
	 */
	public String formatDateFor(AppContext context)
	{
		StringBuffer buffer = new StringBuffer();

		if(context.getController().reformatDates())
		{
			buffer.append(getField(Calendar.YEAR));
			buffer.append("-");
			int month = getField(Calendar.MONTH) + 1;
			if(month < 10)
			{
				buffer.append("0");
			}
			buffer.append(month);
			buffer.append("-");

			int day = getField(Calendar.DAY_OF_MONTH);
			if(day < 10)
			{
				buffer.append("0");
			}
			buffer.append(day);
		}
		else
		{
			int day = getField(Calendar.DAY_OF_MONTH);
			if(day < 10)
			{
				buffer.append("0");
			}
			buffer.append(day);
			buffer.append(".");

			int month = getField(Calendar.MONTH) + 1;
			if(month < 10)
			{
				buffer.append("0");
			}
			buffer.append(month);
			buffer.append(".");

			buffer.append(getField(Calendar.YEAR));
		}
		return buffer.toString();
	}

	/**
	 * Formats the time as HH:mm, or HH:mm:ss if seconds are included.
	 */
	public String formatTimeOfDay(boolean includeSeconds)
	{
		StringBuffer buffer = new StringBuffer();
		int hour = getField(Calendar.HOUR_OF_DAY);
		if(hour < 10)
			buffer.append("0");
		buffer.append(hour);
		buffer.append(":");

		int minute = getField(Calendar.MINUTE);
		if(minute < 10)
			buffer.append("0");
		buffer.append(minute);

		if(includeSeconds)
		{
			buffer.append(":");

			int second = getField(Calendar.SECOND);
			if(second < 10)
				buffer.append("0");
			buffer.append(second);
		}

		return buffer.toString();
	}

	/**
	 * Formats the time like ##:##, without any seconds.
	 * @return formatted time
	 */
	public String formatShortTime()
	{
		return formatTimeOfDay(false);
	}

	/**
	 * This method parses an TALNOLOR-conform String representing a minute offset,
	 * e.g. +10m being converted to the current time plus 10 minutes.
	 * @param dy the TALNOLOR +#m String.
	 * @return a TalnolorDateTime object with the minute offset applied
	 */
	public static TalnolorDateTime parseMinutesOffset(String dy)
	{
		TalnolorDateTime t = new TalnolorDateTime();
		int minutesIndex = dy.indexOf("m");
		// The default is 5 minutes when no unit is found. Later units win: "2h" gives 120. Text
		// before the unit is parsed as a signed int, e.g. "+10".
		int minutes = 5;
		if(minutesIndex > 0)
			minutes = Integer.parseInt(dy.substring(0, minutesIndex));
		minutesIndex = dy.indexOf("h");
		if(minutesIndex > 0)
			minutes = Integer.parseInt(dy.substring(0, minutesIndex)) * 60;
		minutesIndex = dy.indexOf("d");
		if(minutesIndex > 0)
			minutes = Integer.parseInt(dy.substring(0, minutesIndex)) * 24 * 60;

		// The int product overflows beyond about 24 days of offset.
		t.setMillis(t.getMillis() + ((minutes * 60) * 1000));
		return t;
	}

	/**
	 * Parses the given date string, either as year, month, day if the controller
	 * asks for ISO dates, or else as day, month, year. The parts may be separated
	 * by '-', '/' or '.'.
	 *
	 * @param kiloController
	 * @param text
	 * @return the parsed date.
	 */
	public static TalnolorDateTime parseDate(AppContext kiloController, String text)
	{
		TalnolorDateTime t = new TalnolorDateTime();

		String splitter = ".";
		// '-' is checked before '/', and '.' is the fallback separator.
		if(text.indexOf("-") != -1)
		{
			splitter = "-";
		}
		else if(text.indexOf("/") != -1)
		{
			splitter = "/";
		}

		if(kiloController.getController().reformatDates())
		{
			// ISO 8601
			String[] parts = TalnolorUtils.split(text, splitter);
			// The day is set before the month and year. Normalization happens only when read, so
			// the order does not clip the date.
			t.setField(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[2]));
			t.setField(Calendar.MONTH, Integer.parseInt(parts[1])-1);

			int year = Integer.parseInt(parts[0]);
			// Two-digit years map to 20yy. Years before 2000 written in full also get 2000 added.
			if(year < 2000)
			{
				year += 2000;
			}
			t.setField(Calendar.YEAR, year);
		}
		else
		{
			String[] parts = TalnolorUtils.split(text, splitter);
			t.setField(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0]));
			t.setField(Calendar.MONTH, Integer.parseInt(parts[1])-1);

			int year = Integer.parseInt(parts[2]);
			if(year < 2000)
			{
				year += 2000;
			}
			t.setField(Calendar.YEAR, year);
		}

		return t;
	}

	/**
	 * Parses an ISO 8601 date String of the form yyyy-MM-dd or yy-MM-dd,
	 * optionally followed by 'T' and a time HH:mm or HH:mm:ss.
	 *
	 * @param date
	 * @return the parsed date.
	 */
	public static TalnolorDateTime parseIso8601(String date)
	{
		TalnolorDateTime t = new TalnolorDateTime();

		// insert time?
		int splitIndex = date.indexOf("T");
		if(splitIndex != -1)
		{
			String dateString = date.substring(0, splitIndex);

			// parse time, cutting off a time zone.
			String dummy = date.substring(splitIndex+1);
			// A '+' or '-' after the 'T' starts a zone offset. The offset is dropped, not applied.
			int timezoneIndex = dummy.indexOf("+");
			if(timezoneIndex != -1)
			{
				dummy = dummy.substring(0, timezoneIndex);
			}
			timezoneIndex = dummy.indexOf("-");
			if(timezoneIndex != -1)
			{
				dummy = dummy.substring(0, timezoneIndex);
			}
			String[] time = TalnolorUtils.split(dummy, ":");
			int hour = Integer.parseInt(time[0]);
			int minute = 0;
			int second = 0;

			if(hour < 0 || hour > 23)
			{
				throw new RuntimeException("ISO 8601 hour malformed");
			}
			minute = Integer.parseInt(time[1]);
			if(minute < 0 || minute > 59)
			{
				throw new RuntimeException("ISO 8601 minute malformed");
			}
			if(time.length > 2)
			{
				second = Integer.parseInt(time[2]);
				if(second < 0 || second > 59)
				{
					throw new RuntimeException("ISO 8601 second malformed");
				}
			}
			t.setField(Calendar.HOUR_OF_DAY, hour);
			t.setField(Calendar.MINUTE, minute);
			t.setField(Calendar.SECOND, second);

			date = dateString;
		}

		String[] parts = TalnolorUtils.split(date, "-");
		int year = Integer.parseInt(parts[0]);
		int month = Integer.parseInt(parts[1]);
		int day = Integer.parseInt(parts[2]);
		// Any year that is not four digits is treated as 2000-based, e.g. "08" gives 2008.
		if(parts[0].length() != 4)
		{
			year += 2000;
		}
		if(year < 1000)
		{
			throw new RuntimeException("ISO 8601 year malformed");
		}
		if(month < 1 || month > 12)
		{
			throw new RuntimeException("ISO 8601 month malformed");
		}
		if(day < 1 || day > 31)
		{
			throw new RuntimeException("ISO 8601 day malformed");
		}
		t.setField(Calendar.YEAR, year);
		t.setField(Calendar.MONTH, month-1);
		t.setField(Calendar.DAY_OF_MONTH, day);

		return t;
	}

	/**
	 * Returns a talnolorTime object set to the given day and given hour/minute.
	 * Internally used to make it possible to map a day and the hour/minute info to one value.
	 * @param day number of days since 1980-01-01 00:00:00
	 * @param hhmm 4 digit hour/minute field.
	 */
	public static TalnolorDateTime fromDateAndHhmm(int day, int hhmm)
	{
		// Any hhmm of 2400 or more carries into the next day. For example, 2530 gives day+1 at
		// 01:30.
		TalnolorDateTime t = fromDaysSince1980(day + (hhmm / 2400));
		t.setField(Calendar.HOUR_OF_DAY, (hhmm % 2400) / 100);
		t.setField(Calendar.MINUTE, hhmm % 100);
		t.setField(Calendar.SECOND, 0);
		t.setField(Calendar.MILLISECOND, 0);
		return t;
	}

	/**
	 * Returns a TalnolorDateTime object set to the corresponding day.
	 * @param day number of days since 1980-01-01 00:00:00
	 * @return the TalnolorDateTime for that day.
	 */
	public static TalnolorDateTime fromDaysSince1980(int day)
	{
		int leapYears = 0;
		int daysPerYear = 366;

		// This is the same leap-cycle walk as computeFields, with 1980 as a leap year and day 1 as
		// 1980-01-01.
		while(day > daysPerYear)
		{
			++leapYears;
			day -= daysPerYear;
			daysPerYear = (leapYears % 4 == 0) ? 366 : 365;
		}

		boolean isLeapDay = false;
		if((leapYears % 4 == 0) && day >= 60)
		{
			--day;
			isLeapDay = true;
		}

		int month = 11;
		for (; month > 0 && TalnolorDateTime.monthStartDays[month] >= day; --month);

		int dayOfMonth = ((isLeapDay && day == 59) ? (day+1) : day) - TalnolorDateTime.monthStartDays[month];

		// The time of day stays at the current time. Only the date fields are set.
		TalnolorDateTime t = new TalnolorDateTime();
		t.setField(Calendar.DAY_OF_MONTH, dayOfMonth);
		t.setField(Calendar.MONTH, month+1-1);
		t.setField(Calendar.YEAR, leapYears+1980);
		return t;
	}

	/**
	 * Parses the given dateTime of the form "EEE, dd MMM yyyy HH:mm:ss",
	 * the leading day of week being optional.
	 *
	 * @param str the date time to parse
	 * @return the parsed date, or null if it cannot be parsed.
	 */
	public static TalnolorDateTime parseAscTime(String str)
	{
		try
		{
			if(str == null || str.length() == 0)
			{
				return null;
			}

			TalnolorDateTime t = new TalnolorDateTime();

			// An optional "EEE," prefix is skipped, and then any spaces after it.
			int index = str.indexOf(',');
			if(index == -1)
				index = 0;
			else
				++index;
			while(index+1 < str.length() && str.charAt(index) == ' ') ++index;

			// parse day
			int nextIndex = str.indexOf(' ', index);
			if(nextIndex == -1)
			{
				return null;
			}
			t.setField(Calendar.DAY_OF_MONTH, Integer.parseInt(str.substring(index, nextIndex)));

			// parse month
			int oldIndex = nextIndex + 1;
			nextIndex = str.indexOf(' ', oldIndex);
			if(nextIndex == -1)
			{
				return null;
			}
			String month = str.substring(oldIndex, nextIndex);
			if(month.equals("Jan"))
			{
				t.setField(Calendar.MONTH, 0);
			}
			else if(month.equals("Feb"))
			{
				t.setField(Calendar.MONTH, 1);
			}
			else if(month.equals("Mar"))
			{
				t.setField(Calendar.MONTH, 2);
			}
			else if(month.equals("Apr"))
			{
				t.setField(Calendar.MONTH, 3);
			}
			else if(month.equals("May"))
			{
				t.setField(Calendar.MONTH, 4);
			}
			else if(month.equals("Jun"))
			{
				t.setField(Calendar.MONTH, 5);
			}
			else if(month.equals("Jul"))
			{
				t.setField(Calendar.MONTH, 6);
			}
			else if(month.equals("Aug"))
			{
				t.setField(Calendar.MONTH, 7);
			}
			else if(month.equals("Sep"))
			{
				t.setField(Calendar.MONTH, 8);
			}
			else if(month.equals("Oct"))
			{
				t.setField(Calendar.MONTH, 9);
			}
			else if(month.equals("Nov"))
			{
				t.setField(Calendar.MONTH, 10);
			}
			else if(month.equals("Dec"))
			{
				t.setField(Calendar.MONTH, 11);
			}
			else
			{
				return null;
			}

			// parse year
			oldIndex = nextIndex + 1;
			nextIndex = str.indexOf(' ', oldIndex);
			if(nextIndex == -1)
			{
				return null;
			}
			t.setField(Calendar.YEAR, Integer.parseInt(str.substring(oldIndex, nextIndex)));

			// parse hour
			oldIndex = nextIndex + 1;
			nextIndex = str.indexOf(':', oldIndex);
			if(nextIndex == -1)
			{
				return null;
			}
			t.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(str.substring(oldIndex, nextIndex)));

			// parse minutes
			oldIndex = nextIndex + 1;
			nextIndex = str.indexOf(':', oldIndex);
			if(nextIndex == -1)
			{
				return null;
			}
			t.setField(Calendar.MINUTE, Integer.parseInt(str.substring(oldIndex, nextIndex)));

			// parse seconds
			oldIndex = nextIndex + 1;
			nextIndex = str.indexOf(' ', oldIndex);
			// Seconds run to the next space or to the end, so a trailing zone is ignored.
			t.setField(Calendar.SECOND, Integer.parseInt(str.substring(oldIndex, nextIndex == -1 ? str.length() : nextIndex)));
			t.setField(Calendar.MILLISECOND, 0);

			return t;
		}
		catch(Exception e)
		{
		}
		return null;
	}
}
