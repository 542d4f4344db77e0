/*
 * Drives the main clock activity under Robolectric and checks what a user sees and triggers from
 * it. It covers the clock face and corner buttons, the awake and asleep screen modes with their
 * brightness, the spoken time and the custom-corner shortcut. It also covers the ad or promo
 * banner, the rate-it prompt and analytics hits. Each test starts from Fixture.reset in setUp and
 * may seed preferences or AppData statics before start builds the activity. It then drives the
 * activity by clicks, Fixture.idle and setScreenMode, and reads back views, window attributes,
 * AppData statics and the intents the shadow recorded. Seeding must come before start wherever the
 * activity reads the value at launch, as with the stored orientation.
 */
package net.ej3.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.a.a.a.a.Purchases;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.ej3.apps.nightalarmclock.ActBuy;
import net.ej3.apps.nightalarmclock.ActConfig;
import net.ej3.apps.nightalarmclock.ActLattern;
import net.ej3.apps.nightalarmclock.ActMain;
import net.ej3.apps.nightalarmclock.AppData;
import net.ej3.apps.views.ClockView;
import net.ej3.apps.views.PromoView;
import net.ej3.nightalarmclock.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Application returned by Fixture.reset, used to reach the shadowed package manager and
     * content resolver.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Every test begins from the state Fixture.reset leaves, so no AppData or preference
        // change leaks from one test to the next.
        app = Fixture.reset();
    }

    private ActMain start() {
        // setup takes the activity through creation to a resumed, visible state, so its views are
        // laid out and its listeners are in place before any click.
        return Robolectric.buildActivity(ActMain.class).setup().get();
    }

    static Bitmap draw(View view) {
        // A view that was never measured reports 0 by 0, and createBitmap rejects a zero size, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels of exactly this colour, counted on every second row and column. */
    static int pixelsOf(Bitmap bitmap, int argb) {
        int count = 0;
        // Sampling every second row and column cuts the work by four; a 100 by 100 bitmap gives 50
        // by 50 = 2500 samples.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                count += bitmap.getPixel(x, y) == argb ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launchShowsClockFaceCornersAndStoredOrientation() {
        // Committed before start so the activity reads landscape as the stored orientation when it
        // is created.
        Fixture.prefs().edit().putInt("cfgOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE).commit();
        ActMain main = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // The landscape layout's promo slot is 320dp wide, the portrait one's 220dp.
        assertEquals(Math.round(320 * main.getResources().getDisplayMetrics().density), main.findViewById(R.id.imgPromo).getLayoutParams().width);
        for (int corner : new int[] {R.id.imgCustom, R.id.imgLattern, R.id.imgConfig, R.id.imgOrientation}) {
            assertEquals(View.VISIBLE, main.findViewById(corner).getVisibility());
        }
        ClockView clock = main.findViewById(R.id.imgClock);
        // AppData.color is ORed with an opaque alpha so it matches drawn pixels exactly; more than
        // 1000 matching samples means the face was really drawn in that colour.
        assertTrue(pixelsOf(draw(clock), 0xFF000000 | AppData.color) > 1000);
    }

    private static float brightness(ActMain main) {
        // screenBrightness is BRIGHTNESS_OVERRIDE_NONE while the system setting applies, and a
        // fraction such as 0.05 when the window dims itself.
        return main.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void screenSleepsAfterTimeoutWakesOnTapAndFollowsAlarm() {
        ActMain main = start();
        // policyTimeout is in seconds, so it is multiplied by 1000 to idle the same span in
        // milliseconds; after it the screen is in mode 1 and still at system brightness.
        Fixture.idle(AppData.policyTimeout * 1000L);
        assertEquals(1, AppData.mode);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(main), 0.001f);
        // A further 20 s puts the screen into mode 2, which hides the corner buttons and dims the
        // window to 0.05.
        Fixture.idle(20000);
        assertEquals(2, AppData.mode);
        assertEquals(View.GONE, main.findViewById(R.id.imgConfig).getVisibility());
        assertEquals(0.05f, brightness(main), 0.001f);

        // A tap anywhere on the root layout brings the screen back to mode 1, restoring the
        // corners and the system brightness.
        main.findViewById(R.id.layApp).performClick();
        assertEquals(1, AppData.mode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgConfig).getVisibility());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(main), 0.001f);

        Fixture.idle(60000);
        assertEquals(2, AppData.mode);
        // Asleep, the clock refreshes on whole minutes; the alarm is two minutes after the next one.
        Calendar next = Calendar.getInstance();
        // Integer division floors the time to its minute before 3 minutes are added; at 10:00:30
        // this gives 10:03:00, two minutes after the next whole minute.
        next.setTimeInMillis((ShadowSystem.currentTimeMillis() / 60000 + 3) * 60000);
        // The alarm text is written as the long day name, the hour unpadded and the minute padded,
        // for example "Monday 7:05".
        Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED,
            DateUtils.getDayOfWeekString(next.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG) + " "
                + next.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", next.get(Calendar.MINUTE)));
        // Whatever second of its minute the clock is at, 130 s always passes the next two
        // whole-minute refreshes, so the sleeping screen has seen the approaching alarm and
        // returned to mode 0.
        Fixture.idle(130000);
        assertEquals(0, AppData.mode);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(main), 0.001f);
    }

    @Test
    public void tapOnClockSpeaksTheTimeIn24hAnd12hForm() {
        ActMain main = start();
        // The init callback is fired by hand so the activity's speech engine counts as ready
        // before the clock is tapped.
        shadowOf(ActMain.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        main.findViewById(R.id.imgClock).performClick();
        // In 24-hour form the time is spoken as two-digit hours and minutes followed by "hours".
        assertTrue(shadowOf(ActMain.textToSpeech).getLastSpokenText().matches("\\d\\d:\\d\\d hours"));
        // Clearing index 1 of hour24Flags switches the spoken form; the pattern allows a leading
        // space and a one-digit hour, for example " 9:05 pm".
        AppData.hour24Flags[1] = false;
        main.findViewById(R.id.imgClock).performClick();
        assertTrue(shadowOf(ActMain.textToSpeech).getLastSpokenText().matches(" ?\\d+:\\d\\d [ap]m"));
    }

    @Test
    public void customCornerOpensShortcutElseAlarmScreenElseSaysUnsupported() {
        ActMain main = start();
        // With neither a shortcut nor an alarm app to resolve, the tap only shows the unsupported
        // toast.
        main.findViewById(R.id.imgCustom).performClick();
        assertEquals("Action unsupported", ShadowToast.getTextOfLatestToast());

        ResolveInfo alarmApp = new ResolveInfo();
        alarmApp.activityInfo = new ActivityInfo();
        alarmApp.activityInfo.packageName = "com.example.clock";
        alarmApp.activityInfo.name = "com.example.clock.SetAlarm";
        // Once a SET_ALARM handler resolves, the same corner starts that intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.SET_ALARM"), alarmApp);
        main.findViewById(R.id.imgCustom).performClick();
        assertEquals("android.intent.action.SET_ALARM", shadowOf(main).getNextStartedActivity().getAction());

        ComponentName shortcut = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(shortcut);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(shortcut, launcher);
        // A shortcut to a launchable activity takes precedence over the alarm screen, which is
        // still registered here.
        AppData.setShortcut(shortcut.getPackageName(), shortcut.getClassName());
        main.findViewById(R.id.imgCustom).performClick();
        assertEquals(shortcut, shadowOf(main).getNextStartedActivity().getComponent());

        // A shortcut whose package is not installed is not started; the tap turns the shortcut off
        // and empties its package.
        AppData.shortcutEnable = true;
        AppData.shortcutPackage = "com.example.gone";
        main.findViewById(R.id.imgCustom).performClick();
        assertFalse(AppData.shortcutEnable);
        assertEquals("", AppData.shortcutPackage);
    }

    @Test
    public void orientationCornerStepsThroughOrientationsAndStoresTheChoice() throws Exception {
        ActMain main = start();
        // Each tap moves to the next orientation, landscape, then reverse portrait, then reverse
        // landscape, and applies it at once.
        main.findViewById(R.id.imgOrientation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, AppData.orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        main.findViewById(R.id.imgOrientation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, AppData.orientation);
        main.findViewById(R.id.imgOrientation).performClick();
        // After the reset a fresh activity must take reverse landscape from the stored choice, not
        // from what the earlier taps did to the old activity.
        Fixture.reset();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, start().getRequestedOrientation());
    }

    @Test
    public void settingsAndLanternCornersOpenTheirScreens() {
        ActMain main = start();
        main.findViewById(R.id.imgConfig).performClick();
        assertEquals(ActConfig.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.imgLattern).performClick();
        assertEquals(ActLattern.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerOnlinePromoOfflineOrOnFailureNoneWhenBoughtOrNew() throws Exception {
        // The banner logic needs a user who is not newly installed, since newlyInstalledShowsNoAd
        // shows that a new install gets neither ad nor promo.
        Fixture.regularUser(5);
        ActMain main = start();
        AdView ad = main.findViewById(R.id.adView);
        PromoView promo = main.findViewById(R.id.imgPromo);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.GONE, promo.getVisibility());

        // The listener the activity set on the AdView is read by reflection so that a load failure
        // can be reported as if it came from the ad network.
        Field listener = AdView.class.getDeclaredField("adListener");
        listener.setAccessible(true);
        ((AdListener) listener.get(ad)).onAdFailedToLoad(3);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(View.VISIBLE, promo.getVisibility());
        // After the failure the promo replaces the ad, starting at index 0, and that entry opens
        // the purchase screen.
        assertEquals(0, promo.promoIndex);
        promo.performClick();
        assertEquals(ActBuy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Sister apps 1 and 2 are installed; the promo starts at 1 by the clock and skips them.
        for (int i = 1; i <= 2; i++) {
            PackageInfo sister = new PackageInfo();
            sister.packageName = PromoView.packageNames[i];
            shadowOf(app.getPackageManager()).installPackage(sister);
        }
        // The idle brings the clock to a remainder of 1 modulo 5; from a remainder of 3 it idles
        // (6 - 3) % 5 = 3 ms, and from 1 it idles 0.
        Fixture.idle((6 - ShadowSystem.currentTimeMillis() % 5) % 5);
        Fixture.online(false);
        // Entering mode 1 again re-evaluates the banner; while offline the promo shows, and it
        // skips the installed entries 1 and 2 to land on 3.
        main.setScreenMode(1);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(View.VISIBLE, promo.getVisibility());
        assertEquals(3, promo.promoIndex);
        promo.performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("details?id=" + PromoView.packageNames[3]));

        // Once the full version is bought, re-entering mode 1 hides both the ad and the promo.
        Purchases.buy("net.ej3.nightalarmclock.full");
        main.setScreenMode(1);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(View.GONE, promo.getVisibility());
    }

    @Test
    public void newlyInstalledShowsNoAd() {
        ActMain main = start();
        assertTrue(AppData.isNewlyInstalled());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.imgPromo).getVisibility());
    }

    @Test
    public void updateButtonOpensStorePage() {
        ActMain main = start();
        main.findViewById(R.id.imgUpdate).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=net.ej3.nightalarmclock"));
    }

    @Test
    public void rateItDialogAfterEnoughUsesStoresTheAnswer() {
        // 32 earlier uses and a last-use start of 0 make this launch reach the point where the
        // rate-it dialog is offered.
        Fixture.prefs().edit().putInt("appUses", 32).putLong("appLastUseBegin", 0).commit();
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling for 0 ms runs the work the click queued on the main looper, so the answer is
        // stored before it is read.
        Fixture.idle(0);
        assertEquals(-1, Fixture.prefs().getInt("appRateIt", 0));
        // The answer is stored as -1, and appUses has grown from 32 to 33 because this launch was
        // counted.
        assertEquals(33, Fixture.prefs().getInt("appUses", 0));
    }

    @Test
    public void rateItNotAskedOffline() {
        Fixture.online(false);
        Fixture.prefs().edit().putInt("appUses", 40).putLong("appLastUseBegin", 0).commit();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void screensAndClicksAreReportedToAnalytics() {
        // Hits left from earlier activity are cleared so only this launch and click are matched.
        Fixture.tracker().hits.clear();
        ActMain main = start();
        main.findViewById(R.id.imgConfig).performClick();
        boolean screen = false;
        boolean click = false;
        // The screen view and the click may arrive as separate hits in any order, so each flag is
        // ORed across all hits.
        for (Map<String, String> hit : Fixture.tracker().hits) {
            screen |= "SCREEN_MAIN".equals(hit.get("&cd")) && "screenview".equals(hit.get("&t"));
            click |= "Click".equals(hit.get("&ec")) && "imgConfig".equals(hit.get("&ea"));
        }
        assertTrue(screen && click);
        assertNotNull(Fixture.tracker().fields.get("&uid"));
    }

    @Test
    public void sleepModeEnlargesAndMovesTheFaceAtRandom() {
        // Setting randomFlags[2] turns on random placement of the enlarged face while asleep.
        AppData.randomFlags[2] = true;
        ActMain main = start();
        Set<Integer> tops = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            // Going back through mode 1 each time makes every mode 2 a fresh entry that picks a
            // new position.
            main.setScreenMode(1);
            main.setScreenMode(2);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) main.findViewById(R.id.imgClock).getLayoutParams();
            assertEquals(net.ej3.apps.nightalarmclock.BitmapCache.screenWidth, params.width);
            // A rule value of 0 means CENTER_IN_PARENT is unset, so the face's position comes from
            // its margins.
            assertEquals(0, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
            tops.add(params.topMargin);
        }
        // Over five entries into sleep at least two different top margins must appear.
        assertTrue(tops.size() > 1);
    }
}
