/*
 * An ImageView that draws a promo banner: a frame in AppData.color, a smaller inner area, and the
 * text StringCache.promos[promoIndex] centered. Index 3 uses square corners, passes 17 instead of
 * 4 as the first text argument and allows taller text; the other indices use a pill shape.
 * setPromo(int) sets the index directly. setPromo(Context) starts at an index taken from the clock
 * and moves past entries whose package is installed. Both setters invalidate to force a redraw.
 * StringCache.load must run before drawing, or promos is null.
 */
package net.ej3.apps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.ej3.apps.nightalarmclock.AppData;
import net.ej3.apps.nightalarmclock.BitmapCache;
import net.ej3.apps.nightalarmclock.StringCache;
import net.ej3.apps.util.Tools;

public class PromoView extends ImageView
{

    //********************************************************************************************//
    //* Variables
    //********************************************************************************************//

    // Other apps
    public static final String[] packageNames = new String[]{
            "",
            "net.ej3.astroclockwidget",
            "net.ej3.lightandled",
            "net.ej3.squared",
            "net.ej3.advancedpokerstats"
    };
    public final static String[] promoLabels = new String[]{
            "Remove Ads",
            "ACW Google Play",
            "LED Google Play",
            "SQR Google Play",
            "APS Google Play"
    };

    /**
     * Defaults to 0 until one of the setters runs.
     */
    public int promoIndex = 0;


    //********************************************************************************************//
    //* Constructors
    //********************************************************************************************//

    public PromoView(Context context)
    {
        super(context);
    }

    public PromoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PromoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    //********************************************************************************************//
    //* Functions
    //********************************************************************************************//

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Get width, height and parameters
        int width = getWidth();
        int height = getHeight();
        // For a height of 100 the margin is 10, so the inner shape is 80 tall and 20 narrower than
        // the view.
        int margin = height / 10;
        int textSize;

        if (promoIndex == 3)
        {
            // Text is fitted to the whole view, then capped: with height 100 it is at most 60.
            textSize = StringCache.fitTextSize(4, StringCache.promos[3], width, height);
            textSize = Math.min(height * 3 / 5, textSize);
            // Draw frame
            BitmapCache.fillRect(canvas, width >> 1, height >> 1, width, height, 5, AppData.color, AppData.colorAlpha);
            // The inner rectangle is drawn over the outer one with color 0 at alpha 255, leaving a
            // border one margin wide.
            BitmapCache.fillRect(canvas, width >> 1, height >> 1, width - (margin << 1), height - (margin << 1), 5, 0, 255);

            // Draw centered text
            StringCache.drawTextAligned(canvas, 17, StringCache.promos[3], width >> 1, height >> 1, textSize, 5, AppData.color, 0, AppData.colorAlpha, true, false, false, Paint.Style.FILL, width - (margin << 1));
        }
        else
        {
            textSize = StringCache.fitTextSize(4, StringCache.promos[promoIndex], width, height);
            // With height 100 the cap is 40.
            textSize = Math.min(height * 2 / 5, textSize);
            // Draw frame
            BitmapCache.fillRoundRect(canvas, width >> 1, height >> 1, width, height, height >> 1, height >> 1, 5, AppData.color, AppData.colorAlpha);
            BitmapCache.fillRoundRect(canvas, width >> 1, height >> 1, width - (margin << 1), height - (margin << 1), (height - margin - margin) >> 1, (height - margin - margin) >> 1, 5, 0, 255);

            // Draw centered text
            StringCache.drawTextAligned(canvas, 4, StringCache.promos[promoIndex], width >> 1, height >> 1, textSize, 5, AppData.color, 0, AppData.colorAlpha, true, false, false, Paint.Style.FILL, width - (margin << 1));
        }
    }

    // Set promo index
    public void setPromo(int index)
    {
        promoIndex = index;
        invalidate();
    }

    // Set a promo for an app that is not installed
    public void setPromo(Context context)
    {
        // currentTimeMillis modulo 5 gives a start index from 0 to 4 that varies from call to
        // call.
        int index = (int) (System.currentTimeMillis() % packageNames.length);
        // Start at index not installed package
        while (index != 0)
        {
            if (Tools.isPackageInstalled(context, packageNames[index]))
            {
                index++;
                index %= packageNames.length;
            }
            else
            {
                break;
            }
        }
        promoIndex = index;
        invalidate();
    }

}
