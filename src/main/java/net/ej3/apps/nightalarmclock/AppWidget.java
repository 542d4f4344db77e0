/*
 * Renders the home-screen widget as one bitmap and reschedules itself every minute. onReceive
 * passes update broadcasts to onUpdate, which fills in a missing manager or id list, calls
 * updateWidget for each id, and then sets an alarm for the start of the next minute. updateWidget
 * loads the caches, refreshes the weather, next alarm and battery fields in AppData, and sizes its
 * layout from the widget options. It then draws the date, the time and a bottom status row and
 * pushes the bitmap through RemoteViews with a click that opens ActMain. The static draw helpers
 * read those shared AppData fields, so they must run after the refreshes.
 */
package net.ej3.apps.nightalarmclock;

import android.Manifest;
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
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.RemoteViews;

import java.util.Calendar;

import net.ej3.apps.alarm.Weather;
import net.ej3.apps.util.ShapeRenderer;
import net.ej3.apps.util.TextRenderer;
import net.ej3.apps.util.Tools;
import net.ej3.nightalarmclock.R;

public class AppWidget extends AppWidgetProvider
{
    /**
     * Builds and pushes the image for a single widget id; a null manager is replaced from the
     * application context.
     */
    private static void updateWidget( Context context, AppWidgetManager appWidgetManager, int appWidgetId )
    {
	// check widget manager :
	if ( appWidgetManager == null )
	    appWidgetManager = AppWidgetManager.getInstance( context.getApplicationContext() );

	// load application data :
	StringCache.load( context.getApplicationContext() );
	BitmapCache.load( context.getApplicationContext() );
	AppData.getInstance( context.getApplicationContext() );
	
	// create weather info when location permission is granted :
	if ( AppData.weather == null
		&& Tools.hasPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) )
	    AppData.weather = new Weather( AppData.latitude, AppData.longitude );
	// Weather is refreshed only when a network is connected; otherwise the last filled values, if
	// any, are drawn.
	if ( AppData.weather != null && Tools.isNetworkConnected( context.getApplicationContext() ) )
	    AppData.weather.update( 1200000L ); // 20 minutes

	// update status info :
	AppData.nextAlarm.loadNextAlarm( context.getApplicationContext() );

	// get current battery state :
	AppData.batteryPercent = Tools.getBatteryPercent( context.getApplicationContext() );

	// widget size options are not available before Android 4.1 :
	boolean compatibilityMode = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;

	// calculate drawing properties :
	Time time = new Time();
	// Before Android 4.1 the size comes from scaled size tables. Otherwise it is twice the maximum
	// widget size: options of 250x110 give 500x220, padding min(500,220)/75 = 2, and an inner area
	// of 492x212.
	time.setToNow();
	int drawWidth = Tools.getScaledSizeStep( context.getApplicationContext(), 2 );
	int drawHeight = Tools.getSizeTableValue( context.getApplicationContext(), 1 );
	if ( !compatibilityMode )
	{
	    Bundle widgetOptions = appWidgetManager.getAppWidgetOptions( appWidgetId );
	    drawWidth = widgetOptions.getInt( AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH ) * 2;
	    drawHeight = widgetOptions.getInt( AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT ) * 2;
	}
	int drawPadding = Math.min( drawWidth, drawHeight ) / 75;
	int innerWidth = drawWidth - ( drawPadding * 4 );
	int innerHeight = drawHeight - ( drawPadding * 4 );

	// calculate section heights :
	float sectionHeight = innerHeight * 0.22F;
	// Top and bottom each take 22% of the inner height and the middle takes the rest, minus four
	// paddings: 212*0.22 = 46.64, which rounds to 47, leaving a middle of 212-47-47-8 = 110.
	int topHeight = Math.round( sectionHeight );
	int bottomHeight = Math.round( sectionHeight );
	int middleHeight = innerHeight - topHeight - bottomHeight - ( drawPadding * 4 );

	// create a bitmap representation of widget :
	Bitmap bitmap = Bitmap.createBitmap( drawWidth, drawHeight, Bitmap.Config.ARGB_8888 );
	Canvas canvas = new Canvas( bitmap );
	// draw background :
	ShapeRenderer.fillRoundRect( canvas, //
		drawPadding, drawPadding, //
		drawWidth - ( drawPadding * 2 ), drawHeight - ( drawPadding * 2 ), //
		drawPadding * 3, drawPadding * 3, //
		7, 0, 153 );

	// top panel : format and draw date text :
	String dateText = Tools.formatTimeWithPattern( time, //
		"%a, %e %b %Y" ).toUpperCase();
	// The date text is fitted to 90% of the top panel height and to the inner width minus one
	// padding.
	int dateHeight = Math.round( topHeight * 0.9F );
	int dateWidth = innerWidth - drawPadding;
	int dateTextSize = TextRenderer.fitTextSize( 4, //
		dateText, dateWidth, dateHeight );
	TextRenderer.drawTextAligned( canvas, 4, //
		dateText, //
		drawWidth >> 1, //
		( topHeight >> 1 ) + ( drawPadding * 2 ), //
		dateTextSize, //
		5, //
		AppData.color, 0, 195, //
		true, false, false, //
		Paint.Style.FILL, //
		0 );

	// middle panel : displays current time

	// build text for display purposes :
	String timeText = Tools.formatTimeWithPattern( time, //
		AppData.hour24Flags[2] ? "%H:%M" : "%l:%M" );
	// get text size that fits a bit under the middle panel limits :
	int timeHeight = Math.round( middleHeight * 0.95F );
	// The time is fitted to 95% of the middle height, so the largest font that fits leaves a small
	// margin.
	int timeWidth = innerWidth - drawPadding;
	int timeTextSize = TextRenderer.fitTextSize( AppData.fontSize, //
		timeText, timeWidth, timeHeight );
	TextRenderer.drawTextAligned( canvas, AppData.fontSize, //
		timeText, //
		drawWidth >> 1, //
		topHeight + ( drawPadding * 2 ) + ( middleHeight >> 1 ), //
		timeTextSize, //
		5, //
		AppData.color, 0, 255, //
		true, false, false, //
		Paint.Style.FILL, //
		0 );

	// bottom panel :
	int boundsHeight = bottomHeight;
	// With the example sizes, bottomTop = 220-47-4 = 169 and the text size is 47*7/10 = 32. The
	// middle box width is a worst-case sample label plus bottomHeight, which leaves room for the
	// icon.
	int bottomTop = drawHeight - bottomHeight - ( drawPadding * 2 );
	int bottomTextSize = bottomHeight * 7 / 10;
	int statusWidth = TextRenderer.measureTextWidth( 4, //
		"W...88:88...", bottomTextSize, true, false, false, Paint.Style.FILL ) + bottomHeight;
	// With a valid next alarm, the row has three boxes: the status box is centred and the two side
	// boxes split the remaining inner width, (innerWidth - statusWidth - 4*padding) / 2 each.
	if ( AppData.nextAlarm != null && AppData.nextAlarm.valid )
	{
	    // free space left for each of the side boxes :
	    int freeSpace = ( innerWidth - statusWidth - ( drawPadding * 4 ) ) >> 1;
	    // bottom left panel :
	    if ( AppData.weather != null && AppData.weather.filled )
	    {
		// display current temperature :
		drawTemperature( canvas, drawPadding * 2, bottomTop, freeSpace, boundsHeight );
	    }
	    else
	    {
		// display signal strength :
		drawSignal( canvas, drawPadding * 2, bottomTop, freeSpace, boundsHeight );
	    }
	    // bottom middle panel : displays alarm icon and time
	    drawNextAlarm( canvas, Math.round( ( drawWidth - statusWidth ) * 0.5F ), bottomTop, statusWidth, boundsHeight );
	    // bottom right panel : displays battery indicator and text
	    drawBattery( canvas, drawWidth - ( drawPadding * 2 ) - freeSpace, bottomTop, freeSpace, boundsHeight );
	}
	else
	{
	    // Without an alarm, the side boxes are 32% of the width, centred at 25% and 75%: for a
	    // width of 500, boundsWidth is 160, the left box starts at 125-80 = 45 and the right box
	    // at 375-80 = 295.
	    int boundsWidth = Math.round( drawWidth * 0.32F );
	    int bottomLeft = Math.round( drawWidth * 0.25F ) - ( boundsWidth >> 1 );
	    int bottomRight = Math.round( drawWidth * 0.75F ) - ( boundsWidth >> 1 );

	    // bottom left panel :
	    if ( AppData.weather != null && AppData.weather.filled )
	    {
		// display current temperature :
		drawTemperature( canvas, bottomLeft, bottomTop, boundsWidth, boundsHeight );
	    }
	    else
	    {
		// display signal strength :
		drawSignal( canvas, bottomLeft, bottomTop, boundsWidth, boundsHeight );
	    }
	    // bottom middle panel : displays meridian (AM/PM) or 24H text
	    TextRenderer.drawTextAligned( canvas, 4, //
		    ( AppData.hour24Flags[2] ) ? //
			    "24H" : Tools.formatTimeWithPattern( time, "%P" ).toUpperCase(), //
		    drawWidth >> 1, ( bottomHeight >> 1 ) + bottomTop, //
		    bottomTextSize + 2, 5, //
		    AppData.color, 0, 255, true, false, false, //
		    Paint.Style.FILL, 0 );
	    // bottom right panel : displays battery indicator and text
	    drawBattery( canvas, bottomRight, bottomTop, boundsWidth, boundsHeight );
	}

	// connect to widget display :
	RemoteViews remoteViews = new RemoteViews( context.getPackageName(), R.layout.widget );
	// Clicking anywhere on the widget image opens ActMain.
	remoteViews.setImageViewBitmap( R.id.widgetCanvas, bitmap );

	// set onClick event :
	remoteViews.setOnClickPendingIntent( R.id.widgetCanvas, // view
		PendingIntent.getActivity( context.getApplicationContext(), // context
			0, // requestCode
			new Intent( context.getApplicationContext(), ActMain.class ), // intent
			PendingIntent.FLAG_UPDATE_CURRENT ) );

	// update widget :
	appWidgetManager.updateAppWidget( appWidgetId, remoteViews );

	// manually release widget view properties :
	remoteViews.setImageViewBitmap( R.id.widgetCanvas, null );
	// After the update is sent, the bitmap and child views are cleared from this RemoteViews
	// object.
	remoteViews.removeAllViews( R.id.layWidget );
    }

    /**
     * Draws a rounded box with the alarm icon at the left and the label centred in the remaining
     * width. For a height of 47: innerRadius is round(9.4) = 9, corners is round(4.7) = 5,
     * textSize is 32 and iconSize is 38. The label is formatTimeCode(...,4) followed by HH:MM.
     */
    private static void drawNextAlarm( Canvas canvas, int x, int y, int width, int height )
    {
	int innerRadius = Math.round( height * 0.2F );
	int corners = Math.round( height * 0.1F );
	int textSize = height * 7 / 10;
	int iconSize = height - innerRadius;
	String label = Tools.formatTimeCode( AppData.nextAlarm.alarmTime, 4 )
		+ Tools.formatTime( AppData.nextAlarm.alarmTime, "%H:%M" );

	ShapeRenderer.fillRoundRect( canvas, //
		x, y, //
		width, height, //
		innerRadius, innerRadius, //
		7, //
		AppData.color, AppData.colorAlpha - 60 );

	// draw icon at left edge :
	ShapeRenderer.drawBitmap( canvas, //
		BitmapCache.smallAlarmIcon, //
		x + corners, //
		y + ( height >> 1 ), //
		iconSize, //
		iconSize, //
		4 );

	// draw time text :
	TextRenderer.drawTextAligned( canvas, //
		4, //
		label, //
		x + iconSize + corners + ( ( width - iconSize - corners ) >> 1 ), //
		y + ( height >> 1 ), //
		textSize, //
		5, //
		0, 0, 255, true, false, false, Paint.Style.FILL, 0 );
    }

    /**
     * Draws a battery shape anchored at x + width with alignment code 9, with a fill proportional
     * to the percentage. For a height of 47: corners = 4, inset = 2, innerRadius = 8, capWidth =
     * (3*4)>>1 = 6. For a width of 160, bodyWidth is 154 and the fill at 64% is (154-4)*64/100 =
     * 96.
     */
    private static void drawBattery( Canvas canvas, int x, int y, int width, int height )
    {
	int corners = height / 10;
	int inset = height / 20;
	int innerRadius = 2 * corners;
	int capWidth = 3 * corners >> 1;
	int bodyWidth = width - capWidth;
	int textSize = height * 7 / 10;

	// draw shell :
	ShapeRenderer.fillRoundRect( canvas, //
		x + width, y, //
		bodyWidth, height, //
		innerRadius, innerRadius, //
		9, //
		AppData.color, AppData.colorAlpha - 60 );

	// draw fill :
	ShapeRenderer.fillRect( canvas, //
		x + width - inset, y + inset, //
		( ( bodyWidth - ( inset * 2 ) ) * AppData.batteryPercent ) / 100, height - ( inset * 2 ), //
		9, //
		AppData.color, AppData.colorAlpha );

	// draw frame :
	ShapeRenderer.strokeRoundRect( canvas, //
		x + width, y, //
		bodyWidth, height, //
		innerRadius, innerRadius, //
		corners, //
		9, //
		AppData.color, AppData.colorAlpha );

	// draw cap :
	ShapeRenderer.fillRoundRect( canvas, //
		x + width - bodyWidth + inset, y + ( height >> 1 ), //
		capWidth + inset, height / 3, //
		inset, inset, //
		6, //
		AppData.color, AppData.colorAlpha );

	// draw percentage text at horizontal center :
	TextRenderer.drawTextAligned( canvas, //
		4, //
		AppData.batteryPercent + "%", //
		x + ( capWidth ) + ( bodyWidth >> 1 ), //
		y + ( height >> 1 ), //
		textSize, //
		5, //
		0, 0, 255, true, false, false, Paint.Style.FILL, 0 );
    }

    /**
     * getSignalScore returning -1 is shown as "???" with an empty bar. Otherwise the bar length is
     * width*signal/100, so 50% of a 160-wide box gives 80.
     */
    private static void drawSignal( Canvas canvas, int x, int y, int width, int height )
    {
	// draw signal indicator with text

	int innerRadius = height >> 1;
	int textSize = height * 7 / 10;
	int signal = Tools.getSignalScore( AppData.signalStrength );
	String label = ( signal == -1 ) ? "???" : signal + "%";
	if ( signal == -1 )
	    signal = 0;

	// draw full short bar for background :
	ShapeRenderer.fillRoundRect( canvas, //
		x, y, //
		width, height, //
		innerRadius, innerRadius, //
		7, //
		AppData.color, AppData.colorAlpha - 60 );

	// draw percentage bar :
	ShapeRenderer.fillRoundRect( canvas, //
		x + ( width >> 1 ), y, //
		( width * signal ) / 100, height, //
		innerRadius, innerRadius, //
		8, //
		AppData.color, AppData.colorAlpha );

	// draw signal text at horizontal center :
	TextRenderer.drawTextAligned( canvas, //
		4, //
		label, //
		x + ( width >> 1 ), y + innerRadius, //
		textSize, //
		5, //
		0, 0, 255, true, false, false, Paint.Style.FILL, 0 );
    }

    /**
     * textWidth is the label width plus iconSize; it is used to centre the icon and text pair
     * inside the box. A temperatureUnit of 0 selects tempC and any other value selects tempF. With
     * no icon bitmap, the label is simply centred.
     */
    private static void drawTemperature( Canvas canvas, int x, int y, int width, int height )
    {
	// draw temperature icon and degrees text

	int innerRadius = Math.round( height * 0.2F );
	int corners = Math.round( height * 0.1F );
	int textSize = height * 7 / 10;
	int iconSize = height - corners;
	String label = "";
	int textWidth = TextRenderer.measureTextWidth( 4, //
		( AppData.temperatureUnit == 0 ) ? //
			( AppData.weather.tempC + "°" ) : //
			( AppData.weather.tempF + "°" ), //
		textSize, true, false, false, Paint.Style.FILL ) + iconSize;

	// draw container bar :
	ShapeRenderer.fillRoundRect( canvas, //
		x, y, //
		width, height, //
		innerRadius, innerRadius, //
		7, //
		AppData.color, AppData.colorAlpha - 60 );

	// draw icon and text :
	if ( AppData.weather.iconBitmap == null )
	{
	    // center text horizontally when no icon available :
	    label = ( ( AppData.temperatureUnit == 0 ) ? //
	    ( AppData.weather.tempC + "°" ) : //
		    ( AppData.weather.tempF + "°" ) );
	    TextRenderer.drawTextAligned( canvas, //
		    4, //
		    label, //
		    x + ( width >> 1 ), y + Math.round( height * 0.5F ), //
		    textSize, //
		    5, //
		    0, 0, 255, true, false, false, Paint.Style.FILL, 0 );
	}
	else
	{
	    // draw weather icon :
	    ShapeRenderer.drawBitmap( canvas, //
		    AppData.weather.iconBitmap, //
		    x + ( ( width + textWidth ) >> 1 ), y + Math.round( height * 0.5F ), //
		    iconSize, iconSize, //
		    6 );
	    // draw temperature text :
	    label = ( ( AppData.temperatureUnit == 0 ) ? //
	    ( AppData.weather.tempC + "°" ) : //
		    ( AppData.weather.tempF + "°" ) );
	    TextRenderer.drawTextAligned( canvas, //
		    4, //
		    label, //
		    x + ( ( width - textWidth ) >> 1 ), y + Math.round( height * 0.5F ), //
		    textSize, //
		    4, //
		    0, 0, 255, true, false, false, Paint.Style.FILL, 0 );
	}
    }

    /**
     * Sets an alarm for one minute ahead with the seconds set to zero, so a call at 10:15:42
     * targets 10:16:00, keeping the current milliseconds. From KitKat onward setExact is needed
     * because set may be deferred. The same request code and intent are used each time, so a new
     * alarm takes the place of any pending one. RTC does not wake a sleeping device.
     */
    public void scheduleUpdate( Context context )
    {
	// create alarm intent :
	Intent alarmIntent = new Intent( context.getApplicationContext(), AppWidget.class );
	alarmIntent.setAction( AppWidgetManager.ACTION_APPWIDGET_UPDATE );
	// create calendar with next schedule time :
	Calendar updateTime = Calendar.getInstance();
	updateTime.setTimeInMillis( System.currentTimeMillis() );
	updateTime.add( Calendar.MINUTE, 1 );
	// truncate seconds :
	updateTime.set( Calendar.SECOND, 0 );
	// create new alarm for next update :
	AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
	    alarmManager.setExact( AlarmManager.RTC, updateTime.getTimeInMillis(), // triggerAtMillis
		    PendingIntent.getBroadcast( context, // context
			    0, // requestCode
			    alarmIntent, // intent
			    PendingIntent.FLAG_UPDATE_CURRENT ) // flags
	    );
	else
	    alarmManager.set( AlarmManager.RTC, updateTime.getTimeInMillis(), // triggerAtMillis
		    PendingIntent.getBroadcast( context, // context
			    0, // requestCode
			    alarmIntent, // intent
			    0 ) // flags
	    );
    }

    /**
     * The scheduled alarm intent carries no widget ids, so onUpdate is called with nulls and looks
     * up every id of this provider itself.
     */
    @Override
    public void onReceive( Context context, Intent intent )
    {
	// call super method :
	super.onReceive( context, intent );
	// get intent action :
	String action = intent.getAction();
	// check intent action :
	if ( AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase( action ) )
	    // update widget display :
	    onUpdate( context, null, null );
    }

    /**
     * The next update is scheduled only when at least one widget exists, so removing every widget
     * ends the minute-by-minute alarm chain.
     */
    @Override
    public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds )
    {
	// check widget manager :
	if ( appWidgetManager == null )
	    appWidgetManager = AppWidgetManager.getInstance( context );
	// check widget ids :
	if ( appWidgetIds == null )
	    appWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( context, this.getClass() ) );

	// load application data :
	AppData.getInstance( context.getApplicationContext() );

	// update each widget instance :
	final int appWidgetCount = appWidgetIds.length;
	// Each id is drawn separately, because every widget can report its own size options.
	for ( int idx = 0; idx < appWidgetCount; idx++ )
	{
	    updateWidget( context, appWidgetManager, appWidgetIds[idx] );
	}

	// schedule widget updates :
	if ( appWidgetIds.length > 0 )
	    scheduleUpdate( context );
    }

}
