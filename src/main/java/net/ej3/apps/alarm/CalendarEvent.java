package net.ej3.apps.alarm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import net.ej3.apps.nightalarmclock.ActMain;
import net.ej3.apps.nightalarmclock.StringCache;

/**
 * Next calendar instance in a time window, read from the calendar provider. Field values follow
 * the projection order.
 */
public class CalendarEvent {

	// Content URIs to be probed to find the correct one
	// -------------------------------------------------
	// The list is checked until either a database is found
	// or the list is exhausted.
	private static final String[] CANDIDATE_URIS = {
	    "content://com.android.calendar/instances/when",
	    "content://com.htc.android.calendar/instances/when"
	};

	// Create a projection. This is the set of columns we want to
	// return for each instance that's found
	private static final String[] projection = new String[] {
	    "event_id",
	    "calendar_id",
	    "title",
	    "allDay",
	    "begin",
	    "startDay",
	    "startMinute",
	    "end",
	    "endDay",
	    "endMinute",
	    "hasAlarm"
	};

	public long id = -1;
	public long calendarId = -1;
	public String title = null;
	public boolean allDay = false;
	public Time start = null;
	public int startDay = 0;
	public int startMinute = 0;
	public Time end = null;
	public int endDay = 0;
	public int endMinute = 0;
	public boolean hasAlarm = false;

	// Constructor - create a CalendarEvent from a Cursor
	public CalendarEvent(Cursor csrEvents) {
		id = csrEvents.getLong(0);
		calendarId = csrEvents.getLong(1);
		title = csrEvents.getString(2);
		allDay = (csrEvents.getInt(3) != 0);
		start = new Time();
		start.set(csrEvents.getLong(4));
		startDay = csrEvents.getInt(5);
		startMinute = csrEvents.getInt(6);
		end = new Time();
		end.set(csrEvents.getLong(7));
		endDay = csrEvents.getInt(8);
		endMinute = csrEvents.getInt(9);
		hasAlarm = (csrEvents.getInt(10) != 0);
	}

	/**
	 * windowStart and windowEnd are epoch milliseconds bounding the search window. Returns null
	 * for a null context, no readable provider or no instance in the window.
	 */
	public static CalendarEvent getNextEvent(Context ctx, long windowStart, long windowEnd) {
		if (ctx == null) {
			return null;
		}
		// Try content URIs until find one which supports reading
		Cursor csrEvents = null;
		final ContentResolver cr = ctx.getContentResolver();
		for (final String candidateUri : CANDIDATE_URIS) {
			final Uri.Builder uriBuilder = Uri.parse(candidateUri).buildUpon();
			// The instances/when URI takes the window begin and end as two trailing path segments.
			ContentUris.appendId(uriBuilder, windowStart);
			ContentUris.appendId(uriBuilder, windowEnd);
			try {
				csrEvents = cr.query(uriBuilder.build(), projection, null, null, "begin ASC");
			} catch (Exception e) {
				if (ActMain.debugBuild) {
					Log.d("NAC", "Event.getNextEvent(): " + e.toString());
				}
			}
			if (csrEvents == null) {
				continue;
			}
			if (ActMain.debugBuild) {
				Log.d("NAC", "Event.getNextEvent(): " + candidateUri);
			}
			break;
		}
		// No database found or inaccessible
		if (csrEvents == null) {
			if (ActMain.debugBuild) {
				Log.d("NAC", "Event.getNextEvent(): Can't find database");
			}
			return null;
		}
		// Read the earliest event
		if (csrEvents.moveToFirst()) {
			final CalendarEvent eventNearest = new CalendarEvent(csrEvents);
			csrEvents.close();
			return eventNearest;
		}
		// No matching events
		csrEvents.close();
		if (ActMain.debugBuild) {
			Log.d("NAC", "Event.getNextEvent(): No events available");
		}
		return null;
	}

	public String getDisplayTitle() {
		return ((title == null) || (title.length() == 0)) ? StringCache.eventTitle : title;
	}
}
