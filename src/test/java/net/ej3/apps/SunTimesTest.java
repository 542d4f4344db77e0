/*
 * Checks SunTimes against reference rise and set times for fixed places. It covers the choice of
 * zone offset for the asked date, polar day and night, spans above the horizon shorter than two
 * hours, and moon age. Rise and set come back as a two-element Time array, rise first, and are
 * compared as minutes past midnight within a few minutes' tolerance.
 */
package net.ej3.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import net.ej3.apps.util.SunTimes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SunTimesTest {

    private static int minutes(Time t) {
        // Minutes since midnight, so 04:26 gives 4 * 60 + 26 = 266.
        return t.hour * 60 + t.minute;
    }

    @Test
    public void sunriseAndSunsetForAKnownPlaceAndDate() {
        // Tokyo on 2024-06-21 (no daylight saving): sunrise 04:26, sunset 19:00.
        Time[] sun = SunTimes.getRiseSetTimesByZenith(0, 21, 6, 2024, 35.68, 139.69, "Asia/Tokyo");
        assertEquals(4 * 60 + 26, minutes(sun[0]), 3);
        assertEquals(19 * 60, minutes(sun[1]), 3);
        assertEquals(21, sun[0].monthDay);
        // The first argument selects the zenith; with 1 the rise comes earlier and the set later
        // than with 0.
        Time[] dusk = SunTimes.getRiseSetTimesByZenith(1, 21, 6, 2024, 35.68, 139.69, "Asia/Tokyo");
        assertTrue(minutes(dusk[0]) < minutes(sun[0]) && minutes(dusk[1]) > minutes(sun[1]));
    }

    @Test
    public void aSummerDateAskedInWinterTakesTheSummerOffset() {
        // The device's clock reads 2026-12-16, when Madrid is at UTC+1; on 2026-06-21 it is at UTC+2.
        Fixture.clock(ZonedDateTime.of(2026, 12, 16, 12, 0, 0, 0, ZoneId.of("Europe/Madrid")).toInstant().toEpochMilli());
        Time[] sun = SunTimes.getRiseSetTimesByZenith(0, 21, 6, 2026, 40.42, -3.70, "Europe/Madrid");
        // Etc zones invert the sign, so Etc/GMT-2 is a fixed UTC+2.
        Time[] sunAtPlusTwo = SunTimes.getRiseSetTimesByZenith(0, 21, 6, 2026, 40.42, -3.70, "Etc/GMT-2");
        assertEquals(minutes(sunAtPlusTwo[0]), minutes(sun[0]));
        assertEquals(6 * 60 + 45, minutes(sun[0]), 3);
        Time[] moon = SunTimes.getRiseSetTimes(21, 6, 2026, 40.42, -3.70, "Europe/Madrid");
        Time[] moonAtPlusTwo = SunTimes.getRiseSetTimes(21, 6, 2026, 40.42, -3.70, "Etc/GMT-2");
        assertEquals(minutes(moonAtPlusTwo[0]), minutes(moon[0]));
        assertEquals(minutes(moonAtPlusTwo[1]), minutes(moon[1]));
    }

    @Test
    public void midnightSunAndPolarNightHaveNoCrossing() {
        Time[] summer = SunTimes.getRiseSetTimesByZenith(0, 21, 6, 2024, 78.22, 15.65, "UTC");
        // When the sun never sets, rise is reported as 00:00 and set as 23:59, that is 1439
        // minutes.
        assertEquals(0, minutes(summer[0]));
        assertEquals(23 * 60 + 59, minutes(summer[1]));
        Time[] winter = SunTimes.getRiseSetTimesByZenith(0, 21, 12, 2024, 78.22, 15.65, "UTC");
        // When the sun never rises, the set is reported as 00:00.
        assertEquals(0, minutes(winter[1]));
    }

    @Test
    public void riseAndSetWithinOneTwoHourStepAreBothKept() {
        // Near the polar night the sun is up from about 10:38 to 11:34 UTC.
        Time[] sun = SunTimes.getRiseSetTimesByZenith(0, 10, 12, 2026, 67.75, 11.7, "UTC");
        // Rise at 638 and set at 694 minutes are only 56 minutes apart, so both must be kept even
        // though they fall within one two-hour step.
        assertEquals(10 * 60 + 38, minutes(sun[0]), 3);
        assertEquals(11 * 60 + 34, minutes(sun[1]), 3);
        // At 69.65 N on 2027-04-01 the moon stays up for about an hour after rising between 06:00 and 08:00.
        Time[] moon = SunTimes.getRiseSetTimes(1, 4, 2027, 69.65, 18.96, "UTC");
        // Moonrise must fall in [360, 480) minutes and moonset after it but no later than 480.
        assertTrue(minutes(moon[0]) >= 6 * 60 && minutes(moon[0]) < minutes(moon[1]) && minutes(moon[1]) <= 8 * 60);
    }

    @Test
    public void moonAgeFromKnownNewAndFullMoons() {
        // New moon 2024-01-11 11:57 UTC, full moon 2024-01-25 17:54 UTC.
        double newMoon = SunTimes.moonAge(12, 11, 1, 2024);
        // Moon age wraps at the end of the cycle, so just after a new moon it may read below 1 or
        // above 29 days.
        assertTrue(newMoon < 1.0 || newMoon > 29.0);
        assertEquals(14.5, SunTimes.moonAge(18, 25, 1, 2024), 0.8);
        // Moonrise 16:21 and moonset about 06:45 in Tokyo that day.
        Time[] moon = SunTimes.getRiseSetTimes(25, 1, 2024, 35.68, 139.69, "Asia/Tokyo");
        assertEquals(16 * 60 + 21, minutes(moon[0]), 10);
        assertEquals(6 * 60 + 45, minutes(moon[1]), 15);
    }
}
