package net.ej3.apps.alarm;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateUtils;

import java.util.Calendar;

import net.ej3.apps.nightalarmclock.StringCache;
import net.ej3.apps.util.Tools;
import net.ej3.nightalarmclock.R;

/**
 * Alarm read from the system clock provider when one answers, otherwise parsed from the system's
 * next-alarm text. The probe state is static, so it is shared by every instance.
 */
public class Alarm {

	// Alarm providers
	static final public int SOURCE_NOT_AVAILABLE = 0;
	static final public int SOURCE_FROM_STRING = 1;
	static final public int SOURCE_FROM_CONTENT_URI = 2;

	// Content URIs to be probed to find the correct one.
	private static final String[] candidateUris = {
	    "content://com.htc.android.alarmclock/alarm",
	    "content://com.android.alarmclock/alarm",
	    "content://com.android.deskclock/alarm",
	    "content://com.google.android.deskclock/alarm",
	    "content://com.samsung.sec.android.clockpackage/alarm",
	    "content://com.motorola.blur.alarmclock/alarm",
	    "content://com.sonyericsson.alarm/alarm",
	    "content://com.lge.clock/alarm",
	    "content://com.lge.clock.alarm/alarm"
	};

	/**
	 * Set only after a candidate URI returned a cursor. It is cleared when a later query on that
	 * URI throws.
	 */
	private static boolean canReadAlarmDb = false;
	/**
	 * Probing runs at most once per process. If the cached URI later fails, it is not probed again
	 * and the text fallback is used instead.
	 */
	private static boolean probePending = true;
	private static String workingUri = "";
	// Alarm table column names
	private static final String[] alarmColumns = new String[] {
	    "_id", "message", "enabled", "alarmtime", "hour", "minutes", "daysofweek", "vibrate", "alert"
	};

	// Alarm properties
	public static final class DaysOfWeek {
		/**
		 * Bit 0 is Monday through bit 6 Sunday, so 0x7f means every day and 0 means a one-off
		 * alarm.
		 */
		private int days;

		DaysOfWeek(int days) {
			this.days = days;
		}

		private boolean isDaySet(int day) {
			return ((1 << day) & days) > 0;
		}

		/**
		 * Returns days from c's date to the next selected day: 0 if today is selected, -1 if no
		 * day is set. Calendar.SUNDAY (1) maps to (1+5)%7 = 6 and MONDAY (2) to 0, which matches
		 * the bit layout.
		 */
		public int daysUntilNext(Calendar c) {
			if (days == 0) {
				return -1;
			}
			int today = ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
			int count = 0;
			while ((count < 7) && !isDaySet((today + count) % 7)) {
				count++;
			}
			return count;
		}

		/**
		 * The R.array.day_names entries must start with Monday to line up with bit 0. With more
		 * than one day each name is cut to two characters. Each name needs at least two, or
		 * substring throws.
		 */
		public String toDisplayString(Context c, boolean showNever) {
			StringBuilder ret = new StringBuilder();
			// no days
			int days = this.days;
			if (days == 0) {
				return showNever ? c.getText(R.string.alarm_never).toString() : "";
			}
			// every day
			if (days == 0x7f) {
				return c.getText(R.string.alarm_every_day).toString();
			}
			// count selected days
			int dayCount = 0;
			while (days > 0) {
				if ((days & 1) == 1) {
					dayCount++;
				}
				days >>= 1;
			}
			// short or long form?
			String[] dayList = c.getResources().getStringArray(R.array.day_names);
			if (dayCount > 1) {
				for (int i = 0; i < 7; i++) {
					dayList[i] = dayList[i].substring(0, 2);
				}
			}
			// selected days
			for (int i = 0; i < 7; i++) {
				if (((this.days >> i) & 1) > 0) {
					ret.append(dayList[i]);
					dayCount -= 1;
					// The separator goes only between names. For Mon+Wed the result is "Mo" +
					// separator + "We".
					if (dayCount > 0) {
						ret.append(c.getText(R.string.alarm_day_concat));
					}
				}
			}
			return ret.toString();
		}

		/**
		 * day is a bit index from 0 (Monday) to 6 (Sunday), not a Calendar constant.
		 */
		public void setDay(int day, boolean value) {
			int bit = 1 << day;
			if (value) {
				days |= bit;
			} else {
				days &= ~bit;
			}
		}
	}

	/**
	 * A time equal to or before the current minute counts as tomorrow. The weekday search starts
	 * from that date. Without selected days (daysUntilNext -1) the one-off date is kept.
	 */
	static private Calendar nextOccurrence(int hour, int minutes, DaysOfWeek daysOfWeek) {
		// Date and time
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		final int curHour = calendar.get(Calendar.HOUR_OF_DAY);
		final int curMinute = calendar.get(Calendar.MINUTE);
		// Alarm surely won't go off on current day, so skip it
		if ((hour < curHour) || ((hour == curHour) && (minutes <= curMinute))) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		// Selected date and time
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Get the next occurrence of the selected days
		final int addDays = daysOfWeek.daysUntilNext(calendar);
		if (addDays > 0) {
			calendar.add(Calendar.DAY_OF_WEEK, addDays);
		}
		// Next applicable day and time
		return calendar;
	}

	/**
	 * Column indexes follow the order of alarmColumns. A null "alert" value throws here. alarmTime
	 * read from the row is always replaced by the computed next occurrence.
	 */
	private void loadFromCursor(Cursor cursor) {
		source = SOURCE_FROM_CONTENT_URI;
		// Alarm data
		alarmId = cursor.getInt(0);
		message = cursor.getString(1);
		enabled = (cursor.getInt(2) == 1);
		alarmTime = cursor.getLong(3);
		hour = cursor.getInt(4);
		minutes = cursor.getInt(5);
		daysOfWeek = new DaysOfWeek(cursor.getInt(6));
		vibrate = (cursor.getInt(7) == 1);
		silent = (cursor.getString(8).equals("silent"));
		valid = enabled;
		// Use default text string if necessary
		if ((message == null) || (message.length() == 0)) {
			message = StringCache.alarmText;
		}
		// Alarm time adjusted
		alarmTime = nextOccurrence(hour, minutes, daysOfWeek).getTimeInMillis();
	}

	/**
	 * Expects e.g. "Mon 7:30 PM". The day may be abbreviated and may carry dots. A non-numeric
	 * hour or minute throws NumberFormatException to the caller.
	 */
	private void parseFromString(String dateTime) {
		source = SOURCE_FROM_STRING;
		sourceString = dateTime;
		// Expected format: day of week, time and an optional AM/PM marker
		if ((dateTime == null) || dateTime.equalsIgnoreCase("")) {
			valid = false;
			return;
		}
		final String[] subString = dateTime.split(" ");
		if (subString.length < 2) {
			valid = false;
			return;
		}
		// Check for a valid DayOfWeek
		subString[0] = subString[0].replace(".", "");
		daysOfWeek = null;
		int weekDay = Calendar.SATURDAY;
		// Walks Saturday down to Sunday and takes the first long day name that starts with the
		// given prefix.
		while (weekDay > 0) {
			final String dayName = DateUtils.getDayOfWeekString(weekDay, DateUtils.LENGTH_LONG);
			if (dayName.toLowerCase().startsWith(subString[0].toLowerCase())) {
				daysOfWeek = new Alarm.DaysOfWeek(0);
				if (weekDay == Calendar.SUNDAY) {
					// Calendar.SUNDAY becomes bit 6. Other days use weekDay - 2, so MONDAY (2)
					// becomes bit 0.
					daysOfWeek.setDay(Calendar.SATURDAY - 1, true);
				} else {
					daysOfWeek.setDay(weekDay - 2, true);
				}
				break;
			}
			weekDay--;
		}
		// No valid day found
		if (daysOfWeek == null) {
			valid = false;
			return;
		}
		// Check for a valid time
		final String[] timeString = subString[1].split(":");
		if (timeString.length < 2) {
			valid = false;
			return;
		}
		// Only the first two characters after the colon are read, so "30PM" gives 30. Fewer than
		// two characters throws.
		minutes = Integer.parseInt(timeString[1].substring(0, 2));
		hour = Integer.parseInt(timeString[0]);
		// PM time specification
		if ((hour < 12) && (((subString.length == 3) && (DateUtils.getAMPMString(Calendar.PM).
				equalsIgnoreCase(subString[2]))) ||
				((subString.length == 2) && (subString[1].toUpperCase().endsWith(
						DateUtils.getAMPMString(Calendar.PM).toUpperCase()))))) {
			hour += 12;
		} else if ((hour == 12) && dateTime.toUpperCase().endsWith(
				DateUtils.getAMPMString(Calendar.AM).toUpperCase())) {
			// 12 AM is the hour after midnight
			hour = 0;
		}
		// Alarm time adjusted
		alarmTime = nextOccurrence(hour, minutes, daysOfWeek).getTimeInMillis();
		// Parsed alarm info
		valid = true;
		alarmId = 0;
		enabled = true;
		message = StringCache.alarmText;
		vibrate = false;
		silent = false;
	}

	// Alarm data
	public int source = SOURCE_NOT_AVAILABLE;
	public String sourceString = "";
	public boolean valid = false;
	public int alarmId = 0;
	public String message = "";
	public boolean enabled = false;
	public long alarmTime = 0;
	public int hour = 0;
	public int minutes = 0;
	public Alarm.DaysOfWeek daysOfWeek = null;
	public boolean vibrate = false;
	public boolean silent = false;

	public Alarm() {
		source = Alarm.SOURCE_NOT_AVAILABLE;
		valid = false;
	}

	public String describe() {
		final StringBuilder ret = new StringBuilder();
		switch (source) {
			case SOURCE_NOT_AVAILABLE:
				ret.append("Alarm.source: SOURCE_NOT_AVAILABLE");
				break;
			case SOURCE_FROM_STRING:
				ret.append("Alarm.source: SOURCE_FROM_STRING");
				break;
			case SOURCE_FROM_CONTENT_URI:
				ret.append("Alarm.source: SOURCE_FROM_CONTENT_URI");
				break;
		}
		ret.append("\nAlarm.sourceString: " + sourceString);
		ret.append("\nAlarm.sourceUri: " + workingUri);
		ret.append("\nAlarm.time: " + Tools.formatTimeCode(alarmTime, 6));
		ret.append("\nAlarm.canReadAlarmDB: " + canReadAlarmDb);
		return ret.toString();
	}

	/**
	 * Resets source and valid first, so a null context leaves the alarm marked unavailable.
	 */
	public void loadNextAlarm(final Context ctx) {
		source = SOURCE_NOT_AVAILABLE;
		valid = false;
		// Invalid context
		if (ctx == null) {
			return;
		}
		// Try content URIs until find one which supports reading
		final ContentResolver cr = ctx.getContentResolver();
		Cursor csrAlarm = null;
		if (canReadAlarmDb) {
			try {
				csrAlarm = cr.query(Uri.parse(workingUri),
						Alarm.alarmColumns, "enabled=1", null, null);
			} catch (Exception e) {
				canReadAlarmDb = false;
				workingUri = "";
			}
		} else if (probePending) {
			probePending = false;
			for (String s : Alarm.candidateUris) {
				try {
					csrAlarm = cr.query(Uri.parse(s), Alarm.alarmColumns, "enabled=1", null, null);
					if (csrAlarm == null) {
						continue;
					}
					canReadAlarmDb = true;
					workingUri = s;
					break;
				} catch (Exception ignored) {
				}
			}
		}
		sourceString = Settings.System.getString(
				cr, Settings.System.NEXT_ALARM_FORMATTED);
		// Read earliest alarm from database
		if (csrAlarm == null) { // No database found or inaccessible
			source = SOURCE_FROM_STRING;
			parseFromString(Settings.System.getString(cr, Settings.System.NEXT_ALARM_FORMATTED));
		} else {
			source = SOURCE_FROM_CONTENT_URI;
			if (csrAlarm.moveToFirst()) { // There is a list of enabled alarms
				long alarmTimeEarliest = Long.MAX_VALUE;
				int earliestPosition = -1;
				final long timeNow = System.currentTimeMillis();
				// Process all alarm entries
				do {
					// Get alarm from cursor
					loadFromCursor(csrAlarm);
					// Check if the alarm is of the repeating type. If so, set its date.
					if (alarmTime == 0) {
						alarmTime = nextOccurrence(
								hour, minutes, daysOfWeek).getTimeInMillis();
					} else if (alarmTime < timeNow) {
						// Skips alarms whose time is already past, keeping them out of the
						// earliest-time comparison.
						continue;
					}
					// Check if this alarm is to be selected by comparing the times
					if (alarmTime < alarmTimeEarliest) {
						alarmTimeEarliest = alarmTime;
						earliestPosition = csrAlarm.getPosition();
						loadFromCursor(csrAlarm);
					}
				} while (csrAlarm.moveToNext());
				// Keep the data of the earliest alarm
				if ((earliestPosition >= 0) && csrAlarm.moveToPosition(earliestPosition)) {
					loadFromCursor(csrAlarm);
				}
			}
			csrAlarm.close();
		}
	}
}
