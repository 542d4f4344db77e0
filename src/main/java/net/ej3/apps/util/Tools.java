/*
 * Static helpers for the app. They format times, coordinates and UTC offsets, read device state
 * (signal, location, battery, memory, radios, ringer), find installed clock apps, open settings or
 * store pages, and build debug reports. Class-level state is shared across calls: a cached
 * clock-app lookup, and two growing StringBuilders. One of these holds log lines from logMessage
 * and the other holds memory snapshots from getMemoryReport. buildDebugReport gathers the log and
 * a fresh memory snapshot and can save them through writeTextFile. createAlarmIntent calls
 * findAlarmAppIndex before it reads the cached alarmAppIndex, so that call order must be kept.
 */
package net.ej3.apps.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import net.ej3.apps.nightalarmclock.ActMain;
import net.ej3.apps.nightalarmclock.AppData;
import net.ej3.apps.nightalarmclock.StringCache;

public class Tools {

    /**
     * Each row is {display label, package name, activity class name}. findAlarmAppIndex checks
     * rows in array order, and createAlarmIntent uses columns 1 and 2 to build an explicit launch
     * intent.
     */
    public static final String[][] ALARM_APPS = new String[][] {
            {"Google",       "com.android.alarmclock",    "com.android.alarmclock.AlarmClock"},
            {"Google(2.3+)", "com.android.deskclock",     "com.android.deskclock.DeskClock"},
            {"Google(2.3+)*","com.google.android.deskclock","com.android.deskclock.DeskClock"},
            {"HTC",          "com.htc.android.worldclock","com.htc.android.worldclock.WorldClockTabControl"},
            {"HTC Timer",    "com.htc.android.worldclock","com.htc.android.worldclock.TimerAlert"},
            {"HTC Alarm",    "com.htc.android.worldclock","com.htc.android.worldclock.AlarmAlert"},
            {"Samsung",      "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage"},
            {"Samsung Alarm","com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.alarm.AlarmAlert"},
            {"Motorola Timer","com.motorola.blur.alarmclock","com.motorola.blur.alarmclock.AlarmTimerAlert"},
            {"Motorola Alert","com.motorola.blur.alarmclock","com.motorola.blur.alarmclock.AlarmAlert"},
            {"Motorola",     "com.motorola.blur.alarmclock","com.motorola.blur.alarmclock.AlarmClock"},
            {"SonyEricsson", "com.sonyericsson.alarm",    "com.sonyericsson.alarm.Alarm"},
            {"LG",           "com.lge.clock",             "com.lge.clock.LaunchActivity"},
            {"LG Alarm",     "com.lge.clock.alarm",       "com.lge.clock.alarm.LaunchActivity"}
    };

    /**
     * Same row layout as ALARM_APPS: {display label, package name, activity class name}.
     */
    public static final String[][] CALENDAR_APPS = new String[][] {
            {"Google",           "com.android.calendar",         "com.android.calendar.LaunchActivity"},
            {"Google (API 2.2+)","com.google.android.calendar",  "com.android.calendar.LaunchActivity"},
            {"HTC Calendar",     "com.htc.calendar",             "com.htc.calendar.LaunchActivity"},
            {"HTC Calendar Month","com.htc.calendar",            "com.htc.calendar.MonthActivity"},
            {"Moto Blur Calendar","com.motorola.blur.calendar",  "com.motorola.blur.calendar.LaunchActivity"},
            {"Droid Corporate",  "com.motorola.calendar",        "com.motorola.calendar.LaunchActivity"},
            {"LG Calendar",      "com.lge.calendar",             "com.lge.calendar.LaunchActivity"}
    };

    /**
     * Each row pairs a start timestamp with an end timestamp in the compact yyyyMMdd'T'HHmmss'Z'
     * form, all with the year 1970. The trailing comment on each row names the row.
     */
    public static final String[][] DATE_RANGES = new String[][] {
            {"19700321T000000Z","19700420T235959Z"},  // Aries
            {"19700421T000000Z","19700521T235959Z"},  // Taurus
            {"19700522T000000Z","19700621T235959Z"},  // Gemini
            {"19700622T000000Z","19700722T235959Z"},  // Cancer
            {"19700723T000000Z","19700821T235959Z"},  // Leo
            {"19700822T000000Z","19700922T235959Z"},  // Virgo
            {"19700923T000000Z","19701023T235959Z"},  // Libra
            {"19701024T000000Z","19701120T235959Z"},  // Scorpio
            {"19701121T000000Z","19701221T235959Z"},  // Sagittarius
            {"19701222T000000Z","19700120T235959Z"},  // Capricorn
            {"19700121T000000Z","19700219T235959Z"},  // Aquarius
            {"19700220T000000Z","19700320T235959Z"}   // Pisces
    };

    /**
     * Holds every snapshot produced by getMemoryReport, separated by blank lines. It lives for the
     * whole process, and getMemoryReport writes all of it to a file on request.
     */
    private static StringBuilder memoryLog = new StringBuilder(2048);
    /**
     * Filled by logMessage when its buffer flag is set. Appended verbatim to the end of
     * buildDebugReport.
     */
    private static StringBuilder logBuffer = new StringBuilder(2048);
    /**
     * Set once the alarm-app scan has run, even when no app matched. This stops findAlarmAppIndex
     * from rescanning the package manager on every call that finds nothing.
     */
    private static boolean alarmAppChecked = false;
    private static boolean calendarAppChecked = false;
    /**
     * Row in ALARM_APPS of the detected clock app, or -1 until a scan finds one. createAlarmIntent
     * reads it directly after calling findAlarmAppIndex.
     */
    private static int alarmAppIndex = -1;
    private static int calendarAppIndex = -1;

    /**
     * Maps EVDO power and signal-to-noise each onto a ladder of 16/8/4/2/1, or -1 below the lowest
     * step, and adds the two. For example, -80 dBm with SNR 6 gives 4 + 8 = 12. Results range from
     * -2 (both below) to 32.
     */
    private static int evdoSignalScore(int dbm,int snr){
        int dbmScore = -1, snrScore = -1;
        if(dbm>=-65) dbmScore = 16; else if(dbm>=-75) dbmScore = 8; else if(dbm>=-85) dbmScore = 4;
        else if(dbm>=-95) dbmScore = 2; else if(dbm>=-105) dbmScore = 1;
        if(snr>=7) snrScore = 16; else if(snr>=6) snrScore = 8; else if(snr>=5) snrScore = 4;
        else if(snr>=3) snrScore = 2; else if(snr>=1) snrScore = 1;
        return dbmScore + snrScore;
    }

    /**
     * Same ladder scheme as evdoSignalScore, with CDMA thresholds. For example, -85 dBm scores 4,
     * and an Ec/Io of -110 also scores 4, giving 8. Both below the lowest step gives -2.
     */
    private static int cdmaSignalScore(int dbm,int ecio){
        int dbmScore = -1, ecioScore = -1;
        if(dbm>=-75) dbmScore = 16; else if(dbm>=-82) dbmScore = 8; else if(dbm>=-90) dbmScore = 4;
        else if(dbm>=-95) dbmScore = 2; else if(dbm>=-100) dbmScore = 1;
        if(ecio>=-90) ecioScore = 16; else if(ecio>=-100) ecioScore = 8; else if(ecio>=-115) ecioScore = 4;
        else if(ecio>=-130) ecioScore = 2; else if(ecio>=-150) ecioScore = 1;
        return dbmScore + ecioScore;
    }

    /**
     * Returns the cached row index when one is known. Otherwise it asks the package manager for
     * each listed activity and records the index of matches that are exported. The result is
     * cached in static fields for later calls.
     */
    public static int findAlarmAppIndex(Context context) {
        if(alarmAppIndex>=0) return alarmAppIndex;
        // After one scan with no match the index stays -1 and is returned without another lookup.
        if(alarmAppChecked) return alarmAppIndex;
        PackageManager pm = context.getPackageManager();
        for(int i=0;i<ALARM_APPS.length;i++) {
            try {
                ActivityInfo info = pm.getActivityInfo(new ComponentName(ALARM_APPS[i][1], ALARM_APPS[i][2]), PackageManager.GET_META_DATA);
                // The loop does not stop at the first hit, so when several rows are installed and
                // exported, the last one in array order wins.
                if(info.exported) alarmAppIndex = i;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed on this device
            }
        }
        alarmAppChecked = true;
        return alarmAppIndex;
    }

    /**
     * Returns the largest element. The loop walks indices from the end down to 1, with index 0
     * covered by the starting value. The array must be non-empty, or score[0] throws.
     */
    public static int maxOf(int[] score){
        int max = score[0];
        for(int i=score.length-1;i>0;i--)
            if(max<score[i]) max = score[i];
        return max;
    }

    /**
     * Uses the shorter screen side so the result does not change with orientation. step indexes
     * sizeTable, so on larger screens it must be 0..4.
     */
    public static int getScaledSizeStep(Context context, int step){
        int size = Math.min(
                context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        // Below 720 px the size is proportional: step times size is computed first, then divided
        // by 4. For example, size 480 with step 2 gives 960 / 4 = 240.
        if(size < 720) return (step * size/4);
        int[] sizeTable;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  sizeTable = new int[]{0, 160, 320, 480, 640};
        else sizeTable = new int[]{0, 160, 346, 532, 718};
        // At 720 px and above a fixed table is used, with a different row for API levels before
        // Honeycomb. For example, step 3 gives 480 on Honeycomb and later, or 532 before it.
        return sizeTable[step];
    }

    /**
     * Combines GSM, CDMA and EVDO readings into one value. It returns -1 when the argument is null
     * or no reading is usable, and otherwise returns three times the best score.
     */
    public static int getSignalScore(SignalStrength signalStrength){
        int score = -1;
        if(signalStrength ==null) return score;
        int gsmStrength = signalStrength.getGsmSignalStrength();
        // A GSM strength of 99 is the platform's "unknown" value, so it leaves score at -1 instead
        // of counting as a strong signal.
        if(gsmStrength!=99) score = gsmStrength;
        int cdmaStrength = cdmaSignalScore(signalStrength.getCdmaDbm(), signalStrength.getCdmaEcio());
        int evdoStrength = evdoSignalScore(signalStrength.getEvdoDbm(), signalStrength.getEvdoSnr());
        // The GSM value (0..31 asu when known) and the ladder scores share one scale here. The
        // largest of the three is kept.
        score = maxOf(new int[]{score, cdmaStrength, evdoStrength});
        // Fallback for API 23 and later when none of the three readings is usable: the 0..4 signal
        // level is scaled by 6, giving 0..24.
        if(score < 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) score = signalStrength.getLevel() * 6;
        // For example, GSM 20 with both ladders at -2 gives max 20 and returns 60.
        return (score >= 0)? score * 3: -1;
    }

    /**
     * Returns the best last-known fix from any provider. It returns null without fine location
     * permission or when no provider has a fix. maxAge is a window in milliseconds back from now.
     */
    public static Location getRecentLocation(Context context, long maxAge){
        if(!Tools.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) return null;
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        long cutoffTime = System.currentTimeMillis() - maxAge, maxTime = Long.MIN_VALUE;
        float minAccuracy = Float.MAX_VALUE;
        Location bestResult = null;
        for(String provider: locationManager.getAllProviders()) {
            Location result = locationManager.getLastKnownLocation(provider);
            if (result == null) continue;
            float accuracy = result.getAccuracy();
            long   locTime = result.getTime();
            // A fix newer than the cutoff replaces the current best when its accuracy radius is
            // smaller. Once such a fix is chosen, minAccuracy drops below Float.MAX_VALUE and
            // older fixes can no longer win.
            if(locTime>cutoffTime && accuracy < minAccuracy) {
                bestResult = result;
                minAccuracy = accuracy;
                maxTime = locTime;
            } else if(locTime < cutoffTime && minAccuracy == Float.MAX_VALUE && locTime > maxTime){
                bestResult = result;
                maxTime = locTime;
            }
        }
        return bestResult;
    }

    public static String getPublicKey() {
        String[] keyParts = {
                "YOUR_LICENSE_KEY_PART_1",
                "YOUR_LICENSE_KEY_PART_2",
                "YOUR_LICENSE_KEY_PART_3",
                "YOUR_LICENSE_KEY_PART_4",
                "YOUR_LICENSE_KEY_PART_5",
                "YOUR_LICENSE_KEY_PART_6",
                "YOUR_LICENSE_KEY_PART_7"
        };
        String key = "";
        for (String part: keyParts) key += part;
        return key;
    }

    /**
     * Builds a degrees-minutes text with a hemisphere word. The sign picks posSignal only for
     * values above zero, so 0 gets negSignal.
     */
    public static String formatCoordinate(double value,String posSignal,String negSignal,boolean omitSeconds){
        StringBuilder coord = new StringBuilder();
        // Location.convert gives "degrees:minutes:seconds". Commas become dots so the decimal
        // separator is the same in every locale before splitting on ':'.
        String[] parts = Location.convert(value, Location.FORMAT_SECONDS).replace(",", ".").split(":");
        if (omitSeconds) {
            // Cuts the fractional part of the seconds at its last dot. A dot at position 0 is left
            // alone.
            int p = parts[2].lastIndexOf(".");
            if (p > 0) parts[2] = parts[2].substring(0, p);
        }
        // Degrees are parsed back to an int and printed without sign, because the hemisphere word
        // carries the sign. For -33.5 the first part parses as -33 and prints as 33, followed by
        // negSignal.
        coord.append(Math.abs(Integer.parseInt(parts[0]))).append("\u00ba").
                append(parts[1]).append("'").append(omitSeconds? parts[2]+"\"":"").
                append((value > 0)? posSignal: negSignal);
        return coord.toString();
    }

    /**
     * Loads the millisecond time into a Time in the default zone, then uses one of the numbered
     * styles of formatTimeStyle.
     */
    public static String formatTimeCode(long time, int format){
        Time t = new Time();
        t.set(time);
        return formatTimeStyle(t,format);
    }

    public static String formatTime(long time, String pattern){
        Time t = new Time();
        t.set(time);
        return t.format(pattern);
    }

    /**
     * Numbered text styles. Month and weekday names come from the locale through Time.format, are
     * cut to 3 or 2 characters, and have their first letter raised. Any format number other than
     * 0..7 returns an empty string.
     */
    public static String formatTimeStyle(Time t, int format){
        StringBuilder result = new StringBuilder();
        String month;
        switch(format){
            // Style 0 is "<day>-<Mon>". Style 1 adds ".-<full year>".
            case 0:
                month = t.format("%B");
                if(month.length()>3) month = month.substring(0, 3);
                result.append(t.monthDay).append("-").append(capitalize(month));
                break;
            case 1:
                month = t.format("%B");
                if(month.length()>3) month = month.substring(0, 3);
                result.append(t.monthDay).append("-").append(capitalize(month)).append(".-").append(t.year);
                break;
            // Style 2 puts a two-letter weekday and a dot before style 1's text, with no space
            // between them.
            case 2:
                String weekDay = t.format("%A");
                if(weekDay.length()>2) weekDay = weekDay.substring(0, 2);
                result.append(capitalize(weekDay)).append(".");
                month = t.format("%B");
                if(month.length()>3) month = month.substring(0, 3);
                result.append(t.monthDay).append("-").append(capitalize(month)).append(".-").append(t.year);
                break;
            // Style 3 uses abbreviated names: "<Wd>. <day> <Mon>.'<yy>", with the year as two
            // digits.
            case 3:
                weekDay = t.format("%a");
                if(weekDay.length()>2) weekDay = weekDay.substring(0, 2);
                result.append(capitalize(weekDay)).append(". ");
                month = t.format("%b");
                if(month.length()>3) month = month.substring(0, 3);
                result.append(t.monthDay).append(" ").append(capitalize(month)).append(".'").append(t.format("%y"));
                break;
            // Style 4 is only the two-letter weekday with a dot. Style 5 is the full weekday name.
            case 4:
                weekDay = t.format("%A");
                if(weekDay.length()>2) weekDay = weekDay.substring(0, 2);
                result.append(capitalize(weekDay)).append(".");
                break;
            case 5:
                weekDay = t.format("%A");
                result.append(capitalize(weekDay));
                break;
            // Style 6 is the compact timestamp from format2445. logMessage and getMemoryReport use
            // it as their time header.
            case 6:
                result.append(t.format2445());
                break;
            // Style 7 ignores the time already in t. It moves t to UTC and overwrites it with the
            // current time plus one hour.
            case 7:
                t.switchTimezone("UTC");
                t.set(System.currentTimeMillis()+3600000L); // Set to UTC+1 (BIT)
                t.normalize(false);
                // Internet time: 1000 beats per day
                int beat = (int)(t.hour*41.6666F + t.minute*0.6944F + t.second*0.01157F);
                result.append("@").append(beat);
                break;
        }
        return result.toString();
    }

    public static String formatTimeWithPattern(Time t, String pattern) {
        return t.format(pattern);
    }

    /**
     * Raises only the first character and keeps the rest unchanged. An empty string throws,
     * because index 0 does not exist.
     */
    public static String capitalize(String s) {
        char[] chars = s.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        return String.valueOf(chars);
    }

    /**
     * Uses the zone's raw offset, so daylight saving time is not included. An ID that TimeZone
     * does not know falls back to GMT and yields "+00:00".
     */
    public static String getTimeZoneOffset(String timezone, String signal){
        TimeZone timeZone = TimeZone.getTimeZone(timezone);
        int rawOffset = timeZone.getRawOffset()/1000;
        return formatUtcOffset(rawOffset, signal);
    }

    /**
     * Lists every activity that appears in the launcher, sorted by visible label. Optionally the
     * first entry whose package equals the given name, ignoring case, is removed.
     */
    public static List<ResolveInfo> getLauncherActivities(Context context, boolean removeSelf){
        PackageManager packageManager = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> homeActivities = packageManager.queryIntentActivities(mainIntent, 0);
        Collections.sort(homeActivities, new ResolveInfo.DisplayNameComparator(packageManager));
        if(removeSelf) {
            for (ResolveInfo app : homeActivities) {
                if ("net.ej3.nightalarmclock".equalsIgnoreCase(app.activityInfo.packageName)) {
                    // The break right after removing is needed, because continuing the for-each
                    // after changing the list would throw ConcurrentModificationException.
                    homeActivities.remove(app);
                    break;
                }
            }
        }
        return homeActivities;
    }

    /**
     * Check if an intent can be handled by the device.
     * @param context Android Context
     * @param intent Ready to be Fired
     * @return true if one or more apps can respond on the intent
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        if (intent == null) return false;
        // An intent counts as resolvable when at least one activity matches it, with no match
        // flags.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (list.size() > 0) return true;
        return false;
    }

    /**
     * Works on the absolute value, with the sign chosen separately. For example, -19800 seconds
     * gives 330 minutes and 5 hours, and prints as "-05:30". Zero gives "+00:00".
     */
    public static String formatUtcOffset(long offsetSecs, String prefix){
        // hours and minutes are zero-padded to two digits
        long offsetAbs   = Math.abs(offsetSecs);
        long offsetMins  = offsetAbs/60;
        long offsetHours = offsetMins/60;
        StringBuilder result = new StringBuilder();
        result.append(prefix).append(offsetSecs < 0? "-":"+").
                append((offsetHours < 10)? "0":"").append(offsetHours).append(":").
                append((offsetMins%60 < 10)? "0":"").append(offsetMins%60);
        return result.toString();
    }

    /**
     * Goes through ContextCompat, so the same call also works on API levels that have no runtime
     * permission checks.
     */
    public static boolean hasPermission(Context context, String permission){
        return (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Opens this app's own system details page. The package URI selects the app, and NEW_TASK
     * allows the start outside the activity's usual task flow.
     */
    public static void openAppSettings(Activity activity) {
        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(i);
    }

    /**
     * Joins the two parts before calling openMarket. A prefix of "details?id=" therefore triggers
     * the apps path in openMarket's web fallback.
     */
    public static void openMarketWithParts(Context context, String prefix, String packageName){
        openMarket(context, prefix + packageName);
    }

    /**
     * Does nothing unless ActMain.debugBuild is set. Then it always writes to logcat, and it also
     * builds a timestamped three-line entry when toast or buffering is requested.
     */
    public static void logMessage(String tag, String msg, boolean buffer, boolean toast){
        if(ActMain.debugBuild) {
            Log.d("NAC", tag+": "+msg);
            if(buffer||toast) {
                StringBuilder builder = new StringBuilder(256);
                builder.append(Tools.formatTimeCode(System.currentTimeMillis(), 6));
                builder.append("\n"). append(tag).append("\n"). append(msg);
                // The toast uses the context stored in AppData.appContext, not a context passed
                // in, so that field must be set before toasts are asked for.
                if(toast) Toast.makeText(AppData.appContext, builder, Toast.LENGTH_SHORT).show();
                // Entries are separated by a blank line. The buffer is emitted as-is in the Log
                // section of buildDebugReport.
                if(buffer) Tools.logBuffer.append(builder+"\n\n");
            }
        }
    }

    /**
     * Hashes the secure ANDROID_ID joined with many Build fields, with no separators. The same
     * device and build give the same string. A null ANDROID_ID is appended as the text "null".
     */
    @SuppressLint("HardwareIds")
    public static final String getDeviceHash(Context context) {
        StringBuilder builder = new StringBuilder(255);
        builder.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).
                append(Build.BOARD).
                append(Build.BRAND).
                append(Build.DEVICE).
                append(Build.DISPLAY).
                append(Build.HARDWARE).
                append(Build.HOST).
                append(Build.ID).
                append(Build.MANUFACTURER).
                append(Build.MODEL).
                append(Build.PRODUCT).
                append(Build.TAGS).
                append(Build.TYPE).
                append(Build.USER);
        return Digests.sha1(builder.toString());
    }

    /**
     * Reads the whole response body into memory in 1 KB chunks. On any exception it logs through
     * logMessage and returns null. The connection is disconnected in every case.
     */
    public static String fetchText(String urlString) {
        HttpURLConnection urlConnection = null;
        String result = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int len; (len = in.read(buffer)) != -1; )
                byteStream.write(buffer, 0, len);
            // Bytes are turned into text with the platform's default charset.
            result = byteStream.toString();
        } catch (Exception e) {
            logMessage("Tools.getURL","Exception: "+e.toString(), false, false);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result;
    }

    /**
     * Returns an intent for setting an alarm, or null. It first tries the standard SET_ALARM
     * action above API 8, then an explicit launch of a detected clock app, checking each with
     * canResolveIntent.
     */
    public static Intent createAlarmIntent(Context context){
        Intent intent;
        // Prefer the standard SET_ALARM intent when something handles it
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            intent = new Intent("android.intent.action.SET_ALARM");
            if(canResolveIntent(context, intent)) return intent;
        }

        // Fall back to a known clock app
        if(findAlarmAppIndex(context)>=0) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // Reads alarmAppIndex directly. This is only valid because the findAlarmAppIndex call
            // above has just run and confirmed an index of 0 or more.
            intent.setClassName(ALARM_APPS[alarmAppIndex][1], ALARM_APPS[alarmAppIndex][2]);
            if(canResolveIntent(context, intent)) return intent;
        }

        return null;
    }

    /**
     * Collects device, app, memory, signal, location, weather, alarm, shortcut and buffered-log
     * sections into one text. It writes the text to external storage when filename is not null,
     * and returns it either way.
     */
    public static String buildDebugReport(String filename){
        StringBuilder buffer = new StringBuilder(4096);
        buffer.append("+----------------------------------------------------");
        buffer.append("\n| Device Info");
        buffer.append("\nBRAND: "+Build.BRAND);
        buffer.append("\nDEVICE: "+Build.DEVICE);
        buffer.append("\nDISPLAY: "+Build.DISPLAY);
        buffer.append("\nMANUFACTURER: "+Build.MANUFACTURER);
        buffer.append("\nMODEL: "+Build.MODEL);
        buffer.append("\nPRODUCT: "+Build.PRODUCT);
        buffer.append("\nVERSION.SDK: "+Build.VERSION.SDK_INT);
        buffer.append("\nVERSION.CODENAME: "+Build.VERSION.CODENAME);
        buffer.append("\nVERSION.RELEASE: "+Build.VERSION.RELEASE);
        buffer.append("\ndeviceWidth: "+ ShapeRenderer.screenWidth);
        buffer.append("\ndeviceHeight: "+ ShapeRenderer.screenHeight);
        buffer.append("\ndeviceDensity: "+ ShapeRenderer.density);
        buffer.append("\n\n+----------------------------------------------------");
        buffer.append("\n| ActMain\n");
        buffer.append(ActMain.buildInfo());
        buffer.append("\n\n+----------------------------------------------------");
        buffer.append("\n| AppData\n");
        buffer.append(AppData.toDebugString());
        buffer.append("\n\n+----------------------------------------------------");
        buffer.append("\n| Memory\n");
        // With a null context only the native-heap lines appear. This call also adds one more
        // snapshot to memoryLog.
        buffer.append(getMemoryReport(null,null));
        buffer.append("\n\n+----------------------------------------------------");
        buffer.append("\n| Battery, Signal & Position");
        buffer.append("\nbatteryIsPlugged: "+AppData.charging);
        buffer.append("\nbatteryLevel: "+AppData.batteryPercent);
        // getSignalScore returns -1 for a null reading, but the lines that follow call
        // AppData.signalStrength's getters directly.
        buffer.append("\nsignalStrength: "+getSignalScore(AppData.signalStrength));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) buffer.append("\nsignalLevel: "+AppData.signalStrength.getLevel());
        buffer.append("\nsignalGsm(asu|ber): "+AppData.signalStrength.getGsmSignalStrength()+" | "+AppData.signalStrength.getGsmBitErrorRate());
        buffer.append("\nsignalCdma(dBm|ecio): "+AppData.signalStrength.getCdmaDbm()+" | "+AppData.signalStrength.getCdmaEcio());
        buffer.append("\nsignalEvdo(dBm|ecio|snr): "+AppData.signalStrength.getEvdoDbm()+" | "+AppData.signalStrength.getEvdoEcio()+" | "+AppData.signalStrength.getEvdoSnr());
        buffer.append("\nlatitude: "+AppData.latitude+" ["+formatCoordinate(AppData.latitude,"North", "South", true)+"]");
        buffer.append("\nlongitude: "+AppData.longitude+" ["+formatCoordinate(AppData.longitude,"East", "West", true)+"]") ;
        buffer.append("\n\n+----------------------------------------------------");
        buffer.append("\n| Weather\n");
        buffer.append((AppData.weather ==null)? "\nweather = null": AppData.weather.describe());
        buffer.append("\n\n+----------------------------------------------------");
        buffer.append("\n| Alarm\n");
        buffer.append((AppData.nextAlarm ==null)? "\nnextAlarm = null": AppData.nextAlarm.describe());
        buffer.append("\n\n+----------------------------------------------------");
        buffer.append("\n| Shortcut");
        buffer.append("\ncfgShortcutEnable: "+AppData.shortcutEnable);
        buffer.append("\ncfgShortcutPackage: "+AppData.shortcutPackage);
        buffer.append("\ncfgShortcutClass: "+AppData.shortcutClass);
        buffer.append("\n\n+----------------------------------------------------");
        buffer.append("\n| Log\n");
        buffer.append(logBuffer);
        // The write result is ignored, and the report text is returned whether or not the file was
        // written.
        if(filename!=null) Tools.writeTextFile(filename, buffer.toString());
        return buffer.toString();
    }

    /**
     * Returns true when the package manager knows the package. It returns false for a null context
     * or a NameNotFoundException.
     */
    public static boolean isPackageInstalled(Context context, String targetPackage) {
        if(context==null) return false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Open market url given by the URI, tries to start it in Google Play Mobile App
     * @param c Android Context
     * @param uri URL
     */
    public static void openMarket(Context c, String uri) {
        // When the store app is installed the path goes to its market scheme. Otherwise it is
        // turned into a web store address, and "apps/" is inserted only for "details?id=" paths.
        if(isPackageInstalled(c,"com.android.vending"))  uri = "market://" + uri;
        else uri = "https://play.google.com/store/"+(uri.startsWith("details?id=")?"apps/":"") + uri;
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(goToMarket);
        } catch (Exception e) {
            // When no activity can handle the view intent, the failure is logged and a short toast
            // with the cached unsupported-action text is shown, so no exception reaches the
            // caller.
            Logger.error("Tools.openMarket", "uri: "+uri+"; "+e);
            Toast.makeText(c, StringCache.unsupportedActionText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds one timestamped snapshot and appends it to memoryLog. With a filename it writes the
     * whole accumulated log, but it returns only the new snapshot.
     */
    public static String getMemoryReport(Context context,String filename){
        StringBuilder builder = new StringBuilder(128);
        builder.append(Tools.formatTimeCode(System.currentTimeMillis(),6)+" [" +
                formatTime(System.currentTimeMillis(),"%H:%Mh")+"]");
        long[] memInfo = getMemoryInfo(context);
        // Bytes are divided by 1048576 to get megabytes. For example, 3145728 bytes prints as "3.0
        // MB", with the decimal mark following the default locale.
        builder.append("\nNativeHeapAllocated: "+String.format("%.1f MB", memInfo[0] / 1048576f)+" ["+memInfo[0]+" Bytes]");
        builder.append("\nNativeHeapFree: "+String.format("%.1f MB", memInfo[1] / 1048576f)+" ["+memInfo[1]+" Bytes]");
        builder.append("\nNativeHeap: "+String.format("%.1f MB", memInfo[2] / 1048576f)+" ["+memInfo[2]+" Bytes]");
        // Indexes 3 to 5 stay -1 when getMemoryInfo had no context, so the system-memory lines are
        // skipped.
        if(memInfo[3]>=0)
            builder.append("\nSystemAvailableMemory: "+String.format("%.1f MB", memInfo[3] / 1048576f)+" ["+memInfo[3]+" Bytes]");
        if(memInfo[4]>=0)
            builder.append("\nSystemThreshold: "+String.format("%.1f MB", memInfo[4] / 1048576f)+" ["+memInfo[4]+" Bytes]") ;
        if(memInfo[5]>=0) builder.append("\nSystemLowMemory: " + (memInfo[5] == 1));
        // The blank-line separator goes in only between snapshots, never before the first.
        if (memoryLog.length() > 0) memoryLog.append("\n\n");
        memoryLog.append(builder);
        if (filename != null) Tools.writeTextFile(filename, memoryLog.toString());
        return builder.toString();
    }

    /**
     * Picks a size table from the exact shorter screen side (240/320, 480, 600/640, or anything
     * else), and a row within it from the API level. API levels not listed use the default row.
     * step indexes the table and must be 0..4.
     */
    public static int getSizeTableValue(Context context, int step){
        int[] sizeTable;
        int minDim = Math.min(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        if(minDim == 240 || minDim == 320) {
            switch (Build.VERSION.SDK_INT) {
                case Build.VERSION_CODES.FROYO:
                case Build.VERSION_CODES.GINGERBREAD:
                case Build.VERSION_CODES.GINGERBREAD_MR1:
                    sizeTable = new int[]{0, 100, 197, 294, 391};
                    break;
                default:
                    sizeTable = new int[]{0, 100, 184, 268, 352};
            }
        } else if(minDim == 480){
            switch (Build.VERSION.SDK_INT) {
                case Build.VERSION_CODES.FROYO:
                    sizeTable = new int[]{0, 150, 322, 494, 666};
                    break;
                case Build.VERSION_CODES.GINGERBREAD:
                case Build.VERSION_CODES.GINGERBREAD_MR1:
                    // For example, a 480 px side on API 9 uses this row, and step 2 returns 311.
                    sizeTable = new int[]{0, 150, 311, 472, 633};
                    break;
                default:
                    sizeTable = new int[]{0, 150, 302, 454, 606};
            }
        } else if(minDim == 600 || minDim == 640){
            switch (Build.VERSION.SDK_INT) {
                case Build.VERSION_CODES.FROYO:
                    sizeTable = new int[]{0, 200, 394, 588, 782};
                    break;
                case Build.VERSION_CODES.GINGERBREAD:
                case Build.VERSION_CODES.GINGERBREAD_MR1:
                    sizeTable = new int[]{0, 200, 380, 560, 740};
                    break;
                default:
                    sizeTable = new int[]{0, 200, 368, 536, 704};
            }
        } else {
            switch (Build.VERSION.SDK_INT) {
                case Build.VERSION_CODES.FROYO:
                    sizeTable = new int[]{0, 200, 500, 800, 1100};
                    break;
                case Build.VERSION_CODES.GINGERBREAD:
                case Build.VERSION_CODES.GINGERBREAD_MR1:
                    sizeTable = new int[]{0, 200, 486, 772, 1058};
                    break;
                default:
                    sizeTable = new int[]{0, 200, 400, 600, 800};
            }

        }
        return sizeTable[step];
    }

    /**
     * A network counts only when an active network exists and reports both available and
     * connected. The null check comes first so the later calls are not made on a missing network.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null) &&
                cm.getActiveNetworkInfo().isAvailable() &&
                cm.getActiveNetworkInfo().isConnected();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Reads the airplane-mode flag with a default of 0, so a missing setting means off.
        return Settings.System.getInt(context.getContentResolver(),Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isBluetoothOn(Context context) {
        // Only a stored value of exactly 1 counts as on. A missing setting defaults to 0 and gives
        // false.
        int mode = Settings.Secure.getInt(context.getContentResolver(), "bluetooth_on", 0);
        return mode==1;
    }

    public static boolean isWifiOn(Context context) {
        int mode = Settings.Secure.getInt(context.getContentResolver(), "wifi_on", 0);
        return mode==1;
    }

    public static boolean isGpsEnabled(Context context){
        return Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns false when the audio service is unavailable. Otherwise it returns true only for the
     * vibrate ringer mode.
     */
    public static boolean isVibrateMode(Context context){
        AudioManager audioMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return (audioMan !=null && audioMan.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
    }

    public static boolean isSilentOrLowVolume(Context context){
        AudioManager audioMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Alarm volume counts as low below a quarter of the maximum, using integer math. For
        // example, a maximum of 7 gives a threshold of 7*25/100 = 1, so only volume 0 counts.
        return (audioMan !=null &&
                (audioMan.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
                audioMan.getStreamVolume(AudioManager.STREAM_ALARM) <
                        audioMan.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 25 / 100));
    }

    public static int getBatteryPercent(Context context){
        Context appContext = context.getApplicationContext();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver does not register anything. It only returns the last sticky battery
        // broadcast, or null when there is none.
        Intent battery = appContext.registerReceiver(null, ifilter);

        if(battery ==null) return -1;

        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL,0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE,100);
        // A level of 0 or a non-positive scale gives -1. For example, level 45 with scale 50 gives
        // 4500/50 = 90.
        return (level>0 && scale >0)? level*100/scale: -1;
    }

    /**
     * Returns {percent or -1, temperature, voltage, plug type} as raw extras from the sticky
     * battery broadcast. When no broadcast is available the defaults {-1, 0, 0, 0} come back.
     */
    public static int[] getBatteryDetails(Context context){
        int[] batteryInfo = new int[]{-1,0,0,0};
        Context appContext = context.getApplicationContext();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent battery = appContext.registerReceiver(null, ifilter);
        if(battery ==null) return batteryInfo;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL,0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE,100);
        // Index 0 stays -1 unless both level and scale are positive, matching the rule in
        // getBatteryPercent.
        if(level>0 && scale >0) batteryInfo[0] = level*100/scale;
        batteryInfo[1] = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0);
        batteryInfo[2] = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE,0);
        batteryInfo[3] = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);
        return batteryInfo;
    }

    /**
     * Returns {native allocated, native free, native total, system available, low-memory
     * threshold, low-memory flag as 1/0}. The last three stay -1 when context is null.
     */
    public static long[] getMemoryInfo(Context context){
        long[] memoryInfo = new long[]{0,0,0,-1,-1,-1};
        memoryInfo[0] = Debug.getNativeHeapAllocatedSize();
        memoryInfo[1] = Debug.getNativeHeapFreeSize();
        memoryInfo[2] = Debug.getNativeHeapSize();

        if(context!=null) {
            ActivityManager activityManager =(ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo( info );
            memoryInfo[3] = info.availMem;
            memoryInfo[4] = info.threshold;
            memoryInfo[5] = info.lowMemory?1:0;
        }
        return memoryInfo;
    }

    /**
     * Writes data as the whole content of a file under the external storage root, replacing any
     * existing file. It returns true on success and false on any IOException.
     */
    public static boolean writeTextFile(String filename, String data){
        FileWriter fstream;
        try {
            fstream = new FileWriter(Environment.getExternalStorageDirectory() + "/"+filename);
            // The try-with-resources block closes the BufferedWriter, which flushes the data to
            // the file before returning.
            try (BufferedWriter out = new BufferedWriter(fstream)) {
                out.write(data);
            }
            fstream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }


}
