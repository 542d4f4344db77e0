/*
 * Drives the settings screen: taps rows, answers permission requests through answer(), reads the
 * dialogs it raises and draws its preview clock to compare pixels. Options behind a permission
 * follow one path: held permission toggles at once, otherwise the system is asked with the
 * option's own request code and the result decides the box, with a rationale, denied or settings
 * dialog on refusal. Several tests reach the main screen too, so the lifecycles of both activities
 * are stepped by hand in a real switch's order.
 */
package net.ej3.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import net.ej3.apps.nightalarmclock.ActApps;
import net.ej3.apps.nightalarmclock.ActBuy;
import net.ej3.apps.nightalarmclock.ActConfig;
import net.ej3.apps.nightalarmclock.ActMain;
import net.ej3.apps.nightalarmclock.AppData;
import net.ej3.nightalarmclock.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {

    /** Row, check box, permission and request code of each option behind a permission. */
    static final Object[][] GATED = {
        {R.id.layConfigFlash, R.id.chkConfigFlash, Manifest.permission.CAMERA, 0},
        {R.id.layConfigMoon, R.id.chkConfigMoon, Manifest.permission.ACCESS_FINE_LOCATION, 1},
        {R.id.layConfigNextEvent, R.id.chkConfigNextEvent, Manifest.permission.READ_CALENDAR, 2},
        {R.id.layConfigSun, R.id.chkConfigSun, Manifest.permission.ACCESS_FINE_LOCATION, 3},
        {R.id.layConfigWeather, R.id.chkConfigWeather, Manifest.permission.ACCESS_FINE_LOCATION, 4},
    };

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Fixture.reset();
        // Storing the app's current version code keeps the changelog from opening by itself at
        // start; with 0 stored it does open.
        Fixture.prefs().edit().putInt("versionCode", 20190112).commit();
    }

    private ActConfig start() {
        // setup() takes the screen through create, start, resume and visible, so its views can be
        // clicked right away.
        return Robolectric.buildActivity(ActConfig.class).setup().get();
    }

    static void answer(android.app.Activity activity, int code, String permission, boolean granted) {
        // The grant goes into the host before the result is delivered, so any check the screen
        // makes while handling it already sees the permission.
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(code, new String[] {permission},
            new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Idling the main looper runs whatever the screen posted while handling the result, such
        // as showing a dialog.
        Fixture.idle(0);
    }

    @Test
    public void plainOptionTogglesRedrawsPreviewAndIsStoredOnStop() {
        ActivityController<ActConfig> controller = Robolectric.buildActivity(ActConfig.class).setup();
        ActConfig config = controller.get();
        CheckBox date = config.findViewById(R.id.chkConfigDate);
        assertTrue(date.isChecked());
        // Clicking the row, not the box, flips both the box and the static flag at once; the
        // preference key ends in the same index 1 as the flag array.
        config.findViewById(R.id.layConfigDate).performClick();
        assertFalse(date.isChecked());
        assertFalse(AppData.dateFlags[1]);
        assertTrue(Fixture.prefs().getBoolean("cfgDate_1", true));
        // Only after pause and stop, the order a leaving screen goes through, is the flag written
        // to the file.
        controller.pause().stop();
        assertFalse(Fixture.prefs().getBoolean("cfgDate_1", true));
    }

    @Test
    public void grantedPermissionTogglesAtOnceElseAsksTheSystemWithItsOwnCode() throws Exception {
        // With all three permissions held, each row's click ticks its box with no request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CALENDAR);
        ActConfig config = start();
        for (Object[] option : GATED) {
            config.findViewById((Integer) option[0]).performClick();
            assertTrue(((CheckBox) config.findViewById((Integer) option[1])).isChecked());
        }
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CALENDAR);

        // The reset puts AppData's flags back to their start values, so the options ticked above
        // do not carry into the second screen.
        Fixture.reset();
        config = start();
        for (Object[] option : GATED) {
            config.findViewById((Integer) option[0]).performClick();
            // The last request the shadow activity recorded is the one this click made, so its
            // code and permission identify the row.
            ShadowActivity.PermissionsRequest request = shadowOf(config).getLastRequestedPermission();
            assertEquals(option[3], request.requestCode);
            assertEquals(option[2], request.requestedPermissions[0]);
            answer(config, request.requestCode, (String) option[2], true);
            assertTrue(((CheckBox) config.findViewById((Integer) option[1])).isChecked());
            // The grant is taken back after each row because moon, sun and weather share the
            // location permission; left held, the next of them would toggle without asking.
            shadowOf(app).denyPermissions((String) option[2]);
        }
    }

    @Test
    public void refusedPermissionShowsDeniedDialogOrSettingsDialogWhenRefusedForGood() {
        ActConfig config = start();
        // With a rationale due for the calendar permission, the click shows the rationale dialog
        // first and asks the system only after its positive button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true);
        config.findViewById(R.id.layConfigNextEvent).performClick();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(config.getString(R.string.permissions_calendar_rationale), shadowOf(rationale).getMessage());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixture.idle(0);
        assertEquals(2, shadowOf(config).getLastRequestedPermission().requestCode);
        answer(config, 2, Manifest.permission.READ_CALENDAR, false);
        assertEquals(config.getString(R.string.permissions_calendar_denied), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(((CheckBox) config.findViewById(R.id.chkConfigNextEvent)).isChecked());

        // Once no rationale is due, another refusal counts as refused for good, and the dialog
        // offers the app's details page in the system settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, false);
        answer(config, 2, Manifest.permission.READ_CALENDAR, false);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(config.getString(R.string.permissions_calendar_never_ask_again), shadowOf(settings).getMessage());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixture.idle(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(config).getNextStartedActivity().getAction());
    }

    @Test
    public void refusedPermissionLeavesItsBoxUnticked() {
        ActConfig config = start();
        for (Object[] option : GATED) {
            CheckBox box = config.findViewById((Integer) option[1]);
            // Here the box itself is clicked rather than its row; after a refusal delivered with
            // the option's code it must end unticked.
            box.performClick();
            answer(config, (Integer) option[3], (String) option[2], false);
            assertFalse(box.isChecked());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sunTurnedOnInSettingsDrawsThePreviewThenTheMainScreensSunLine() {
        // The settings screen is reached from the main screen's config button, and the lifecycles
        // follow a real switch: main pauses, settings comes up, then main stops.
        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
        main.get().findViewById(R.id.imgConfig).performClick();
        ActivityController<ActConfig> settings = Robolectric.buildActivity(ActConfig.class, shadowOf(main.get()).getNextStartedActivity());
        main.pause();
        settings.setup();
        main.stop();
        settings.get().findViewById(R.id.layConfigSun).performClick();
        // Request code 3 belongs to the sun row; granting it sets the sun flag at index 1.
        answer(settings.get(), 3, Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertTrue(AppData.sunFlags[1]);
        MainScreenTest.draw(settings.get().findViewById(R.id.imgConfigClock));

        // Going back reverses the order: settings pauses, main restarts and resumes, then settings
        // stops and is destroyed, before main's clock is drawn.
        settings.pause();
        main.restart().resume();
        settings.stop().destroy();
        View clock = main.get().findViewById(R.id.imgClock);
        Bitmap withSun = MainScreenTest.draw(clock);
        // Turning the sun flag off for the current mode must change the drawing, which shows the
        // sun line was there.
        AppData.sunFlags[AppData.mode] = false;
        assertFalse(withSun.sameAs(MainScreenTest.draw(clock)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutDialogTextStandsOutFromItsBackground() {
        ActConfig config = start();
        config.findViewById(R.id.layConfigAbout).performClick();
        Fixture.idle(0);
        Dialog about = ShadowDialog.getLatestDialog();
        // Native graphics mode renders real pixels, so the whole dialog window is drawn and only
        // the area of its custom text view is scanned.
        Bitmap window = MainScreenTest.draw(about.getWindow().getDecorView());
        View text = about.findViewById(android.R.id.custom);
        int[] at = new int[2];
        // The view's top-left in window pixels, the same frame as the bitmap.
        text.getLocationInWindow(at);
        // Both start at the opposite extreme of luminance's 0 to 1 range, so the first pixel sets
        // each.
        float darkest = 1;
        float lightest = 0;
        for (int x = at[0]; x < at[0] + text.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + text.getHeight(); y++) {
                float luminance = Color.luminance(window.getPixel(x, y));
                darkest = Math.min(darkest, luminance);
                lightest = Math.max(lightest, luminance);
            }
        }
        // A spread over 0.6 means the lightest and darkest pixels differ strongly, as readable
        // text on its background does; black on white spreads 1.0.
        assertTrue(lightest - darkest > 0.6f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void colourAndAlphaSlidersSetTheClockColour() {
        ActConfig config = start();
        ((SeekBar) config.findViewById(R.id.skbConfigGreen)).setProgress(0x80);
        ((SeekBar) config.findViewById(R.id.skbConfigBlue)).setProgress(0x20);
        ((SeekBar) config.findViewById(R.id.skbConfigAlpha)).setProgress(0);
        // Red is left at 0xFF; alpha progress 0 gives 0x82, not 0.
        assertEquals(0xFF8020, AppData.color);
        assertEquals(0x82, AppData.colorAlpha);
        // The preview draws on black, so the clock colour shows scaled by its alpha.
        int shown = Color.rgb(0xFF * 0x82 / 255, 0x80 * 0x82 / 255, 0x20 * 0x82 / 255);
        // More than 500 pixels of exactly that colour means the preview's digits took the new
        // colour.
        assertTrue(MainScreenTest.pixelsOf(MainScreenTest.draw(config.findViewById(R.id.imgConfigClock)), shown) > 500);
    }

    @Test
    public void fontAndTemperatureDialogsStoreOnOkAndKeepOnCancel() {
        ActConfig config = start();
        config.findViewById(R.id.layConfigFont).performClick();
        AlertDialog font = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking item 3 and pressing OK stores font 8 in the static and the file at once, without
        // waiting for the screen to stop as the check-box options do.
        shadowOf(font).clickOnItem(3);
        font.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixture.idle(0);
        assertEquals(8, AppData.fontSize);
        assertEquals(8, Fixture.prefs().getInt("cfgFont", 0));
        assertEquals("Arcade round", ((TextView) config.findViewById(R.id.txtFontSummary)).getText().toString());

        config.findViewById(R.id.layConfigTemperature).performClick();
        AlertDialog unit = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(unit).clickOnItem(1);
        // Cancel discards the pick of item 1, so the unit stays 0 and the summary still reads
        // Celsius.
        unit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Fixture.idle(0);
        assertEquals(0, AppData.temperatureUnit);
        assertEquals("Celsius", ((TextView) config.findViewById(R.id.txtTemperatureSummary)).getText().toString());
    }

    @Test
    public void changelogOpensByItselfUntilClosedOnceAndInfoDialogsOpen() {
        // With 0 stored the changelog opens by itself at start; its OK writes the app's own code,
        // so the next start stays quiet.
        Fixture.prefs().edit().putInt("versionCode", 0).commit();
        ActConfig config = start();
        AlertDialog changelog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(config.getString(R.string.changelog), shadowOf(changelog).getTitle().toString());
        changelog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixture.idle(0);
        assertEquals(20190112, Fixture.prefs().getInt("versionCode", 0));

        // Forgetting the dialogs seen so far lets the null check below see only what the second
        // start opened.
        ShadowDialog.reset();
        config = start();
        assertNull(ShadowDialog.getLatestDialog());
        config.findViewById(R.id.layConfigAbout).performClick();
        assertEquals(config.getString(R.string.about), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        config.findViewById(R.id.layConfigThanks).performClick();
        assertEquals(config.getString(R.string.thanks), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        config.findViewById(R.id.layConfigAnalytics).performClick();
        AlertDialog analytics = (AlertDialog) ShadowDialog.getLatestDialog();
        analytics.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Fixture.idle(0);
        assertFalse(AppData.analytics);
        assertFalse(((CheckBox) config.findViewById(R.id.chkConfigAnalytics)).isChecked());
    }

    @Test
    public void usageStatisticsOffStopsTheHitsAndOnSendsThemAgain() {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.imgConfig).performClick();
        ActConfig config = Robolectric.buildActivity(ActConfig.class, shadowOf(main).getNextStartedActivity()).setup().get();
        config.findViewById(R.id.layConfigAnalytics).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Fixture.idle(0);
        // The hit count after turning statistics off is the base: a tap on the main screen's
        // lattern button must add none while off and exactly one once back on.
        int hits = Fixture.tracker().hits.size();
        main.findViewById(R.id.imgLattern).performClick();
        assertEquals(hits, Fixture.tracker().hits.size());

        config.findViewById(R.id.layConfigAnalytics).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixture.idle(0);
        main.findViewById(R.id.imgLattern).performClick();
        assertEquals(hits + 1, Fixture.tracker().hits.size());
    }

    @Test
    public void shortcutRowOpensAppsAndUpgradeAndCheckRowsOpenBuy() {
        ActConfig config = start();
        config.findViewById(R.id.layConfigShortcut).performClick();
        assertEquals(ActApps.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        config.findViewById(R.id.btnUpgrade).performClick();
        assertEquals(ActBuy.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        config.findViewById(R.id.layConfigCheck).performClick();
        assertEquals(ActBuy.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapOnPreviewClockSpeaksTheTime() {
        // Building the main screen creates the shared text-to-speech engine; calling its init
        // listener with SUCCESS readies it as the engine would.
        Robolectric.buildActivity(ActMain.class).setup();
        shadowOf(ActMain.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ActConfig config = start();
        config.findViewById(R.id.imgConfigClock).performClick();
        // The spoken text must be a time with two-digit hours and minutes followed by "hours",
        // such as "07:05 hours".
        assertTrue(shadowOf(ActMain.textToSpeech).getLastSpokenText().matches("\\d\\d:\\d\\d hours"));
    }
}
