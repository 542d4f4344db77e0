/*
 * Checks TextRenderer's fitting, measuring and cutting of text, always with font 4 and the same
 * style flags so every width is comparable. Recorder stands in for the screen: it keeps the last
 * string actually drawn, so a test can see how a long text was shortened. The Before step reloads
 * StringCache from a freshly reset app ahead of every test.
 */
package net.ej3.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import net.ej3.apps.nightalarmclock.StringCache;
import net.ej3.apps.util.TextRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRendererTest {

    /** A canvas that keeps the last text drawn on it. */
    static class Recorder extends Canvas {
        /**
         * Null until the first draw. Each drawText call overwrites it, so an assert only sees the
         * most recent string.
         */
        String text;

        Recorder() {
            // A real bitmap backs the canvas, so under native graphics the forwarded drawText has
            // pixels to draw into.
            super(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String drawn, float x, float y, Paint paint) {
            text = drawn;
            super.drawText(drawn, x, y, paint);
        }
    }

    @Before
    public void setUp() throws Exception {
        StringCache.load(Fixture.reset());
    }

    private static int width(String text, int size) {
        // Uses the same font, flags and FILL style as the drawing calls, so a measured width
        // matches what was drawn.
        return TextRenderer.measureTextWidth(4, text, size, true, false, false, Paint.Style.FILL);
    }

    @Test
    public void fittedSizeIsTheLargestThatFitsTheWidth() {
        int size = TextRenderer.fitTextSize(4, "88:88", 200, 100);
        // Together with the next line this pins the size as the largest that fits: that size is at
        // most 200 wide and one more is wider. One line alone would accept any smaller size.
        assertTrue(TextRenderer.getTextBounds(4, "88:88", size, true, false, false, Paint.Style.FILL).width() <= 200);
        assertTrue(TextRenderer.getTextBounds(4, "88:88", size + 1, true, false, false, Paint.Style.FILL).width() > 200);
        assertTrue(width("88:88", 40) < width("88:88", 80));
    }

    @Test
    public void tooWideTextIsCutWithAnEllipsisAfterWordsElseADot() {
        Recorder canvas = new Recorder();
        // A sentence cut between words is expected to end in an ellipsis and still measure at most
        // 120 at size 20.
        TextRenderer.drawTextWithOptions(canvas, 4, "Wake up for the early train", 0, 50, 20, 1, 0xFFFFFFFF, 0, 255, true, false, false, Paint.Style.FILL, 120);
        assertTrue(canvas.text.endsWith("\u2026"));
        assertTrue(width(canvas.text, 20) <= 120);
        // A single word with no space to cut at is expected to end in a dot instead, and to keep
        // the start of the word.
        TextRenderer.drawTextWithOptions(canvas, 4, "Supercalifragilistic", 0, 50, 20, 1, 0xFFFFFFFF, 0, 255, true, false, false, Paint.Style.FILL, 80);
        assertTrue(canvas.text.endsWith(".") && canvas.text.startsWith("Super"));
        TextRenderer.drawTextWithOptions(canvas, 4, "Short", 0, 50, 20, 1, 0xFFFFFFFF, 0, 255, true, false, false, Paint.Style.FILL, 300);
        assertEquals("Short", canvas.text);
        // With a limit of 1 not even a cut text fits, and the test expects the text to be drawn
        // whole rather than shortened.
        TextRenderer.drawTextWithOptions(canvas, 4, "Wide", 0, 50, 20, 1, 0xFFFFFFFF, 0, 255, true, false, false, Paint.Style.FILL, 1);
        assertEquals("Wide", canvas.text);
    }

    @Test
    public void alignedTextIsCutTooAndReturnsTheFullTextBounds() {
        Recorder canvas = new Recorder();
        Rect full = new Rect(TextRenderer.getTextBounds(4, "Sunrise at the harbour", 20, true, false, false, Paint.Style.FILL));
        // Alignment 5 at x 200 with a limit of 100. The returned bounds are expected to be those
        // of the whole text even though a shorter string is drawn.
        Rect bounds = TextRenderer.drawTextAligned(canvas, 4, "Sunrise at the harbour", 200, 50, 20, 5, 0xFFFFFFFF, 0, 255, true, false, false, Paint.Style.FILL, 100);
        assertEquals(full.width(), bounds.width());
        assertTrue(canvas.text.startsWith("Sunrise") && canvas.text.length() < 15);
        assertTrue(canvas.text.endsWith(".") || canvas.text.endsWith("\u2026"));
    }
}
