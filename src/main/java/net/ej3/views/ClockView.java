/*
 * Draws a night-clock screen as three bands stacked top to bottom: a status strip with the date,
 * battery and moon gauges and status icons; a large clock face; and either an hour timeline or a
 * list of upcoming alarm, event and day-time rows. onDraw splits the height, sets the shared
 * static Time to now once, and hands each band's rectangle to its draw method. Those methods read
 * display flags and values from AppState, indexed by AppState.mode. Every constructor queues a
 * Handler runnable, the ticker, which start, startWithInterval and stop manage; each of them
 * removes pending posts first.
 */
package net.ej3.views;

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

import net.ej3.model.Alarm;
import net.ej3.model.AlarmScheduler;
import net.ej3.model.Anniversary;
import net.ej3.model.CalendarEvent;
import net.ej3.util.Utils;
import net.ej3.nightalarmclock.AppState;
import net.ej3.nightalarmclock.Painter;
import net.ej3.nightalarmclock.R;
import net.ej3.nightalarmclock.TextPainter;

public class ClockView extends ImageView {

	public static float scaleSmall = 1.7f;
	public static float scaleLarge = 1.8f;

	/**
	 * Static, so every ClockView shares one Time. onDraw sets it to now before any draw method
	 * reads it, so all bands of a frame show the same instant.
	 */
	private static Time time = new Time();
	/**
	 * Left edge of the hour digits. drawClockFace computes it each frame and uses it there to
	 * place the moon-phase picture in the slot reserved before the digits.
	 */
	private int dateX = 0;
	
	/**
	 * Each constructor calls start at once. This works because the handler and ticker field
	 * initializers run after super returns and before the constructor body.
	 */
	public ClockView(Context context) {
		super(context);
		start();
	}

	public ClockView (Context context, AttributeSet attrs) {
		super (context, attrs);
		start();
	}

	  public ClockView (Context context, AttributeSet attrs, int defStyle) {
		    super (context, attrs, defStyle);
		    start();
		  }	
    /**
     * Interval in milliseconds, 1000 by default; in this class only startWithInterval changes it.
     */
    long refreshInterval = 1000;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * view.
     */
    Handler handler = new Handler();

    /**
     * Built with this view. start, startWithInterval and stop queue or remove this one instance.
     */
    private Runnable ticker = new TickerTask(this);  

    /**
     * Lays out the top band of height h. The date text shares the row with a battery gauge at the
     * right, a moon gauge and status icons, each enabled by its per-mode AppState flag; the date
     * is fitted into the room left or shortened.
     */
    private void drawDate(Canvas canvas, int x0, int y0, int w, int h) {
    	
    	// Text is 90% of the band height and each gauge is 15% of the width; the gap ds is a tenth
    	// of a gauge. For example, w 1000 gives dsp 150 and ds 15.
    	int ts = h*9/10;
    	int dsp = w*15/100;
    	int ds = dsp/10;
    	// Date alone: the long form is drawn centred on the band and capped at the full width.
    	if(AppState.showDate[AppState.mode] && ! AppState.showBattery[AppState.mode] && ! AppState.showMoonAge[AppState.mode]  && !AppState.showStatusIcons[AppState.mode]) {
			TextPainter.drawText(canvas, 4, Utils.format(time, "%A, %e %B %Y").toUpperCase(), x0+((w >> 1)), y0+(h >> 1), ts, 5, AppState.color, 0, AppState.alpha, true, false, false, Paint.Style.FILL, w);
		}
		else if(AppState.showDate[AppState.mode]) {
			// With all three extras beside the date, the gauges shrink to 75%, e.g. 150 to 112; ds
			// keeps the value computed from the original width.
			if(AppState.showBattery[AppState.mode] && AppState.showMoonAge[AppState.mode] && AppState.showStatusIcons[AppState.mode]) {
    			dsp = (int) (dsp * 0.75);
    		}
    		// Items are placed right to left by shrinking w, so w ends as the room left for the
    		// date. Battery first: w 1000 becomes 888 and the gauge spans 888 to 1000.
    		if(AppState.showBattery[AppState.mode]) {
        		w -= dsp;
    			drawBattery(canvas, w, 0, dsp, h);
    		}
    		// The moon gauge goes left of the battery with a ds gap, e.g. w 888 becomes 761.
    		if(AppState.showMoonAge[AppState.mode]) {
    			w -= dsp+ds;
    			drawMoonAge(canvas, w, 0, dsp, h);
    		}
    		// drawStatusIcons returns the width it used, so the icon row ends a gap before the
    		// moon gauge and w drops by that width plus ds.
    		if(AppState.showStatusIcons[AppState.mode]) {
    			w -= ds+drawStatusIcons(canvas, w-ds, y0, h, 9);
        	}
			// The long form is left-aligned after a ds margin if it fits in w minus two margins.
			// Otherwise the short weekday, day, month and two-digit year form is drawn, capped to
			// that width.
			if(TextPainter.measureWidth(4, Utils.format(time, "%A, %e %B %Y").toUpperCase(), ts, true, false, false, Paint.Style.FILL) < w-(ds<<1))
				TextPainter.drawText(canvas, 4, Utils.format(time, "%A, %e %B %Y").toUpperCase(), x0+ds, y0+(h >> 1), ts, 4, AppState.color, 0, AppState.alpha, true, false, false, Paint.Style.FILL, 0);
			else
				TextPainter.drawText(canvas, 4, Utils.format(time, "%a, %e %b'%y").toUpperCase(), x0+ds, y0+(h >> 1), ts, 4, AppState.color, 0, AppState.alpha, true, false, false, Paint.Style.FILL, w-(ds<<1));
    	}
		else if(AppState.showBattery[AppState.mode] && AppState.showMoonAge[AppState.mode] && AppState.showStatusIcons[AppState.mode]) {
			// No date: moon gauge on the left, icons centred, battery on the right.
			drawMoonAge(canvas, 0, 0, dsp, h);
			drawStatusIcons(canvas, w>>1, y0, h, 8);
			drawBattery(canvas, w-dsp, 0, dsp, h);
		}
		else {
    		// Not all three extras: the battery keeps the right edge and the moon gauge the left.
    		if(AppState.showBattery[AppState.mode]) {
    			drawBattery(canvas, w-dsp, 0, dsp, h);
    		}
    		if(AppState.showMoonAge[AppState.mode]) {
    			drawMoonAge(canvas, 0, 0, dsp, h);
    		}
    		if(AppState.showStatusIcons[AppState.mode]) {
    			// Icons take the free side. The case with all three shown was handled above, so
    			// with the battery shown the moon gauge is hidden and icons start at the left
    			// edge. With only the moon gauge they end at the right edge; alone they are
    			// centred.
    			if(AppState.showBattery[AppState.mode])
    				drawStatusIcons(canvas, 0, y0, h, 7);
				else if(AppState.showMoonAge[AppState.mode])
					drawStatusIcons(canvas, w, y0, h, 9);
    			else
    				drawStatusIcons(canvas, w >> 1, y0, h, 8);
    		}
    	}
    }
    					    	
    /**
     * Draws one timeline marker for o, which is an Alarm, a CalendarEvent or an Integer 0 to 3
     * naming a day-time entry. x is the marker position, h one row height, fs the text size and
     * spacing the length of the horizontal tick. alignment picks the shape; -1 draws nothing.
     */
    private void drawAlarmRow(Canvas canvas, Object o, int alignment, int x, int y, int spacing, int h, int fs) {
    	
    	if(alignment != -1) {
    		
    		int w = getWidth();
    		// what holds the label and when holds the time text; an Integer outside 0 to 3 leaves
    		// both empty.
    		String what = "", when = "";
    		// Alarms and events use full alpha; day-time entries are dimmed by 60 below.
    		int color = AppState.alpha;
    		
    		//almacen = Alarma, aniversaro o temporizador?
    		if(o instanceof Alarm) {
    			what = ((Alarm)o).label;
    			// Past the view's right edge the marker becomes a pointer, so the time text gets
    			// the repeat description appended after the time.
    			when = (x>w ? "@%H:%M "+((Alarm)o).repeat.describe(AppState.context, true):"@%H:%M");
    			when = Utils.formatMillis(((Alarm)o).time, when);
    		}
    		else if(o instanceof CalendarEvent) {
    			what = ((CalendarEvent)o).getTitle();
    			// Likewise, an off-screen event gets its date before the time.
    			when = (x>w ? Utils.formatDate(((CalendarEvent)o).start.toMillis(false), 2)+" " : "");
    			when += Utils.formatMillis(((CalendarEvent)o).start.toMillis(false), "@%H:%M");
    		}
    		else {
    			// Neither type matched, so o must be a non-null Integer. A null reaches the
    			// unboxing in this switch and throws NullPointerException; any other type fails
    			// the cast.
    			switch((Integer)o) {
    			case 0 : 
    				what = TextPainter.dayTimeLabels[0];
    				when = Utils.formatMillis(AppState.outerDayTimes[0].toMillis(false), "@%H:%M"); 
    				break;
    			case 1 : 
    				what = TextPainter.dayTimeLabels[1];
    				when = Utils.formatMillis(AppState.innerDayTimes[0].toMillis(false), "@%H:%M"); 
    				break;
    			case 2 : 
    				what = TextPainter.dayTimeLabels[2];
    				when = Utils.formatMillis(AppState.innerDayTimes[1].toMillis(false), "@%H:%M"); 
    				break;
    			case 3 : 
    				what = TextPainter.dayTimeLabels[3];
    				when = Utils.formatMillis(AppState.outerDayTimes[1].toMillis(false), "@%H:%M");
    				break;
    			}
    			color = AppState.alpha-60;
    		}
    		
    		// Codes come in two groups of six, 0 to 5 and 6 to 11. In each group the first three
    		// draw a vertical line at x for an on-screen marker, and the last three draw a
    		// right-edge text with an arrow instead.
    		switch(alignment) {
    		// The line runs down two rows from y with the tick at its top, and the name and time
    		// stack to its left, anchored with code 9. Case 1 mirrors this to the right with code
    		// 7.
    		case 0:
    			Painter.drawClippedLine(canvas, x, y, x, y+h*2+2, 2, AppState.color, color, canvas.getClipBounds());
    			Painter.drawClippedLine(canvas, x-spacing, y, x, y, 2, AppState.color, color, canvas.getClipBounds());
    			TextPainter.drawLabel(canvas, 4, what, x-(fs>>2), y, fs, 9, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			TextPainter.drawLabel(canvas, 4, when,  x-(fs>>2), y+h-(fs>>3), fs, 9, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			break;
    		case 1:
    			Painter.drawClippedLine(canvas, x, y, x, y+h*2+2, 2, AppState.color, color, canvas.getClipBounds());
    			Painter.drawClippedLine(canvas, x+spacing, y, x, y, 2, AppState.color, color, canvas.getClipBounds());
    			TextPainter.drawLabel(canvas, 4, what, x+(fs>>2), y, fs, 7, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			TextPainter.drawLabel(canvas, 4, when,  x+(fs>>2), y+h-(fs>>3), fs, 7, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			break;
    		// One row lower and as a single line; used when the other marker has gone off-screen.
    		case 2:
    			Painter.drawClippedLine(canvas, x, y+h, x, y+h*2+2, 2, AppState.color, color, canvas.getClipBounds());
    			Painter.drawClippedLine(canvas, x-spacing, y+h, x, y+h, 2, AppState.color, color, canvas.getClipBounds());
    			TextPainter.drawLabel(canvas, 4, what+" "+when,  x-(fs>>2), y+h+(fs>>4), fs, 9, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			break;
    		// Off-screen pointer inset one row height from the right edge, always dimmed. When
    		// both markers are off-screen, the earlier gets 4 and the later 5, so they land on
    		// different lines.
    		case 3:
    		case 5:
    			color = AppState.alpha-60;
    			TextPainter.drawLabel(canvas, 4, what+" "+when+" ►", w-h, y, fs, 9, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			break;
    		case 4:
    			color = AppState.alpha-60;
    			TextPainter.drawLabel(canvas, 4, what+" "+when+" ►", w-h, y+h-(fs>>2), fs, 9, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			break;
    		// The line runs from the marker's row down to the tick at its bottom, with the time
    		// above the name to the left, anchored with code 3. Case 7 mirrors this to the right
    		// with code 1.
    		case 6:
    			Painter.drawClippedLine(canvas, x, y-2, x, y+h*2, 2, AppState.color, color, canvas.getClipBounds());
    			Painter.drawClippedLine(canvas, x-spacing, y+h*2, x, y+h*2, 2, AppState.color, color, canvas.getClipBounds());
    			TextPainter.drawLabel(canvas, 4, when, x-(fs>>2), y+h+(fs>>2), fs, 3, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			TextPainter.drawLabel(canvas, 4, what,  x-(fs>>2), h*2+y, fs, 3, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			break;
    		case 7:
    			Painter.drawClippedLine(canvas, x, y-2, x, y+h*2, 2, AppState.color, color, canvas.getClipBounds());
    			Painter.drawClippedLine(canvas, x+spacing, y+h*2, x, y+h*2, 2, AppState.color, color, canvas.getClipBounds());
    			TextPainter.drawLabel(canvas, 4, when, x+(fs>>2), y+h+(fs>>2), fs, 1, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			TextPainter.drawLabel(canvas, 4, what,  x+(fs>>2), h*2+y, fs, 1, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			break;
    		// Shorter line with a single-line label, for when the other marker is off-screen.
    		case 8:
    			Painter.drawClippedLine(canvas, x, y-2, x, y+h, 2, AppState.color, color, canvas.getClipBounds());
    			Painter.drawClippedLine(canvas, x-spacing, y+h, x, y+h, 2, AppState.color, color, canvas.getClipBounds());
    			TextPainter.drawLabel(canvas, 4, what+" "+when,  x-(fs>>2), y+h+(fs>>4), fs, 3, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			break;
    		// Pointers for the second group: 9 and 11 at y+2h, 10 a little over a row higher.
    		case 9:
    		case 11:
    			color = AppState.alpha-60;
    			TextPainter.drawLabel(canvas, 4, what+" "+when+" ►", w-h, y+h*2, fs, 3, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			break;
    		case 10:
    			color = AppState.alpha-60;
    			TextPainter.drawLabel(canvas, 4, what+" "+when+" ►", w-h, y+h+(fs>>2), fs, 3, AppState.color, 0, color, true, false, false, Paint.Style.FILL, 0);
    			break;
    		}
    	}
    }
    
    /**
     * Draws a right-to-left row of square icons of side size, top at y, one per active state, and
     * returns the row's total width. The states are weather, low battery, SMS, audio, GPS, sync,
     * mobile data, an enabled next alarm, Wi-Fi, Bluetooth, scheduled alarms and anniversaries.
     * All widths are summed first, so x can be moved to the row's right edge before drawing.
     */
    private int drawStatusIcons(Canvas canvas, int x, int y, int size, int alignment) {
    	// System checks are stored so the width pass and the drawing pass see the same answers.
    	boolean hasWeather = false, lowBattery = false, hasAudio = false, hasGps = false, hasSync = false, isMobileData = false, isWifi = false, hasBluetooth = false;
		// Each icon takes size plus half of spacing; size 50 gives spacing 10 and a step of 55 per
		// icon.
		int w = 0, spacing = size*2/10;
		
		if(AppState.weather != null && AppState.weather.available) {
			hasWeather = true;
			// Weather takes two squares plus a full spacing, one square for its picture and one
			// for the temperature; with size 50 that is 115.
			w += size+size+spacing+(spacing>>1);
		}
		
		// Below 20 percent, the low-battery icon is added.
		if(AppState.batteryLevel <20) {
			lowBattery = true;
			w += size+(spacing>>1);
		}
		
		if(AppState.hasSms) {
			w += size+(spacing>>1);
		}
		
		if(Utils.isAudioOn(getContext())) {
			hasAudio = true;
			w += size+(spacing>>1);
		}
		
		if(Utils.isGpsOn(getContext())) {
			hasGps = true;
			w += size+(spacing>>1);
		}
		
		if(Utils.isSyncOn(getContext())) {
			hasSync = true;
			w += size+(spacing>>1);
		}
		
		if(Utils.isMobileDataOn(getContext())) {
			isMobileData = true;
			w += size+(spacing>>1);
		}
		
		if(AppState.nextAlarm != null && AppState.nextAlarm.enabled) {
			w += size+(spacing>>1);
			
		}
		
		if(Utils.isWifiOn(getContext())) {
			isWifi = true;
			w += size+(spacing>>1);
		}
		
		if(Utils.isBluetoothOn(getContext())) {
			hasBluetooth=  true;
			w += size+(spacing>>1);
		}
		
		if(AlarmScheduler.activeCount > 0) {
			w += size+(spacing>>1);
		}
		
		if(Anniversary.activeCount > 0) {
			w += size+(spacing>>1);
		}
		
		// x comes in as the row's left edge for codes 1, 4 and 7, its centre for 2, 5 and 8, and
		// its right edge for any other code. After this switch it is the right edge, where the
		// first icon is drawn.
		switch(alignment) {
		case 1:
			x += w;
			break;
		case 2:
			x += w >> 1;
			break;
		case 4:
			x += w;
			break;
		case 5:
			x += w >> 1;
			break;
		case 7:
			x += w;
			break;
		case 8:
			x += w >> 1;
			break;
		}
		
		if(hasWeather) {
			// The box is anchored at its right edge x with code 9. The picture is centred in the
			// right square and the temperature in the left one.
			Painter.fillRoundRect(canvas, x, y, size+size+spacing, size, spacing, spacing, 9, AppState.color, AppState.alpha);
			if(AppState.weather.icon != null) {
				Painter.drawBitmap(canvas, AppState.weather.icon, x-(size>>1), y+(size>>1), size-(spacing>>1),size-(spacing>>1), 5);
			}
			// temperatureUnit 0 picks temperature and any other value picks temperatureOtherUnit;
			// it is drawn in colour 0 at full alpha over the filled box.
			TextPainter.drawText(canvas, 4, (AppState.temperatureUnit == 0 ? AppState.weather.temperature: AppState.weather.temperatureOtherUnit)+"º", x-size-(size>>1), y+(size>>1), size-spacing, 5, 0 , 0, 255, true, false, false, Paint.Style.FILL, 0);
			
			// Each icon moves x left by the same step counted in the width pass. The two passes
			// must keep the same order and conditions, or the row no longer matches the returned
			// width.
			x -= size+size+spacing+(spacing>>1);
		}
		
		if(lowBattery) {
			Painter.fillRoundRect(canvas, x, y, size,size, spacing, spacing, 9, AppState.color, AppState.alpha);
			Painter.drawBitmap(canvas, Painter.lowBatteryIcon, x-(size>>1), y+(size>>1), size-spacing, size-spacing, 5);
			
			x -= size+(spacing>>1);
		}
		
		if(AppState.hasSms) {
			Painter.fillRoundRect(canvas, x, y, size,size, spacing, spacing, 9, AppState.color, AppState.alpha);
			Painter.drawBitmap(canvas, Painter.smsIcon, x-(size>>1), y+(size>>1), size-spacing, size-spacing, 5);
			
			x -= size+(spacing>>1);
		}
		
		if(hasAudio) {
			Painter.fillRoundRect(canvas, x, y, size,size, spacing, spacing, 9, AppState.color, AppState.alpha);
			Painter.drawBitmap(canvas, Painter.audioIcon, x-(size>>1), y+(size>>1), size-spacing, size-spacing, 5);
			
			x -= size+(spacing>>1);
		}
		
		if(hasGps) {
			Painter.fillRoundRect(canvas, x, y, size,size, spacing, spacing, 9, AppState.color, AppState.alpha);
			Painter.drawBitmap(canvas, Painter.gpsIcon, x-(size>>1), y+(size>>1), size-spacing, size-spacing, 5);
			
			x -= size+(spacing>>1);
		}
		
		if(hasSync) {
			Painter.fillRoundRect(canvas, x, y, size,size, spacing, spacing, 9, AppState.color, AppState.alpha);
			Painter.drawBitmap(canvas, Painter.syncIcon, x-(size>>1), y+(size>>1), size-spacing, size-spacing, 5);
			
			x -= size+(spacing>>1);
		}
		
		if(isMobileData) {
			Painter.fillRoundRect(canvas, x, y, size,size, spacing, spacing, 9, AppState.color, AppState.alpha);
			Painter.drawBitmap(canvas, Painter.mobileDataIcon, x-(size>>1), y+(size>>1), size-spacing, size-spacing, 5);
			

			x -= size+(spacing>>1);
		}

		if(AppState.nextAlarm != null && AppState.nextAlarm.enabled) {			
			Painter.fillRoundRect(canvas, x, y, size,size, spacing, spacing, 9, AppState.color, AppState.alpha);
			Painter.drawBitmap(canvas, Painter.alarmIcon, x-(size>>1), y+(size>>1), size-spacing, size-spacing, 5);
			
			x -= size+(spacing>>1);
		}
		
		if(isWifi) {			
			Painter.fillRoundRect(canvas, x, y, size,size, spacing, spacing, 9, AppState.color, AppState.alpha);
			Painter.drawBitmap(canvas, Painter.wifiIcon, x-(size>>1), y+(size>>1), size-spacing, size-spacing, 5);
			
			x -= size+(spacing>>1);
		}
		
		if(hasBluetooth) {			
			Painter.fillRoundRect(canvas, x, y, size,size, spacing, spacing, 9, AppState.color, AppState.alpha);
			Painter.drawBitmap(canvas, Painter.bluetoothIcon, x-(size>>1), y+(size>>1), size-spacing, size-spacing, 5);
			
			x -= size+(spacing>>1);
		}
		
		if(AlarmScheduler.activeCount > 0) {			
			Painter.fillRoundRect(canvas, x, y, size,size, spacing, spacing, 9, AppState.color, AppState.alpha);
			Painter.drawBitmap(canvas, Painter.scheduledAlarmIcon, x-(size>>1), y+(size>>1), size-spacing, size-spacing, 5);
			
			x -= size+(spacing>>1);
		}
		
		if(Anniversary.activeCount > 0) {			
			Painter.fillRoundRect(canvas, x, y, size,size, spacing, spacing, 9, AppState.color, AppState.alpha);
			Painter.drawBitmap(canvas, Painter.anniversaryIcon, x-(size>>1), y+(size>>1), size-spacing, size-spacing, 5);
			
			x -= size+(spacing>>1);
		}

		// The returned width includes the half spacing after the leftmost icon.
		return w;
    	
    }

    /**
     * Draws a battery gauge across x to x+w with height h. It has a rounded body at the right, a
     * small nub on its left side, a fill for AppState.batteryLevel growing leftward from the right
     * edge, and the percent text centred on the body.
     */
    private void drawBattery(Canvas canvas, int x, int y, int w, int h) {
    	// Worked sizes for h 60: n 6, margin 3, corner r 12, nub width bw 9, text 42.
    	int n = h/10, margin = h/20;
    	int r = n << 1;
    	int bw = n*3>>1;
    	int right = x+w;
    	// From here w is the body width, the gauge width less the nub. The body spans x+bw to
    	// right and is anchored at right with code 9.
    	w -= bw;
    	int s = h*7/10;
    	Painter.fillRoundRect(canvas, right, y, w, h, r, r, 9, AppState.color, AppState.alpha-60);
    	// The fill is inset by margin and scales with batteryLevel as a percentage. A 141-pixel
    	// body at 50% gives (141-6)*50/100 = 67 pixels.
    	Painter.fillRect(canvas, (float) (right-margin), (float) (y+margin), (w-(margin << 1))*AppState.batteryLevel/100, h-(margin << 1), 9, AppState.color, AppState.alpha);		
    	Painter.strokeRoundRect(canvas, right, y, w, h, r, r, n, 9, AppState.color, AppState.alpha);
		// The nub is placed from the body's left edge plus margin, at half height, and is a third
		// of the height tall.
		Painter.fillRoundRect(canvas,  right-w+margin, y+(h>>1), bw+margin, h/3, margin, margin, 6, AppState.color, AppState.alpha);
		// x+bw+w/2 is the body's centre, since the body starts at x+bw.
		TextPainter.drawText(canvas, 4, AppState.batteryLevel+"%", x+bw+(w >> 1), y+(h >> 1), s, 5, 0 , 0, 255, true, false, false, Paint.Style.FILL, 0);
	}
    
	/**
	 * Draws the moon-age gauge: a dimmed pill across x to x+w and a brighter pill centred on it.
	 * The brighter pill's width grows with age out of 31, and the percentage sits in the middle.
	 */
	private void drawMoonAge(Canvas canvas, int x, int y, int w, int h) {
    	int r = h >> 1, s = h*7/10;
    	// A moonAge of -1 is drawn as 0.
    	int m = AppState.moonAge == -1 ? 0 : AppState.moonAge;
    	Painter.fillRoundRect(canvas, x, y, w, h, r, r, 7, AppState.color, AppState.alpha-60);
    	// Worked: age 15 with w 150 gives a fill width of 72 and the text 48%.
    	Painter.fillRoundRect(canvas, x+(w >> 1), y, w*(m)/31, h, r, r, 8, AppState.color, AppState.alpha);
		TextPainter.drawText(canvas, 4, m*100/31+"%", x+(w >> 1), y+(h >> 1), s, 5, 0 , 0, 255, true, false, false, Paint.Style.FILL, 0);		
	}
    
    /**
     * Draws the big time centred in the band: the hour string, then a half-size suffix (seconds, H
     * or AM/PM), and an optional moon-phase picture in a slot before the hours. Outside mode 2 it
     * also adds a time-zone label and a small AM/PM or 24H tag at the top right.
     */
    private void drawClockFace(Canvas canvas, int x, int y, int w, int h) {
    	
    	//Look for the optimum font size for the layout.
    	int ts = AppState.showMoonPhase[AppState.mode] ? TextPainter.fitTextSize(AppState.clockFont, "888:88:8", w, h):TextPainter.fitTextSize(AppState.clockFont, "88:88:8", w, h);
    	
    	// The font size above was fitted to a sample of eights, with one extra digit when the moon
    	// phase needs room. %H:%M gives 24-hour time and %l:%M 12-hour time.
    	String hourString = Utils.format(time, AppState.use24Hour[AppState.mode] ? "%H:%M":"%l:%M");
    	// First match wins. With seconds shown the format is " .%S" with its dot removed, e.g. "
    	// 07"; otherwise 24-hour gives " H " and 12-hour gives the AM/PM marker. Removing dots
    	// also turns a dotted marker into plain letters before upper-casing.
    	String amPmString = Utils.format(time, AppState.showSeconds[AppState.mode] ? " .%S":( AppState.use24Hour[AppState.mode]) ? " H ": " %P").replace(".", "").toUpperCase();
    	Rect bounds = TextPainter.measureBounds(AppState.clockFont, hourString, ts, true, false, false, Paint.Style.FILL);
    	Rect amPmBounds = TextPainter.measureBounds(AppState.clockFont, amPmString, ts>>1, true, false, false, Paint.Style.FILL);
    	int widthHour = TextPainter.measureWidth(AppState.clockFont, hourString, ts , true, false, false, Paint.Style.FILL);
    	int widthAmPm = TextPainter.measureWidth(AppState.clockFont, amPmString, ts >>1, true, false, false, Paint.Style.FILL);
    	// With the moon phase shown, one digit width is reserved before the hours for the picture;
    	// otherwise this is 0.
    	int seconds = AppState.showMoonPhase[AppState.mode] ? TextPainter.measureWidth(AppState.clockFont, "8", ts, true, false, false, Paint.Style.FILL):0;
    	// x0 is the hour string's right edge relative to the band centre, which keeps the whole
    	// line centred. With seconds 0, hours 600 and suffix 200, x0 = 600 - 400 = 200, so the
    	// hours span centre-400 to centre+200 and the suffix runs on to centre+400. y0 lowers the
    	// suffix by half the height difference so both strings share a bottom edge.
    	int x0 = seconds+widthHour-(seconds+widthHour+widthAmPm >> 1), y0 = (bounds.height() - amPmBounds.height())>>1;
    	
    	
    	//Move time string to keep string centered.
    	dateX = ((w-seconds-widthHour-widthAmPm >> 1))+seconds;
    	//draw moon phase
    	if(AppState.showMoonPhase[AppState.mode]) {
			// Phase bitmaps are decoded on first use from the moon_phases resource array and kept
			// in Painter.moonPhaseBitmaps. recycle releases the TypedArray once the id is read.
			if(Painter.moonPhaseBitmaps[AppState.moonPhase] == null) {
				TypedArray typedArray = AppState.context.getResources().obtainTypedArray(R.array.moon_phases);
	    		Painter.moonPhaseBitmaps[AppState.moonPhase] = BitmapFactory.decodeResource(AppState.context.getResources(), typedArray.getResourceId(AppState.moonPhase, 0));
	    		typedArray.recycle();
			}
			// The picture is centred in the reserved slot just before the hours, sized to an even
			// pixel count. A dimmed circle of the same radius is then drawn over it.
			Painter.drawBitmapWithAlpha(canvas, Painter.moonPhaseBitmaps[AppState.moonPhase], (dateX-(seconds>>1)), (y+(h >> 1)), (seconds>>1)<<1, (seconds>>1)<<1, 5, AppState.alpha, 0);
			//draw moon shadow
			Painter.fillCircle(canvas, (dateX-(seconds>>1)), (y+(h >> 1)), (seconds>>1), AppState.color, (AppState.alpha-60)>>1);
		}
    	//Draw string centered adjusting for seconds space...
    	//Draw big string
    	TextPainter.drawText(canvas, AppState.clockFont, hourString, x+(w>>1)+x0, y+(h >> 1), ts, 6, AppState.color, 0, AppState.alpha, true, false, false, Paint.Style.FILL, 0);
    	//Draw small string--just below last character
    	if(AppState.mode == 2)
    		TextPainter.drawText(canvas, AppState.clockFont, AppState.use24Hour[AppState.mode] ? " H" :  Utils.format(time, " %P").replace(".", "").toUpperCase(), x+(w >> 1)+x0, y+(h >> 1)+y0, ts >>1, 4, AppState.color, 0, AppState.alpha, true, false, false, Paint.Style.FILL, 0);
    	else {
    		// Mode 2 draws only H or AM/PM as the suffix; other modes use amPmString and may add
    		// the two small top-right labels.
    		TextPainter.drawText(canvas, AppState.clockFont, amPmString, x+(w >> 1)+x0, y+(h >> 1)+y0, ts >>1, 4, AppState.color, 0, AppState.alpha, true, false, false, Paint.Style.FILL, 0);
    		
    		if(AppState.showTimeZone[AppState.mode]) {
    			// The label's left edge is the right end of the centred line and its top is the
    			// top of the hour digits. ☼ is appended while time.isDst is positive.
    			TextPainter.drawText(canvas, 4, Utils.formatTimeZone(time.timezone,"UTC")+(time.isDst > 0 ? "☼" : ""), x+w-(w-seconds-widthHour-widthAmPm>>1), y+(h - bounds.height()>>1), ts/8, 9, AppState.color, 0, AppState.alpha, true, false, false, Paint.Style.FILL, 0);
    		}
    		if(AppState.showSeconds[AppState.mode]) {
    			// When seconds fill the suffix, AM/PM or 24H is drawn here instead, one seventh of
    			// ts below the time-zone label.
    			TextPainter.drawText(canvas, 4, AppState.use24Hour[AppState.mode] ? "24H" : Utils.format(time, "%P").replace(".", "").toUpperCase(), x+w-(w-seconds-widthHour-widthAmPm>>1), y+(h - bounds.height()>>1)+ts/7, ts/7, 9, AppState.color, 0, AppState.alpha, true, false, false, Paint.Style.FILL, 0);
    		}
    	}
	}

    /**
     * Draws up to three centred rows in the bottom band: the next alarm, the next calendar event
     * and a pair of day times. Row height comes from the rows counted with the mode 2 flags, but
     * which rows draw follows the current mode. Each drawn row advances yPosition by one row.
     */
    private void drawEvents(Canvas canvas, int x, int y, int w, int h) {
    	int mult=0;
		
		if(AppState.showAlarm[2]) {
			mult++;
		}

		if(AppState.showEvent[2] && AppState.nextEvent != null) {
			mult++;
		}

		if(AppState.showDayTimes[2]) {
			mult++;
		}
		
		if(mult != 0) {
			// Text is 80% of a row; h 390 with three rows gives rows of 130 and size 104.
			int eventPadding = h/mult, size = Math.round(eventPadding*0.8f);
			int xPosition = x+(w >> 1);
			// Rows are drawn at their midpoints, starting half a row down.
			int yPosition = y+(eventPadding >> 1);
	    	String string1, string2;
	    	int colorIfRecent;
	    	if(AppState.showAlarm[AppState.mode]) {
       			if(AppState.nextAlarm != null && AppState.nextAlarm.enabled) {
       				string1 = AppState.nextAlarm.label;
       				int length1 = TextPainter.measureWidth(4, string1, size, true, false, false, Paint.Style.FILL);	
       				string2 = Utils.formatMillis(AppState.nextAlarm.time, "@%H:%M "+AppState.nextAlarm.repeat.describe(AppState.context, true));
       				int length2 = TextPainter.measureWidth(4, string2, size, true, false, false, Paint.Style.FILL);
       				
       				// If the label and time do not fit in w, the label is cut one character at a
       				// time until it fits beside the time, keeping at least one character.
       				if(length1+length2 > w) {
       					int maxText = w-length2;
       					for(int r = string1.length()-1; r > 0; r--) {
       						string1 = string1.substring(0, r);
       						length1 = TextPainter.measureWidth(4, string1, size, true, false, false, Paint.Style.FILL);
       						// At the first fit the cut is marked. A label containing a space loses
       						// two more characters and gets an ellipsis; otherwise it gets a
       						// period.
       						if(length1<maxText) {
       							if(string1.contains(" "))
       								string1 = string1.substring(0, string1.length()-2).concat("…");
       							else
       								string1 = string1.concat(".");
       							break;
       						}
       					}
       				}
       				
       				// Alarms less than a day (86,400,000 ms) away draw at full alpha; later ones
       				// are dimmed.
       				colorIfRecent = AppState.nextAlarm.time-time.toMillis(false) < DateUtils.DAY_IN_MILLIS ? AppState.alpha:AppState.alpha-60;
       				TextPainter.drawText(canvas, 4, string1+" "+string2, xPosition, yPosition, size, 5, AppState.color, 0, colorIfRecent, true, false, false, Paint.Style.FILL, 0);
       			}
       			else {
       				// With no enabled alarm, a dimmed placeholder is drawn, capped at the row
       				// width.
       				TextPainter.drawText(canvas, 4, TextPainter.noAlarmText, xPosition, yPosition, size, 5, AppState.color, 0, AppState.alpha-60, true, false, false, Paint.Style.FILL, w);
       			}
       			
       			yPosition += eventPadding;
	    	}

       		if(AppState.showEvent[AppState.mode] && AppState.nextEvent != null) {
       			string1 = AppState.nextEvent.getTitle();
       			int length1 = TextPainter.measureWidth(4, string1, size, true, false, false, Paint.Style.FILL);	
       			// Events today show the time; other events show a date from Utils.formatDate style
       			// 3.
       			if(DateUtils.isToday(AppState.nextEvent.start.toMillis(false)))
       				string2 = "@"+TextPainter.todayText+" "+Utils.formatMillis(AppState.nextEvent.start.toMillis(false), " %H:%M");
       			else
       				string2 = "@"+Utils.formatDate(AppState.nextEvent.start.toMillis(false), 3);
       			
       			int length2 = TextPainter.measureWidth(4, string2, size, true, false, false, Paint.Style.FILL);
       			if(length1+length2 > w) {
   					int maxText = w-length2;
   					for(int r = string1.length()-1; r > 0; r--) {
   						string1 = string1.substring(0, r);
   						length1 = TextPainter.measureWidth(4,string1, size, true, false, false, Paint.Style.FILL);
   						if(length1<maxText) {
   							if(string1.contains(" "))
   								string1 = string1.substring(0, string1.length()-2).concat("…");
   							else
   								string1 = string1.concat(".");
   							break;
   						}
   					}
   				}
	
       			// Same one-day rule as for alarms.
       			colorIfRecent = AppState.nextEvent.start.toMillis(false)-time.toMillis(false) < DateUtils.DAY_IN_MILLIS ? AppState.alpha:AppState.alpha-60;
       			TextPainter.drawText(canvas, 4,  string1+" "+string2, xPosition, yPosition, size, 5, AppState.color, 0, colorIfRecent, true, false, false, Paint.Style.FILL, 0);
       			yPosition += eventPadding;
       		}
	    	
       		if(AppState.showDayTimes[AppState.mode]) {
		    	// After dayTimes[1] the second pair, labels 2 and 3, is shown; before it the first
		    	// pair is shown. dayTimes[1] is read with toMillis(true), which ignores its DST
		    	// flag.
		    	if(time.toMillis(false) > AppState.dayTimes[1].toMillis(true)) {
		    		string1 = TextPainter.dayTimeLabels[2]+Utils.formatMillis(AppState.dayTimes[2].toMillis(false), "@%H:%M    ");
		    		string1 += TextPainter.dayTimeLabels[3]+Utils.formatMillis(AppState.dayTimes[3].toMillis(false), "@%H:%M");
		    	}
		    	else {
		    		string1 = TextPainter.dayTimeLabels[0]+Utils.formatMillis(AppState.dayTimes[0].toMillis(false), "@%H:%M    ");
		    		string1 += TextPainter.dayTimeLabels[1]+Utils.formatMillis(AppState.dayTimes[1].toMillis(false), "@%H:%M");
		    	}
		    	
	    		// The size can only shrink here, to fit both entries into the width and one row.
	    		size = Math.min(size, TextPainter.fitTextSize(4, string1, w, eventPadding));
	    		TextPainter.drawText(canvas, 4, string1, xPosition, yPosition, size, 5, AppState.color, 0, AppState.alpha-60, true, false, false, Paint.Style.FILL, w);
	    	}
    	}
    }

    /**
     * Draws the bottom band as a timeline of s = w/13 pixels per hour, with now at x+2s, so two
     * past hours show. Alarm, event and day-time markers sit at their offset from now. Markers
     * beyond the view width get pointer codes for drawAlarmRow.
     */
    private void drawTimeline(Canvas canvas, int x, int y, int w, int h) {
    
    	int tw = getWidth();
    	// xs is one row, a fifth of the band, and th is 80% of a row rounded down to even.
    	// minuteOffset shifts the hour boxes left by the elapsed part of the hour. With w 1300, s
    	// is 100; at 14:30 the 14 box starts at x+150, so x+200 falls at its middle.
    	int s = w/13, hs = s/2, xs = h/5,hl= xs*4/5, th = hl-(hl%2), xi = s*2, startHour = time.hour, minuteOffset = -time.minute*s/60;
    	
    	boolean hasAlarm = AppState.showAlarm[AppState.mode] && AppState.nextAlarm != null && AppState.nextAlarm.enabled;
    	boolean hasBirthday = AppState.showEvent[AppState.mode] && AppState.nextEvent != null;
    	
        if(AppState.showDayTimes[AppState.mode] && (hasAlarm || hasBirthday)) {
        	int o, p, xa, xp;
        	if(hasAlarm && hasBirthday) {
	        	// Offset in pixels is the time until the item times s per hour; 90 minutes with s
	        	// 100 gives 150.
	        	o = Math.round((AppState.nextAlarm.time- time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
	       		p = Math.round((AppState.nextEvent.start.toMillis(false)-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
	    		
	       		// The earlier marker gets 0 (label left of its line) and the later gets 1 (label
	       		// right). Each of the two that lies past tw adds 2. If only the later is
	       		// off-screen, the codes are 2 and 3; if both are, they are 4 and 5.
	       		xa = (o <= p ? 0 : 1) +(o > tw ? 2 : 0) + (p > tw ? 2 : 0);
	       		xp = (o <= p ? 1 : 0) +(p > tw ? 2 : 0) + (o > tw ? 2 : 0);
	       		
	       		//alarma
	       		drawAlarmRow(canvas, AppState.nextAlarm, hasAlarm ? xa : -1, x+xi+o, y, s, xs, th+1);
	    		//aniversario
	       		drawAlarmRow(canvas, AppState.nextEvent, hasBirthday ? xp : -1, x+xi+p, y, s, xs, th+1);
        	}
        	else if(hasAlarm) {
        		o = Math.round((AppState.nextAlarm.time-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
            	// A lone marker uses 0 on screen and 4 as an off-screen pointer.
            	xa = (o > tw ? 4 : 0)+0;
            	p =xp= 0;
            	

        		//alarma
	       		drawAlarmRow(canvas, AppState.nextAlarm, hasAlarm ? xa : -1, x+xi+o, y, s, xs, th+1);
        	}
        	else if(hasBirthday) {
        		p = Math.round((AppState.nextEvent.start.toMillis(false)-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
        		o = xa =0;
            	xp = (p > tw ? 4 : 0)+0;
        		//aniversario
        		drawAlarmRow(canvas, AppState.nextEvent, hasBirthday ? xp : -1, x+xi+p, y, s, xs, th+1);
        	}
        	
	    	//Temporizador interno
	    	o = Math.round((AppState.dayTimes[0].toMillis(false)-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
	    	// Day-time markers use the row three rows down and alternate label sides: indices 0
	    	// and 2 on the left with code 6, 1 and 3 on the right with 7.
	    	drawAlarmRow(canvas, 0,   6, x+xi+o, y+xs*3, s, xs, th+1);
	    	o = Math.round((AppState.dayTimes[1].toMillis(false)-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
	    	drawAlarmRow(canvas, 1,   7, x+xi+o, y+xs*3, s, xs, th+1);
	    	o = Math.round((AppState.dayTimes[2].toMillis(false)-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
	    	drawAlarmRow(canvas, 2,   6, x+xi+o, y+xs*3, s, xs, th+1);
	    	o = Math.round((AppState.dayTimes[3].toMillis(false)-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
	    	drawAlarmRow(canvas, 3,   7, x+xi+o, y+xs*3, s, xs, th+1);
        }
        else if(AppState.showDayTimes[AppState.mode]) {
        	// Without an alarm or event, the day-time markers take the second row.
        	int o = Math.round((AppState.dayTimes[0].toMillis(false)-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
        	drawAlarmRow(canvas, 0,   6, x+xi+o, y+xs, s, xs, th+1);
        	o = Math.round((AppState.dayTimes[1].toMillis(false)-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
        	drawAlarmRow(canvas, 1,   7, x+xi+o, y+xs, s, xs, th+1);
        	o = Math.round((AppState.dayTimes[2].toMillis(false)-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
        	drawAlarmRow(canvas, 2,   6, x+xi+o, y+xs, s, xs, th+1);
        	o = Math.round((AppState.dayTimes[3].toMillis(false)-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
        	drawAlarmRow(canvas, 3,   7, x+xi+o, y+xs, s, xs, th+1);
        }
        else if(hasAlarm && hasBirthday) {
        	//alarma
	    	int o = Math.round((AppState.nextAlarm.time-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
	    	int p = Math.round((AppState.nextEvent.start.toMillis(false)-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
    		
	    	// Same scheme in the 6 to 11 group: the earlier gets 6 and the later 7, plus 2 for
	    	// each off-screen marker.
	    	int xa = (o <= p ? 6 : 7) +(o > tw ? 2 : 0) + (p > tw ? 2 : 0);
	    	int xp = (o > p ? 6 : 7) +(p > tw ? 2 : 0) + (o > tw ? 2 : 0);
	    	
        	//alarma
	    	drawAlarmRow(canvas, AppState.nextAlarm, hasAlarm ? xa : -1, x+xi+o, y+xs, s, xs, th+1);
    		//aniversario
        	drawAlarmRow(canvas, AppState.nextEvent, hasBirthday ? xp : -1, x+xi+p, y+xs, s, xs, th+1);
        }
        else if(hasAlarm) {
        	//alarma
	    	int o = Math.round((AppState.nextAlarm.time-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
	    	// A lone marker uses 6 on screen and 10 as a pointer.
	    	int xa = (o > tw ? 4 : 0)+6;
	    	drawAlarmRow(canvas, AppState.nextAlarm, hasAlarm ? xa : -1, x+xi+o, y+xs, s, xs, th+1);
        }
        else if(hasBirthday) {
        	//aniversario
	    	int p = Math.round((AppState.nextEvent.start.toMillis(false)-time.toMillis(false))*s/ DateUtils.HOUR_IN_MILLIS);
	    	int xp = (p > tw ? 4 : 0)+6;
	        drawAlarmRow(canvas, AppState.nextEvent, hasBirthday ? xp : -1, x+xi+p, y+xs, s, xs, th+1);
        }        
    	
    	if(AppState.showDayTimes[AppState.mode] && (hasAlarm || hasBirthday)) {
            // The now line spans the whole band here, and the hour boxes take the third row.
            Painter.drawLine(canvas, x+xi,y,x+xi, y+h, 2, AppState.color, AppState.alpha-60);
        	//Linea de tiempo (2 horas antes, 12 despues)
		    for(int hourOffset = -2; hourOffset<12; hourOffset++) {
		    	// Fourteen boxes run from two hours back to eleven ahead, each one hour wide less
		    	// 2 pixels.
		    	Painter.fillRoundBox(canvas, x+xi+minuteOffset+hourOffset*s, y+(xs << 1), s-2, xs, 2, 7, AppState.color, AppState.alpha-60);
		    	// Adding 24 before the modulo keeps past hours positive; hour 1 with offset -2
		    	// shows 23.
		    	TextPainter.drawText(canvas, 4, (24+startHour+hourOffset)%24+"", x+xi+minuteOffset+hourOffset*s+hs, y+(xs << 1)+(xs >> 1), th, 5, AppState.color, 0, AppState.alpha-60, true, false, false, Paint.Style.FILL, 0);
		    }
        }
        else {
        	// Otherwise the hour boxes take the top row, and the now line spans three rows.
        	Painter.drawLine(canvas, x+xi,y,x+xi, y+xs*3, 2, AppState.color, AppState.alpha-60);
        	//Linea de tiempo (2 horas antes, 12 despues)
		    for(int hourOffset = -2; hourOffset<12; hourOffset++) {
		    	Painter.fillRoundBox(canvas, x+xi+minuteOffset+hourOffset*s, y, s-2, xs, 2, 7, AppState.color, AppState.alpha-60);
		    	TextPainter.drawText(canvas, 4, (24+startHour+hourOffset)%24+"", x+xi+minuteOffset+hourOffset*s+hs, y+(xs >> 1), th, 5, AppState.color, 0, AppState.alpha-60, true, false, false, Paint.Style.FILL, 0);
		    }
        }
	    // Fade bitmaps 64 pixels wide, placed 30 pixels in from each side, cover the ends of the
	    // boxes; these sizes are fixed in pixels.
	    Painter.drawBitmap(canvas, Painter.edgeFade, x+30, y-4, 64, h+8, 9);
	    Painter.drawBitmap(canvas, Painter.edgeFade, x+w-30, y-4, 64, h+8, 7);
    }
    
    /**
     * Removing pending posts first means a repeated call does not queue a second ticker.
     */
    public void start() {
    	handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    /**
     * The interval changes after queued ticks are removed and before the next one is posted.
     */
    public void startWithInterval (long interval) { 
    	handler.removeCallbacks(ticker);
        refreshInterval = interval;
        handler.post(ticker); 
    }
    
    /**
     * Removes any queued post of the ticker.
     */
    public void stop() {
        handler.removeCallbacks(ticker);
    }
    
    /**
     * Splits the height into the date band h3 at the top, the clock h2 in the middle and the
     * events or timeline h1 at the bottom, then draws them in that order. The split reads the mode
     * 2 flags, while what is drawn follows the current mode.
     */
    @Override
	protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);	

		int w = getWidth(),h = getHeight(), num = 0;
		
		int h1, h2, h3;
		//Timeline and clock require different approach
		if(AppState.showTimeline[2]) {
			// With the timeline: an 11% date band, a 45% timeline, and the rest for the clock.
			h3 = Math.round(0.11f*h);
			h1 = Math.round(0.45f*h);
			h2 = h-h3-h1;
		}
		else {
			if(AppState.showAlarm[2]) {
				num++;
			}
	
			if(AppState.showEvent[2] && AppState.nextEvent != null) {
				num++;
			}

			if(AppState.showDayTimes[2]) {
				num++;
			}
			
			// Without it, the bottom band grows with the row count but by less per row: 0, 19%,
			// 32% or 39% of h for 0 to 3 rows. The date band is 20% of what remains. For h 1000
			// with two rows, h1 is 320, h3 136 and h2 544.
			h1 = Math.round(num*(0.22f-0.03f*num)*h);
			h3 = Math.round((h-h1)*0.2f);
			h2 = h-h1-h3;
		}
		
		// Set once per frame, before any band reads it.
		time.setToNow();

    	drawDate(canvas, 0, 0, w, h3);

    	drawClockFace(canvas, 0, h3, w, h2);
    	// The timeline takes priority over the event list; with neither enabled, the bottom band
    	// stays empty.
    	if(AppState.showTimeline[AppState.mode]) {
    		drawTimeline(canvas, 0, h3+h2, w, h1);
    	}
    	else if(AppState.showAlarm[AppState.mode] || AppState.showEvent[AppState.mode] || AppState.showDayTimes[AppState.mode] )
    		drawEvents(canvas, 0, h3+h2, w, h1);
	}
}
