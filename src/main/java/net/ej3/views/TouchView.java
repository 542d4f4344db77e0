/*
 * Draws a corner touch target. It works out which corner it occupies from its position in the
 * parent, draws a translucent circle centred on that corner so only a quarter of it shows, and
 * places the matching corner icon there.
 */
package net.ej3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.ej3.nightalarmclock.ActMain;
import net.ej3.nightalarmclock.AppState;
import net.ej3.nightalarmclock.Graphics;

public class TouchView extends ImageView {

	public TouchView(Context context) {
		super(context);
	}

	public TouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int where = 0; // 1=UpRight, 2=UpLeft, 3=DownLeft, 4=DownRight
		// A view not at the top edge counts as a bottom corner and one not at the left edge as a
		// right corner, so every path sets where to a value from 1 to 4.
		if (getTop() == 0) {
			if (getLeft() == 0) {
				where = 2;
			} else {
				where = 1;
			}
		} else {
			if (getLeft() == 0) {
				where = 3;
			} else {
				where = 4;
			}
		}
	
		int cx = 0;
		int cy = 0;
		int ib = 0;
		switch (where) {
		  case 1:
			  ib = 9;
              cx = viewWidth;
              cy = 0;
              break;
		  case 2:
			  ib = 7;
              cx = 0;
              cy = 0;
              break;
		  case 3:
			  ib = 1;
              cx = 0;
              cy = viewHeight;
              break;
		  case 4:
			  ib = 3;
              cx = viewWidth;
              cy = viewHeight;
              break;
		}
		
		// With a radius of 1.25 times the width, the quarter circle covers the whole view whenever
		// its height is at most three quarters of its width.
		Graphics.drawCircle(canvas, cx, cy, 1.25f * viewWidth, AppState.color, AppState.alpha - 60);
		switch (where) {
		  case 1:
              Graphics.drawBitmap(canvas, Graphics.cornerIconTopRight, cx, cy, viewHeight, viewHeight, ib);
              break;
		  case 2:
			  // Top-left shows ActMain.appIcon at 52 density-scaled pixels once it has been set,
			  // otherwise the stock corner icon at view height.
			  Graphics.drawBitmap(canvas, (ActMain.appIcon == null) ? Graphics.cornerIconTopLeft : ActMain.appIcon, cx, cy, (ActMain.appIcon == null) ? viewHeight : (int) (52 * Graphics.density), (ActMain.appIcon == null) ? viewHeight : (int) (52 * Graphics.density), ib);
              break;
		  case 3:
              Graphics.drawBitmap(canvas, Graphics.cornerIconBottomLeft, cx, cy, viewHeight, viewHeight, ib);
              break;
		  case 4:
              Graphics.drawBitmap(canvas, Graphics.cornerIconBottomRight, cx, cy, viewHeight, viewHeight, ib);
              break;
		}
	}

}
