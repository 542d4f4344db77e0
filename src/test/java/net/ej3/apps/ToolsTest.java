/*
 * Checks Tools' formatting helpers against fixed inputs: UTC offsets, degree-minute-second
 * coordinates and numbered date styles. It also checks the battery figures read from the sticky
 * battery broadcast and the scoring of a signal-strength reading. Every test starts from a reset
 * app.
 */
package net.ej3.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.BatteryManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.text.format.Time;

import net.ej3.apps.util.Tools;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Fixture.reset();
    }

    @Test
    public void utcOffsetsArePaddedSignedAndIgnoreSeconds() {
        // -12600 s is -3 h 30 min, which gives "-03:30" after the prefix.
        assertEquals("UTC-03:30", Tools.formatUtcOffset(-12600, "UTC"));
        assertEquals("+00:00", Tools.formatUtcOffset(0, ""));
        // 19859 s is 5 h 30 min 59 s. The 59 s are dropped rather than rounded up, so the result
        // is "+05:30", not "+05:31".
        assertEquals("+05:30", Tools.formatUtcOffset(19859, ""));
        assertEquals("UTC+05:30", Tools.getTimeZoneOffset("Asia/Kolkata", "UTC"));
        // An unknown zone id is expected to give a zero offset rather than an error.
        assertEquals("UTC+00:00", Tools.getTimeZoneOffset("Nowhere/Unknown", "UTC"));
    }

    @Test
    public void coordinatesCarryTheHemisphereWordInsteadOfTheSign() {
        // 0.70379° × 60 = 42.23', and 0.2274' × 60 = 13.6". The expected 13 shows that seconds are
        // cut, not rounded. The minus sign becomes the second word.
        assertEquals("3\u00ba42'13\"West", Tools.formatCoordinate(-3.70379, "East", "West", true));
        assertEquals("40\u00ba59'42\"North", Tools.formatCoordinate(40.995124, "North", "South", true));
        // Zero takes the second (negative) word. With false the seconds are left out.
        assertEquals("0\u00ba0'South", Tools.formatCoordinate(0, "North", "South", false));
    }

    @Test
    public void timeStylesForAKnownDate() {
        Time t = new Time("UTC");
        // Time.set takes seconds, minutes, hour, day, month and year, with months counted from
        // zero. So 2 is March, and the date is Tuesday 5 March 2024 at 07:30:00 UTC.
        t.set(0, 30, 7, 5, 2, 2024);
        t.normalize(true);
        assertEquals("5-Mar", Tools.formatTimeStyle(t, 0));
        assertEquals("5-Mar.-2024", Tools.formatTimeStyle(t, 1));
        assertEquals("Tu.5-Mar.-2024", Tools.formatTimeStyle(t, 2));
        assertEquals("Tu. 5 Mar.'24", Tools.formatTimeStyle(t, 3));
        assertEquals("Tu.", Tools.formatTimeStyle(t, 4));
        assertEquals("Tuesday", Tools.formatTimeStyle(t, 5));
        assertEquals("20240305T073000Z", Tools.formatTimeStyle(t, 6));
        // Style 8 is expected to give an empty string.
        assertEquals("", Tools.formatTimeStyle(t, 8));
    }

    @Test
    public void batteryDetailsFromTheStickyBatteryState() {
        // Before any battery broadcast, level is -1 and temperature, voltage and plug are zero.
        assertArrayEquals(new int[] {-1, 0, 0, 0}, Tools.getBatteryDetails(app));
        assertEquals(-1, Tools.getBatteryPercent(app));
        app.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 310).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // Level 45 of scale 50 gives 90 percent. Temperature and voltage pass through unchanged.
        assertArrayEquals(new int[] {90, 310, 4100, BatteryManager.BATTERY_PLUGGED_USB}, Tools.getBatteryDetails(app));
        Fixture.battery(0, 0);
        assertEquals(-1, Tools.getBatteryPercent(app));
    }

    @Test
    public void evdoScoreTakesItsSignalToNoiseRatio() {
        // CDMA unusable; EVDO at -70 dBm scores 8, and its best signal-to-noise ratio 8 scores 16.
        SignalStrength evdo = new SignalStrength(new CellSignalStrengthCdma(-120, -160, -70, -100, 8),
            new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
            new CellSignalStrengthLte(), new CellSignalStrengthNr());
        assertEquals((8 + 16) * 3, Tools.getSignalScore(evdo));
    }

    @Test
    public void signalScoreIsMinusOneWithoutReading() {
        // A null reading scores -1 instead of throwing.
        assertEquals(-1, Tools.getSignalScore(null));
        // maxOf is expected to pick the largest value wherever it sits, with negatives simply
        // losing.
        assertEquals(7, Tools.maxOf(new int[] {3, 7, -1}));
        assertEquals(5, Tools.maxOf(new int[] {5, 2}));
    }
}
