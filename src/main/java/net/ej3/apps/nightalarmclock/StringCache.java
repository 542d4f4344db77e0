/*
 * Holds localized UI strings in static fields and sets up font state inherited from TextRenderer.
 * load, guarded by the inherited initialized flag, fills 19 font asset paths and allocates a
 * typeface array of the same size. It also creates the shared Paint, keeps the AssetManager, and
 * replaces the English literal defaults with resource strings. release drops the paint and the
 * typeface references and clears the flag. It leaves the strings in place, and a later load
 * rebuilds the paint and the arrays. Fields without a literal default stay null until load runs.
 */
package net.ej3.apps.nightalarmclock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;

import net.ej3.apps.util.TextRenderer;
import net.ej3.nightalarmclock.R;

/**
 * String cache
 */
public class StringCache extends TextRenderer
{

    //********************************************************************************************//
    //* Variables
    //********************************************************************************************//

    // Strings
    public static String[] promos;
    public static String unsupportedActionText = "Unsupported action";
    public static String updateText;
    public static String hoursText;
    public static String todayText = "Today";
    public static String loadingText = "Loading";
    public static String disabledText = "Disabled";
    public static String allAlarmsDisabledText = "All alarms are disabled";
    public static String alarmText = "Alarm";
    public static String noEventText;
    public static String eventTitle = "Event";
    public static String allDayText;
    public static String[] dayNames = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    public static String[] sunNames;
    public static String[] modeNames;
    public static String[] fontNames;


    //********************************************************************************************//
    //* Functions
    //********************************************************************************************//

    // Loads needed resources
    public static void load(Context context)
    {
        // Further calls do nothing until release clears the flag.
        if (initialized)
        {
            return;
        }

        // Create array of font paths
        fontPaths = new String[19];
        fontPaths[0] = "";
        fontPaths[1] = "";
        fontPaths[2] = "";
        fontPaths[3] = "";
        fontPaths[4] = "fonts/impact.ttf";
        fontPaths[5] = "fonts/alien.ttf";
        fontPaths[6] = "fonts/arcade_i.ttf";
        fontPaths[7] = "fonts/arcade_n.ttf";
        fontPaths[8] = "fonts/arcade_r.ttf";
        fontPaths[9] = "fonts/digital.ttf";
        fontPaths[10] = "fonts/digital_i.ttf";
        fontPaths[11] = "fonts/display.otf";
        fontPaths[12] = "fonts/dots.ttf";
        fontPaths[13] = "fonts/interlaced.ttf";
        fontPaths[14] = "fonts/phone.ttf";
        fontPaths[15] = "fonts/pixel.ttf";
        fontPaths[16] = "fonts/pixel_big.ttf";
        fontPaths[17] = "fonts/square.ttf";
        fontPaths[18] = "fonts/roboto.ttf";

        // Create typefaces array
        typefaces = new Typeface[19];

        // Create paint
        paint = new Paint();

        // Get assets
        assets = context.getAssets();

        // Get resources
        Resources resources = context.getResources();

        // Load string array
        promos = resources.getStringArray(R.array.promos);

        // Load strings
        unsupportedActionText = resources.getString(R.string.action_unsupported);
        updateText = resources.getString(R.string.update);
        hoursText = resources.getString(R.string.hours);
        todayText = resources.getString(R.string.today);
        loadingText = resources.getString(R.string.loading);
        disabledText = resources.getString(R.string.options_shortcut_disabled);
        allAlarmsDisabledText = resources.getString(R.string.alarm_disable);
        alarmText = resources.getString(R.string.alarm_default_label);
        noEventText = resources.getString(R.string.event_none);
        eventTitle = resources.getString(R.string.event_default_title);
        allDayText = resources.getString(R.string.event_all_day);
        // The resource array replaces the seven-entry default as a whole, so its length is the one
        // that applies from here on.
        dayNames = resources.getStringArray(R.array.day_names);
        sunNames = resources.getStringArray(R.array.sun_names);
        modeNames = resources.getStringArray(R.array.mode_names);
        fontNames = resources.getStringArray(R.array.font_names);


        // Set initialized flag
        initialized = true;
    }

    // Free the paint and set the typefaces to null
    public static void release()
    {
        // A no-op when not loaded, so an extra release is harmless.
        if (!initialized)
        {
            return;
        }

        // Free paint
        if (paint != null)
        {
            paint.reset();
            // The typeface reference is cleared before the paint itself is dropped.
            paint.setTypeface(null);
            paint = null;
        }

        // Free typefaces
        for (int i = 0; i < typefaces.length; i++)
        {
            // Entries are nulled in place rather than the array being replaced; load allocates a
            // new array anyway.
            typefaces[i] = null;
        }

        initialized = false;
    }

}
