/*
 * Holds the app's settings and usage counters in static fields. The singleton constructor loads
 * them once from a private SharedPreferences file, and save() writes them all back under the same
 * keys. getInstance must run first because it sets appContext; until then checkContext makes
 * refreshInstallTime, registerUse, updateLastUseEnd and save throw NullPointerException. Each
 * feature flag array has three entries, stored under keys ending in _0 to _2, and some are forced
 * off on load when the matching runtime permission is missing. Usage timestamps drive
 * isNewlyInstalled and shouldRateIt, and the log helpers forward events to AnalyticsHelper with
 * ActMain's tracker config.
 */
package net.ej3.apps.nightalarmclock;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.telephony.SignalStrength;
import android.text.format.Time;

import net.ej3.apps.alarm.Alarm;
import net.ej3.apps.alarm.CalendarEvent;
import net.ej3.apps.alarm.Weather;
import net.ej3.apps.util.AnalyticsHelper;
import net.ej3.apps.util.Tools;

public class AppData
{
    /**
     * Created only by getInstance; every other member is static and reads the fields directly.
     */
    private static AppData instance = null;
    /**
     * Holds the application context rather than the one passed in, because this static field
     * outlives any single activity.
     */
    public static Context appContext = null;

    /**
     * Loaded and saved but not changed here; a stored value below 114, or none at all (0), resets
     * colorAlpha at load.
     */
    public static int versionCode = 0;
    /**
     * Raised by registerUse at most once per three hours, then compared with rateItMinUses in
     * shouldRateIt.
     */
    public static int appUses = 0;
    public static long lastUseBegin = 0;
    private static long lastUseEnd = 0;
    /**
     * Zero means nothing was stored, so the constructor replaces it with the current time.
     */
    private static long installTime = 0;
    /**
     * shouldRateIt reads this as three states: 1 never prompts, 0 prompts once appUses reaches
     * rateItMinUses, and -1 waits until it can move to 1 or 0.
     */
    public static int rateItState = 0;
    public static int fontSize = 9;
    public static int color = 0x00FF0000;
    public static int colorBackground = 0x00000000;
    public static int colorAlpha = 0x000000FF;
    public static int orientation = 1;
    public static boolean autorun = false;
    public static boolean stayAwake = false;
    public static boolean flash = false;
    public static int temperatureUnit = 0;
    public static boolean shortcutEnable = false;
    public static String shortcutPackage = "";
    public static String shortcutClass = "";
    public static boolean analytics = true;
    public static int mode = 1;
    public static int policy = 0;
    public static int policyTimeout = 20;
    public static int wakeUpTime = 90;
    /**
     * Every flag array must keep length 3 because the load and save loops run indexes 0 to 2.
     */
    public static boolean[] dateFlags = {true, true, true};
    public static boolean[] iconsBarFlags = {true, true, true};
    public static boolean[] weatherFlags = {false, false, false};
    public static boolean[] signalFlags = {false, false, false};
    public static boolean[] batteryFlags = {true, true, true};
    public static boolean[] moonFlags = {false, false, false};
    public static boolean[] hour24Flags = {true, true, true};
    public static boolean[] nextAlarmFlags = {true, true, true};
    public static boolean[] nextEventFlags = {false, false, false};
    public static boolean[] sunFlags = {false, false, false};
    public static boolean[] timelineFlags = {false, false, false};
    public static boolean[] textToSpeechFlags = {true, true, false};
    public static boolean[] statusBarFlags = {false, false, false};
    public static boolean[] secondsFlags = {true, true, false};
    public static boolean[] timeZoneFlags = {false, false, false};
    public static boolean[] randomFlags = {false, false, false};
    public static boolean[] enlargeFlags = {false, false, true};
    public static boolean pendingSave = false;
    public static int pendingCount = 0;
    public static SignalStrength signalStrength = null;
    public static Alarm nextAlarm = new Alarm();
    public static CalendarEvent nextEvent = null;
    public static Weather weather = null;
    public static int batteryPercent = 0;
    public static boolean charging = false;
    public static int moonPhase = 0;
    public static double latitude = 40.995124;
    public static double longitude = -5.665469;
    public static ActivityInfo activityInfo = null;
    /**
     * These arrays start with every slot null; only the arrays themselves are allocated here.
     */
    public static Time[] alarmTimes = new Time[4];
    public static Time[] startTimes = new Time[2];
    public static Time[] endTimes = new Time[2];
    public static Time[] eventTimes = new Time[2];
    public static int spareCounter = 0;
    /**
     * 180000 ms is three minutes, applied on both sides of a reference time by isNewlyInstalled
     * and toDebugString.
     */
    private static long newlyInstalledWindow = 180000L;
    /**
     * Declared long so appUses % rateItMinUses in shouldRateIt is computed as a long.
     */
    private static long rateItMinUses = 33L;

    /**
     * Each getter takes the field's current value as its default, so any missing key leaves the
     * field initializer in place.
     */
    private AppData(Context context)
    {
        appContext = context.getApplicationContext();
        final SharedPreferences sharedPreferences = appContext.getSharedPreferences("net.ej3.nightalarmclock.SharedPreferences.data", Context.MODE_PRIVATE);
        // A key stored with another type makes its getter throw ClassCastException; the catch logs
        // it and stops loading, so that key and every key after it keep their defaults.
        try
        {
            versionCode = sharedPreferences.getInt("versionCode", versionCode);
            appUses = sharedPreferences.getInt("appUses", appUses);
            lastUseBegin = sharedPreferences.getLong("appLastUseBegin", lastUseBegin);
            lastUseEnd = sharedPreferences.getLong("appLastUseEnd", lastUseEnd);
            installTime = sharedPreferences.getLong("appInstall", installTime);
            rateItState = sharedPreferences.getInt("appRateIt", rateItState);
            fontSize = sharedPreferences.getInt("cfgFont", fontSize);
            color = sharedPreferences.getInt("cfgColor", color);
            colorBackground = sharedPreferences.getInt("cfgColorBackground", colorBackground);
            colorAlpha = sharedPreferences.getInt("cfgColorAlpha", colorAlpha);
            orientation = sharedPreferences.getInt("cfgOrientation", orientation);
            autorun = sharedPreferences.getBoolean("cfgAutorun", autorun);
            stayAwake = sharedPreferences.getBoolean("cfgStayAwake", stayAwake);
            // A stored true survives only if the camera permission is still held; otherwise the
            // field becomes false, and the next save persists that false.
            flash = (sharedPreferences.getBoolean("cfgFlash", flash) && Tools.hasPermission(context, Manifest.permission.CAMERA));
            temperatureUnit = sharedPreferences.getInt("cfgTemperature", temperatureUnit);
            shortcutEnable = sharedPreferences.getBoolean("cfgShortcutEnable", shortcutEnable);
            shortcutPackage = sharedPreferences.getString("cfgShortcutPackage", shortcutPackage);
            shortcutClass = sharedPreferences.getString("cfgShortcutClass", shortcutClass);
            analytics = sharedPreferences.getBoolean("cfgAnalytics", analytics);
            mode = sharedPreferences.getInt("cfgMode", mode);
            policy = sharedPreferences.getInt("cfgPolicy", policy);
            policyTimeout = sharedPreferences.getInt("cfgPolicyTimeout", policyTimeout);
            wakeUpTime = sharedPreferences.getInt("cfgWakeUpTime", wakeUpTime);
            // Reads keys such as "cfgDate_0", "cfgDate_1" and "cfgDate_2" into the matching array
            // slots.
            for (int i = 0; i < 3; i++)
            {
                dateFlags[i] = sharedPreferences.getBoolean("cfgDate_" + i, dateFlags[i]);
                iconsBarFlags[i] = sharedPreferences.getBoolean("cfgIconsBar_" + i, iconsBarFlags[i]);
                // Weather, moon and sun flags need fine location and next-event flags need
                // calendar access, each checked per slot.
                weatherFlags[i] = (sharedPreferences.getBoolean("cfgWeather_" + i, weatherFlags[i]) && Tools.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
                signalFlags[i] = sharedPreferences.getBoolean("cfgSignal_" + i, signalFlags[i]);
                batteryFlags[i] = sharedPreferences.getBoolean("cfgBattery_" + i, batteryFlags[i]);
                moonFlags[i] = (sharedPreferences.getBoolean("cfgMoon_" + i, moonFlags[i]) && Tools.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
                hour24Flags[i] = sharedPreferences.getBoolean("cfg24h_" + i, hour24Flags[i]);
                nextAlarmFlags[i] = sharedPreferences.getBoolean("cfgNextAlarm_" + i, nextAlarmFlags[i]);
                nextEventFlags[i] = (sharedPreferences.getBoolean("cfgNextEvent_" + i, nextEventFlags[i]) && Tools.hasPermission(context, Manifest.permission.READ_CALENDAR));
                sunFlags[i] = (sharedPreferences.getBoolean("cfgSun_" + i, sunFlags[i]) && Tools.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
                timelineFlags[i] = sharedPreferences.getBoolean("cfgTimeline_" + i, timelineFlags[i]);
                textToSpeechFlags[i] = sharedPreferences.getBoolean("cfgTextToSpeech_" + i, textToSpeechFlags[i]);
                statusBarFlags[i] = sharedPreferences.getBoolean("cfgStatusBar_" + i, statusBarFlags[i]);
                secondsFlags[i] = sharedPreferences.getBoolean("cfgSeconds_" + i, secondsFlags[i]);
                timeZoneFlags[i] = sharedPreferences.getBoolean("cfgTimeZone_" + i, timeZoneFlags[i]);
                randomFlags[i] = sharedPreferences.getBoolean("cfgRandom_" + i, randomFlags[i]);
                enlargeFlags[i] = sharedPreferences.getBoolean("cfgEnlarge_" + i, enlargeFlags[i]);
            }
        }
        catch (Exception ex)
        {
            Tools.logMessage("AppData", ex.toString(), true, true);
        }
        // Forces 255, the same value as the field default 0xFF, whatever was stored; this also
        // applies on a first run, where versionCode is still 0.
        if (versionCode < 114) {
            colorAlpha = 255;
        }
        if (installTime == 0L) {
            installTime = System.currentTimeMillis();
        }
        // appContext is already set here, so checkContext inside refreshInstallTime cannot throw.
        refreshInstallTime();
    }

    /**
     * Synchronized so that racing first calls build only one instance; later calls ignore their
     * context argument.
     */
    public static synchronized AppData getInstance(Context context)
    {
        if (instance == null) {
            instance = new AppData(context);
        }
        return instance;
    }

    /**
     * Pulls a stored install time that lies in the future back to now, so installTime never ends
     * up later than the current clock.
     */
    public static void refreshInstallTime()
    {
        checkContext();
        installTime = Math.min(installTime, System.currentTimeMillis());
    }

    public static void logScreen(String screenName)
    {
        AnalyticsHelper.sendScreenView(ActMain.trackerConfigRes, screenName);
    }

    /**
     * Both arguments must be non-null. The shortcut is enabled only when both names are non-empty
     * and the package manager resolves the activity. On NameNotFoundException, activityInfo keeps
     * its previous value and the change is not saved here.
     */
    public static void setShortcut(String shortcutPackage, String shortcutClass)
    {
        AppData.shortcutPackage = shortcutPackage;
        AppData.shortcutClass = shortcutClass;
        shortcutEnable = ((!AppData.shortcutPackage.equalsIgnoreCase("")) && (!AppData.shortcutClass.equalsIgnoreCase("")));
        PackageManager pm = appContext.getPackageManager();
        try
        {
            activityInfo = pm.getActivityInfo(new ComponentName(AppData.shortcutPackage, AppData.shortcutClass), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            shortcutEnable = false;
        }
    }

    public static void logAd(String action, String label, long value)
    {
        AnalyticsHelper.sendEvent(ActMain.trackerConfigRes, "Ads", action, label, value);
    }

    public static void logClick(String name)
    {
        AnalyticsHelper.sendEvent(ActMain.trackerConfigRes, "Click", name);
    }

    /**
     * Returns true and saves at once when a new use is counted. On a first run lastUseBegin is 0,
     * so the first call always counts. Math.abs also counts a begin time more than three hours in
     * the future.
     */
    public static boolean registerUse()
    {
        checkContext();
        // A new use is counted when more than three hours have passed since the last one began
        if (Math.abs(System.currentTimeMillis() - lastUseBegin) > 10800000L)
        {
            appUses += 1;
            lastUseBegin = System.currentTimeMillis();
            save();
            return true;
        }
        return false;
    }

    /**
     * Writes only when the current use has no end yet (end earlier than begin) and the begin lies
     * in the past, so it saves at most once per use.
     */
    public static void updateLastUseEnd()
    {
        checkContext();
        if ((lastUseEnd < lastUseBegin) && (lastUseBegin < System.currentTimeMillis()))
        {
            lastUseEnd = System.currentTimeMillis();
            save();
        }
    }

    public static void logBuy(String productId)
    {
        AnalyticsHelper.sendEvent(ActMain.trackerConfigRes, "Buy", productId);
    }

    /**
     * With at most one use the window is centred on lastUseBegin, otherwise on installTime.
     * Example: 5 uses and an install two minutes ago gives |120000| < 180000, which is true.
     */
    public static boolean isNewlyInstalled()
    {
        if (appUses <= 1) {
            return Math.abs(System.currentTimeMillis() - lastUseBegin) < newlyInstalledWindow;
        }
        return Math.abs(System.currentTimeMillis() - installTime) < newlyInstalledWindow;
    }

    /**
     * Needs a context and a network connection. State 0 with 33 or more uses returns true. State
     * -1 never returns true directly: at 66 uses without a purchase it moves to 0, so the next
     * call returns true. The change is not saved here.
     */
    public static boolean shouldRateIt()
    {
        if ((rateItState != 1) && (appContext != null) && (Tools.isNetworkConnected(appContext)))
        {
            if ((rateItState == 0) && (appUses >= rateItMinUses)) {
                return true;
            }
            if (rateItState == -1)
            {
                if (BillingHelper.isFullVersionPurchased()) {
                    rateItState = 1;
                } else if (appUses % rateItMinUses == 0L) {
                    rateItState = 0;
                }
            }
        }
        return false;
    }

    /**
     * Writes every key the constructor reads, but not the runtime-only fields such as battery or
     * weather. commit() writes synchronously and returns whether the write succeeded.
     */
    public static boolean save()
    {
        Tools.logMessage("AppData.save", "net.ej3.nightalarmclock.SharedPreferences.data", false, false);
        checkContext();
        SharedPreferences.Editor editor = appContext.getSharedPreferences("net.ej3.nightalarmclock.SharedPreferences.data", Context.MODE_PRIVATE).edit();
        editor.putInt("versionCode", versionCode);
        editor.putInt("appUses", appUses);
        editor.putLong("appLastUseBegin", lastUseBegin);
        editor.putLong("appLastUseEnd", lastUseEnd);
        editor.putLong("appInstall", installTime);
        editor.putInt("appRateIt", rateItState);
        editor.putInt("cfgFont", fontSize);
        editor.putInt("cfgColor", color);
        editor.putInt("cfgColorBackground", colorBackground);
        editor.putInt("cfgColorAlpha", colorAlpha);
        editor.putInt("cfgOrientation", orientation);
        editor.putBoolean("cfgAutorun", autorun);
        editor.putBoolean("cfgStayAwake", stayAwake);
        editor.putBoolean("cfgFlash", flash);
        editor.putInt("cfgTemperature", temperatureUnit);
        editor.putBoolean("cfgShortcutEnable", shortcutEnable);
        editor.putString("cfgShortcutPackage", shortcutPackage);
        editor.putString("cfgShortcutClass", shortcutClass);
        editor.putBoolean("cfgAnalytics", analytics);
        editor.putInt("cfgMode", mode);
        editor.putInt("cfgPolicy", policy);
        editor.putInt("cfgPolicyTimeout", policyTimeout);
        editor.putInt("cfgWakeUpTime", wakeUpTime);
        for (int i = 0; i < 3; i++)
        {
            editor.putBoolean("cfgDate_" + i, dateFlags[i]);
            editor.putBoolean("cfgIconsBar_" + i, iconsBarFlags[i]);
            editor.putBoolean("cfgWeather_" + i, weatherFlags[i]);
            editor.putBoolean("cfgSignal_" + i, signalFlags[i]);
            editor.putBoolean("cfgBattery_" + i, batteryFlags[i]);
            editor.putBoolean("cfgMoon_" + i, moonFlags[i]);
            editor.putBoolean("cfg24h_" + i, hour24Flags[i]);
            editor.putBoolean("cfgNextAlarm_" + i, nextAlarmFlags[i]);
            editor.putBoolean("cfgNextEvent_" + i, nextEventFlags[i]);
            editor.putBoolean("cfgSun_" + i, sunFlags[i]);
            editor.putBoolean("cfgTimeline_" + i, timelineFlags[i]);
            editor.putBoolean("cfgTextToSpeech_" + i, textToSpeechFlags[i]);
            editor.putBoolean("cfgStatusBar_" + i, statusBarFlags[i]);
            editor.putBoolean("cfgSeconds_" + i, secondsFlags[i]);
            editor.putBoolean("cfgTimeZone_" + i, timeZoneFlags[i]);
            editor.putBoolean("cfgRandom_" + i, randomFlags[i]);
            editor.putBoolean("cfgEnlarge_" + i, enlargeFlags[i]);
        }
        return editor.commit();
    }

    /**
     * The bracketed range is the reference time isNewlyInstalled uses, minus and plus the
     * three-minute window, formatted as hours and minutes.
     */
    public static String toDebugString()
    {
        return "appUses: " + appUses + "\nisNewlyInstalled(): " + isNewlyInstalled() + " [" + Tools.formatTime((appUses <= 1 ? lastUseBegin : installTime) - AppData.newlyInstalledWindow, "%H:%M") + "," + Tools.formatTime((appUses <= 1 ? lastUseBegin : installTime) + AppData.newlyInstalledWindow, "%H:%M") + "]" + "\nappInstall: " + Tools.formatTimeCode(installTime, 6) + "\nappLastUseEnd: " + Tools.formatTimeCode(lastUseEnd, 6) + "\nappLastUseBegin: " + Tools.formatTimeCode(lastUseBegin, 6) + "\nappRateIt: " + rateItState;
    }

    /**
     * Guards every method that needs preferences or the clock baseline, failing loudly before
     * getInstance has run.
     */
    private static void checkContext()
    {
        if (appContext == null) {
            throw new NullPointerException("appContext is null");
        }
    }
}
