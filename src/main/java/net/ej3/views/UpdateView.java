/*
 * Draws an update notice as a pill: an outer rounded rectangle in the app colour, a black inner
 * one inset by the margin, and Texts.updateText centred and limited to the inner width.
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

public class UpdateView extends ImageView {

	public UpdateView(Context context) {
		super(context);
	}

	public UpdateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UpdateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * These are starting values only; onDraw recomputes all four from the view size on every draw.
	 */
	private int viewWidth = 320;
	private int viewHeight = 50;
	private int ringSize = 20;
	private int margin = 5;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		viewWidth = getWidth();
		// Only 95% of the height is used. A height of 60 gives 57, a text size of 22 and a margin
		// of 5.
		viewHeight = getHeight() * 95/100;
		ringSize = viewHeight * 2/5;
		margin = viewHeight/10;
		
		Graphics.drawRoundRect(canvas, viewWidth >> 1, viewHeight >> 1, viewWidth, viewHeight, viewHeight >> 1, viewHeight >> 1, 5, AppState.color, AppState.alpha);
		Graphics.drawRoundRect(canvas, viewWidth >> 1, viewHeight >> 1, viewWidth - 2 * margin, viewHeight - 2 * margin, (viewHeight - 2 * margin) >> 1, (viewHeight - 2 * margin) >> 1, 5, 0x000000, 0xFF);
		Texts.drawText(canvas, 4, Texts.updateText, viewWidth >> 1, viewHeight >> 1, ringSize, 5, AppState.color, 0, AppState.alpha, true, false, false, Paint.Style.FILL, viewWidth - 2 * margin);
	}
	
}
