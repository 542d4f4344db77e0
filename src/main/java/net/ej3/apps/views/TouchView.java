/*
 * An ImageView placed in a screen corner that draws a circular patch of the app color and an icon
 * anchored to that corner. The corner is worked out from whether getTop and getLeft are zero. The
 * corner picks the circle center and the anchor code passed to BitmapCache.drawBitmap. Icons come
 * from BitmapCache fields and ActMain.appIcon, so BitmapCache.load must have run first.
 */
package net.ej3.apps.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import android.widget.ImageView;

import net.ej3.apps.nightalarmclock.ActMain;
import net.ej3.apps.nightalarmclock.AppData;
import net.ej3.apps.nightalarmclock.BitmapCache;

public class TouchView extends ImageView
{

    //********************************************************************************************//
    //* Constructors
    //********************************************************************************************//

    // Constructor
    public TouchView(Context context)
    {
        super(context);
    }

    // Constructor
    public TouchView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // Constructor
    public TouchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }



    //********************************************************************************************//
    //* Functions
    //********************************************************************************************//

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Drawing is skipped when there is no canvas.
        if (canvas == null)
        {
            return;
        }
        super.onDraw(canvas);

        // Get width, height and corner
        int width = getWidth();
        int height = getHeight();
        int corner;
        // Position is relative to the parent: top and left zero gives 2, top only gives 1, left
        // only gives 3, and neither gives 4. Any nonzero top counts as the bottom row.
        if (getTop() == 0)
        {
            if (getLeft() == 0)
            {
                corner = 2;
            }
            else
            {
                corner = 1;
            }
        }
        else
        {
            if (getLeft() == 0)
            {
                corner = 3;
            }
            else
            {
                corner = 4;
            }
        }
        int x;
        int y;
        int anchor;
        switch (corner)
        {
            // The corner is always 1 to 4, so this branch only gives the variables values the
            // compiler accepts.
            default:
                x = 0;
                y = 0;
                anchor = 0;
                break;
            case 1:
                x = width;
                y = 0;
                anchor = 9;
                break;
            case 2:
                x = 0;
                y = 0;
                anchor = 7;
                break;
            case 3:
                x = 0;
                y = height;
                anchor = 1;
                break;
            case 4:
                x = width;
                y = height;
                anchor = 3;
                break;
        }
        // Draw background
        BitmapCache.fillCircle(canvas, x, y, width * 1.25f, AppData.color, AppData.colorAlpha - 60);

        // Draw bitmap (square, sized by the height)
        Bitmap bitmap = null;
        switch (corner)
        {
            case 1:
                bitmap = BitmapCache.latternIcon;
                // The icon is drawn square at the view height.
                width = height;
                break;
            case 2:
                // If the app icon is set, it is drawn at 52 dp, which is 156 pixels at density 3;
                // otherwise alarmIcon is drawn square at the view height.
                bitmap = ActMain.appIcon == null ? BitmapCache.alarmIcon : ActMain.appIcon;
                width = ActMain.appIcon == null ? height : (int) (52.0f * BitmapCache.density);
                height = ActMain.appIcon == null ? height : (int) (52.0f * BitmapCache.density);
                break;
            case 3:
                bitmap = BitmapCache.configIcon;
                width = height;
                break;
            case 4:
                bitmap = BitmapCache.orientationIcon;
                width = height;
                break;
            default:
                // Not reachable, because the corner is always 1 to 4.
                return;
        }
        // The anchor code matches the corner, so each icon hugs the corner point it is drawn from.
        BitmapCache.drawBitmap(canvas, bitmap, x, y, width, height, anchor);
    }

}
