/*
 * Brings the app's process-wide state back between tests. The first reset() records every
 * non-final static field of the listed classes, and each reset writes those values back, arrays as
 * fresh copies, then puts in a new next alarm, clears bought products, sets the device clock to
 * the machine's time and reports a network. The preferences file is left as it is, so a test can
 * commit values, reset and have the app load them. The other helpers set the device's clock, use
 * history, network, battery and looper.
 */
package net.ej3.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.a.a.a.a.Purchases;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import net.ej3.apps.alarm.Alarm;
import net.ej3.apps.alarm.CameraFlash;
import net.ej3.apps.nightalarmclock.ActBuy;
import net.ej3.apps.nightalarmclock.ActConfig;
import net.ej3.apps.nightalarmclock.ActLattern;
import net.ej3.apps.nightalarmclock.ActMain;
import net.ej3.apps.nightalarmclock.AppData;
import net.ej3.apps.nightalarmclock.BillingHelper;
import net.ej3.apps.nightalarmclock.BitmapCache;
import net.ej3.apps.nightalarmclock.StringCache;
import net.ej3.apps.util.ShapeRenderer;
import net.ej3.apps.util.TextRenderer;
import net.ej3.apps.util.Tools;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** Puts the app's process-wide statics and the host back as a fresh device has them. */
public final class Fixture {

    public static final String PREFS = "net.ej3.nightalarmclock.SharedPreferences.data";
    /**
     * Only static fields of these classes are captured; a static in any other class would carry
     * over from one test to the next.
     */
    private static final Class<?>[] STATEFUL = {AppData.class, ActMain.class, ActConfig.class, ActLattern.class,
        ActBuy.class, BillingHelper.class, StringCache.class, TextRenderer.class, BitmapCache.class,
        ShapeRenderer.class, Tools.class, Alarm.class, CameraFlash.class};
    private static Map<Field, Object> initial;

    public static Application reset() throws Exception {
        // The snapshot is taken once, at the first reset, so it holds whatever those fields held
        // at that moment.
        if (initial == null) {
            initial = new HashMap<>();
            for (Class<?> type : STATEFUL) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        initial.put(field, copy(field.get(null)));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> entry : initial.entrySet()) {
            // The stored value is copied again on every restore, so a test that writes into a
            // restored array leaves the snapshot intact.
            entry.getKey().set(null, copy(entry.getValue()));
        }
        // copy() gives back objects other than arrays by reference, so a changed alarm object
        // would come back changed; a new one takes its place.
        AppData.nextAlarm = new Alarm();
        Purchases.clear();
        // This package is instrumented, so System.currentTimeMillis() here reads the device's clock;
        // Instant reads the machine's.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Application app = RuntimeEnvironment.getApplication();
        online(true);
        return app;
    }

    /** Sets the device's clock, earlier than it reads too, as a user sets a device's date. */
    public static void clock(long millis) {
        // The reset comes first so that a time earlier than the clock's current reading can be set
        // too.
        ShadowPausedSystemClock.reset();
        SystemClock.setCurrentTimeMillis(millis);
    }

    private static Object copy(Object value) {
        // Null and non-array values come back as they are.
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        // Arrays are copied one level deep: a boolean[] gets its own elements, but an array of
        // objects or arrays shares them with the original.
        int length = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), length);
        System.arraycopy(value, 0, copy, 0, length);
        return copy;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stored use history of a user who installed a day ago and is not new any more. */
    public static void regularUser(int uses) {
        // 86400000 ms is one day and 3600000 ms one hour: more than one use with the last use an
        // hour ago is neither a newly installed user nor a new counted use.
        long now = System.currentTimeMillis();
        prefs().edit().putInt("appUses", uses).putLong("appInstall", now - 86400000L)
            .putLong("appLastUseBegin", now - 3600000L).commit();
    }

    public static void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network means online; null active network info means offline.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    public static void battery(int level, int plugged) {
        // The scale is fixed at 100, so level reads as a percent: level 15 gives 15%.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    public static void idle(long millis) {
        // Runs the main looper's tasks due within the next millis; idle(0) runs only those already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The analytics stand-in's tracker that the app reports to. */
    public static Tracker tracker() {
        // Tests read the hits list of this tracker to count what the app sent.
        return GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).newTracker(ActMain.trackerConfigRes);
    }
}
