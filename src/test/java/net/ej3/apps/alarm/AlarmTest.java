/*
 * Checks Alarm's reading of the system next-alarm text into hour, minutes, weekday and next
 * occurrence. It also checks the DaysOfWeek bit set: the count of days to the next set day and its
 * display text. Each case writes the text into the system setting first, so loadNextAlarm always
 * reads fresh input.
 */
package net.ej3.apps.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import java.util.Calendar;

import net.ej3.apps.Fixture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Fixture.reset();
    }

    /**
     * A new Alarm per call, so fields from an earlier parse can't leak into the next check.
     */
    private Alarm parse(String text) {
        Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, text);
        Alarm alarm = new Alarm();
        alarm.loadNextAlarm(app);
        return alarm;
    }

    @Test
    public void nextAlarmTextGivesDayTimeAndNextOccurrence() {
        Alarm alarm = parse("Wed. 7:30 PM");
        assertTrue(alarm.valid);
        assertEquals(19, alarm.hour);
        assertEquals(30, alarm.minutes);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.alarmTime);
        assertEquals(Calendar.WEDNESDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.alarmTime > System.currentTimeMillis());
        // The next occurrence lies after now and at most seven days ahead.
        assertTrue(alarm.alarmTime - System.currentTimeMillis() <= 7 * 86400000L);

        assertEquals(19, parse("Wed 7:30PM").hour);
        // In 12-hour text, 12 AM is hour 0 and 12 PM is hour 12.
        assertEquals(0, parse("Wed 12:15 AM").hour);
        assertEquals(12, parse("Wed 12:15 PM").hour);

        Alarm sunday = parse("Sun 8:05");
        assertTrue(sunday.valid);
        assertEquals("Sunday", sunday.daysOfWeek.toDisplayString(app, false));
    }

    @Test
    public void unreadableNextAlarmTextLeavesNoAlarm() {
        assertFalse(parse("").valid);
        assertFalse(parse("Soon").valid);
        assertFalse(parse("Xyz 7:30").valid);
        assertFalse(parse("Mon 730").valid);
        // The source is recorded even when the text can't be read.
        assertEquals(Alarm.SOURCE_FROM_STRING, parse("Mon 730").source);
    }

    @Test
    public void daysOfWeekCountDaysAndShowShortNamesForSeveral() {
        Calendar tuesday = Calendar.getInstance();
        tuesday.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
        // An empty set has no next day and gives -1.
        assertEquals(-1, new Alarm.DaysOfWeek(0).daysUntilNext(tuesday));
        // Bit 0x02 is Tuesday, so from a Tuesday the count is 0. Bit 0x01 is Monday, which is 6
        // days on.
        assertEquals(0, new Alarm.DaysOfWeek(0x02).daysUntilNext(tuesday));
        assertEquals(6, new Alarm.DaysOfWeek(0x01).daysUntilNext(tuesday));
        // 0x05 sets bits 0 and 2: Monday and Wednesday.
        assertEquals("Mo, We", new Alarm.DaysOfWeek(0x05).toDisplayString(app, true));
        assertEquals("Every day", new Alarm.DaysOfWeek(0x7f).toDisplayString(app, true));
        assertEquals("Never", new Alarm.DaysOfWeek(0).toDisplayString(app, true));
        // An empty set reads "Never" in short form but empty text in long form.
        assertEquals("", new Alarm.DaysOfWeek(0).toDisplayString(app, false));
        Alarm.DaysOfWeek days = new Alarm.DaysOfWeek(0x02);
        days.setDay(1, false);
        days.setDay(3, true);
        // Clearing day 1 (Tuesday) and setting day 3 (Thursday) leaves Thursday as the only day,
        // two days after Tuesday.
        assertEquals(2, days.daysUntilNext(tuesday));
    }
}
