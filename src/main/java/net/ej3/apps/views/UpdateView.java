/*
 * An ImageView that draws the update notice: a pill frame in AppData.color, a smaller inner pill,
 * and StringCache.updateText centered within the inner width. Every size is recomputed on each
 * onDraw from the current view size. The fields only keep the last computed values, starting from
 * fixed defaults.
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

public class UpdateView extends ImageView
{

    //********************************************************************************************//
    //* Variables
    //********************************************************************************************//

    private int viewWidth = 320;
    private int viewHeight = 50;
    private int textSize = 20;
    private int margin = 5;


    //********************************************************************************************//
    //* Constructors
    //********************************************************************************************//

    public UpdateView(Context context)
    {
        super(context);
    }

    public UpdateView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UpdateView(Context context, AttributeSet attrs, int defStyle)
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
        viewWidth = getWidth();
        // Only 95 percent of the height is used, leaving a strip at the bottom. For a height of
        // 100: viewHeight is 95, textSize 38 and margin 9, so the inner pill is 77 tall with
        // radius 38.
        viewHeight = getHeight() * 95 / 100;
        textSize = viewHeight * 2 / 5;
        margin = viewHeight / 10;

        // Draw frame
        BitmapCache.fillRoundRect(canvas, viewWidth >> 1, viewHeight >> 1, viewWidth, viewHeight, viewHeight >> 1, viewHeight >> 1, 5, AppData.color, AppData.colorAlpha);
        BitmapCache.fillRoundRect(canvas, viewWidth >> 1, viewHeight >> 1, viewWidth - (margin << 1), viewHeight - (margin << 1), (viewHeight - margin - margin) >> 1, (viewHeight - margin - margin) >> 1, 5, 0, 255);

        // Draw centered text
        StringCache.drawTextAligned(canvas, 4, StringCache.updateText, viewWidth >> 1, viewHeight >> 1, textSize, 5, AppData.color, 0, AppData.colorAlpha, true, false, false, Paint.Style.FILL, viewWidth - (margin << 1));
    }

}
