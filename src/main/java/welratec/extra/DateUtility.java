/*
 * Converts between epoch milliseconds, Calendar and Date values and the strings the app shows or
 * sends, using the device's default time zone for every Calendar it creates. Range helpers build a
 * start and an end Calendar, pin their clock fields, and pass both to setDateFormat, which renders
 * the pair as "dd-MM-yyyy HH:mm:ss" strings in a two-element list. Every method is static and
 * builds its own Calendar and SimpleDateFormat on each call, so no state is shared between calls.
 */
package welratec.extra;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Utility for date
 */
public class DateUtility {

    /**
     * Returns the day without zero padding, so the fifth gives "5"; getDate gives "05" for the
     * same day.
     */
    public static String getDayOfMonth(Calendar calendar) {
        return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static String getDayOfMonth(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
		return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
	}

    public static String getYear(Calendar calendar) {
        return String.valueOf(calendar.get(Calendar.YEAR));
    }

	public static int getYear(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar.get(Calendar.YEAR);
	}

    public static String getWeekName(Calendar calendar) {
        // Always yields English day names such as "Monday" whatever the device locale, unlike
        // getMonthName, which follows the default locale.
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
    }

    public static String getMonthNameShort(Calendar calendar) {
        return calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
    }

	public static String getFormatDate(String format, Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
		// Formatting failures are logged and turned into an empty string rather than thrown to the
		// caller.
		try {
			return  dateFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getFormatDate(String format, Long millis) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
		try {
			// A null millis fails while unboxing inside the try, so it too yields an empty string.
			return  dateFormat.format(new Date(millis));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * @param date any moment of the day
	 * @return the last millisecond of that day
	 */
	public static Date getEndOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	/**
	 * @param date any moment of the day
	 * @return midnight at the start of that day
	 */
	public static Date getStartOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static ArrayList<String> getFormattedDateInMonth(Calendar cal, boolean isCurrentMonth) {
		// Both calendars use the default locale and time zone; c becomes the start of the range
		// and c2 its end.
		Calendar c = Calendar.getInstance(Locale.getDefault());
		Calendar c2 = Calendar.getInstance(Locale.getDefault());
		ArrayList<String> dateRange = new ArrayList<>();

		// This branch ignores cal and ends the range at the present moment with only its seconds
		// cleared.
		if (isCurrentMonth) {
			// from the start of the current month until now
			int minStrtDate = c.getActualMinimum(Calendar.DAY_OF_MONTH);
			c.set(Calendar.DAY_OF_MONTH, minStrtDate);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);

			c2.set(Calendar.SECOND, 0);

			dateRange = setDateFormat(c, c2);
		} else {
			// Only the instant of cal is copied, so its time zone and locale are not carried into
			// c and c2.
			c.setTimeInMillis(cal.getTimeInMillis());
			c2.setTimeInMillis(cal.getTimeInMillis());

			int minStrtDate = c.getActualMinimum(Calendar.DAY_OF_MONTH);
			c.set(Calendar.DAY_OF_MONTH, minStrtDate);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);

			// getActualMaximum follows the month's length, so a 30-day month gives the pair
			// "01-MM-yyyy 00:00:00" and "30-MM-yyyy 23:59:00", and February follows leap years.
			int maxEndDate = c2.getActualMaximum(Calendar.DAY_OF_MONTH);
			c2.set(Calendar.DAY_OF_MONTH, maxEndDate);
			c2.set(Calendar.HOUR_OF_DAY, 23);
			c2.set(Calendar.MINUTE, 59);
			c2.set(Calendar.SECOND, 0);

			dateRange = setDateFormat(c, c2);
		}
		return dateRange;
	}

	/**
	 * Builds the same start and end strings as the month version, but for the single day of cal,
	 * from 00:00:00 to 23:59:00.
	 */
	public static ArrayList<String> getFormattedDateInMonth(Calendar cal) {
		Calendar c = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		ArrayList<String> dateRange = new ArrayList<>();

		c.setTimeInMillis(cal.getTimeInMillis());
		c2.setTimeInMillis(cal.getTimeInMillis());

		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);

		c2.set(Calendar.HOUR_OF_DAY, 23);
		c2.set(Calendar.MINUTE, 59);
		c2.set(Calendar.SECOND, 0);
		dateRange = setDateFormat(c, c2);

		return dateRange;
	}

	/**
	 * The result always has two entries, start at index 0 and end at index 1; milliseconds are not
	 * in the pattern, so values left in that field never show up, and the English locale keeps the
	 * digits ASCII.
	 */
	public static ArrayList<String> setDateFormat(Calendar c, Calendar c2) {
		ArrayList<String> arrayList = new ArrayList<>();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
		arrayList.add(simpleDateFormat.format(c.getTime()));
		arrayList.add(simpleDateFormat.format(c2.getTime()));
		return arrayList;
	}

	public static String getFormattedMonthName(Calendar cal) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
		return dateFormat.format(cal.getTime());
	}

	public static String getMonth(Calendar cal) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM", Locale.getDefault());
		return dateFormat.format(cal.getTime());
	}

	/**
	 * format(Object) accepts a Number as epoch milliseconds, so the "MM" text is parsed back into
	 * a month number from 1 to 12.
	 */
	public static int getMonth(long dateTime) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM", Locale.getDefault());
		return Integer.parseInt(dateFormat.format(dateTime));
	}

	public static String getMonthName(Calendar cal) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
		return dateFormat.format(cal.getTime());
	}

	public static String getDate(Calendar cal) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd", Locale.getDefault());
		return dateFormat.format(cal.getTime());
	}

	/**
	 * Gives the start-of-day string in the same pattern as setDateFormat, so any time on a day
	 * becomes "dd-MM-yyyy 00:00:00".
	 */
	public static String startDateTime(long value) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(value);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
		return simpleDateFormat1.format(cal.getTime());
	}

	/**
	 * Numeric counterpart of startDateTime, returning epoch milliseconds instead of text.
	 */
	public static Long startDateTimeInLong(long value) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(value);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTimeInMillis();
	}

	public static String getTodayDay() {
		Calendar c = Calendar.getInstance(Locale.getDefault());
		SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("EEE, dd", Locale.getDefault());
		return simpleDateFormat1.format(c.getTime());
	}

	public static String getFullDate(Calendar c) {
		SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		return simpleDateFormat1.format(c.getTime());
	}

	public static String getFullDateInWords(Calendar c) {
		SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
		return simpleDateFormat1.format(c.getTime());
	}

	public static String getTodayYear() {
		Calendar c = Calendar.getInstance(Locale.getDefault());
		SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("MMM, yyyy", Locale.getDefault());
		return simpleDateFormat1.format(c.getTime());
	}

	/**
	 * The text form ends at 23:59:00, while endDateTimeInLong reaches 23:59:59.999 of the same
	 * day.
	 */
	public static String endDateTime(long value) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(value);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 0);
		SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
		return simpleDateFormat1.format(cal.getTime());
	}

	public static Long endDateTimeInLong(long value) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(value);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTimeInMillis();
	}

	/**
	 * If parsing fails, the input string is returned unchanged; otherwise the time is rendered on
	 * a 12-hour clock with an English AM/PM marker.
	 */
	public static String convertDateTimeToTime(String dateTime) {
		Date date = null;
		try {
			date = new SimpleDateFormat("dd-mm-yyyy H:mm:ss", Locale.ENGLISH).parse(dateTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return dateTime;
		}
		SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
		return simpleDateFormat1.format(date);

	}
}
