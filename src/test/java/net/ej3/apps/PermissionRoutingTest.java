/*
 * Checks that a permission result reaches only the toggle or dialog tied to its request code, on
 * the settings screen and the lantern. Results are handed in through ConfigScreenTest.answer or
 * straight through onRequestPermissionsResult. The test then reads AppData flags or the latest
 * dialog's message. On the settings screen codes 1, 3 and 4 map to the moon, sun and weather
 * options, code 0 to the camera, and other codes change nothing. On the lantern a denial or
 * rationale is shown only for its own code.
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
import android.content.pm.PackageManager;

import net.ej3.apps.nightalarmclock.ActConfig;
import net.ej3.apps.nightalarmclock.ActLattern;
import net.ej3.apps.nightalarmclock.AppData;
import net.ej3.nightalarmclock.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Permission results reach the toggle or dialog of their request code, and no other. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRoutingTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test starts from Fixture.reset, with versionCode stored before any activity is
        // built.
        app = Fixture.reset();
        Fixture.prefs().edit().putInt("versionCode", 20190112).commit();
    }

    @Test
    public void eachLocationCodeTogglesItsOwnOptionAndUnknownCodesAreIgnored() {
        ActConfig config = Robolectric.buildActivity(ActConfig.class).setup().get();
        // Each grant turns on only its own option: 1 the moon, 3 the sun and 4 the weather, while
        // the others stay as they were.
        ConfigScreenTest.answer(config, 1, Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertTrue(AppData.moonFlags[1] && !AppData.sunFlags[1] && !AppData.weatherFlags[1]);
        ConfigScreenTest.answer(config, 3, Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertTrue(AppData.sunFlags[1] && !AppData.weatherFlags[1]);
        ConfigScreenTest.answer(config, 4, Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertTrue(AppData.weatherFlags[1]);
        // Code 9 matches no option, so all three stay on and nothing else changes.
        ConfigScreenTest.answer(config, 9, Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertTrue(AppData.moonFlags[1] && AppData.sunFlags[1] && AppData.weatherFlags[1]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Even with the camera granted, a code 0 result with empty arrays leaves the flash off.
        config.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertFalse(AppData.flash);
    }

    @Test
    public void locationAndCameraRefusalsShowTheirOwnDialogs() {
        ActConfig config = Robolectric.buildActivity(ActConfig.class).setup().get();
        // Because a rationale may be shown for location, a denied location request gets the plain
        // denied message.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        ConfigScreenTest.answer(config, 3, Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertEquals(config.getString(R.string.permissions_location_denied), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No rationale is set for the camera, so its denial under code 0 gets the never-ask-again
        // message.
        ConfigScreenTest.answer(config, 0, Manifest.permission.CAMERA, false);
        assertEquals(config.getString(R.string.permissions_camera_never_ask_again), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void lanternRationaleDenyShowsDeniedAndOtherCodesAreIgnored() {
        ActLattern lantern = Robolectric.buildActivity(ActLattern.class).setup().get();
        // Code 2 is not the lantern's code, so even a camera denial under it opens no dialog.
        lantern.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        lantern.findViewById(R.id.btnLatternFlash).performClick();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(lantern.getString(R.string.permissions_camera_rationale), shadowOf(rationale).getMessage());
        // Declining the rationale leads, after the main looper runs, to the camera-denied message.
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Fixture.idle(0);
        assertEquals(lantern.getString(R.string.permissions_camera_denied), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
