/*
 * Checks that each source the clock can show is read into AppData: the system's next-alarm text,
 * the clock app's and calendar's content providers, the last known location for sun and moon, and
 * the battery and signal state. Each test prepares the host's source, builds the main screen,
 * whose start reads them, and asserts on AppData's statics; most also draw the clock so drawing
 * runs with the loaded data. Lines behind a permission need the grant and their "cfg..._1"
 * preference committed before the screen is built.
 */
package net.ej3.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import net.ej3.apps.alarm.Alarm;
import net.ej3.apps.nightalarmclock.ActMain;
import net.ej3.apps.nightalarmclock.AppData;
import net.ej3.apps.util.Tools;
import net.ej3.nightalarmclock.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Each info line of the clock from its source. */
@RunWith(RobolectricTestRunner.class)
public class InfoSourcesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Fixture.reset();
    }

    private static Bitmap drawClock(ActMain main) {
        return MainScreenTest.draw(main.findViewById(R.id.imgClock));
    }

    private static int minuteOfDay(Time time) {
        // Minutes since midnight, for comparing times with a tolerance: 08:31 gives 8*60+31 = 511.
        return time.hour * 60 + time.minute;
    }

    @Test
    public void nextAlarmFromTheSystemText() {
        // With no alarm provider registered in this test, the alarm can only come from this
        // formatted text.
        Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Tue 6:45");
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        assertTrue(AppData.nextAlarm.valid);
        assertEquals(Alarm.SOURCE_FROM_STRING, AppData.nextAlarm.source);
        assertEquals(6, AppData.nextAlarm.hour);
        assertEquals("Tu", AppData.nextAlarm.daysOfWeek.toDisplayString(app, false).substring(0, 2));
        // The drawing is not compared; it only has to run without throwing on the parsed alarm.
        drawClock(main);
    }

    @Test
    public void nextAlarmFromTheClockAppsProviderTakesTheEarliest() {
        // A table provider under the clock app's authority answers the app's alarm query with the
        // rows below.
        TableProvider clock = Robolectric.setupContentProvider(TableProvider.class, "com.android.deskclock");
        clock.rows = new MatrixCursor(new String[] {"_id", "message", "enabled", "alarmtime", "hour", "minutes", "daysofweek", "vibrate", "alert"});
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // Both alarms are enabled, one and three hours past the current hour; the modulo keeps
        // hours in 0 to 23, so at 22:00 they become 23 and 1 and the one-hour alarm, id 2, is
        // still the earlier.
        clock.rows.addRow(new Object[] {1, "Late", 1, 0, (hour + 3) % 24, 0, 0x7f, 0, "silent"});
        clock.rows.addRow(new Object[] {2, "", 1, 0, (hour + 1) % 24, 0, 0x7f, 1, "bell"});
        Robolectric.buildActivity(ActMain.class).setup();
        assertEquals(Alarm.SOURCE_FROM_CONTENT_URI, AppData.nextAlarm.source);
        assertEquals(2, AppData.nextAlarm.alarmId);
        assertEquals("Alarm", AppData.nextAlarm.message);
        assertTrue(AppData.nextAlarm.valid && AppData.nextAlarm.vibrate);
    }

    @Test
    public void nextEventFromTheCalendarWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        Fixture.prefs().edit().putBoolean("cfgNextEvent_1", true).commit();
        TableProvider calendar = Robolectric.setupContentProvider(TableProvider.class, "com.android.calendar");
        calendar.rows = new MatrixCursor(new String[] {"event_id", "calendar_id", "title", "allDay", "begin", "startDay",
            "startMinute", "end", "endDay", "endMinute", "hasAlarm"});
        // Whole seconds only, since Time keeps no milliseconds and toMillis would miss by the
        // dropped part; two hours ahead puts the event in the future.
        long begin = System.currentTimeMillis() / 1000 * 1000 + 7200000L;
        calendar.rows.addRow(new Object[] {9, 1, "Dentist", 0, begin, 0, 0, begin + 3600000L, 0, 0, 1});
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        assertNotNull(AppData.nextEvent);
        assertEquals("Dentist", AppData.nextEvent.getDisplayTitle());
        assertEquals(begin, AppData.nextEvent.start.toMillis(false));
        // The app must ask for the calendar's instances over a time range.
        assertTrue(calendar.lastUri.toString().startsWith("content://com.android.calendar/instances/when/"));
        drawClock(main);
    }

    @Test
    public void emptyAlarmAndCalendarAnswersAreClosed() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        Fixture.prefs().edit().putBoolean("cfgNextEvent_1", true).commit();
        TableProvider clock = Robolectric.setupContentProvider(TableProvider.class, "com.android.deskclock");
        // Cursors with columns but no rows: the alarm stays invalid, no event is set, and the app
        // must still close each cursor.
        clock.rows = new MatrixCursor(new String[] {"_id"});
        TableProvider calendar = Robolectric.setupContentProvider(TableProvider.class, "com.android.calendar");
        calendar.rows = new MatrixCursor(new String[] {"event_id"});
        Robolectric.buildActivity(ActMain.class).setup();
        assertFalse(AppData.nextAlarm.valid);
        assertEquals(null, AppData.nextEvent);
        assertTrue(clock.rows.isClosed());
        assertTrue(calendar.rows.isClosed());
    }

    @Test
    public void sunAndMoonFromTheLastKnownLocation() {
        // The default zone is process-wide, so it is saved here and restored in finally to keep
        // other tests on their own zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            // Noon in Madrid on 2026-12-16: sunrise about 08:31, sunset about 17:50, the moon about 7 days old.
            long noon = ZonedDateTime.of(2026, 12, 16, 12, 0, 0, 0, ZoneId.of("Europe/Madrid")).toInstant().toEpochMilli();
            // Setting the device clock to that noon makes the sun and moon times depend on a fixed
            // day rather than on today.
            Fixture.clock(noon);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Fixture.prefs().edit().putBoolean("cfgMoon_1", true).putBoolean("cfgSun_1", true).commit();
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(40.4168);
            here.setLongitude(-3.7038);
            here.setAccuracy(10);
            here.setTime(noon);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
            assertEquals(40.4168, AppData.latitude, 1e-9);
            // Index 1 and 2 of alarmTimes hold sunrise and sunset; each may be off by 3 minutes,
            // the moon's age by one day.
            assertEquals(8 * 60 + 31, minuteOfDay(AppData.alarmTimes[1]), 3);
            assertEquals(17 * 60 + 50, minuteOfDay(AppData.alarmTimes[2]), 3);
            assertEquals(7, AppData.moonPhase, 1);
            drawClock(main);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void batterySignalAndStatusIconsWithEveryLineOn() {
        // The sticky broadcast is sent before the screen is built, so the screen reads 15 of scale
        // 100 on AC power at start.
        Fixture.battery(15, BatteryManager.BATTERY_PLUGGED_AC);
        Fixture.prefs().edit().putBoolean("cfgSignal_1", true).putBoolean("cfgTimeline_1", true)
            .putBoolean("cfgTimeZone_1", true).commit();
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        assertEquals(15, AppData.batteryPercent);
        assertTrue(AppData.charging);
        SignalStrength signal = new SignalStrength();
        // The signal strength is set after the screen is up, so it only reaches AppData if the app
        // listens for changes.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(signal);
        assertEquals(signal, AppData.signalStrength);
        // The timeline, the time zone and the status icons each show: turned off one by one, each changes the face.
        Bitmap face = drawClock(main);
        // Each pass turns one line off in the current mode and compares with the previous drawing,
        // so each line is shown to change the face on its own.
        for (boolean[] flags : new boolean[][] {AppData.timelineFlags, AppData.timeZoneFlags, AppData.iconsBarFlags}) {
            flags[AppData.mode] = false;
            Bitmap without = drawClock(main);
            assertFalse(face.sameAs(without));
            face = without;
        }
        // The report, built with null, must carry the battery level, the alarm's text source and
        // no weather.
        String report = Tools.buildDebugReport(null);
        assertTrue(report.contains("batteryLevel: 15") && report.contains("Alarm.source: SOURCE_FROM_STRING") && report.contains("weather = null"));
    }
}
