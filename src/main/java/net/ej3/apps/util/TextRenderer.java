/*
 * Draws and measures text on an Android Canvas through one static Paint and a lazily filled cache
 * of typefaces indexed by font id. Ids 0 to 3 map to built-in typefaces; any higher id is loaded
 * once from assets at the path stored at that index of fontPaths. paint and typefaces start null,
 * so they, and assets and fontPaths for custom fonts, must be assigned before the first call.
 * Every method calls loadTypeface and then sets the paint options it relies on. The two drawing
 * methods can shorten text to a maximum width, then place it by a nine-point anchor.
 */
package net.ej3.apps.util;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;

// Text anchors: 1-3 bottom, 4-6 vertical center, 7-9 top; within each row left, center, right.
public class TextRenderer {

	protected static Paint paint;
	protected static boolean initialized;
	/**
	 * drawTextAligned fills this Rect and returns it, so the Rect a caller received is overwritten
	 * by that method's next call.
	 */
	protected static Rect textBounds = new Rect();	
	protected static AssetManager assets = null;
	protected static String[] fontPaths = null;
	/**
	 * The array length bounds the valid font ids. Each slot stays null until loadTypeface fills
	 * it.
	 */
	protected static Typeface[] typefaces = null;
	

	public static int fitTextSize(int fontId, String text, int targetWidth, int testSize){
		// Uses anti-aliasing, fill style, no fake bold and no shadow.
		return fitTextSizeStyled(fontId, text, targetWidth, testSize, true, false, false, Style.FILL);
	}
	
	public static int fitTextSizeStyled(int fontId, String text, int targetWidth, int testSize, boolean antialias, boolean fakeBold, boolean shadow, Style style){
		
		Rect textBounds = getTextBounds(fontId, text, testSize, antialias, fakeBold, shadow, style); 
		// Text without ink has no height to scale by
		if (textBounds.height() == 0) return testSize;
        // Scales the size so the ink height becomes about testSize. For example, testSize 40
        // measuring 30 pixels tall gives 40*40/30, so the first guess is 53.
        float ratio = 1f * testSize * testSize / textBounds.height();
        int newTextSize = (int)(ratio);        
        
        while(getTextBounds(fontId, text, newTextSize, antialias, fakeBold, shadow, style).width() > targetWidth )newTextSize--;
        return newTextSize;
	}
	
	/**
	 * Returns the advance width, which includes side bearings and differs from the ink width that
	 * getTextBounds reports. The fraction is dropped.
	 */
	public static int measureTextWidth(int fontId, String text, int testSize, boolean antialias, boolean fakeBold, boolean shadow, Style style){
		
		loadTypeface(fontId);
		
		paint.setAntiAlias(antialias);
        paint.setTypeface(typefaces[fontId]);
        paint.setTextSize(testSize);
        paint.setFakeBoldText(fakeBold);
        paint.setStyle(style);        
        // Radius 0 clears the shadow layer. The shadow color is fully transparent because only the
        // measurement matters here.
        paint.setShadowLayer(shadow ? 1 : 0, 1, 1, 0x00000000);
		
        return (int) paint.measureText(text);
        
	}

	public static void loadTypeface(int fontId){
		// Fills each font id's slot once and reuses it afterward.
		if( typefaces[fontId] == null )
		{
			switch(fontId){
			case 0:				
				typefaces[fontId] = Typeface.DEFAULT;
				break;
			case 1:
				typefaces[fontId] = Typeface.MONOSPACE;
				break;
			case 2:
				typefaces[fontId] = Typeface.SERIF;
				break;
			case 3:
				typefaces[fontId] = Typeface.SANS_SERIF;
				break;
			default:
				// Any id above 3 needs fontPaths to hold an asset path at that index.
				typefaces[fontId] = Typeface.createFromAsset(assets, fontPaths[fontId]);
			}
		}
		
	}
	
	public static void drawText(Canvas canvas, int fontId, String text, float x, float y, int textSize, int alignment, int textColor){
		drawTextWithOptions(canvas, fontId, text, x, y, textSize, alignment, textColor, 0, 0xff, true, false, false, Style.FILL, 0);
	}

	/**
	 * Returns a new Rect on each call. Its coordinates are relative to a baseline at 0, so the top
	 * is negative for text above the baseline.
	 */
	public static Rect getTextBounds(int fontId, String text, int textSize, boolean antialias, boolean fakeBold, boolean shadow, Style style){
		loadTypeface(fontId);
        
        paint.setAntiAlias(antialias);
        paint.setTypeface(typefaces[fontId]);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(fakeBold);
        paint.setStyle(style);        
        paint.setShadowLayer(shadow ? 1 : 0, 1, 1, 0x00000000);
        
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds); 
        
        return bounds;
	}
	
	public static void drawTextWithOptions(Canvas canvas,
			int fontId,
			String text,
			float x,
			float y,
			int fontSize,
			int textAlignment,
			final int fontRGBColor,
			final int shadowColor,
			int alpha,
			boolean antialias,
			boolean fakeBold,
			boolean shadow,
			Style style,
			int maxWidth
			)
	{
		canvas.save();
		
		loadTypeface(fontId);
        
        paint.setAntiAlias(antialias);
        paint.setTypeface(typefaces[fontId]);
        paint.setTextSize(fontSize);
        paint.setColor(fontRGBColor);
        paint.setAlpha(alpha);
        paint.setFakeBoldText(fakeBold);
        paint.setStyle(style);        
        paint.setShadowLayer(shadow ? 1 : 0, 1, 1, shadowColor);
        
        if( maxWidth > 0 )
        {
        	// This test uses the advance width, while drawTextAligned tests the ink width.
        	float textWidth = paint.measureText(text);
        	if( textWidth > maxWidth )
        	{
	        	// Leaves room for the ellipsis. With maxWidth 100 and an ellipsis 10 wide, the
	        	// kept prefix must measure under 90.
	        	int truncatedTextWidth = (int) (maxWidth - paint.measureText("\u2026", 0, 1));
	        	
				// Keeps the longest prefix under the limit. Because the loop stops before i
				// reaches 0, the text stays unchanged when not even its first character fits.
				for(int i = text.length()- 1; i > 0 ; i--)
				{
			    	if(paint.measureText(text, 0, i) < truncatedTextWidth)
					{
						String str = text.substring(0, i);
						// Ellipsis only when the cut text contains a space, otherwise a period
						text = str.concat(str.contains(" ") ? "\u2026" : ".");
						break;
					}
				}
        	}
        }
        
        
        // An anchor outside 1 to 9 leaves y unchanged and keeps whatever alignment the shared
        // paint last had.
        switch (textAlignment)
		{
		case 1:
			paint.setTextAlign(Align.LEFT);			
			// descent is positive, so this raises the baseline until descenders end at y.
			y -= paint.descent();		        
			break;
		case 2:
			paint.setTextAlign(Align.CENTER);
			y -= paint.descent();
			break;
		case 3:
			paint.setTextAlign(Align.RIGHT);
			y -= paint.descent();
			break;
		case 4:
			paint.setTextAlign(Align.LEFT);
			// Moves the baseline up by the lowest glyph extent and down by half the font size.
			// With size 40 and bottom 10, a y of 100 becomes 110.
			y = y - paint.getFontMetrics().bottom + (fontSize>>1);			
			break;
		case 5:
			paint.setTextAlign(Align.CENTER);
			y = y - paint.getFontMetrics().bottom + (fontSize>>1);			
			break;
		case 6:
			paint.setTextAlign(Align.RIGHT);
			y = y - paint.getFontMetrics().bottom + (fontSize>>1);			
			break;
		case 7:
			paint.setTextAlign(Align.LEFT);
			// ascent is negative, so this lowers the baseline. With ascent -30 and y 100, the
			// baseline lands at 130 and the tallest glyphs reach y.
			y -= paint.ascent();
			break;
		case 8:
			paint.setTextAlign(Align.CENTER);
			y -= paint.ascent();
			break;
		case 9:
			paint.setTextAlign(Align.RIGHT);
			y -= paint.ascent();			
			break;
		}
		
		canvas.drawText(text, x ,y, paint);
	
		
		canvas.restore();
	}
	
	/**
	 * Draws text anchored at the given position to any given canvas.
	 * Text will end with an ellipsis if it is wider than maxWidth.
	 * 
	 * @param canvas
	 *          Canvas to render to.
	 * @param text
	 *          Text string to be drawn.
	 * @param x
	 *          Anchor x position.
	 * @param y
	 *          Anchor y position.
	 * @param maxWidth
	 *          Maximum width to render text input before ellipsis; 0 or less for no limit.
	 * @return bounds of the text measured before shortening.
	 */
	
	public static Rect drawTextAligned(
			Canvas canvas,
			int fontId,
			String text,
			float x,
			float y,
			int fontSize,
			int textAlign,
			final int fontRGBColor,
			final int shadowColor,
			int alpha,
			boolean antialias,
			boolean fakeBold,
			boolean shadow,
			Style style,
			int maxWidth
			) {
		
		canvas.save();
		
		loadTypeface(fontId);
		
        paint.setAntiAlias(antialias);
        paint.setTypeface(typefaces[fontId]);
        paint.setTextSize(fontSize);
        paint.setColor(fontRGBColor);
        paint.setAlpha(alpha);
        paint.setFakeBoldText(fakeBold);
        paint.setStyle(style);        
        paint.setShadowLayer(shadow ? 1 : 0, 1, 1, shadowColor);

		
		
		// These ink bounds are taken before any shortening, and they are the Rect this method
		// returns.
		paint.getTextBounds(text, 0, text.length(), textBounds) ;
        
        if( !(maxWidth <= 0 || textBounds.width() <= maxWidth ) )
        {        

        	int truncatedTextWidth = (int) (maxWidth - paint.measureText("\u2026", 0, 1));
        	
			for(int i = text.length()- 1; i > 0 ; i--)
			{
		    	if(paint.measureText(text, 0, i) < truncatedTextWidth)
				{
					String str = text.substring(0, i);
					// Ellipsis only when the cut text contains a space, otherwise a period
					text = str.concat(str.contains(" ") ? "\u2026" : ".");
					break;
				}
			}
        }
        
        
		

		switch( textAlign )
		{
		case 1:
			paint.setTextAlign(Align.LEFT);			
			y -= paint.descent();		        
			break;
		case 2:
			paint.setTextAlign(Align.CENTER);
			y -= paint.descent();
			break;
		case 3:
			paint.setTextAlign(Align.RIGHT);
			y -= paint.descent();
			break;
		case 4:
			paint.setTextAlign(Align.LEFT);
			// centerY is relative to the baseline. With bounds top -20 and bottom 4, centerY is
			// -8, so a y of 100 becomes 108 and the ink is centered on the anchor.
			y -= textBounds.centerY();			
			break;
		case 5:
			paint.setTextAlign(Align.CENTER);
			y -= textBounds.centerY();			
			break;
		case 6:
			paint.setTextAlign(Align.RIGHT);
			y -= textBounds.centerY();			
			break;
		case 7:
			paint.setTextAlign(Align.LEFT);
			// Puts the baseline one ink height below y. For text without descenders, this makes
			// the ink top sit at y.
			y += textBounds.height();
			break;
		case 8:
			paint.setTextAlign(Align.CENTER);
			y += textBounds.height();
			break;
		case 9:
			paint.setTextAlign(Align.RIGHT);
			y += textBounds.height();			
			break;
		}

		
		canvas.drawText(text, x, y, paint);
				
		canvas.restore();
		return textBounds;
	}	
}
