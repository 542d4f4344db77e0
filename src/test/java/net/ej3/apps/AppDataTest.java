/*
 * Checks the app's stored use count, its newly-installed window, its rate-it prompt and its
 * settings round trip through the preferences file. Each test starts from Fixture.reset(), which
 * puts the statics back but leaves the preferences alone, so values committed before
 * AppData.getInstance are what it loads. AppData's static fields are then set directly to reach
 * each case.
 */
package net.ej3.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.a.a.a.a.Purchases;

import net.ej3.apps.nightalarmclock.AppData;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Fixture.reset();
    }

    @Test
    public void aUseCountsOnlyAfterThreeHoursAndIsSaved() {
        long now = System.currentTimeMillis();
        // One hour since the last use began is under the three-hour gap, so the next registerUse
        // must not count.
        Fixture.prefs().edit().putInt("appUses", 4).putLong("appLastUseBegin", now - 3600000L).commit();
        AppData.getInstance(app);
        assertFalse(AppData.registerUse());
        assertEquals(4, AppData.appUses);
        // Four hours back crosses the gap: the count goes from 4 to 5 and is written to the
        // preferences at once.
        AppData.lastUseBegin = now - 4 * 3600000L;
        assertTrue(AppData.registerUse());
        assertEquals(5, Fixture.prefs().getInt("appUses", 0));
        // A last use in the future, as after the device's clock is set back, also counts.
        AppData.lastUseBegin = now + 4 * 3600000L;
        assertTrue(AppData.registerUse());
    }

    @Test
    public void newlyInstalledWindowIsThreeMinutesAroundFirstUseThenInstall() {
        long now = System.currentTimeMillis();
        // Two minutes since the first use, with the install a day old, is still inside the window;
        // 200000 ms is 3 min 20 s, just past it.
        Fixture.prefs().edit().putInt("appUses", 1).putLong("appLastUseBegin", now - 120000L)
            .putLong("appInstall", now - 86400000L).commit();
        AppData.getInstance(app);
        assertTrue(AppData.isNewlyInstalled());
        AppData.lastUseBegin = now - 200000L;
        assertFalse(AppData.isNewlyInstalled());
        AppData.appUses = 2;
        assertFalse(AppData.isNewlyInstalled());
    }

    @Test
    public void rateItAsksOnceEnoughUsesWaitsAndStopsWhenBought() {
        AppData.getInstance(app);
        AppData.appUses = 33;
        assertTrue(AppData.shouldRateIt());
        // Without a network the prompt stays hidden even at 33 uses.
        Fixture.online(false);
        assertFalse(AppData.shouldRateIt());
        Fixture.online(true);
        // A state of -1 is put back to 0 at 66 uses but left at -1 at 67, and neither count shows
        // the prompt.
        AppData.rateItState = -1;
        AppData.appUses = 66;
        assertFalse(AppData.shouldRateIt());
        assertEquals(0, AppData.rateItState);
        AppData.rateItState = -1;
        AppData.appUses = 67;
        assertFalse(AppData.shouldRateIt());
        assertEquals(-1, AppData.rateItState);
        Purchases.buy("net.ej3.nightalarmclock.full");
        // The billing helper is built only after the product is marked bought; from then on the
        // state reads 1 and even 99 uses do not ask.
        net.ej3.apps.nightalarmclock.BillingHelper.getInstance(app);
        assertFalse(AppData.shouldRateIt());
        assertEquals(1, AppData.rateItState);
        AppData.appUses = 99;
        assertFalse(AppData.shouldRateIt());
    }

    @Test
    public void savedSettingsLoadOnTheNextStartButGatedOnesNeedTheirPermission() throws Exception {
        AppData.getInstance(app);
        AppData.fontSize = 12;
        AppData.color = 0x00FF00;
        AppData.colorAlpha = 0x90;
        AppData.versionCode = 20190112;
        AppData.shortcutPackage = "com.example.notes";
        AppData.dateFlags[2] = false;
        AppData.weatherFlags[1] = true;
        AppData.flash = true;
        assertTrue(AppData.save());

        // The reset clears the statics but not the file, so this load reads back what save()
        // wrote; weather and flash come back off because no permission was granted.
        Fixture.reset();
        AppData.getInstance(app);
        assertEquals(12, AppData.fontSize);
        assertEquals(0x00FF00, AppData.color);
        assertEquals("com.example.notes", AppData.shortcutPackage);
        assertFalse(AppData.dateFlags[2]);
        assertFalse(AppData.weatherFlags[1]);
        assertFalse(AppData.flash);
        assertEquals(0x90, AppData.colorAlpha);

        // A store from before version 114 has its alpha put back to opaque.
        Fixture.prefs().edit().putInt("versionCode", 113).commit();
        Fixture.reset();
        AppData.getInstance(app);
        assertEquals(255, AppData.colorAlpha);
    }
}
