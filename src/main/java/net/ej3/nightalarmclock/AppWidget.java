/*
 * Renders a home-screen widget as one bitmap, pushes it through RemoteViews and redraws it once a
 * minute. Update broadcasts reach onReceive, which calls onUpdate. onUpdate fills in the manager
 * and widget ids when they are null, reloads AppState, draws each widget with updateWidget and
 * then arms an alarm for the next minute. updateWidget reads static state from AppState, Texts and
 * Graphics, lays out a date row, a large time row and a bottom bar, and passes each bar section to
 * a draw helper that paints onto the same canvas.
 */
package net.ej3.nightalarmclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.Time;
import android.widget.RemoteViews;

import java.util.Calendar;

import net.ej3.timer.RefreshTimer;
import net.ej3.util.AppUtils;
import net.ej3.util.ScreenMetrics;
import net.ej3.util.TextDrawer;

public class AppWidget extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// The base provider only forwards update broadcasts that carry widget ids. The minute
		// alarm's intent has none, so it is handled here by passing nulls, which onUpdate replaces
		// with every id of this provider.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())) {
			onUpdate(context, null, null);
		}			
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	
		if (appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(context);
		}
		// Nulls come from onReceive. The ids are looked up by this provider's component, so every
		// placed instance is redrawn.
		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName("net.ej3.nightalarmclock", "net.ej3.nightalarmclock.AppWidget"));
		}
	    AppState.load(context.getApplicationContext());
		
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId); 
		}
		
		//Schedule a next update
		if (appWidgetIds.length > 0) {
			scheduleNextUpdate(context);
		}
		
	}

	/**
	 * Arms a one-shot RTC alarm at the start of the next minute: at 10:15:42 the calendar becomes
	 * 10:16:42, then 10:16:00, with the milliseconds kept. The intent and request code never
	 * change, so the same PendingIntent is reused and each call replaces the pending alarm. RTC
	 * does not wake a sleeping device, so an update may wait until the device wakes.
	 */
	public void scheduleNextUpdate(Context context) {
		Intent updateIntent = new Intent(context.getApplicationContext(), AppWidget.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.MINUTE, 1);
		cal.set(Calendar.SECOND, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);			
	}

	/**
	 * Shared by every call to updateWidget and replaced with a new bitmap on each redraw. The
	 * helpers receive the canvas as a parameter.
	 */
	private static Bitmap bitmap;
	private static Canvas canvas;
	
	private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		if (appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		}
		Texts.load(context.getApplicationContext());
		Graphics.load(context.getApplicationContext());
		AppState.load(context.getApplicationContext());
		// The refresh timer is created once and kept in AppState. A refresh is requested only
		// while connected, passing 20 minutes as 1,200,000 ms.
		if (AppState.refreshTimer == null) {					
		    AppState.refreshTimer = new RefreshTimer(AppState.refreshSettings, AppState.refreshCallback);
		}
		if (AppUtils.isConnected(context.getApplicationContext())) {
		    AppState.refreshTimer.refresh(20 * 60 * 1000L);
		}
		AppState.alarm.load(context.getApplicationContext());
		AppState.levelPercent = AppUtils.getLevelPercent(context.getApplicationContext());
		Time now = new Time();
		now.setToNow();
		
		//Bitmap dimensions
		int bitmapWidth = AppUtils.getWidgetWidth(context.getApplicationContext(), 2);
		int bitmapHeight = AppUtils.getWidgetHeight(context.getApplicationContext(), 1);

		// For a 300x150 bitmap: margin is 2 and content is 292x142. The date row and bottom row
		// are each round(0.22*142)=31, and the time row is 142-31-31-8=72. Bitmaps whose shorter
		// side is under 75 pixels get a margin of 0.
		int margin = Math.min(bitmapWidth, bitmapHeight)/75;
		int contentWidth = bitmapWidth - 4 * margin;
		int contentHeight = bitmapHeight - 4 * margin;
		int iconSize = Math.round(0.22f * contentHeight);
		int bottomRowHeight = Math.round(0.22f * contentHeight);
		int topRowHeight = contentHeight - iconSize - bottomRowHeight - 4 * margin;
		
		//Draw panel
		bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888); //ARGB = color mode. 8888 => 8bits per channel.
		canvas = new Canvas(bitmap);
		//	Draw panel background
		ScreenMetrics.drawRoundRect(canvas, margin, margin, bitmapWidth - 2 * margin, bitmapHeight - 2 * margin, 3 * margin, 3 * margin, 7, 0, 0x99);
			
		//  Draw date
		int currentTop = 2 * margin; //First top row
		String currentText = AppUtils.formatTime(now, "%a, %e %b %Y").toUpperCase();
		int fitSize = TextDrawer.fitTextSize(4, currentText, contentWidth - margin, Math.round(0.9f * iconSize));
		TextDrawer.drawText(canvas, 4, currentText, bitmapWidth/2, currentTop + iconSize/2, fitSize, 5, AppState.color, 0, 0xC3, true, false, false, Paint.Style.FILL, 0);
		//  Draw time
		currentTop = currentTop + iconSize; //Skip the date row
		// options[2] chooses 24-hour (%H) or 12-hour (%l) time, and the digits are fitted into 95%
		// of the time row.
		currentText = AppUtils.formatTime(now, AppState.options[2] ? "%H:%M" : "%l:%M");
		fitSize = TextDrawer.fitTextSize(AppState.font, currentText, contentWidth - margin, Math.round(0.95f * topRowHeight));
		TextDrawer.drawText(canvas, AppState.font, currentText, bitmapWidth/2, currentTop + topRowHeight/2, fitSize, 5, AppState.color, 0, 0xFF, true, false, false, Paint.Style.FILL, 0);
		
		// ** Draw bottom bar **
		currentTop = bitmapHeight - bottomRowHeight - 2 * margin; //Bottom row
		//Calculate widget column sizes
		int textSize = bottomRowHeight * 7/10;
		// The centre part is as wide as a fixed sample label measured at the bar's text size, plus
		// one row height for the alarm icon.
		int rightPartWidth = TextDrawer.measureText(4, "W..88:88", textSize, true, false, false, Paint.Style.FILL) + bottomRowHeight;
		if ((AppState.alarm != null) && AppState.alarm.enabled) {
			// With an alarm enabled, the status column sits at the left, the alarm chip is
			// centred, and the level column is right-aligned. The two side columns split what
			// remains after the centre part and four margins.
			int columnWidth = (contentWidth - rightPartWidth - 4 * margin) >> 1;
		
			//Draw moon phase / refresh clock.
			if ((AppState.refreshTimer != null) && (AppState.refreshTimer.active)) {
				drawUpdateStatus(canvas, 2 * margin, currentTop, columnWidth, bottomRowHeight);
			} else {
				drawMoonPhaseRow(canvas, 2 * margin, currentTop, columnWidth, bottomRowHeight);
			}
			//Draw alarm clock
			drawClockRow(canvas, Math.round(0.5f * (bitmapWidth - rightPartWidth)), currentTop, rightPartWidth, bottomRowHeight);
			//Draw screen brightness
			drawBrightnessRow(canvas, bitmapWidth - 2 * margin - columnWidth, currentTop, columnWidth, bottomRowHeight);
		} else {
			// Without an alarm, two columns of 32% of the bitmap width are centred at 25% and 75%
			// of it, with the AM/PM marker or 24H centred between them.
			int columnWidth = Math.round(0.32f * bitmapWidth);
			//Draw moon phase / refresh clock.
			if ((AppState.refreshTimer != null) && (AppState.refreshTimer.active)) {
				drawUpdateStatus(canvas, Math.round(0.25f * bitmapWidth) - columnWidth/2, currentTop, columnWidth, bottomRowHeight);
			} else {
				drawMoonPhaseRow(canvas, Math.round(0.25f * bitmapWidth) - columnWidth/2, currentTop, columnWidth, bottomRowHeight);
			}
			//Draw time format	
			String am_pm = AppState.options[2] ? "24H" : AppUtils.formatTime(now, "%P").toUpperCase();
			TextDrawer.drawText(canvas, 4, am_pm, bitmapWidth/2, currentTop + bottomRowHeight/2, textSize + 2, 5, AppState.color, 0, 0xFF, true, false, false, Paint.Style.FILL, 0);
			
			//Draw screen brightness
			drawBrightnessRow(canvas, Math.round(0.75f * bitmapWidth) - columnWidth/2, currentTop, columnWidth, bottomRowHeight);				
		}
	
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setImageViewBitmap(R.id.widgetCanvas, bitmap);
		// The click intent opens ActMain, and FLAG_UPDATE_CURRENT keeps a single PendingIntent for
		// it.
		views.setOnClickPendingIntent(R.id.widgetCanvas, PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(context.getApplicationContext(), ActMain.class), PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, views);
		
        views.setImageViewBitmap(R.id.widgetCanvas, null);
		views.removeAllViews(R.id.layWidget);
	}
	
	/**
	 * Draws the alarm chip: a translucent rounded background, the alarm icon at the left, and the
	 * alarm day plus time in black, centred in the space right of the icon. The time always uses
	 * %H:%M, whatever options[2] is.
	 */
	private static void drawClockRow(Canvas canvas, int left, int top, int width, int height) {
		int ringSize = Math.round(0.2f * height);
		int margin = Math.round(0.1f * height);
		int textSize = 7 * height / 10;
		int iconSize = height - ringSize;
		
		ScreenMetrics.drawRoundRect(canvas, left, top, width, height, ringSize, ringSize, 7, AppState.color, AppState.alpha - 60);
		//Icon
		ScreenMetrics.drawBitmap(canvas, Graphics.alarmIcon, left + margin, top + height/2, iconSize, iconSize, 4);
		//Text
	    TextDrawer.drawText(canvas, 4, AppUtils.formatDay(AppState.alarm.time, 4) + AppUtils.formatTime(AppState.alarm.time, "%H:%M"), left + ((width - iconSize - margin) >> 1) + iconSize + margin, top + height/2, textSize, 5, 0x000000, 0, 0xFF, true, false, false, Paint.Style.FILL, 0);
	}

	/**
	 * Draws a gauge for AppState.levelPercent: background, a fill scaled by the percentage, an
	 * outline, a small tab, and the percentage as text. With height 31 and width 80, margin is 3,
	 * insideMargin 1, batteryWidth 4 and clientWidth 76, so 50% fills (76-2)*50/100=37 pixels.
	 * Multiplying before dividing keeps small percentages from truncating to zero.
	 */
	private static void drawBrightnessRow(Canvas canvas, int left, int top, int width, int height) {
		int margin = height/10;
		int insideMargin = height/20;
		int ringSize = 2 * margin;
		int batteryWidth = 3 * margin/2;
		int clientWidth = width - batteryWidth;
		int textSize = 7 * height / 10;
		
		ScreenMetrics.drawRoundRect(canvas, left + width, top, clientWidth, height, ringSize, ringSize, 9, AppState.color, AppState.alpha - 60);
		ScreenMetrics.drawRect(canvas, (float) (left + width - insideMargin), (float) (top + insideMargin), (clientWidth - 2 * insideMargin) * AppState.levelPercent /100, height - 2 * insideMargin, 9, AppState.color, AppState.alpha);
		ScreenMetrics.drawRoundRectOutline(canvas, left + width, top, clientWidth, height, ringSize, ringSize, margin, 9, AppState.color, AppState.alpha);
		ScreenMetrics.drawRoundRect(canvas, left + width - clientWidth + insideMargin, top + height/2, batteryWidth + insideMargin, height/3, insideMargin, insideMargin, 6, AppState.color, AppState.alpha);
		TextDrawer.drawText(canvas, 4, AppState.levelPercent + "%", left + batteryWidth + (clientWidth >> 1), top + height/2, textSize, 5, 0x000000, 0, 0xFF, true, false, false, Paint.Style.FILL, 0);
	}

	private static void drawMoonPhaseRow(Canvas canvas, int left, int top, int width, int height) {
		int margin = height/2;
		int textSize = 7 * height / 10;
		// A moonPhase of -1 is drawn as 0. The phase is shown on a scale of 31: a phase of 15
		// fills width*15/31 and is labelled 15*100/31=48%.
		int percentage = (AppState.moonPhase == -1) ? 0 : AppState.moonPhase;
		
		ScreenMetrics.drawRoundRect(canvas, left, top, width, height, margin, margin, 7, AppState.color, AppState.alpha - 60);
		ScreenMetrics.drawRoundRect(canvas, left + (width >> 1), top, width * percentage/31, height, margin, margin, 8, AppState.color, AppState.alpha);
	    TextDrawer.drawText(canvas, 4, (percentage * 100/31) + "%", left + (width >> 1), top + height/2, textSize, 5, 0x000000, 0, 0xFF, true, false, false, Paint.Style.FILL, 0);
	}

	/**
	 * Shows the refresh timer's primary value when units is 0, otherwise its secondary value.
	 * iconWidth is the label width plus the icon, used to centre the two as one group; without an
	 * icon the label alone is centred.
	 */
	private static void drawUpdateStatus(Canvas canvas, int left, int top, int width, int height) {
		int ringSize = Math.round(0.2f * height);
		int margin = Math.round(0.1f * height);
		int textSize = 7 * height / 10;
		int imageSize = height - margin;
		int iconWidth = TextDrawer.measureText(4, String.valueOf((AppState.units == 0) ? AppState.refreshTimer.primaryValue : AppState.refreshTimer.secondaryValue) + "\ufffd", textSize, true, false, false, Paint.Style.FILL) + imageSize;
		
		ScreenMetrics.drawRoundRect(canvas, left, top, width, height, ringSize, ringSize, 7, AppState.color, AppState.alpha - 60);
		top = top + Math.round(0.5f * height);
		if (AppState.refreshTimer.icon == null) {
		    TextDrawer.drawText(canvas, 4, String.valueOf((AppState.units == 0) ? AppState.refreshTimer.primaryValue : AppState.refreshTimer.secondaryValue) + "\ufffd", left + (width >> 1), top, textSize, 5, 0x000000, 0, 0xFF, true, false, false, Paint.Style.FILL, 0);
		} else {
		    ScreenMetrics.drawBitmap(canvas, AppState.refreshTimer.icon, left + ((width + iconWidth) >> 1), top, imageSize, imageSize , 6);
		    TextDrawer.drawText(canvas, 4, String.valueOf((AppState.units == 0) ? AppState.refreshTimer.primaryValue : AppState.refreshTimer.secondaryValue) + "\ufffd", left + ((width - iconWidth) >> 1), top, textSize, 4, 0x000000, 0, 0xFF, true, false, false, Paint.Style.FILL, 0);
		}
	}
	
}
