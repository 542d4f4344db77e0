/*
 * Static drawing helpers for an Android Canvas: filled and stroked circles, rectangles, rounded
 * rectangles and lines, bitmaps positioned by a nine-point anchor and optionally mirrored, and a
 * grayscale copy of a bitmap. Every method that draws on a given Canvas wraps its work in
 * canvas.save and canvas.restore, so any clip it sets ends with the call. The shape and bitmap
 * methods share one static Paint. Each shape method sets the style, color and alpha it needs
 * before drawing, and those settings stay on the paint for the next caller. Anchor codes move the
 * given point to the top-left corner of the box before drawing; code 7 and any unlisted value
 * leave it unchanged, which means top left.
 */
package net.ej3.apps.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

// Anchors: 1-3 bottom, 4-6 vertical center, 7-9 top; within each row left, center, right.
public class ShapeRenderer {
	public static int screenWidth;
	public static int screenHeight;
	public static float density;
	public static float aspectRatio;
	public static boolean enabled;
	
	/**
	 * Used by every shape and bitmap method here. Settings that a method does not set, such as
	 * stroke width or anti-aliasing, keep the value the previous call left.
	 */
	protected static Paint paint = new Paint();
	
	
	/**
	 * Returns a new bitmap with the same size and config and leaves the source untouched. The
	 * source is drawn once through a desaturating color filter.
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal)
	{        
	    int width, height;
	    height = bmpOriginal.getHeight();
	    width = bmpOriginal.getWidth();    

	    Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, bmpOriginal.getConfig());
	    Canvas c = new Canvas(bmpGrayscale);
	    // A local Paint keeps the color filter off the shared static paint, which would otherwise
	    // gray out every later shape and bitmap.
	    Paint paint = new Paint();
	    ColorMatrix cm = new ColorMatrix();
	    // A saturation of 0 makes the matrix map each pixel's RGB to its luminance and pass alpha
	    // through, so transparent areas stay transparent.
	    cm.setSaturation(0);
	    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	    paint.setColorFilter(f);
	    c.drawBitmap(bmpOriginal, 0, 0, paint);
	    return bmpGrayscale;
	}
	
	
	public static void fillCircle(Canvas canvas, float x, float y, float r, int color, int alpha){
		canvas.save();					
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);		
		paint.setColor(color);
		// setColor also takes alpha from the color's top byte, so alpha has to be applied after it
		// to take effect. For example, color 0xFF00FF00 with alpha 128 draws half-transparent
		// green.
		paint.setAlpha(alpha);
		// REPLACE drops any clip the caller set and clips to the circle's bounding box, widened by
		// one pixel on each side so anti-aliased edge pixels survive. The restore below brings the
		// caller's clip back.
		canvas.clipRect(x-r-1, y-r-1, x+r+1,  y+r+1, Region.Op.REPLACE);		
		canvas.drawCircle(x, y, r, paint);
		canvas.restore();
	}
	
	public static void fillRect(Canvas canvas, float x, float y, int width, int height, int anchor, int color, int alpha){
		canvas.save();
		
		// Shifts (x, y) from the anchor point to the top-left corner. With anchor 5, x 100, y 50,
		// width 40 and height 20, the rectangle covers 80..120 by 40..60. Halving uses a shift, so
		// an odd width of 7 moves x by 3.
		switch( anchor )
		{
        case 1: // bottom left
                y -= height;
                break;
                
        case 2: // bottom center
                x -= width >> 1;
                y -= height;
                break;
                
        case 3: // bottom right
                x -= width;
                y -= height;
                break;
                
        case 4: // vertical center left
                y -= height >> 1;
                break;
                
        case 5: // center
                x -= width >> 1;
                y -= height >> 1;
                break;
                
        case 6: // vertical center right
                x -= width;
                y -= height >> 1;
                break;
                	
        case 8: // top center
                x -= width >> 1;
                break;
                
        case 9: // top right
                x -= width;
                break;
		}
		
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);		
		paint.setColor(color);
		paint.setAlpha(alpha);
		// With REPLACE the clip is exactly the rectangle, so the drawing ignores whatever clip the
		// caller had.
		canvas.clipRect(x, y, x+width, y+height, Region.Op.REPLACE);		
		canvas.drawRect(x, y, x+width, y+height, paint);
		canvas.restore();
	}
	
	/**
	 * Same as strokeRect with anti-aliasing always on.
	 */
	public static void strokeRectAntialiased(Canvas canvas, float x, float y, int width, int height, int lineWidth, int anchor, int color, int alpha){
		strokeRect(canvas, x, y, width, height, lineWidth, anchor, color, alpha, true);		
	}
	
	public static void fillRoundRect(Canvas canvas, float x, float y, int width, int height, int arcHeight, int arcWidth, int anchor, int color, int alpha ){
		canvas.save();
		switch( anchor )
		{
        case 1: // bottom left
                y -= height;
                break;
                
        case 2: // bottom center
                x -= width >> 1;
                y -= height;
                break;
                
        case 3: // bottom right
                x -= width;
                y -= height;
                break;
                
        case 4: // vertical center left
                y -= height >> 1;
                break;
                
        case 5: // center
                x -= width >> 1;
                y -= height >> 1;
                break;
                
        case 6: // vertical center right
                x -= width;
                y -= height >> 1;
                break;
                	
        case 8: // top center
                x -= width >> 1;
                break;
                
        case 9: // top right
                x -= width;
                break;
		}		
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);		
		paint.setColor(color);
		paint.setAlpha(alpha);
		
		canvas.clipRect(x, y, x+width, y+height, Region.Op.REPLACE);				
		// arcHeight goes in drawRoundRect's rx slot (horizontal corner radius) and arcWidth in its
		// ry slot (vertical radius).
		canvas.drawRoundRect(new RectF(x, y, x+width, y+height), arcHeight, arcWidth, paint);
		canvas.restore();
		
		
	}	
	
	public static void strokeRoundRect(Canvas canvas, float x, float y, int width, int height, int arcHeight, int arcWidth, int line, int anchor, int color, int alpha ){
		canvas.save();
				
		switch( anchor )
		{
        case 1: // bottom left
                y -= height;
                break;
                
        case 2: // bottom center
                x -= width >> 1;
                y -= height;
                break;
                
        case 3: // bottom right
                x -= width;
                y -= height;
                break;
                
        case 4: // vertical center left
                y -= height >> 1;
                break;
                
        case 5: // center
                x -= width >> 1;
                y -= height >> 1;
                break;
                
        case 6: // vertical center right
                x -= width;
                y -= height >> 1;
                break;
                	
        case 8: // top center
                x -= width >> 1;
                break;
                
        case 9: // top right
                x -= width;
                break;
		}
		
		paint.setAntiAlias(true);
		// The stroke width stays on the shared paint after this call, but fill-style calls ignore
		// it.
		paint.setStrokeWidth(line);
		paint.setStyle(Paint.Style.STROKE);		
		paint.setColor(color);
		paint.setAlpha(alpha);
		
		
		canvas.clipRect(x, y, x+width, y+height, Region.Op.REPLACE);
		
		canvas.drawRoundRect(new RectF(x, y, x+width, y+height), arcHeight, arcWidth, paint);
		canvas.restore();
		
	}	
	
	public static void strokeRect(Canvas canvas, float x, float y, int width, int height, int line, int anchor, int color, int alpha, boolean antialias){
		canvas.save();
		
		switch( anchor )
		{
        case 1: // bottom left
                y -= height;
                break;
                
        case 2: // bottom center
                x -= width >> 1;
                y -= height;
                break;
                
        case 3: // bottom right
                x -= width;
                y -= height;
                break;
                
        case 4: // vertical center left
                y -= height >> 1;
                break;
                
        case 5: // center
                x -= width >> 1;
                y -= height >> 1;
                break;
                
        case 6: // vertical center right
                x -= width;
                y -= height >> 1;
                break;
                	
        case 8: // top center
                x -= width >> 1;
                break;
                
        case 9: // top right
                x -= width;
                break;
		}		
		// Anti-aliasing follows the flag, unlike the other shape methods, which always turn it on.
		paint.setAntiAlias(antialias);
		paint.setStrokeWidth(line);
		paint.setStyle(Paint.Style.STROKE);		
		paint.setColor(color);
		paint.setAlpha(alpha);
		
		canvas.drawRect(x, y, x+width, y+height, paint);
		canvas.restore();
		
	}
	
	
	public static void strokeLine(Canvas canvas, int x1, int y1, int x2, int y2, int line, int color, int alpha){
		canvas.save();
			
		paint.setAntiAlias(true);
		paint.setStrokeWidth(line);
		paint.setStyle(Paint.Style.STROKE);		
		paint.setColor(color);
		paint.setAlpha(alpha);
		
		canvas.clipRect(Math.min(x1, x2) - (line>>1), Math.min(y1, y2) - (line>>1), Math.min(x1, x2) -(line>>1)+ Math.abs(x2-x1) + line, Math.min(y1, y2)-(line>>1) + Math.abs(y2-y1) + line, Region.Op.REPLACE );		
		
		canvas.drawLine(x1, y1, x2, y2, paint);
		canvas.restore();
	}
	
	public static void strokeLineClipped(Canvas canvas, int x1, int y1, int x2, int y2, int line, int color, int alpha, Rect viewRect){
		canvas.save();
			
		paint.setAntiAlias(true);
		paint.setStrokeWidth(line);
		paint.setStyle(Paint.Style.STROKE);		
		paint.setColor(color);
		paint.setAlpha(alpha);
		
		// clipRect(Rect) intersects with the current clip rather than replacing it, so the line
		// shows only where both viewRect and the caller's clip allow.
		canvas.clipRect(viewRect);
		
		canvas.drawLine(x1, y1, x2, y2, paint);
		canvas.restore();
	}
	
	
	public static void drawBitmap(Canvas canvas, Bitmap bitmap, int x, int y, int targetWidth, int targetHeight, int anchor){
        // Draws fully opaque and without mirroring.
        drawBitmapAnchored(canvas, bitmap, x, y, targetWidth, targetHeight, anchor, 255, 0);        
	}
	
	/**
	 * Anchoring uses the target box targetWidth by targetHeight, not the bitmap's own size, and
	 * the bitmap is scaled to fill that box. Nothing is drawn when canvas or bitmap is null.
	 */
	public static void drawBitmapAnchored(Canvas canvas, Bitmap bitmap, int x, int y, int targetWidth, int targetHeight, int anchor, int alpha, int transform){
        if( canvas == null || bitmap == null ) return;
        
        canvas.save();
        
        switch( anchor )
        {
        case 1: // bottom left
                y -= targetHeight;
                break;
                
        case 2: // bottom center
                x -= targetWidth >> 1;
                y -= targetHeight;
                break;
                
        case 3: // bottom right
                x -= targetWidth;
                y -= targetHeight;
                break;
                
        case 4: // vertical center left
                y -= targetHeight >> 1;
                break;
                
        case 5: // center
                x -= targetWidth >> 1;
                y -= targetHeight >> 1;
                break;
                
        case 6: // vertical center right
                x -= targetWidth;
                y -= targetHeight >> 1;
                break;
                
        case 8: // top center
                x -= targetWidth >> 1;
                break;
                
        case 9: // top right
                x -= targetWidth;
                break;
        }
        
		paint.setAntiAlias(true);
		paint.setAlpha(alpha);
		
		
		// A null source rect takes the whole bitmap and scales it into the anchored target box.
		if( transform == 0 )
		{
			canvas.drawBitmap(bitmap, null, new Rect(x,y,x+targetWidth,y+targetHeight), paint);
        }
        		
		else
		{	
			// These are the scale factors from bitmap size to target size; a 20-pixel-wide bitmap
			// drawn at targetWidth 40 gives sw 2.
			float sw = ((float) targetWidth / bitmap.getWidth()) ;
			float sh = ((float) targetHeight / bitmap.getHeight()) ;
			Matrix matrix = new Matrix();
					
			switch (transform)
			{
			case 1: // Mirror en X
				// A negative scale flips the image around the origin, placing it at
				// -targetWidth..0. Translating by x + targetWidth moves it back to
				// x..x+targetWidth. With sw 2 and width 40, bitmap pixel 0 lands at x+40 and pixel
				// 20 at x.
				matrix.setScale(-sw, sh);
				matrix.postTranslate( x + targetWidth, y );	
				
				break;
			case 2: // Mirror en Y
				// Flips vertically. The negative scale puts the image at -targetHeight..0, and
				// translating by y + targetHeight moves it back to y..y+targetHeight.
				matrix.setScale(sw, -sh);
				matrix.postTranslate( x, y + targetHeight );		
				
				break;

			case 3: // Mirror en X Y
				// Flipping both axes equals a half turn. Both offsets move the image back into the
				// anchored box.
				matrix.setScale(-sw, -sh);
				matrix.postTranslate( x + targetWidth, y + targetHeight );				
				break;
			}
			
			// Placement here comes only from the matrix. The anchored x and y matter because they
			// were folded into the translation above.
			canvas.drawBitmap(bitmap, matrix, paint);
		}
        
        
        // Drops the canvas state saved above. Nothing is saved or restored when the early return
        // for a null canvas or bitmap is taken.
        canvas.restore();
}
	
}
