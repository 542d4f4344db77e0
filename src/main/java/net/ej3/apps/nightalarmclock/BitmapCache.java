/*
 * Keeps app-wide bitmaps in static fields: load decodes the icons from drawable resources, and
 * recycle frees them. The inherited enabled flag guards both, so each runs once per cycle. load
 * also records screen metrics and a shared Paint in inherited fields that the drawing helpers use.
 * recycle additionally empties every slot of the frames and cards arrays, which are filled
 * elsewhere. drawableToBitmap turns any Drawable into a grayscale bitmap with adjusted alpha.
 * Since recycle calls Bitmap.recycle and nulls each field, nothing may draw these bitmaps after
 * recycle until load runs again.
 */
package net.ej3.apps.nightalarmclock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import net.ej3.apps.util.ShapeRenderer;
import net.ej3.nightalarmclock.R;

/**
 * Bitmap cache
 */
public class BitmapCache extends ShapeRenderer
{

    //********************************************************************************************//
    //* Variables
    //********************************************************************************************//

    // Frames
    public static Bitmap[] frames = new Bitmap[30];

    // Bitmaps
    public static Bitmap configIcon;
    /**
     * Icons decoded by load and freed by recycle. drawableToBitmap also hands out alarmIcon.
     */
    public static Bitmap alarmIcon;
    public static Bitmap orientationIcon;
    public static Bitmap latternIcon;
    public static Bitmap gradientImage;

    public static Bitmap powerIcon = null;
    public static Bitmap chargingIcon = null;
    public static Bitmap bluetoothIcon = null;
    public static Bitmap wifiIcon = null;
    public static Bitmap gpsIcon = null;
    public static Bitmap airplaneIcon = null;
    public static Bitmap smallAlarmIcon = null;
    public static Bitmap silentIcon = null;
    public static Bitmap vibrateIcon = null;
    public static Bitmap missedCallIcon = null;
    public static Bitmap smsIcon = null;

    // Cards
    public static Bitmap[] cards = new Bitmap[52];


    //********************************************************************************************//
    //* Functions
    //********************************************************************************************//

    // Loads needed resources
    public static void load(Context context)
    {
        // Loading happens once per enabled cycle. Call recycle first to force a reload.
        if (enabled)
        {
            return;
        }

        // Get resources
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // The inherited fields hold screen metrics. For a 1080x1920 screen at density 3,
        // screenWidth=1080, screenHeight=1920, aspectRatio=0.5625 and density=3.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // The float cast keeps the fraction; plain integer division of 1080 by 1920 would give 0.
        aspectRatio = ((float) screenWidth) / screenHeight;
        density = displayMetrics.density;

        // Create paint if necessary
        if (paint == null)
        {
            // recycle resets the paint but keeps it, so later loads reuse the same instance.
            paint = new Paint();
        }

        // Load icons
        configIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_config);
        alarmIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_alarm);
        orientationIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_orientation);
        latternIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_lattern);
        // decodeResource returns null when a resource cannot be decoded, so any of these fields
        // can be null; recycle null-checks each one.
        gradientImage = BitmapFactory.decodeResource(resources, R.drawable.gradient);

        // Load status icons
        powerIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_small_power);
        chargingIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_small_charging);
        bluetoothIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_small_bluetooth);
        wifiIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_small_wifi);
        gpsIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_small_gps);
        airplaneIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_small_airplane);
        smallAlarmIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_small_alarm);
        silentIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_small_silent);
        vibrateIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_small_vibrate);
        missedCallIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_small_missed_call);
        smsIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_small_sms);

        // Set only after every decode has returned; if one throws, the flag stays false and the
        // next load tries again.
        enabled = true;
    }

    // Convert a drawable to bitmap
    public static Bitmap drawableToBitmap(Drawable image)
    {
        // Returns the shared cached icon itself, not a copy, so recycling the result frees
        // alarmIcon too; after recycle it is null, and then so is this result.
        if (image == null)
        {
            return alarmIcon;
        }

        // Create a new bitmap
        Bitmap bitmap = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        image.draw(canvas);

        bitmap = toGrayscale(bitmap);

        // Fix alpha
        int alpha;
        int pixel;
        int gray;
        // Reads and writes every pixel with getPixel and setPixel, so the cost grows with the
        // image area.
        for (int x = bitmap.getWidth() - 1; x >= 0; x--)
        {
            for (int y = bitmap.getHeight() - 1; y >= 0; y--)
            {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                // Only the red channel is read as the gray level, and it is written back to all
                // three channels.
                gray = Color.red(pixel);

                // Only pixels that are both opaque-ish and bright get lighter alpha: alpha 200 and
                // gray 200 gives 255 - 50 = 205, and gray 255 gives 255 - 63 = 192. Pixels at or
                // below 128 in either channel keep their alpha.
                if ((alpha > 128) && (gray > 128))
                {
                    alpha = 255 - (gray >> 2);
                }

                bitmap.setPixel(x, y, Color.argb(alpha, gray, gray, gray));
            }
        }

        return bitmap;
    }

    // Recycle all bitmaps
    public static void recycle()
    {
        // A no-op when nothing is loaded, so calling it twice is harmless.
        if (!enabled)
        {
            return;
        }

        // Reset paint
        if (paint != null)
        {
            // The paint is reset, not nulled, so the next load reuses the same instance.
            paint.reset();
        }

        // Free frames
        for (int i = 0; i < BitmapCache.frames.length; i++)
        {
            if (frames[i] != null)
            {
                frames[i].recycle();
                frames[i] = null;
            }
        }

        // Free cards
        for (int i = 0; i < BitmapCache.cards.length; i++)
        {
            if (cards[i] != null)
            {
                cards[i].recycle();
                cards[i] = null;
            }
        }

        // Free images
        if (configIcon != null)
        {
            configIcon.recycle();
            configIcon = null;
        }
        if (alarmIcon != null)
        {
            alarmIcon.recycle();
            alarmIcon = null;
        }
        if (orientationIcon != null)
        {
            orientationIcon.recycle();
            orientationIcon = null;
        }
        if (latternIcon != null)
        {
            latternIcon.recycle();
            latternIcon = null;
        }
        if (gradientImage != null)
        {
            gradientImage.recycle();
            gradientImage = null;
        }

        // Free status icons
        if (powerIcon != null)
        {
            powerIcon.recycle();
            powerIcon = null;
        }
        if (chargingIcon != null)
        {
            chargingIcon.recycle();
            chargingIcon = null;
        }
        if (bluetoothIcon != null)
        {
            bluetoothIcon.recycle();
            bluetoothIcon = null;
        }
        if (wifiIcon != null)
        {
            wifiIcon.recycle();
            wifiIcon = null;
        }
        if (gpsIcon != null)
        {
            gpsIcon.recycle();
            gpsIcon = null;
        }
        if (airplaneIcon != null)
        {
            airplaneIcon.recycle();
            airplaneIcon = null;
        }
        if (smallAlarmIcon != null)
        {
            smallAlarmIcon.recycle();
            smallAlarmIcon = null;
        }
        if (silentIcon != null)
        {
            silentIcon.recycle();
            silentIcon = null;
        }
        if (vibrateIcon != null)
        {
            vibrateIcon.recycle();
            vibrateIcon = null;
        }
        if (missedCallIcon != null)
        {
            missedCallIcon.recycle();
            missedCallIcon = null;
        }
        if (smsIcon != null)
        {
            smsIcon.recycle();
            smsIcon = null;
        }

        // Cleared last, so the next load decodes everything again.
        enabled = false;
    }

}
