/*
 * Draws a pill-shaped promotion banner: an outer rounded rectangle in the app colour, a black
 * inner one inset by a tenth of the height, and the selected promo text centred over them. The
 * text size is capped at two fifths of the height and fitted to the view.
 */
package net.ej3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.ej3.nightalarmclock.AppState;
import net.ej3.nightalarmclock.Graphics;
import net.ej3.nightalarmclock.Texts;
import net.ej3.util.AppUtils;

public class PromoView extends ImageView {

	public PromoView(Context context) {
		super(context);
	}

	public PromoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PromoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Indexes line up with Texts.promoTexts. setPromo never checks whether the entries at index 0
	 * and 1 are installed.
	 */
	public static final String[] promoPackages = new String[] {"", 
		                                                        "Sam+Example+Developer", 
		                                                        "net.ej3.astroclockwidget",
		                                                        "net.ej3.lightandled",
		                                                      };
	
	public int promoIndex = 0;
	public void setPromo(Context context) {
		// Starts from the clock modulo 4 and skips promos at index 2 or 3 whose package is
		// installed. Index 3 wraps to 0, and index 0 or 1 ends the loop, so it always stops:
		// starting at 2 with both 2 and 3 installed gives 0.
		int index = (int) (System.currentTimeMillis() % 4);
		while ((index > 1) && AppUtils.isPackageInstalled(context, promoPackages[index])) {
			index = (index + 1) % 4;
		}
		promoIndex = index;
	}
	
	/**
	 * No bounds check; the index must be valid for Texts.promoTexts when onDraw runs.
	 */
	public void setPromo(int index) {
		promoIndex = index;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int margin = viewHeight/10;
		int textSize = Math.min(2 * viewHeight/5, Texts.fitTextSize(4, Texts.promoTexts[promoIndex], viewWidth, viewHeight));
		
		Graphics.drawRoundRect(canvas, viewWidth/2, viewHeight/2, viewWidth, viewHeight, viewHeight/2, viewHeight/2, 5, AppState.color, AppState.alpha);
		Graphics.drawRoundRect(canvas, viewWidth/2, viewHeight/2, viewWidth - 2 * margin, viewHeight - 2 * margin, (viewHeight - 2 * margin) >> 1, (viewHeight - 2 * margin) >> 1, 5, 0x000000, 0xFF);
		Texts.drawText(canvas, 4, Texts.promoTexts[promoIndex], viewWidth/2, viewHeight/2, textSize, 5, AppState.color, 0, AppState.alpha, true, false, false, Paint.Style.FILL, viewWidth - 2 * margin);
	}
	
}
