/*
 * Draws a night-clock face into an ImageView and redraws it on a timer. A Handler re-posts a
 * Runnable that invalidates the view once per refreshInterval, aligned to the wall clock. Each
 * onDraw sets the shared static time, splits the height into a date row, a clock band and a bottom
 * area, and fills them with drawDateRow, drawClock and either drawTimeline or drawEvents. Every
 * helper reads its settings from static AppData fields, mostly flag arrays indexed by
 * AppData.mode, and draws through ShapeRenderer and TextRenderer. Helpers such as drawIcons and
 * drawTemperature return the width they used, so drawDateRow can pack cells from right to left.
 */
package net.ej3.apps.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;

import android.widget.ImageView;

import net.ej3.apps.alarm.Alarm;
import net.ej3.apps.alarm.CalendarEvent;
import net.ej3.apps.alarm.Counters;
import net.ej3.apps.alarm.Tallies;
import net.ej3.apps.util.Tools;
import net.ej3.apps.nightalarmclock.ActMain;
import net.ej3.apps.nightalarmclock.AppData;
import net.ej3.apps.nightalarmclock.BitmapCache;
import net.ej3.apps.nightalarmclock.StringCache;
import net.ej3.apps.util.ShapeRenderer;
import net.ej3.apps.util.TextRenderer;
import net.ej3.nightalarmclock.R;

public class ClockView extends ImageView {

    static public float smallScale = 1.7f;
    static public float largeScale = 1.8f;
    /**
     * Shared by every instance and read by all draw helpers. onDraw stamps it with setToNow before
     * calling them, so helpers called outside onDraw would see the previous frame's time.
     */
    private static Time time = new Time();
    // Offset where the clock digits start, right of the moon phase icon; set by drawClock().
    private int moonX = 0;

    // Redraw period in milliseconds. Each tick is aligned to a multiple of it on the wall clock.
    private long refreshInterval = 1000L;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so ticks and
     * invalidate run on that thread, normally the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
            // Delays to the next multiple of the interval rather than a flat interval, so drift
            // does not build up. With an interval of 1000 and the clock at ...250 ms, mod is 250
            // and the next tick comes 750 ms later, on the whole second. An interval of zero makes
            // the long modulo throw ArithmeticException.
            long mod = System.currentTimeMillis() % refreshInterval;
            handler.postDelayed(this, refreshInterval - mod);
        }
    };

    public void start() {
        // Removing first means repeated start calls leave one tick chain instead of several chains
        // each invalidating. The post runs the first tick on the next looper pass rather than
        // after a full interval.
        handler.removeCallbacks(tickRunnable);
        handler.post(tickRunnable);
    }

    /**
     * Changes the redraw period and restarts the tick.
     *
     * @param intervalMillis new refresh interval in milliseconds
     */
    public void setRefreshInterval(long intervalMillis) {
        // The pending callback was scheduled with the old interval, so it is dropped before the
        // field changes; the fresh post then realigns ticks to the new period at once.
        handler.removeCallbacks(tickRunnable);
        this.refreshInterval = intervalMillis;
        handler.post(tickRunnable);
    }

    /**
     * Only cancels the pending tick; each tick reschedules itself, so removing the queued one ends
     * the chain until start or setRefreshInterval posts it again.
     */
    public void stop() {
        handler.removeCallbacks(tickRunnable);
    }

    public ClockView(Context context) {
        super(context);
        // Every constructor starts the tick, so a view inflated from layout or built in code
        // begins redrawing without a separate start call.
        start();
    }

    public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        start();
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        start();
    }

    // Renders the top row: the date together with the enabled battery, signal,
    // weather, and status-icon cells. The number of active cells determines how the
    // row's horizontal space is divided.
    private void drawDateRow(Canvas canvas, int x, int y, int width, int height) {
        // Cell width is 15 % of the row and the gap between cells a tenth of that; for a width of
        // 1000 this gives padding 150 and margin 15.
        int padding = width * 15 / 100;
        int margin = padding / 10;

        // Counts the enabled right-hand cells for this mode; the count picks the layout branch
        // below.
        int counter = 0;
        if (AppData.batteryFlags[AppData.mode]) counter++;
        if (AppData.signalFlags[AppData.mode]) counter++;
        if (AppData.weatherFlags[AppData.mode]) counter++;
        if (AppData.iconsBarFlags[AppData.mode]) counter++;

        int titleSize = height * 9 / 10;

        if (AppData.dateFlags[AppData.mode]) {
            // show date maybe with weather
            if (counter == 0) {
                // With no cells the date alone is centered over the full row width.
                TextRenderer.drawTextAligned(canvas, 4, Tools.formatTimeWithPattern(time, "%A, %e %B %Y").toUpperCase(), x + (width>>1), y + (height>>1), titleSize, 5, AppData.color, 0, AppData.colorAlpha, true, false, false, Paint.Style.FILL, width);
            } else {
                // Exactly two of battery, signal and weather: the first one drawn goes to the
                // right edge, px then drops to 0 so the second sits at the left edge, and the date
                // stays centered between them.
                if ((counter == 2) && !AppData.iconsBarFlags[AppData.mode]) {
                    int px = width - padding;
                    if (AppData.batteryFlags[AppData.mode]) {
                        drawBattery(canvas, px, 0, padding, height);
                        px = 0;
                    }
                    if (AppData.signalFlags[AppData.mode]) {
                        drawSignal(canvas, px, 0, padding, height);
                        px = 0;
                    }
                    if (AppData.weatherFlags[AppData.mode]) {
                        drawTemperature(canvas, px, y, height, px==0?7:9);
                    }
                    TextRenderer.drawTextAligned(canvas, 4, Tools.formatTimeWithPattern(time, "%A, %e %B %Y").toUpperCase(), x + (width>>1), y + (height>>1), titleSize, 5, AppData.color, 0, AppData.colorAlpha, true, false, false, Paint.Style.FILL, width);
                } else {
                    // Cells are packed from the right edge leftward, each subtracting its width
                    // plus a margin from px; with all four cells the cell width shrinks to three
                    // quarters, e.g. 150 becomes 112.
                    if (counter == 4) padding = padding * 3 / 4;

                    int px;
                    if (AppData.batteryFlags[AppData.mode]) {
                        px = width - padding;
                        drawBattery(canvas, px, 0, padding, height);
                    } else {
                        px = width;
                    }
                    if (AppData.signalFlags[AppData.mode]) {
                        px -= padding + margin;
                        drawSignal(canvas, px, 0, padding, height);
                    }
                    if (AppData.weatherFlags[AppData.mode]) {
                        px -= margin;
                        px -= drawTemperature(canvas, px, y, height, 9);
                    }
                    if (AppData.iconsBarFlags[AppData.mode]) {
                        px -= margin;
                        px -= drawIcons(canvas, px, y, height, 9);
                    }
                    // Whatever is left of px after the cells, minus a margin on each side, is the
                    // space for the left-aligned date.
                    int maxWidth = px - (margin << 1);
                    // Measures the long date pattern first and falls back to the abbreviated
                    // pattern, also passing maxWidth, when the long form does not fit in the space
                    // left.
                    if (TextRenderer.measureTextWidth(4, Tools.formatTimeWithPattern(time, "%A, %e %B %Y").toUpperCase(), titleSize, true, false, false, Paint.Style.FILL) < maxWidth) {
                        TextRenderer.drawTextAligned(canvas, 4, Tools.formatTimeWithPattern(time, "%A, %e %B %Y").toUpperCase(), x + margin, y + (height>>1), titleSize, 4, AppData.color, 0, AppData.colorAlpha, true, false, false, Paint.Style.FILL, 0);
                    } else {
                        TextRenderer.drawTextAligned(canvas, 4, Tools.formatTimeWithPattern(time, "%a, %e %b'%y").toUpperCase(), x + margin, y + (height>>1), titleSize, 4, AppData.color, 0, AppData.colorAlpha, true, false, false, Paint.Style.FILL, maxWidth);
                    }
                }
            }
        } else {
            // no date
            int px;
            // Without a date and with up to two cells, the first enabled cell is drawn against the
            // right edge and px becomes 0, so each following cell is drawn from the left edge.
            if (counter < 3) {
                px = width;
                if (AppData.batteryFlags[AppData.mode]) {
                    drawBattery(canvas, px - padding, 0, padding, height);
                    px = 0;
                }

                if (AppData.signalFlags[AppData.mode]) {
                    drawSignal(canvas, px - (px==0?0:padding), 0, padding, height);
                    px = 0;
                }

                if (AppData.weatherFlags[AppData.mode]) {
                    drawTemperature(canvas, px - (px==0?0:padding), y, height, 7);
                    px = 0;
                }

                if (AppData.iconsBarFlags[AppData.mode]) {
                    drawIcons(canvas, px, y, height, px==0?7:9);
                }
            } else {
                // With three or more cells the battery sits at the right with the signal just left
                // of it, while the weather starts at 0 and the icon bar follows it at the
                // weather's returned width plus a margin.
                px = width;
                if (AppData.batteryFlags[AppData.mode]) {
                    px = width - padding;
                    drawBattery(canvas, px, 0, padding, height);
                }
                if (AppData.signalFlags[AppData.mode]) {
                    drawSignal(canvas, px - (padding + margin), 0, padding, height);
                }
                if (AppData.weatherFlags[AppData.mode]) {
                    px = drawTemperature(canvas, 0, y, height, 7) + margin;
                } else {
                    px = 0;
                }
                if (AppData.iconsBarFlags[AppData.mode]) {
                    drawIcons(canvas, px, y, height, 7);
                }
            }
        }
    }

    // Renders a single timeline entry: its connector lines and its title / time label.
    // The entry is an alarm, a calendar event or the index of a sun time; the type code
    // selects where the label is placed and how it is anchored, -1 draws nothing.
    private void drawAlarmEntry(Canvas canvas, Object entry, int type, int x, int y, int armLength, int rowHeight, int textSize) {
        if (type == -1) {return;}

        int viewWidth = getWidth();
        // An Integer outside 0 to 3 leaves title and subTitle empty, so only lines and an empty
        // label are drawn.
        String title = "";
        String subTitle = "";
        int alpha = AppData.colorAlpha;

        if (entry instanceof Alarm) {
            Alarm alarm = (Alarm) entry;
            title = alarm.message;
            // A position beyond the view width means the entry is listed at the right edge instead
            // of on the scale, so the label also carries the repeat days.
            subTitle = Tools.formatTime(alarm.alarmTime, (x > viewWidth)?"@%H:%M " + alarm.daysOfWeek.toDisplayString(AppData.appContext, true):"@%H:%M");
        } else if (entry instanceof CalendarEvent) {
            CalendarEvent calEvent = (CalendarEvent) entry;
            title = calEvent.getDisplayTitle();
            // The event label gets a time-code prefix only when the entry falls past the view
            // width, matching the alarm branch above.
            subTitle = (x > viewWidth)?Tools.formatTimeCode(calEvent.start.toMillis(false), 2)+" ":"";
            subTitle += Tools.formatTime(calEvent.start.toMillis(false), "@%H:%M");
        } else {
            // Integers are sun-time indices. Their labels read AppData.endTimes and startTimes,
            // while drawTimeline places them by AppData.alarmTimes.
            switch ((Integer) entry) {
                case 0: {
                    title = StringCache.sunNames[0];
                    subTitle = Tools.formatTime(AppData.endTimes[0].toMillis(false), "@%H:%M");
                    break;
                }
                case 1: {
                    title = StringCache.sunNames[1];
                    subTitle = Tools.formatTime(AppData.startTimes[0].toMillis(false), "@%H:%M");
                    break;
                }
                case 2: {
                    title = StringCache.sunNames[2];
                    subTitle = Tools.formatTime(AppData.startTimes[1].toMillis(false), "@%H:%M");
                    break;
                }
                case 3: {
                    title = StringCache.sunNames[3];
                    subTitle = Tools.formatTime(AppData.endTimes[1].toMillis(false), "@%H:%M");
                    break;
                }
            }
            // Sun entries are always drawn 60 alpha steps dimmer than alarms and events.
            alpha = AppData.colorAlpha - 60;
        }

        switch (type) {
            // Types come from drawTimeline as a base plus 2 for each off-screen entry. With both
            // on screen the earlier entry gets 0, which draws its arm to the left, and the later
            // one gets 1, which draws it to the right, so the two labels spread apart.
            case 0: {
                ShapeRenderer.strokeLineClipped(canvas, x, y, x, y + (rowHeight * 2)+2, 2, AppData.color, alpha, canvas.getClipBounds());
                ShapeRenderer.strokeLineClipped(canvas, x-armLength, y, x, y, 2, AppData.color, alpha, canvas.getClipBounds());

                x -= (textSize >> 2);
                TextRenderer.drawTextWithOptions(canvas, 4, title, x, y, textSize, 9, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                y += rowHeight - (textSize >> 3);
                TextRenderer.drawTextWithOptions(canvas, 4, subTitle, x, y, textSize, 9, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                break;
            }
            case 1: {
                ShapeRenderer.strokeLineClipped(canvas, x, y, x, y + (rowHeight * 2)+2, 2, AppData.color, alpha, canvas.getClipBounds());
                ShapeRenderer.strokeLineClipped(canvas, x + armLength, y, x, y, 2, AppData.color, alpha, canvas.getClipBounds());

                x += (textSize >> 2);
                TextRenderer.drawTextWithOptions(canvas, 4, title, x, y, textSize, 7, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                y += rowHeight - (textSize >> 3);
                TextRenderer.drawTextWithOptions(canvas, 4, subTitle, x, y, textSize, 7, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                break;
            }
            // Type 2 is the earlier entry on screen while the later one is off screen; it drops
            // one row and uses a single combined line, leaving the upper row free.
            case 2: {
                int lineY = y + rowHeight;
                ShapeRenderer.strokeLineClipped(canvas, x, lineY, x, y + (rowHeight * 2)+2, 2, AppData.color, alpha, canvas.getClipBounds());
                ShapeRenderer.strokeLineClipped(canvas, x-armLength, lineY, x, lineY, 2, AppData.color, alpha, canvas.getClipBounds());

                subTitle = title + " " + subTitle;
                TextRenderer.drawTextWithOptions(canvas, 4, subTitle, x - (textSize >> 2), lineY + (textSize >> 4), textSize, 9, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                break;
            }
            // Types 3 and 5 are the later entry when it lies past the view width (5 when both do).
            // No lines are drawn; the label goes near the right edge with a trailing arrow.
            case 3:
            case 5: {
                alpha = AppData.colorAlpha - 60;
                subTitle = title + " " + subTitle + " \u25ba";
                TextRenderer.drawTextWithOptions(canvas, 4, subTitle, viewWidth - rowHeight, y, textSize, 9, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                break;
            }
            // Type 4 is the earlier entry with both off screen, or the only entry off screen. It
            // uses the same right-edge label one row lower so it does not collide with type 5.
            case 4: {
                alpha = AppData.colorAlpha - 60;
                subTitle = title + " " + subTitle + " \u25ba";
                TextRenderer.drawTextWithOptions(canvas, 4, subTitle, viewWidth - rowHeight, y + rowHeight - (textSize >> 2), textSize, 9, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                break;
            }
            // Types 6 to 11 mirror 0 to 5 for entries drawn below the hour scale: the line runs
            // down from the scale and the arm sits at its foot, with the texts above it.
            case 6: {
                int lineY = y + (rowHeight * 2);
                ShapeRenderer.strokeLineClipped(canvas, x, y-2, x, lineY, 2, AppData.color, alpha, canvas.getClipBounds());
                ShapeRenderer.strokeLineClipped(canvas, x-armLength, lineY, x, lineY, 2, AppData.color, alpha, canvas.getClipBounds());

                x -= (textSize >> 2);
                TextRenderer.drawTextWithOptions(canvas, 4, subTitle, x, y + rowHeight + (textSize >> 2), textSize, 3, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                TextRenderer.drawTextWithOptions(canvas, 4, title, x, lineY, textSize, 3, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                break;
            }
            case 7: {
                int lineY = y + (rowHeight * 2);
                ShapeRenderer.strokeLineClipped(canvas, x, y-2, x, lineY, 2, AppData.color, alpha, canvas.getClipBounds());
                ShapeRenderer.strokeLineClipped(canvas, x+armLength, lineY, x, lineY, 2, AppData.color, alpha, canvas.getClipBounds());

                x += (textSize >> 2);
                TextRenderer.drawTextWithOptions(canvas, 4, subTitle, x, y + rowHeight + (textSize >> 2), textSize, 1, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                TextRenderer.drawTextWithOptions(canvas, 4, title, x, lineY, textSize, 1, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                break;
            }
            // Type 8 is the lower-row counterpart of type 2: the earlier entry is on screen and
            // the later one is off.
            case 8: {
                int lineY = y + rowHeight;
                ShapeRenderer.strokeLineClipped(canvas, x, y-2, x, lineY, 2, AppData.color, alpha, canvas.getClipBounds());
                ShapeRenderer.strokeLineClipped(canvas, x-armLength, lineY, x, lineY, 2, AppData.color, alpha, canvas.getClipBounds());

                subTitle = title + " " + subTitle;
                TextRenderer.drawTextWithOptions(canvas, 4, subTitle, x - (textSize >> 2), lineY + (textSize >> 4), textSize, 3, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                break;
            }
            // Types 9 and 11 are the lower-row off-screen labels for the later entry, placed two
            // rows down.
            case 9:
            case 11: {
                alpha = AppData.colorAlpha - 60;
                subTitle = title + " " + subTitle + " \u25ba";
                TextRenderer.drawTextWithOptions(canvas, 4, subTitle, viewWidth - rowHeight, y + (rowHeight * 2), textSize, 3, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                break;
            }
            // Type 10 is the lower-row off-screen label for the earlier entry, or for a single
            // off-screen entry, kept one row above types 9 and 11.
            case 10: {
                alpha = AppData.colorAlpha - 60;
                subTitle = title + " " + subTitle + " \u25ba";
                TextRenderer.drawTextWithOptions(canvas, 4, subTitle, viewWidth - rowHeight, y + rowHeight + (textSize >> 2), textSize, 3, AppData.color, 0, alpha, true, false, false, Paint.Style.FILL, 0);
                break;
            }
        }
    }

    // Draws a status icon cell, from right to left, for each condition currently true
    // and returns the width the row needs.
    private int drawIcons(Canvas canvas, int x, int y, int size, int anchor) {
        // Each visible icon takes size plus half the gap; for size 40 the gap is 8 and a cell
        // takes 44, so three active conditions give len 132.
        int gap = 2*size/10;
        boolean lowBattery = false, chargingBattery = false, bluetooth = false, wifi = false, gps = false, airplane = false, nextAlarm = false, silent = false, vibrate = false;
        // The first pass only decides which icons show and totals len, so the start x can be
        // adjusted before anything is drawn. A battery percentage below 20 counts as low.
        int len = 0;

        // show alerts
        if (AppData.batteryPercent < 20) {len +=size+(gap>>1);lowBattery = true;}
        if (AppData.charging) { len += size + (gap >> 1); chargingBattery = true; }
        if (Tools.isBluetoothOn(getContext())) { len += size + (gap >> 1); bluetooth = true; }
        if (Tools.isWifiOn(getContext())) { len += size + (gap >> 1); wifi = true; }
        if (Tools.isGpsEnabled(getContext())) { len += size + (gap >> 1); gps = true; }
        if (Tools.isAirplaneModeOn(getContext())) { len += size + (gap >> 1); airplane = true; }
        if ((AppData.nextAlarm != null) && AppData.nextAlarm.valid) { len += size + (gap >> 1); nextAlarm = true; }
        if (Tools.isSilentOrLowVolume(getContext())) { len += size + (gap >> 1); silent = true; }
        if (Tools.isVibrateMode(getContext())) { len += size + (gap >> 1); vibrate = true; }
        if (Counters.count > 0) {len += size + (gap >> 1);}
        if (Tallies.count > 0) {len += size + (gap >> 1);}

        // here we are, first reposition
        switch (anchor) {
            // Anchors 8, 5 and 2 move x by half the total and anchors 7, 1 and 4 by all of it; any
            // other anchor leaves x as given. The icons are then drawn leftward from that x.
            case 8:
            case 5:
            case 2: {
                x += (len >> 1);
                break;
            }
            case 7:
            case 1:
            case 4: {
                x += len;
                break;
            }
        }

        // Icons are drawn right to left in this fixed order, each step moving x left by one cell;
        // vibrate is last, so it has no step after it.
        if (lowBattery) {
            ShapeRenderer.fillRoundRect(canvas, x, y, size, size, gap, gap, 9, AppData.color, AppData.colorAlpha);

            ShapeRenderer.drawBitmap(canvas, BitmapCache.powerIcon, x - (size>>1), y + (size>>1), size-gap, size-gap, 5);
            x -= size + (gap >> 1);
        }

        if (chargingBattery) {
            ShapeRenderer.fillRoundRect(canvas, x, y, size, size, gap, gap, 9, AppData.color, AppData.colorAlpha);

            ShapeRenderer.drawBitmap(canvas, BitmapCache.chargingIcon, x - (size>>1), y + (size>>1), size-gap, size-gap, 5);
            x -= size + (gap >> 1);
        }

        if (bluetooth) {
            ShapeRenderer.fillRoundRect(canvas, x, y, size, size, gap, gap, 9, AppData.color, AppData.colorAlpha);
            ShapeRenderer.drawBitmap(canvas, BitmapCache.bluetoothIcon, x - (size>>1), y + (size>>1), size-gap, size-gap, 5);
            x -= size + (gap >> 1);
        }

        if (wifi) {
            ShapeRenderer.fillRoundRect(canvas, x, y, size, size, gap, gap, 9, AppData.color, AppData.colorAlpha);
            ShapeRenderer.drawBitmap(canvas, BitmapCache.wifiIcon, x - (size>>1), y + (size>>1), size-gap, size-gap, 5);
            x -= size + (gap >> 1);
        }
        if (gps) {
            ShapeRenderer.fillRoundRect(canvas, x, y, size, size, gap, gap, 9, AppData.color, AppData.colorAlpha);
            ShapeRenderer.drawBitmap(canvas, BitmapCache.gpsIcon, x - (size>>1), y + (size>>1), size-gap, size-gap, 5);
            x -= size + (gap >> 1);
        }
        if (airplane) {
            ShapeRenderer.fillRoundRect(canvas, x, y, size, size, gap, gap, 9, AppData.color, AppData.colorAlpha);
            ShapeRenderer.drawBitmap(canvas, BitmapCache.airplaneIcon, x - (size>>1), y + (size>>1), size-gap, size-gap, 5);
            x -= size + (gap >> 1);
        }
        if (nextAlarm) {
            ShapeRenderer.fillRoundRect(canvas, x, y, size, size, gap, gap, 9, AppData.color, AppData.colorAlpha);
            ShapeRenderer.drawBitmap(canvas, BitmapCache.smallAlarmIcon, x - (size>>1), y + (size>>1), size-gap, size-gap, 5);
            x -= size + (gap >> 1);
        }
        if (silent) {

            ShapeRenderer.fillRoundRect(canvas, x, y, size, size, gap, gap, 9, AppData.color, AppData.colorAlpha);
            ShapeRenderer.drawBitmap(canvas, BitmapCache.silentIcon, x - (size>>1), y + (size>>1), size-gap, size-gap, 5);
            x -= size + (gap >> 1);
        }
        if (vibrate) {
            ShapeRenderer.fillRoundRect(canvas, x, y, size, size, gap, gap, 9, AppData.color, AppData.colorAlpha);
            ShapeRenderer.drawBitmap(canvas, BitmapCache.vibrateIcon, x - (size>>1), y + (size>>1), size-gap, size-gap, 5);
        }
        // Returning the reserved width lets drawDateRow subtract it from its running x and place
        // the next cell beside this bar.
        return len;
    }

    private void drawBattery(Canvas canvas, int x, int y, int width, int height) {
        // Skips drawing when no canvas is given.
        if (canvas == null) return;
        // Height 40 gives corners 4, inset 2, radius 8 and a 6 px cap.
        int corners = height / 10;
        int inset = height / 20;
        int innerRadius = 2 * corners;
        int capWidth = 3*corners >> 1;
        int bodyWidth = width - capWidth;

        // Shows the raw AppData.batteryPercent value with a percent sign, unclamped.
        String label = AppData.batteryPercent + "%";
        int textSize = height * 7 / 10;

        ShapeRenderer.fillRoundRect(canvas, x + width, y, bodyWidth, height, innerRadius, innerRadius, 9, AppData.color, AppData.colorAlpha - 60);
        // Level is a percentage of the inner width. With a body of 100 and level 50,
        // (100 - 4) * 50 / 100 = 48 px, truncated.
        int fillWidth = (bodyWidth - (inset << 1)) * AppData.batteryPercent / 100;
        ShapeRenderer.fillRect(canvas, x + width - inset, y + inset, fillWidth, height - (inset << 1), 9, AppData.color, AppData.colorAlpha);

        ShapeRenderer.strokeRoundRect(canvas, x + width, y, bodyWidth, height, innerRadius, innerRadius, corners, 9, AppData.color, AppData.colorAlpha);
        ShapeRenderer.fillRoundRect(canvas, x + width - bodyWidth + inset, y + (height >> 1), capWidth + inset, height / 3, inset, inset, 6, AppData.color, AppData.colorAlpha);

        TextRenderer.drawTextAligned(canvas, 4, label, x + capWidth + (bodyWidth >> 1), y + (height >> 1), textSize, 5, 0, 0, 255, true, false, false, Paint.Style.FILL, 0);
    }

    private void drawSignal(Canvas canvas, int x, int y, int width, int height) {
        int radius = height >> 1;
        int textSize = height * 7 / 10;
        // A score of -1 is shown as "???" and then treated as 0, so the bar stays empty rather
        // than using a negative width.
        int signalLevel = Tools.getSignalScore(AppData.signalStrength);
        String label = (signalLevel == -1) ? "???" : signalLevel + "%";
        if (signalLevel == -1) signalLevel = 0;
        // The bright bar is the score's share of the cell width; width 150 at 60 % gives 90 px.
        int fillWidth = width * signalLevel / 100;
        ShapeRenderer.fillRoundRect(canvas, x, y, width, height, radius, radius, 7, AppData.color, AppData.colorAlpha-60);
        ShapeRenderer.fillRoundRect(canvas, x + (width>>1), y, fillWidth, height, radius, radius, 8, AppData.color, AppData.colorAlpha);
        TextRenderer.drawTextAligned(canvas, 4, label, x + (width>>1), y + (height >> 1), textSize, 5, 0, 0, 255, true, false, false, Paint.Style.FILL, 0);
    }

    private int drawTemperature(Canvas canvas, int x, int y, int size, int anchor) {
        // A filled weather cell takes two squares plus one and a half gaps; size 40 gives gap 8
        // and length 40 + 40 + 8 + 4 = 92.
        int gap = 2*size/10;
        int length = 0;

        // Without weather data length stays 0, nothing is drawn, and the caller's x moves by its
        // margin only.
        if ((AppData.weather != null) && AppData.weather.filled) {
            length += size + size + gap + (gap >> 1);
        }

        switch (anchor) {
            // Same anchor shift as drawIcons, so callers can anchor either cell the same way.
            case 8:
            case 5:
            case 2: {
                x += (length >> 1);
                break;
            }
            case 7:
            case 1:
            case 4: {
                x += length;
                break;
            }
        }
        if ((AppData.weather != null) && AppData.weather.filled) {
            ShapeRenderer.fillRoundRect(canvas, x, y, size + size + gap, size, gap, gap, 9, AppData.color, AppData.colorAlpha);
            if (AppData.weather.iconBitmap != null) {
                ShapeRenderer.drawBitmap(canvas, AppData.weather.iconBitmap, x - (size >> 1), y + (size >> 1), size - (gap >> 1), size - (gap >> 1), 5);
            }
            // AppData.temperatureUnit 0 selects the Celsius value; any other value selects
            // Fahrenheit.
            String label = ((AppData.temperatureUnit == 0)?AppData.weather.tempC:AppData.weather.tempF) + "°";
            TextRenderer.drawTextAligned(canvas, 4, label, x - size - (size >> 1), y + (size >> 1), size - gap, 5, 0, 0, 255, true, false, false, Paint.Style.FILL, 0);
        }
        // The width is returned for drawDateRow to pack the next cell left of this one.
        return length;
    }

    private void drawClock(Canvas canvas, int x, int y, int width, int height) {
        // widest text to fit: optional moon cell, digits and the suffix
        String timeText = AppData.moonFlags[AppData.mode] ? "888:88:8" : "88:88:8";

        // The digit size comes from fitting the template, not the real time, so the size does not
        // change as digits change; the suffix is half that size.
        int lineSize = TextRenderer.fitTextSize(AppData.fontSize, timeText, width, height);
        int smallSize = lineSize >> 1;
        timeText = Tools.formatTimeWithPattern(time, AppData.hour24Flags[AppData.mode] ? "%H:%M" : "%l:%M");
        // The suffix slot holds seconds when they are enabled, otherwise "H" in 24-hour mode or
        // the am/pm marker; dots are removed and the result uppercased.
        String subTitle = Tools.formatTimeWithPattern(time, AppData.secondsFlags[AppData.mode] ? " .%S" : AppData.hour24Flags[AppData.mode] ? " H " : " %P").replace(".", "").toUpperCase();

        Rect bounds = TextRenderer.getTextBounds(AppData.fontSize, timeText, lineSize, true, false, false, Paint.Style.FILL);
        Rect subTitleBounds = TextRenderer.getTextBounds(AppData.fontSize, subTitle, smallSize, true, false, false, Paint.Style.FILL);

        int timeWidth = TextRenderer.measureTextWidth(AppData.fontSize, timeText, lineSize, true, false, false, Paint.Style.FILL);
        int subTitleWidth = TextRenderer.measureTextWidth(AppData.fontSize, subTitle, smallSize, true, false, false, Paint.Style.FILL);
        int moonDelta = (AppData.moonFlags[AppData.mode] ? TextRenderer.measureTextWidth(AppData.fontSize, "8", lineSize, true, false, false, Paint.Style.FILL) : 0);

        // shift of the digits' right edge from the center, so that moon, digits and suffix are centered together
        int shift = (timeWidth + moonDelta) - ((timeWidth + subTitleWidth + moonDelta) >> 1);
        // Half the height difference between digits and suffix, added to centerY when the smaller
        // suffix is drawn beside the digits.
        int rise = (bounds.height() - subTitleBounds.height()) >> 1;
        // The blank width is split equally to both sides. For width 1000, moon 80, digits 600 and
        // suffix 120, margin is 100, moonX is 180 and shift is 680 - 400 = 280, so cx = 780, the
        // right end of the digits (100 + 80 + 600).
        int margin = (width - moonDelta - timeWidth - subTitleWidth) >> 1;
        moonX = margin + moonDelta;
        int centerY = y + (height >> 1);
        if (AppData.moonFlags[AppData.mode]) {
            // Each phase bitmap is decoded once and kept in BitmapCache.frames, so later frames
            // reuse it; AppData.moonPhase must index both that array and the moon_phases resource
            // array.
            if (BitmapCache.frames[AppData.moonPhase] == null) {
                TypedArray moonImages = AppData.appContext.getResources().obtainTypedArray(R.array.moon_phases);
                BitmapCache.frames[AppData.moonPhase] = BitmapFactory.decodeResource(AppData.appContext.getResources(), moonImages.getResourceId(AppData.moonPhase, 0));
                // A TypedArray must be recycled after use; the resource id has already been read.
                moonImages.recycle();
            }
            int radius = moonDelta >> 1;
            ShapeRenderer.drawBitmapAnchored(canvas, BitmapCache.frames[AppData.moonPhase], moonX - radius, centerY, radius << 1, radius << 1, 5, AppData.colorAlpha, 0);
            // A translucent disc in the clock color is laid over the moon image at about half the
            // dimmed alpha.
            ShapeRenderer.fillCircle(canvas, moonX - radius, centerY, radius, AppData.color, (AppData.colorAlpha - 60) >> 1);
        }
        // cx is the right edge of the digits: the digits are drawn ending there and the suffix
        // starts there.
        float cx = x + (width >> 1) + shift;
        TextRenderer.drawTextAligned(canvas, AppData.fontSize, timeText, cx, centerY, lineSize, 6, AppData.color, 0, AppData.colorAlpha, true, false, false, Paint.Style.FILL, 0);

        // Mode 2 always shows only "H" or the am/pm marker beside the digits and skips the corner
        // lines below, even when seconds are enabled.
        if (AppData.mode == 2) {
            subTitle = AppData.hour24Flags[AppData.mode]?" H":Tools.formatTimeWithPattern(time, " %P").replace(".", "").toUpperCase();
            TextRenderer.drawTextAligned(canvas, AppData.fontSize, subTitle, cx, centerY + rise, smallSize, 4, AppData.color, 0, AppData.colorAlpha, true, false, false, Paint.Style.FILL, 0);
        } else {
            TextRenderer.drawTextAligned(canvas, AppData.fontSize, subTitle, cx, centerY + rise, smallSize, 4, AppData.color, 0, AppData.colorAlpha, true, false, false, Paint.Style.FILL, 0);

            // The offset from UTC is written in small type at the right, with a sun mark appended
            // while daylight saving time is in effect.
            if (AppData.timeZoneFlags[AppData.mode]) {
                String tz = Tools.getTimeZoneOffset(time.timezone, "UTC");
                TextRenderer.drawTextAligned(canvas, 4, tz+((time.isDst > 0)?"☼":""), x + width - margin, y + ((height - bounds.height()) >> 1), lineSize / 8, 9, AppData.color, 0, AppData.colorAlpha, true, false, false, Paint.Style.FILL, 0);
            }
            if (AppData.secondsFlags[AppData.mode]) {
                // When seconds take the suffix slot, the am/pm marker, or "24H", moves to a small
                // line under the time-zone line so it stays visible.
                timeText = AppData.hour24Flags[AppData.mode] ? "24H" : Tools.formatTimeWithPattern(time, "%P").replace(".", "").toUpperCase();
                TextRenderer.drawTextAligned(canvas, 4, timeText, x + width - margin, y + ((height - bounds.height()) >> 1) + (lineSize / 7), lineSize / 7, 9, AppData.color, 0, AppData.colorAlpha, true, false, false, Paint.Style.FILL, 0);
            }
        }
    }

    // Bottom area as text lines: next alarm, next calendar event and the sun times.
    private void drawEvents(Canvas canvas, int x, int y, int width, int height) {
        if (canvas == null) return;

        // Counts the lines that take part in splitting the height, reading the flags at index 2
        // the same way onDraw does; with none the method draws nothing.
        int lines = 0;
        if (AppData.nextAlarmFlags[2]) lines++;
        if (AppData.nextEventFlags[2] && (AppData.nextEvent != null)) lines++;
        if (AppData.sunFlags[2]) lines++;
        if (lines == 0) return;

        // Each line's band is height / lines and the text takes 80 % of it; height 300 with three
        // lines gives bands of 100 and size 80.
        int titleSize = height / lines;
        titleSize = Math.round(0.8F*titleSize);
        x = x + (width >> 1);
        y = y + ((height / lines) >> 1);

        if (AppData.nextAlarmFlags[AppData.mode]) {
            if ( (AppData.nextAlarm != null) && (AppData.nextAlarm.valid)) {
                String caption = AppData.nextAlarm.message;
                int len = TextRenderer.measureTextWidth(4, caption, titleSize, true, false, false, Paint.Style.FILL);
                String subTitle = Tools.formatTime(AppData.nextAlarm.alarmTime, "@%H:%M " + AppData.nextAlarm.daysOfWeek.toDisplayString(AppData.appContext, true));
                int subTitleWidth = TextRenderer.measureTextWidth(4, subTitle, titleSize, true, false, false, Paint.Style.FILL);

                // When caption and time together exceed the width, the caption's target is reduced
                // to width minus the time's width; e.g. width 600, caption 400 and time 300 leave
                // a target of 300.
                if ((len+subTitleWidth > width)) {
                    len -= (len + subTitleWidth - width);
                    for (int i = caption.length()-1; i > 0 ; i--) {
                        caption = caption.substring(0, i);
                        if (TextRenderer.measureTextWidth(4, caption, titleSize, true, false, false, Paint.Style.FILL) < len) {
                            if (caption.contains(" ")) {
                                // The caption is cut one character at a time until it fits; a
                                // caption with a space loses two more characters and ends in an
                                // ellipsis, one without spaces gets a period.
                                caption = caption.substring(0, caption.length() - 2).concat("\u2026");
                            } else {
                                caption = caption.concat(".");
                            }
                            break;
                        }
                    }
                }

                caption = caption + " " + subTitle;
                // Events within 24 hours get full alpha, and later ones are dimmed.
                TextRenderer.drawTextAligned(canvas, 4, caption, x, y, titleSize, 5, AppData.color, 0, ((AppData.nextAlarm.alarmTime - time.toMillis(false)) < DateUtils.DAY_IN_MILLIS) ? AppData.colorAlpha : (AppData.colorAlpha - 60), true, false, false, Paint.Style.FILL, 0);
            } else {
                TextRenderer.drawTextAligned(canvas, 4, StringCache.allAlarmsDisabledText, x, y, titleSize, 5, AppData.color, 0, AppData.colorAlpha - 60, true, false, false, Paint.Style.FILL, width);
            }
            // Moves down one band so the next line centers in its own slot.
            y += (height / (lines));
        }

        if (AppData.nextEventFlags[AppData.mode] && (AppData.nextEvent != null)) {
            String caption = AppData.nextEvent.getDisplayTitle();
            int len = TextRenderer.measureTextWidth(4, caption, titleSize, true, false, false, Paint.Style.FILL);
            // Events starting today show the cached today text and the time; other days use the
            // time-code form with style 3.
            String subTitle = DateUtils.isToday(AppData.nextEvent.start.toMillis(false)) ? "@" + StringCache.todayText + " " + Tools.formatTime(AppData.nextEvent.start.toMillis(false), " %H:%M") : "@" + Tools.formatTimeCode(AppData.nextEvent.start.toMillis(false), 3);
            int subTitleWidth = TextRenderer.measureTextWidth(4, subTitle, titleSize, true, false, false, Paint.Style.FILL);

            if ((len+subTitleWidth > width)) {
                len -= (len + subTitleWidth - width);
                for (int i = caption.length()-1; i > 0 ; i--) {
                    caption = caption.substring(0, i);
                    if (TextRenderer.measureTextWidth(4, caption, titleSize, true, false, false, Paint.Style.FILL) < len) {
                        if (caption.contains(" ")) {
                            caption = caption.substring(0, caption.length() - 2).concat("\u2026");
                        } else {
                            caption = caption.concat(".");
                        }
                        break;
                    }
                }
            }

            caption = caption + " " + subTitle;
            // Same 24-hour dimming rule as the alarm line, measured from the event's start.
            TextRenderer.drawTextAligned(canvas, 4, caption, x, y, titleSize, 5, AppData.color, 0, ((AppData.nextEvent.start.toMillis(false) - time.toMillis(false)) < DateUtils.DAY_IN_MILLIS) ? AppData.colorAlpha : (AppData.colorAlpha - 60), true, false, false, Paint.Style.FILL, 0);
            y += (height / (lines));
        }
        if (AppData.sunFlags[AppData.mode] && AppData.alarmTimes[3] != null) {
            String caption;
            // Once the current time passes alarmTimes[1], the second pair of sun times is shown
            // instead of the first.
            if (time.toMillis(false) > AppData.alarmTimes[1].toMillis(true)) {
                caption = StringCache.sunNames[2] + Tools.formatTime(AppData.alarmTimes[2].toMillis(false), "@%H:%M    ");
                caption += StringCache.sunNames[3] + Tools.formatTime(AppData.alarmTimes[3].toMillis(false), "@%H:%M");
            } else {
                caption = StringCache.sunNames[0] + Tools.formatTime(AppData.alarmTimes[0].toMillis(false), "@%H:%M    ");
                caption = caption + StringCache.sunNames[1] + Tools.formatTime(AppData.alarmTimes[1].toMillis(false), "@%H:%M");
            }

            // Taking the minimum only ever shrinks the sun line to fit the width, never enlarging
            // it past the other lines.
            titleSize = Math.min(titleSize, TextRenderer.fitTextSize(4, caption, width, (height / (lines))));
            TextRenderer.drawTextAligned(canvas, 4, caption, x, y, titleSize, 5, AppData.color, 0, AppData.colorAlpha-60, true, false, false, Paint.Style.FILL, width);
        }
    }

    private void drawTimeline(Canvas canvas, int x, int y, int width, int height) {
        if (canvas == null) {
            return;
        }
        int viewWidth = getWidth();
        // The scale shows 13 hour cells across the width, so size is pixels per hour; width 1040
        // gives 80.
        int size = width / 13;
        int rowHeight = height / 5;
        int titleSize = 4 * rowHeight / 5;
        // Rounds the label size down to an even number, e.g. 4 * 50 / 5 = 40 stays, 41 becomes 40.
        titleSize -= (titleSize % 2);
        // The current time sits two hours in from the left, so two past hours stay visible.
        int bias = size << 1;
        int h = time.hour;
        int m = time.minute;
        // Shifts the hour cells left by the elapsed part of the hour; at minute 30 with size 80,
        // delta is -40, half a cell.
        int delta = -((m * size) / 60);
        boolean alarmActive = AppData.nextAlarmFlags[AppData.mode] && (AppData.nextAlarm != null) && AppData.nextAlarm.valid;
        boolean eventActive = AppData.nextEventFlags[AppData.mode] && (AppData.nextEvent != null);
        boolean sunActive = AppData.sunFlags[AppData.mode] && (AppData.alarmTimes[3] != null);

        if (sunActive && (alarmActive || eventActive)) {
            int timePoint;
            int alarmCoordinates = 0;
            int eventCoordinates = 0;
            int alarmStyle = -1;
            int eventStyle = -1;

            if (alarmActive && eventActive) {
                long lDelta = (AppData.nextAlarm.alarmTime - time.toMillis(false));

                // Milliseconds ahead become pixels at size per hour. The long division truncates
                // before Math.round, e.g. 90 minutes at size 80 gives 120 px.
                alarmCoordinates = Math.round((lDelta * size) / (60 * DateUtils.MINUTE_IN_MILLIS));

                lDelta = (AppData.nextEvent.start.toMillis(false) - time.toMillis(false));
                eventCoordinates = Math.round((lDelta * size) / (60 * DateUtils.MINUTE_IN_MILLIS));

                // The earlier entry gets 0 and the later 1, plus 2 for each entry past the view
                // width; an alarm at 120 px and an event at 2000 px in a 1000 px view give 2 and
                // 3.
                alarmStyle = ((alarmCoordinates > eventCoordinates) ? 1 : 0) + ((eventCoordinates > viewWidth) ? 2 : 0) + ((alarmCoordinates > viewWidth) ? 2 : 0);
                eventStyle = ((alarmCoordinates > eventCoordinates) ? 0 : 1) + ((eventCoordinates > viewWidth) ? 2 : 0) + ((alarmCoordinates > viewWidth) ? 2 : 0);
            } else if (alarmActive) {
                long lDelta = (AppData.nextAlarm.alarmTime - time.toMillis(false));
                alarmCoordinates = Math.round((lDelta * size) / (60 * DateUtils.MINUTE_IN_MILLIS));
                alarmStyle = (alarmCoordinates > viewWidth) ? 4 : 0;
            } else if (eventActive) {
                long lDelta = (AppData.nextEvent.start.toMillis(false) - time.toMillis(false));
                eventCoordinates = Math.round((lDelta * size) / (60 * DateUtils.MINUTE_IN_MILLIS));
                eventStyle = (eventCoordinates > viewWidth) ? 4 : 0;
            }

            // Inactive entries get type -1, so drawAlarmEntry returns without touching the
            // possibly null entry.
            drawAlarmEntry(canvas, AppData.nextAlarm, alarmActive ? alarmStyle : -1, x + bias + alarmCoordinates, y, size, rowHeight, titleSize + 1);
            drawAlarmEntry(canvas, AppData.nextEvent, eventActive ? eventStyle : -1, x + bias + eventCoordinates, y, size, rowHeight, titleSize + 1);

            // With alarms or events shown, the sun entries take the rows below the hour scale,
            // which itself sits two rows down.
            timePoint = Math.round(((AppData.alarmTimes[0].toMillis(false) - time.toMillis(false)) * size) / (60 * DateUtils.MINUTE_IN_MILLIS));
            drawAlarmEntry(canvas, 0, 6, x + bias + timePoint, y + rowHeight * 3, size, rowHeight, titleSize + 1);

            timePoint = Math.round(((AppData.alarmTimes[1].toMillis(false) - time.toMillis(false)) * size) / (60 * DateUtils.MINUTE_IN_MILLIS));
            drawAlarmEntry(canvas, 1, 7, x + bias + timePoint, y + rowHeight * 3, size, rowHeight, titleSize + 1);

            timePoint = Math.round(((AppData.alarmTimes[2].toMillis(false) - time.toMillis(false)) * size) / (60 * DateUtils.MINUTE_IN_MILLIS));
            drawAlarmEntry(canvas, 2, 6, x + 2 * size + timePoint, y + rowHeight * 3, size, rowHeight, titleSize + 1);

            timePoint = Math.round(((AppData.alarmTimes[3].toMillis(false) - time.toMillis(false)) * size) / (60 * DateUtils.MINUTE_IN_MILLIS));
            drawAlarmEntry(canvas, 3, 7, x + bias + timePoint, y + rowHeight * 3, size, rowHeight, titleSize + 1);
        } else if (sunActive) {
            // With only sun times, the entries start one row below the hour scale, which sits in
            // the top row.
            int timePoint = Math.round(((AppData.alarmTimes[0].toMillis(false) - time.toMillis(false)) * size) / (60 * DateUtils.MINUTE_IN_MILLIS));
            drawAlarmEntry(canvas, 0, 6, x + bias + timePoint, y + rowHeight, size, rowHeight, titleSize + 1);

            timePoint = Math.round(((AppData.alarmTimes[1].toMillis(false) - time.toMillis(false)) * size) / (60 * DateUtils.MINUTE_IN_MILLIS));
            drawAlarmEntry(canvas, 1, 7, x + bias + timePoint, y + rowHeight, size, rowHeight, titleSize + 1);

            timePoint = Math.round(((AppData.alarmTimes[2].toMillis(false) - time.toMillis(false)) * size) / (60 * DateUtils.MINUTE_IN_MILLIS));
            drawAlarmEntry(canvas, 2, 6, x + 2 * size + timePoint, y + rowHeight, size, rowHeight, titleSize + 1);

            timePoint = Math.round(((AppData.alarmTimes[3].toMillis(false) - time.toMillis(false)) * size) / (60 * DateUtils.MINUTE_IN_MILLIS));
            drawAlarmEntry(canvas, 3, 7, x + bias + timePoint, y + rowHeight, size, rowHeight, titleSize + 1);
        } else {
            if (alarmActive && eventActive) {
                long lDelta = (AppData.nextAlarm.alarmTime - time.toMillis(false));
                int alarmCoordinates = Math.round((lDelta * size) / (60 * DateUtils.MINUTE_IN_MILLIS));

                lDelta = (AppData.nextEvent.start.toMillis(false) - time.toMillis(false));
                int eventCoordinates = Math.round((lDelta * size) / (60 * DateUtils.MINUTE_IN_MILLIS));

                // Entries under a top-row scale use the 6-to-11 types, built with the same
                // ordering and off-screen rule as types 0 to 5.
                int alarmStyle = ((alarmCoordinates > eventCoordinates) ? 7 : 6) + ((alarmCoordinates > viewWidth) ? 2 : 0) + ((eventCoordinates > viewWidth) ? 2 : 0);
                int eventStyle = ((alarmCoordinates > eventCoordinates) ? 6 : 7) + ((alarmCoordinates > viewWidth) ? 2 : 0) + ((eventCoordinates > viewWidth) ? 2 : 0);

                drawAlarmEntry(canvas, AppData.nextAlarm, alarmActive ? alarmStyle : -1, x + bias + alarmCoordinates, y + rowHeight, size, rowHeight, titleSize + 1);
                drawAlarmEntry(canvas, AppData.nextEvent, eventActive ? eventStyle : -1, x + bias + eventCoordinates, y + rowHeight, size, rowHeight, titleSize + 1);
            } else if (alarmActive) {
                long lDelta = (AppData.nextAlarm.alarmTime - time.toMillis(false));
                int alarmCoordinates = Math.round((lDelta * size) / (60 * DateUtils.MINUTE_IN_MILLIS));
                int alarmStyle = 6 + ((alarmCoordinates > viewWidth) ? 4 : 0);

                drawAlarmEntry(canvas, AppData.nextAlarm, alarmActive ? alarmStyle : -1, x + bias + alarmCoordinates, y + rowHeight, size, rowHeight, titleSize + 1);
            } else if (eventActive) {
                long lDelta = (AppData.nextEvent.start.toMillis(false) - time.toMillis(false));
                int eventCoordinates = Math.round((lDelta * size) / (60 * DateUtils.MINUTE_IN_MILLIS));
                int eventStyle = 6 + ((eventCoordinates > viewWidth) ? 4 : 0);
                drawAlarmEntry(canvas, AppData.nextEvent, eventActive ? eventStyle : -1, x + bias + eventCoordinates, y + rowHeight, size, rowHeight, titleSize + 1);
            }
        }

        // hour scale
        int lineX = x + bias;
        if (sunActive && (alarmActive || eventActive)) {
            ShapeRenderer.strokeLine(canvas, lineX, y, lineX, y + height, 2, AppData.color, AppData.colorAlpha - 60);
            // Draws 14 cells from two hours back to eleven ahead, plus a vertical line at lineX
            // marking the current time.
            for (int i = -2; i < 12; i++) {
                int cellX = lineX + delta + i * size;
                int cellY = y + (rowHeight << 1);
                ShapeRenderer.strokeRectAntialiased(canvas, cellX, cellY, size - 2, rowHeight, 2, 7, AppData.color, AppData.colorAlpha - 60);
                // Adding 24 before the modulo keeps negative offsets in range: at hour 1 the cell
                // two to the left is labelled 23.
                TextRenderer.drawTextAligned(canvas, 4, "" + (h + 24 + i) % 24, cellX + (size >> 1), cellY + (rowHeight >> 1), titleSize, 5, AppData.color, 0, AppData.colorAlpha - 60, true, false, false, Paint.Style.FILL, 0);
            }
        } else {
            ShapeRenderer.strokeLine(canvas, lineX, y, lineX, y + rowHeight * 3, 2, AppData.color, AppData.colorAlpha - 60);
            for (int i = -2; i < 12; i++) {
                int cellX = lineX + delta + i * size;
                ShapeRenderer.strokeRectAntialiased(canvas, cellX, y, size - 2, rowHeight, 2, 7, AppData.color, AppData.colorAlpha - 60);
                TextRenderer.drawTextAligned(canvas, 4, "" + (h + 24 + i) % 24, cellX + (size >> 1), (rowHeight >> 1) + y, titleSize, 5, AppData.color, 0, AppData.colorAlpha - 60, true, false, false, Paint.Style.FILL, 0);
            }
        }
        // A gradient image is drawn over each end of the scale.
        ShapeRenderer.drawBitmap(canvas, BitmapCache.gradientImage, x + 30, y - 4, 64, height + 8, 9);
        ShapeRenderer.drawBitmap(canvas, BitmapCache.gradientImage, x + width - 30, y - 4, 64, height + 8, 7);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // split the height into date row, clock and bottom area
        int bottomHeight = 0;
        int lines = 0;
        int dateRowHeight = 0;
        // With the timeline on, the bottom area is a fixed 45 % of the height and the date row 11
        // %.
        if (AppData.timelineFlags[2]) {
            bottomHeight = Math.round(0.45f*h);
            dateRowHeight = Math.round(0.11f*h);
        } else {
            lines = AppData.nextAlarmFlags[2] ? 1:0;
            lines += (AppData.nextEventFlags[2] && AppData.nextEvent != null) ? 1:0;
            lines += AppData.sunFlags[2] ? 1:0;
            // The bottom area grows with the number of event lines: 1 gives 0.19h, 2 gives 0.32h,
            // 3 gives 0.39h. For h = 1000 and two lines, bottomHeight is 320, dateRowHeight is 136
            // and the clock gets 544.
            bottomHeight = Math.round(((0.22f-0.03f*lines) * lines)*h);
            dateRowHeight = Math.round((h-bottomHeight) * 0.2f);
        }
        // From here h is the height left for the clock band, not the view height.
        h-=(dateRowHeight+bottomHeight);

        // The shared time is set once per frame so every helper draws the same instant.
        time.setToNow();
        drawDateRow(canvas, 0, 0, w, dateRowHeight);
        drawClock(canvas, 0, dateRowHeight, w, h);
        // The timeline and the event lines share the bottom area; the lines are drawn only when at
        // least one of their flags is set.
        if (AppData.timelineFlags[AppData.mode]) {
            drawTimeline(canvas, 0, dateRowHeight + h, w, bottomHeight);
        } else {
            if (AppData.nextAlarmFlags[AppData.mode] || AppData.nextEventFlags[AppData.mode] || AppData.sunFlags[AppData.mode]) {
                drawEvents(canvas, 0, dateRowHeight + h, w, bottomHeight);
            }
        }

        // In debug builds, memory figures in MB (divided by 1048576) and the height split are
        // printed along the bottom.
        if (ActMain.debugBuild) {
            long[] mem = Tools.getMemoryInfo(getContext());
            String debug = "A:" + String.format("%.1f MB", mem[0] / 1048576f) + " + F:" + String.format("%.1f MB", mem[1] / 1048576f) + " = T:" + String.format("%.1f MB", mem[2] / 1048576f);
            TextRenderer.drawText(canvas, 4, debug + " | Lines: " + lines + "; height: " + (dateRowHeight+h+bottomHeight) + "=" + dateRowHeight + "+" + h + "+" + bottomHeight, w >> 1, dateRowHeight + h + bottomHeight, (int) (ShapeRenderer.density * 12), 2, 0xFFFFFF);
        }
    }
}
