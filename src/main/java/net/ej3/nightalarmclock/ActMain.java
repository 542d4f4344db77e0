/*
 * Drives the main clock screen through three modes held in AppSettings.mode: 0 while an enabled
 * alarm's trigger time is within alarmWindowSeconds of now, 1 for normal use, and 2 once no touch
 * has come for idleTimeoutSeconds, where the clock redraws each minute and the screen dims unless
 * charging mode applies. onStart forces mode 1, runs refreshData(true) to load all data, starts
 * the clock and posts refreshTask; onStop undoes the clock and the posting. refreshData first
 * picks the mode, then reloads location, battery, alarm, calendar and sun and moon data into
 * AppSettings, each only when forced or when the current mode shows it, and ends with
 * updateClockLayout. setMode owns the banner choice, brightness, button visibility and relayout,
 * so any mode change goes through it. The static fields share this state with the listener and
 * task classes built with this activity.
 */
package net.ej3.nightalarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdView;

import net.ej3.device.AlarmScheduler;
import net.ej3.device.Anniversary;
import net.ej3.device.CalendarEvent;
import net.ej3.device.RefreshTimer;
import net.ej3.util.AppUtils;
import net.ej3.util.AstroCalc;
import net.ej3.util.ScreenMetrics;
import net.ej3.views.ClockView;
import net.ej3.views.PromoView;
import net.ej3.views.TouchView;

public class ActMain extends Activity {
	
	/**
	 * Last known fix; updated by refreshData and added to the ad request when present.
	 */
	public static Location lastLocation = null;
    public static TelephonyManager telephonyManager = null;
    public static PhoneStateListener phoneListener = null;
    public static TextToSpeech tts = null;
    public static Bitmap appIcon = null;
	/**
	 * Set by setMode and by every onClick; refreshData compares it with idleTimeoutSeconds to move
	 * from mode 1 to mode 2.
	 */
	public static long lastTouchTime = 0;
	/**
	 * Checked before tts.speak on a clock tap; this class never sets it.
	 */
	public static boolean speechEnabled = false;
    /**
     * When true, the mode 2 layout reserves another 50 dp of vertical space.
     */
    public static boolean wideLayout = false;
    /**
     * adShown and promoShown record which banner is visible; the mode 2 layout reserves 50 dp when
     * either is true.
     */
    public static boolean adShown = false;
    public static boolean promoShown = false;
    /**
     * Set by setMode: 20000 ms in modes 0 and 1, 60000 ms in mode 2.
     */
    static long refreshIntervalMs = 20000;
    /**
     * Static, so the 20-minute gate on the sun and moon recompute holds across activity instances.
     */
    private static long lastRefreshTime = 0;
        
	/**
	 * Posted in onStart and removed in onStop; the same instance is used both times.
	 */
	private Runnable refreshTask = new MainRefreshTask(this);	
    Handler handler = new Handler();
    
	/**
	 * Fixed key and value pairs joined by newlines; the last pair has no trailing newline.
	 */
	public static String getDebugInfo() {
		return 
				"TAG: "         + "NAC"                       + "\n" +
				"PACKAGE: "     + "net.ej3.nightalarmclock"   + "\n" +
				"VERSION_NAME: "+ "v1.2.4"                    + "\n" +
				"VERSION_CODE: "+ "124"                       + "\n" +
				"VERSION_URL: " + "http://clock.example"      + "\n" +
				"AD_UNIT_ID: "  + "YOUR_AD_UNIT_ID"           ;
	}
	
    public void updateAdOrPromo() {
    	if (! "YOUR_AD_UNIT_ID".equals(this.getText(R.string.adUnitId))) {
    		startActivity(new Intent(this.getApplicationContext(), ActBuy.class));
    	}    			
		// With a network, a request is built and the ad shown and the promo hidden; without one
		// the ad is hidden and a promo shown, and both flags are kept in step for
		// updateClockLayout.
		if (AppUtils.isNetworkAvailable(this.getApplicationContext())) {
		    com.google.ads.d request = new com.google.ads.d();
		    if (lastLocation != null)
		    	request.a(lastLocation);
		    request.a(com.google.ads.d.a);
        	((PromoView)findViewById(R.id.imgPromo)).setVisibility(View.GONE);
		    promoShown = false;
			((AdView)findViewById(R.id.adView)).a(request);
        	((AdView)findViewById(R.id.adView)).setVisibility(View.VISIBLE);
        	adShown = true;
		} else {
        	((AdView)findViewById(R.id.adView)).setVisibility(View.GONE);
        	adShown = false;
			((PromoView)findViewById(R.id.imgPromo)).setPromo(this.getApplicationContext());
        	((PromoView)findViewById(R.id.imgPromo)).setVisibility(View.VISIBLE);
        	promoShown = true;
		}
    }
    
    public void setScreenBrightness(float value) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_OFF is 0F, so a request for 0 leaves the screen at 0.05 while the
        // buttons go fully off; BRIGHTNESS_OVERRIDE_NONE is -1F and passes through unchanged,
        // giving control back to the system.
        attrs.screenBrightness = value + (value == 0F ? 0.05F : 0F);
		attrs.buttonBrightness = value;
		getWindow().setAttributes(attrs);
    }
    
    public void setMode(int mode) {
    	// Any mode request counts as a touch, so leaving mode 0 or 2 restarts the idle countdown.
    	lastTouchTime = System.currentTimeMillis();
    	
		// Premium or licensed users see neither banner.
		if (AppSettings.hasPremium() || AppSettings.isLicensed()) {
        	((AdView)findViewById(R.id.adView)).setVisibility(View.GONE);
        	adShown = false;
        	((PromoView)findViewById(R.id.imgPromo)).setVisibility(View.GONE);
        	promoShown = false;
        } else {
        	// In mode 2 on battery, or with chargingMode off, no network ad is requested; the
        	// promo view is set to index 0 instead. On a charger with chargingMode on, mode 2 gets
        	// the same banner logic as modes 0 and 1.
        	if (mode != 2 || (AppSettings.chargingMode && AppSettings.charging)) {
            	updateAdOrPromo();
        	} else {
	        	((AdView)findViewById(R.id.adView)).setVisibility(View.GONE);
	        	adShown = false;
				((PromoView)findViewById(R.id.imgPromo)).setPromo(0);
	        	((PromoView)findViewById(R.id.imgPromo)).setVisibility(View.VISIBLE);
	        	promoShown = true;
        	}
        }
    	
    	// A true entry clears FLAG_FULLSCREEN so the status bar shows; false hides it.
    	if (AppSettings.fullscreenModes[mode])
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	else
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	// Everything below runs only on a real change; calling setMode with the current mode only
    	// updates the banner and fullscreen flag.
    	if (AppSettings.mode != mode) {
        	AppSettings.mode = mode;
        	
        	if (AppSettings.alarmEnabled[AppSettings.mode]) {
                // Passes a 0 delay, whereas a non-forced refreshData passes 30000.
                AlarmScheduler.schedule(this.getApplicationContext(), 0L);
                Anniversary.schedule(this.getApplicationContext(), 0L);
        	}

        	switch (AppSettings.mode) {
        	case 0:
        	case 1:
                ((ClockView)findViewById(R.id.imgClock)).startWithInterval(1000L);
                refreshIntervalMs = 20000L;
                setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
                ((TouchView)findViewById(R.id.imgLattern)).setVisibility(View.VISIBLE);
                ((TouchView)findViewById(R.id.imgOrientation)).setVisibility(View.VISIBLE);
                ((TouchView)findViewById(R.id.imgConfig)).setVisibility(View.VISIBLE);
                ((TouchView)findViewById(R.id.imgCustom)).setVisibility(View.VISIBLE);
        		break;
        	case 2:
                ((ClockView)findViewById(R.id.imgClock)).startWithInterval(60000L);
                refreshIntervalMs = 60000L;
                // On a charger with chargingMode on, brightness stays with the system; otherwise
                // OFF becomes 0.05 through setScreenBrightness.
                if (AppSettings.chargingMode && AppSettings.charging)
                	setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
                else
                	setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF);
                ((TouchView)findViewById(R.id.imgLattern)).setVisibility(View.GONE);
                ((TouchView)findViewById(R.id.imgOrientation)).setVisibility(View.GONE);
                ((TouchView)findViewById(R.id.imgConfig)).setVisibility(View.GONE);
                ((TouchView)findViewById(R.id.imgCustom)).setVisibility(View.GONE);
        		break;
        	}
        	
   			// Size and margins depend on the mode and on which banner setMode just chose.
   			updateClockLayout();
    	}
    }
    
    /**
     * Example: alarm enabled at 07:00 with alarmWindowSeconds 600 gives mode 0 from 06:50 to
     * 07:10; afterwards mode 1 follows, then mode 2 once idleTimeoutSeconds pass with no touch.
     */
    public void refreshData(boolean forceUpdate) {    	
        Time now = new Time();
        now.setToNow();
        
        switch (AppSettings.mode) {
        case 0:
        	// Leaving mode 0 goes to mode 1, not mode 2, and setMode resets lastTouchTime, so the
        	// idle countdown starts fresh.
        	if (!(AppSettings.alarm.enabled && Math.abs(AppSettings.alarm.triggerTime - now.toMillis(false)) <= (AppSettings.alarmWindowSeconds * 1000))) {
        		setMode(1);
        	}
        	break;
        case 1:
        	if (AppSettings.alarm.enabled && Math.abs(AppSettings.alarm.triggerTime - now.toMillis(false)) <= (AppSettings.alarmWindowSeconds * 1000)) {
	        	setMode(0);
        	} else if (Math.abs(System.currentTimeMillis() - lastTouchTime) > (AppSettings.idleTimeoutSeconds * 1000)) {
	        	setMode(2);
        	}
        	break;
        case 2:
        	if (AppSettings.alarm.enabled && Math.abs(AppSettings.alarm.triggerTime - now.toMillis(false)) <= (AppSettings.alarmWindowSeconds * 1000)) {
        		setMode(0);
        	}
        	break;
        }
        
        // These flag checks use AppSettings.mode after any switch above, so the new mode's
        // settings decide what is reloaded.
        if (forceUpdate
        ||  AppSettings.alarmEnabled[AppSettings.mode] 
         || AppSettings.moonEnabled[AppSettings.mode]
         || AppSettings.sunEnabled[AppSettings.mode]
        ) {
        	lastLocation = null;
            // The second argument is 5 minutes in ms, 300000; when no fix comes back, latitude and
            // longitude keep their earlier values.
            lastLocation = AppUtils.lastKnownLocation(this.getApplicationContext(), 5L * 60L * 1000L);
            if (lastLocation != null) {
            	AppSettings.latitude = lastLocation.getLatitude();
            	AppSettings.longitude = lastLocation.getLongitude();
            }
        }
                
        if (forceUpdate
         || AppSettings.batteryEnabled[AppSettings.mode]) {
            int[] battery = AppUtils.batteryInfo(this.getApplicationContext());
            AppSettings.batteryLevel = battery[0]; 
            // A non-zero value at index 3 of the battery array marks the device as charging;
            // setMode reads this for mode 2 brightness and banner.
            AppSettings.charging = (battery[3] != 0);
        }
        
        if (forceUpdate
         || AppSettings.nextAlarmEnabled[AppSettings.mode]) {
        	AppSettings.alarm.refresh(this.getApplicationContext());
        }
        
        if (forceUpdate
         || AppSettings.calendarEnabled[AppSettings.mode]) {
        	AppSettings.calendarEvents = null;
            // Loads events from one hour before now up to 364 days ahead.
            AppSettings.calendarEvents = CalendarEvent.loadEvents(this.getApplicationContext(), now.toMillis(false) - (60L * 60L * 1000L), now.toMillis(false) + (364L * 24L * 60L * 60L * 1000L));
        }

        if (forceUpdate
         || AppSettings.alarmEnabled[AppSettings.mode]) {
        	// The timer is built once, with the coordinates held at that moment, and started with
        	// 20 minutes only when a network is present.
        	if (AppSettings.refreshTimer == null)
        		AppSettings.refreshTimer = new RefreshTimer(AppSettings.latitude, AppSettings.longitude);
        	if (AppUtils.isNetworkAvailable(this.getApplicationContext()))
        		AppSettings.refreshTimer.start(20L * 60L * 1000L);
        }
    	
    	if (forceUpdate
    	 || AppSettings.alarmEnabled[AppSettings.mode]) {
            // Forced refreshes schedule with no delay; routine ones pass 30000 ms.
            AlarmScheduler.schedule(this.getApplicationContext(), (forceUpdate ? 0 : 30 * 1000));
            Anniversary.schedule(this.getApplicationContext(), (forceUpdate ? 0 : 30 * 1000));
    	}
    	
    	// lastRefreshTime is stored before the work, and Math.abs also lets a backwards clock
    	// change trigger the recompute.
    	if (forceUpdate  
    	 || Math.abs(System.currentTimeMillis() - lastRefreshTime) > (20L * 60L * 1000L)) {	// only run every 20 minutes
    		lastRefreshTime = System.currentTimeMillis();
    		
	        if (forceUpdate 
	         || AppSettings.moonEnabled[AppSettings.mode]) {
	        	AppSettings.moonData = null;
	        	// Time.month is 0-based, so 1 is added before passing the month.
	        	AppSettings.moonData = AstroCalc.moonTimes(now.monthDay, (now.month + 1), now.year, AppSettings.latitude, AppSettings.longitude, now.timezone);
	        	// The age is floored and then taken modulo 30, so a non-negative age gives 0 to
	        	// 29: 29.7 becomes 29 and 30.2 becomes 0.
	        	AppSettings.moonAgeDays = (int)Math.floor(AstroCalc.moonAge(now.hour, now.monthDay, (now.month + 1), now.year)) % 30;
	        }
        
	        if (forceUpdate 
	         || AppSettings.sunEnabled[AppSettings.mode]) {
	        	AppSettings.sunRise = null;
	        	AppSettings.sunRise = AstroCalc.sunTimes(0, now.monthDay, (now.month + 1), now.year, AppSettings.latitude, AppSettings.longitude, now.timezone);
	        	AppSettings.sunSet = null;
	        	AppSettings.sunSet = AstroCalc.sunTimes(1, now.monthDay, (now.month + 1), now.year, AppSettings.latitude, AppSettings.longitude, now.timezone);
	        	// The slots hold references to the same Time objects as sunRise and sunSet, so
	        	// shifting a slot also moves sunSet[0] or sunRise[0].
	        	AppSettings.sunEvents[0] = AppSettings.sunSet[0];
	        	AppSettings.sunEvents[1] = AppSettings.sunRise[0];
	        	AppSettings.sunEvents[2] = AppSettings.sunRise[1];
	        	AppSettings.sunEvents[3] = AppSettings.sunSet[1];
	        	// Once now is past sunEvents[3], slots 0 and 1 move ahead by 86400000 ms, one day.
	        	if (now.toMillis(false) > AppSettings.sunEvents[3].toMillis(false)) {
	        		AppSettings.sunEvents[0].set((24L * 60L * 60L * 1000L) + AppSettings.sunEvents[0].toMillis(false));
		        	AppSettings.sunEvents[1].set((24L * 60L * 60L * 1000L) + AppSettings.sunEvents[1].toMillis(false));
	        	}
	        }
    	}
        
		updateClockLayout();
    }
    
    /**
     * Three branches set the clock's size: mode 2 with a custom size, mode 2 with fixed sizes, and
     * modes 0 and 1 centered. The mode 2 branches place the clock with explicit margins, taking
     * ScreenMetrics.width as the vertical span and ScreenMetrics.height as the horizontal one.
     */
    public void updateClockLayout() {
		final float densityScale = ScreenMetrics.density;
		final float scaleSmall = ClockView.scaleSmall;
		final float scaleLarge = ClockView.scaleLarge;
    	int width = 0;
    	int height = 0;
    	ClockView clock = (ClockView)findViewById(R.id.imgClock);
    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)clock.getLayoutParams();
    	
    	int inset = 0;

    	if (AppSettings.mode == 2 && AppSettings.useCustomSize[2]) {
    		switch(AppSettings.orientation) {
	    	case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
	    	case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
	    		// Example at density 2 with ScreenMetrics.width 720, wideLayout on, a banner shown
	    		// and jitter on: 720 - 100 - 100 - 40 = 480; width is then round(scaleLarge *
	    		// 480), capped at ScreenMetrics.height.
	    		height = ScreenMetrics.width 
	    				- ((wideLayout) ? Math.round(50.0F * densityScale) : 0)
	    				- ((adShown || promoShown) ? Math.round(50.0F * densityScale) : 0)
	    				- ((AppSettings.jitter[2]) ? Math.round(20.0F * densityScale) : 0);
	    		width = Math.min(ScreenMetrics.height, Math.round(scaleLarge * height));
    			break;
	    	case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
	    	case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
		        // Portrait has no custom sizing and uses the fixed 320 by 190 dp.
		        width = Math.round(320 * densityScale);
	        	height = Math.round(190 * densityScale);
	    		break;
	    	}    		
			
			if (!AppSettings.noExtras[2]) {
				int rows = 0;
				rows += (AppSettings.nextAlarmEnabled[2] ? 1 : 0);
				rows += ((AppSettings.calendarEnabled[2] && AppSettings.calendarEvents != null) ? 1 : 0);
				rows += (AppSettings.sunEnabled[2] ? 1 : 0);
				// Each of the three extra rows that is off takes 15% of the height: with height
				// 420 and one row on, the inset is round(2 * 0.15 * 420) = 126, leaving 294.
				inset = Math.round((3 - rows) * 0.15F * height);
			}
			
			height -= inset;
			
			// room taken by the bars above and below the clock
			int outerHeight = height;
			if (wideLayout) outerHeight += Math.round(50.0F * densityScale);
			if (adShown || promoShown) outerHeight += Math.round(50.0F * densityScale);
			
			// Half of the unused span, so the clock is centered; 720 - 494 = 226 gives a margin of
			// 113.
			int margin = (ScreenMetrics.width - outerHeight) >> 1;    	
	        int padding = (ScreenMetrics.height - width) >> 1;

			if (AppSettings.jitter[2]) {
				// Math.random is in [0, 1), so each offset lands between 0 and twice the centered
				// value, averaging the centered position.
				margin = (int)Math.round(Math.random() * (margin << 1));
				padding = (int)Math.round(Math.random() * (padding << 1));
			}
	    	
			// RelativeLayout ignores these margins while CENTER_IN_PARENT is set.
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);	// remove rule
	        
	        params.topMargin = margin;
	        params.leftMargin = padding;
	        params.width = width;
	        params.height = height;
	        	        
		} else if (AppSettings.mode == 2) {
			switch(AppSettings.orientation) {
	    	case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
	    	case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
		        width = Math.round(380 * densityScale);
	        	height = Math.round(210 * densityScale);
	    		break;
	    	case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
	    	case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
		        width = Math.round(320 * densityScale);
	        	height = Math.round(190 * densityScale);
	    		break;
	    	}    		
			
			if (!AppSettings.noExtras[2]) {
				int rows = 0;
				rows += (AppSettings.nextAlarmEnabled[2] ? 1 : 0);
				rows += ((AppSettings.calendarEnabled[2] && AppSettings.calendarEvents != null) ? 1 : 0);
				rows += (AppSettings.sunEnabled[2] ? 1 : 0);
				inset = Math.round((3 - rows) * 0.15F * height);
			}
			
			height -= inset;
			
			int outerHeight = height;
			if (wideLayout) outerHeight += Math.round(50.0F * densityScale);
			if (adShown || promoShown) outerHeight += Math.round(50.0F * densityScale);
			
			int margin = (ScreenMetrics.width - outerHeight) >> 1;    	
	        int padding = (ScreenMetrics.height - width) >> 1;

			if (AppSettings.jitter[2]) {
				margin = (int)Math.round(Math.random() * (margin << 1));
				padding = (int)Math.round(Math.random() * (padding << 1));
			}
	    	
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);	// remove rule
	        
	        params.topMargin = margin;
	        params.leftMargin = padding;
	        params.width = width;
	        params.height = height;
		} else {
			switch(AppSettings.orientation) {
	    	case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
	    	case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
		        width = Math.round(380 * densityScale);
	        	height = Math.round(210 * densityScale);
	    		break;
	    	case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
	    	case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
		        width = Math.round(320 * densityScale);
	        	height = Math.round(190 * densityScale);
	    		break;
	    	}    		
	        
			if (!AppSettings.noExtras[AppSettings.mode]) {
				int rows = 0;
				rows += (AppSettings.nextAlarmEnabled[AppSettings.mode] ? 1 : 0);
				rows += ((AppSettings.calendarEnabled[AppSettings.mode] && AppSettings.calendarEvents != null) ? 1 : 0);
				rows += (AppSettings.sunEnabled[AppSettings.mode] ? 1 : 0);
				inset = Math.round((3 - rows) * 0.15F * height);
			}

			height -= inset;
			
			// Puts back the centering that the mode 2 branches remove.
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);		        
	        	        
	        params.width = width;
	        params.height = height;
		}
    	
    	// Forcing layout and redraw on the root makes the changed params take effect at once.
    	clock.setLayoutParams(params);
    	((RelativeLayout)findViewById(R.id.layApp)).forceLayout();
    	((RelativeLayout)findViewById(R.id.layApp)).invalidate();
    }

    public void onClick(View view) {
    	// Each tap counts as activity, delaying the switch to mode 2.
    	lastTouchTime = System.currentTimeMillis();

    	switch (view.getId()) {
    	case R.id.layApp:
    		if (AppSettings.mode == 2)
    			setMode(1);
    		break;
    	case R.id.imgLattern:
			AppUtils.logEvent("ActMain.onClick.ui", false, new String[] {"where=imgLattern", "cfgFlash=" + AppSettings.flashOn});
    		startActivity(new Intent(getApplicationContext(), ActLattern.class));
    		break;
    	case R.id.imgOrientation:
            // From API 9 the four orientations cycle landscape, reverse portrait, reverse
            // landscape, portrait, then landscape again; a value outside these four is left
            // unchanged.
            if (Build.VERSION.SDK_INT > 8) {
	            switch (AppSettings.orientation) {
	            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: AppSettings.orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
	            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: AppSettings.orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
	            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: AppSettings.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
	            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: AppSettings.orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
	            }
            } else {
        	// Older APIs only toggle, and any value other than portrait becomes portrait.
        	AppSettings.orientation = 
        		(AppSettings.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        		? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        		: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        		;
            }
            AppUtils.logEvent("ActMain.onClick.ui", false, new String[] {"where=imgOrientation", 
            		"cfgOrientation=" +(
		            	(AppSettings.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) 
		            	? "SCREEN_ORIENTATION_PORTRAIT" 
		            	: (AppSettings.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) 
		            	? "SCREEN_ORIENTATION_LANDSCAPE"
		            	: (AppSettings.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) 
		            	? "SCREEN_ORIENTATION_REVERSE_PORTRAIT"
		            	: (AppSettings.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) 
		            	? "SCREEN_ORIENTATION_REVERSE_LANDSCAPE"
		            	: "Unknow"
		            ), 
            });
        	// onCreate chooses the portrait or landscape layout from AppSettings.orientation.
        	setRequestedOrientation(AppSettings.orientation);
    		break;
    	case R.id.imgConfig:
			AppUtils.logEvent("ActMain.onClick.ui", false, "where=imgConfig");
    		startActivity(new Intent(getApplicationContext(), ActConfig.class));
    		break;
    	case R.id.imgCustom:
    		Intent intent;
    		
    		// A stored custom app is launched as a launcher MAIN intent; otherwise the intent
    		// comes from AppUtils.defaultLaunchIntent.
    		if (AppSettings.customAppEnabled) {
    			intent =new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
    			intent.setClassName(AppSettings.customPackage, AppSettings.customActivity);
    		} else {
    			intent = AppUtils.defaultLaunchIntent(this.getApplicationContext());
    		}
    		
    		// When the intent cannot be resolved, a stored custom app is cleared and later taps
    		// use the default intent; a launch that still fails shows the same toast.
    		if (!AppUtils.canResolve(this.getApplicationContext(), intent)) {
	    		if (AppSettings.customAppEnabled)
	    			AppSettings.setCustomApp("", "");
    			Toast.makeText(this.getApplicationContext(), R.string.action_unsupported, Toast.LENGTH_LONG).show();
    		} else {
    			try {
    				startActivity(intent);
    			} catch (ActivityNotFoundException e) {
        			Toast.makeText(this.getApplicationContext(), R.string.action_unsupported, Toast.LENGTH_LONG).show();
    			}
    		}
    		break;
    	case R.id.imgClock:
        	// In mode 2 a tap wakes to mode 1; otherwise it speaks the time, and QUEUE_FLUSH drops
        	// any speech still queued.
        	if (AppSettings.mode == 2)
        		setMode(1);
        	else if (speechEnabled && AppSettings.speechModes[AppSettings.mode])
    	        tts.speak(
    	        		AppUtils.formatTime(
    	        				System.currentTimeMillis(), 
    	        				(AppSettings.showDateInSpeech[AppSettings.mode] ? "%H:%M " + Labels.dateFormat : "%l:%M %P")
    	        		), TextToSpeech.QUEUE_FLUSH, null);
    		break;
    	case R.id.imgUpdate:
    		AppUtils.openMarket(this.getApplicationContext(), "details?id=", "net.ej3.nightalarmclock");
    		break;
    	case R.id.imgPromo:
    		// Index 0 opens ActBuy, index 1 searches the store by promoPackages[1], and any other
    		// index opens the details page of that package.
    		final int index = ((PromoView)findViewById(R.id.imgPromo)).promoIndex;
    		switch (index) {
    		case 0:									// upgrade to premium
    			AppUtils.logEvent("ActMain.onClick.promo", false, "where=PROMO_UPGRADE");
    			AppUtils.logEvent("openActBuy", false, new String[] {"from=ActMain", "via=imgPromo"});
        		startActivity(new Intent(this.getApplicationContext(), ActBuy.class));
    			break;
    		case 1:									// more apps
    			AppUtils.logEvent("ActMain.onClick.promo", false, "where=PROMO_APPS");
    			AppUtils.openMarket(this.getApplicationContext(), "search?q=pub:", PromoView.promoPackages[1]);
    			break;
    		default:
    			AppUtils.logEvent("ActMain.onClick.promo", false, "where=" + PromoView.promoPackages[index]);
    			AppUtils.openMarket(this.getApplicationContext(), "details?id=", PromoView.promoPackages[index]);
    			break;
    		}
    		break;
    	}
    }    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Labels.init(this.getApplicationContext());
        IconDrawer.init(this.getApplicationContext());
        AppSettings.load(this.getApplicationContext());
        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setRequestedOrientation(AppSettings.orientation);

        // Above Froyo both portrait variants get the portrait layout; older versions use it only
        // for plain portrait.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO)
        	setContentView((AppSettings.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || AppSettings.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) ? R.layout.main_portrait : R.layout.main_landscape);
        else
        	setContentView((AppSettings.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ? R.layout.main_portrait : R.layout.main_landscape);
        
    	((AdView)findViewById(R.id.adView)).setAdListener(new AdEventListener(this));

        tts = new TextToSpeech(this.getApplicationContext(), new TtsInitListener(this));

        telephonyManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new PhoneStateMonitor(this);
        // The listener is removed with LISTEN_NONE in onDestroy.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        
        // showDialog(0) is served by onCreateDialog, and the update check runs only when a network
        // is available.
        if (AppSettings.shouldCheckUpdate()) {
        	if (AppSettings.shouldShowRate()) {
        		showDialog(0);
        	}
	        if (AppUtils.isNetworkAvailable(this.getApplicationContext())) 
	        	new UpdateCheckTask(this).execute("http://clock.example");
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	AlertDialog.Builder builder;
        AlertDialog alertDialog;
        // Only id 0 is built; any other id returns null.
        switch(id) {
        case 0:
        	builder = new AlertDialog.Builder(this);
        	// The dialog cannot be dismissed with Back, so one of the three buttons must close it.
        	alertDialog = builder
              .setCancelable(false)
              .setIcon(R.drawable.icon_48x48)
              .setTitle(R.string.dialog_rate_it_title)
              .setMessage(R.string.dialog_rate_it_summary)
              .setPositiveButton(R.string.dialog_rate_it_rate, new RateItPositiveListener(this))
              .setNeutralButton(R.string.dialog_rate_it_later, new RateItLaterListener(this))
              .setNegativeButton(R.string.dialog_rate_it_no, new RateItNoListener(this))
              .create();
            dialog = alertDialog;
            break;
        }
        return dialog;
    }
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
        // Settings are saved first; the rest releases what onCreate set up, including IconDrawer
        // and Labels.
        AppSettings.save();
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        if (tts != null)
            tts.shutdown();
		((AdView)findViewById(R.id.adView)).a();
		IconDrawer.release();
		Labels.release();
    }
    
	@Override
    protected void onStart() {
		super.onStart();
        com.flurry.android.f.a(this, "YOUR_FLURRY_API_KEY");
		
		// The old bitmap is recycled before the reference is cleared, so each start builds a new
		// icon.
		if (appIcon != null)
			appIcon.recycle();
		appIcon = null;
        if (AppSettings.customAppEnabled) {
		        final PackageManager packageManager = getApplicationContext().getPackageManager();
		        try {
		        	AppSettings.activityInfo = packageManager.getActivityInfo(new ComponentName(AppSettings.customPackage, AppSettings.customActivity), 0);
		        } catch (PackageManager.NameNotFoundException e) {
		        	// The lookup failed, so the stored app is cleared; customAppEnabled is tested
		        	// again below because of this path.
		        	AppSettings.setCustomApp("", "");
		        }
		        if (AppSettings.customAppEnabled)
		        	appIcon = IconDrawer.toBitmap(AppSettings.activityInfo.loadIcon(packageManager));
        }
        
        // Each start begins in mode 1 with a fresh touch time, and the forced refresh loads every
        // data source whatever the mode flags say.
        setMode(1);
        refreshData(true);

        ((ClockView)findViewById(R.id.imgClock)).start();
        
        // Removing first keeps a second onStart from queuing a duplicate.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		com.flurry.android.f.a(this);
		
        ((ClockView)findViewById(R.id.imgClock)).stop();
        handler.removeCallbacks(refreshTask);
	}
}
