/*
 * Exercises the secondary activities: the app picker that chooses the corner shortcut, the lantern
 * screen with its countdown and camera torch, and the purchase screen. Installed apps are faked
 * through the shadowed package manager, and a camera with torch support through ShadowCamera.
 * Background loading of the app list is either polled for or held in a paused executor so a test
 * can step it between lifecycle changes. Results are read back from preferences, AppData statics,
 * finishing state, the latest dialog and CameraFlash.
 */
package net.ej3.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.a.a.a.a.Purchases;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.ej3.apps.alarm.CameraFlash;
import net.ej3.apps.nightalarmclock.ActApps;
import net.ej3.apps.nightalarmclock.ActBuy;
import net.ej3.apps.nightalarmclock.ActLattern;
import net.ej3.apps.nightalarmclock.AppData;
import net.ej3.apps.nightalarmclock.BillingHelper;
import net.ej3.nightalarmclock.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Application returned by Fixture.reset, used to reach the shadowed package manager and to
     * grant permissions.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Every test begins from the state Fixture.reset leaves.
        app = Fixture.reset();
    }

    private static ResolveInfo launcherEntry(String pkg, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        // The label is the simple class name, so "com.example.notes.Main" is listed as "Main".
        info.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1);
        return info;
    }

    private ListAdapter loadedApps(ActApps apps) throws InterruptedException {
        ListView list = apps.findViewById(android.R.id.list);
        // The list is filled from background work, so the main looper is idled up to 100 times, 20
        // ms apart (about 2 s). A list that never loads comes back with a null adapter.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return list.getAdapter();
    }

    private void notesAppInstalled() {
        List<ResolveInfo> entries = new ArrayList<>();
        entries.add(launcherEntry("com.example.notes", "com.example.notes.Main"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), entries);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.example.notes", "com.example.notes.Main"));
    }

    @Test
    public void appsListsLauncherAppsButThisOneAndStoresTheTappedOne() throws Exception {
        notesAppInstalled();
        ActApps apps = Robolectric.buildActivity(ActApps.class).setup().get();
        ListAdapter adapter = loadedApps(apps);
        for (int i = 0; i < adapter.getCount(); i++) {
            // The picker must never list this app's own package.
            assertFalse("net.ej3.nightalarmclock".equals(((ResolveInfo) adapter.getItem(i)).activityInfo.packageName));
        }
        int notes = 0;
        // Finds the notes row by package, because its position depends on how the adapter orders
        // the entries.
        while (!"com.example.notes".equals(((ResolveInfo) adapter.getItem(notes)).activityInfo.packageName)) {
            notes++;
        }
        android.view.View row = adapter.getView(notes, null, apps.findViewById(android.R.id.list));
        // The row's summary shows the full activity class name.
        assertEquals("com.example.notes.Main", ((TextView) row.findViewById(R.id.txtAppsSummary)).getText().toString());
        // Tapping a row stores it as the shortcut, enables the shortcut and closes the picker.
        row.performClick();
        assertTrue(apps.isFinishing());
        assertTrue(AppData.shortcutEnable);
        assertEquals("com.example.notes.Main", Fixture.prefs().getString("cfgShortcutClass", ""));
    }

    @Test
    public void appsCancelLeavesTheShortcutAndDisableClearsIt() throws Exception {
        // A shortcut is already stored so that cancel can be shown to keep it and disable to clear
        // it.
        Fixture.prefs().edit().putBoolean("cfgShortcutEnable", true).putString("cfgShortcutPackage", "com.example.notes")
            .putString("cfgShortcutClass", "com.example.notes.Main").commit();
        ActApps apps = Robolectric.buildActivity(ActApps.class).setup().get();
        loadedApps(apps);
        apps.findViewById(R.id.btnAppsCancel).performClick();
        assertTrue(apps.isFinishing());
        assertTrue(AppData.shortcutEnable);
        assertEquals("com.example.notes", Fixture.prefs().getString("cfgShortcutPackage", ""));
        assertTrue(Fixture.prefs().getBoolean("cfgShortcutEnable", false));

        ActApps other = Robolectric.buildActivity(ActApps.class).setup().get();
        loadedApps(other);
        other.findViewById(R.id.btnAppsDisable).performClick();
        assertTrue(other.isFinishing());
        assertFalse(AppData.shortcutEnable);
        assertFalse(Fixture.prefs().getBoolean("cfgShortcutEnable", true));
    }

    @Test
    public void appsListLoadsAgainOnReturnAndItsDialogCloses() throws Exception {
        notesAppInstalled();
        PausedExecutorService background = new PausedExecutorService();
        // Background tasks now wait in this executor until runAll, so the test decides when each
        // load finishes.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<ActApps> controller = Robolectric.buildActivity(ActApps.class).setup();
        background.runAll();
        ShadowLooper.idleMainLooper();
        ListView list = controller.get().findViewById(android.R.id.list);
        int count = list.getAdapter().getCount();
        assertTrue(count > 0);
        // Returning to the activity loads the list again; once that load ends its dialog is hidden
        // and the count matches the first load.
        controller.pause().stop().restart().start().resume();
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(count, list.getAdapter().getCount());

        // Rotated away while the list still loads: the dialog goes with the screen.
        ActivityController<ActApps> rotated = Robolectric.buildActivity(ActApps.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Destroying the screen while its load is still pending dismisses the loading dialog with
        // it.
        rotated.pause().stop().destroy();
        assertFalse(loading.isShowing());
        // The pending load then finishes after the activity is gone, and this must complete
        // without an exception.
        background.runAll();
        ShadowLooper.idleMainLooper();
    }

    private static void cameraWithTorch() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Registers camera 0, then opens it once to set torch and off as its supported flash modes
        // before releasing it for the code under test.
        ShadowCamera.addCameraInfo(0, info);
        Camera probe = Camera.open(0);
        Camera.Parameters parameters = probe.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
        probe.setParameters(parameters);
        probe.release();
    }

    @Test
    public void lanternCountsDownPausesOnTapAndExits() {
        ActivityController<ActLattern> controller = Robolectric.buildActivity(ActLattern.class).setup();
        ActLattern lantern = controller.get();
        // The lantern starts at full window brightness.
        assertEquals(1.0f, lantern.getWindow().getAttributes().screenBrightness, 0.001f);
        // The first tick comes at once and the others on whole seconds, so the 30 s run out
        // between 28 and 29 s after the start.
        Fixture.idle(28000);
        assertFalse(lantern.isFinishing());
        Fixture.idle(1000);
        assertTrue(lantern.isFinishing());
        controller.pause().stop().destroy();

        ActLattern second = Robolectric.buildActivity(ActLattern.class).setup().get();
        // Tapping the progress bar pauses the countdown, so even 40 s later the screen is still
        // open.
        second.findViewById(R.id.prbLatternTimer).performClick();
        Fixture.idle(40000);
        assertFalse(second.isFinishing());
        second.findViewById(R.id.btnLatternExit).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void lanternFlashAsksForCameraThenTurnsTorchOnAndOff() {
        cameraWithTorch();
        ActLattern lantern = Robolectric.buildActivity(ActLattern.class).setup().get();
        lantern.findViewById(R.id.btnLatternFlash).performClick();
        // The first flash tap asks for camera permission with request code 5.
        assertEquals(5, shadowOf(lantern).getLastRequestedPermission().requestCode);
        // Granting it under the same code turns the torch on without another tap, and the next tap
        // turns it off.
        ConfigScreenTest.answer(lantern, 5, Manifest.permission.CAMERA, true);
        assertTrue(CameraFlash.isTorchOn());
        lantern.findViewById(R.id.btnLatternFlash).performClick();
        assertFalse(CameraFlash.isTorchOn());
    }

    @Test
    public void lanternStartsTorchWithTheFlashOption() {
        cameraWithTorch();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With the camera permission already granted and the flash option stored, the torch is on
        // as soon as the lantern is set up.
        Fixture.prefs().edit().putBoolean("cfgFlash", true).commit();
        Robolectric.buildActivity(ActLattern.class).setup();
        assertTrue(CameraFlash.isTorchOn());
    }

    @Test
    public void buyShowsFreeVersionAndCheckoutReportsEachFailure() throws Exception {
        ActBuy buy = Robolectric.buildActivity(ActBuy.class).setup().get();
        // With nothing bought the version summary reads as the free version.
        assertEquals(buy.getString(R.string.buy_version_free), ((TextView) buy.findViewById(R.id.txtBuyVersionSummary)).getText().toString());

        buy.findViewById(R.id.btnBuyOpenCheckout).performClick();
        // Each checkout tap titles its dialog by the failure met: cannot connect first, cannot
        // purchase once billingReady is cleared by reflection, and a network error once offline.
        assertEquals(buy.getString(R.string.buy_cant_connect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(BillingHelper.isFullVersionPurchased());

        Field ready = BillingHelper.class.getDeclaredField("billingReady");
        ready.setAccessible(true);
        ready.set(null, false);
        buy.findViewById(R.id.btnBuyOpenCheckout).performClick();
        assertEquals(buy.getString(R.string.buy_cant_purchase), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        Fixture.online(false);
        buy.findViewById(R.id.btnBuyOpenCheckout).performClick();
        assertEquals(buy.getString(R.string.buy_network_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void buyShowsFullVersionOnceBought() {
        // Recording the purchase before launch shows the full-version summary and hides the
        // checkout button.
        Purchases.buy("net.ej3.nightalarmclock.full");
        ActBuy buy = Robolectric.buildActivity(ActBuy.class).setup().get();
        assertEquals(buy.getString(R.string.buy_version_full), ((TextView) buy.findViewById(R.id.txtBuyVersionSummary)).getText().toString());
        assertEquals(android.view.View.GONE, buy.findViewById(R.id.btnBuyOpenCheckout).getVisibility());
    }
}
