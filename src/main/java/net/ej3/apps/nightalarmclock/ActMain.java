package net.ej3.apps.nightalarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

import net.ej3.apps.alarm.CalendarEvent;
import net.ej3.apps.alarm.Weather;
import net.ej3.apps.util.AnalyticsHelper;
import net.ej3.apps.util.Digests;
import net.ej3.apps.util.Logger;
import net.ej3.apps.util.ShapeRenderer;
import net.ej3.apps.util.SunTimes;
import net.ej3.apps.util.Tools;
import net.ej3.apps.views.ClockView;
import net.ej3.apps.views.PromoView;
import net.ej3.nightalarmclock.R;

public class ActMain extends Activity {

  public static Activity mainActivity;
  
  public static boolean debugBuild;
  
  public static boolean isEmulator = (debugBuild && 
    ((Build.MODEL.equalsIgnoreCase("sdk")) ||
    (Build.MODEL.equalsIgnoreCase("Android SDK built for x86")) ||
    (Build.MODEL.equalsIgnoreCase("Android SDK built for x86_64")) ||
    (Build.MODEL.equalsIgnoreCase("google_sdk"))));
  
  public static boolean sessionActive = true;    
  public static boolean analyticsEnabled = true;
  public static final int trackerConfigRes = 
    debugBuild ? 
    R.xml.tracker_debug : 
    R.xml.tracker_release;
  
  public static Location lastLocation = null;
  public static TelephonyManager telephonyManager = null;
  public static PhoneStateListener signalListener = null;
  public static TextToSpeech textToSpeech = null;
  public static Bitmap appIcon = null;
  
  public static long lastInteractionTime = 0;
  
  public static boolean ttsReady = false;
  public static boolean hasSidePanel = false;
  public static boolean adVisible = false;
  public static boolean promoVisible = false;
  
  public static AdView adView = null;
  
  private static long refreshInterval = 20000;
  private static long lastLocationUpdate = 0;

  private Handler handler = new Handler();
  private Runnable refreshTask = new Runnable() {
    public void run() {
      updateData(false);
      // Delays until the next multiple of refreshInterval on the wall clock, so updates land on
      // round boundaries. For example, with 20000 ms and a remainder of 13500, the next run is in
      // 6500 ms; in sleep mode the 60000 ms interval lands on whole minutes.
      handler.postDelayed(this, refreshInterval - System.currentTimeMillis() % refreshInterval);
    }
  };  
  
  /**
   * Fixed block of "KEY: value" lines; nothing in it is read from the running build.
   */
  public static String buildInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("TAG: NAC");
		sb.append("\nPACKAGE: net.ej3.nightalarmclock");
		sb.append("\nVERSION_NAME: v1.6.2");
		sb.append("\nVERSION_CODE: 20190112");
		sb.append("\nADMOB_BANNER_ID: ca-app-pub-0000000000000000/0000000000");
		sb.append("\nADMOB_INTERS_ID: ca-app-pub-0000000000000000/1111111111");
		return sb.toString();
	}

  // load the correct ad or promo view and start the ad load request
  public void setupAds() {
    
    // redirect if app is mis-built
    if (!"ca-app-pub-0000000000000000/0000000000".equals(getText(R.string.adUnitId))) {
      startActivity(new Intent(getApplicationContext(), ActBuy.class));
    }
    
    // Online shows the banner and hides the promo; offline shows a promo instead. adVisible and
    // promoVisible feed the layout height reserve.
    if (Tools.isNetworkConnected(getApplicationContext())) {
      AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
        .setLocation(lastLocation)
        .build();      
      findViewById(R.id.imgPromo).setVisibility(View.GONE);
      promoVisible = false;
      adView.loadAd(adRequest);
      adView.setVisibility(View.VISIBLE); 
      adVisible = true;
    }
    else {
      adView.setVisibility(View.GONE); 
      adVisible = false;
      ((PromoView)findViewById(R.id.imgPromo)).setPromo(getApplicationContext());
      findViewById(R.id.imgPromo).setVisibility(View.VISIBLE);
      promoVisible = true;
    }
  }
  
  // set appropriate system brightness
  public void setBrightness(float brightness) {
    WindowManager.LayoutParams params = getWindow().getAttributes();
    // Brightness 0 is raised to 0.05 so the screen dims without going fully dark, while the button
    // backlight gets the raw 0 and turns off. Any other value, such as BRIGHTNESS_OVERRIDE_NONE,
    // passes through unchanged.
    params.screenBrightness = (brightness == 0.0f ? 0.05f : 0.0f) + brightness;
    params.buttonBrightness = brightness;
    getWindow().setAttributes(params);
  }
  
  // change screen mode, handles bookkeeping of ads & brightness, etc
  public void setScreenMode(int screenMode) {
    
    // update global interaction timestamp
    lastInteractionTime = System.currentTimeMillis();
    
    // setup ad/promo view
    if (BillingHelper.isFullVersionPurchased() || AppData.isNewlyInstalled()) {
      findViewById(R.id.adView).setVisibility(View.GONE);
      adVisible = false;
      findViewById(R.id.imgPromo).setVisibility(View.GONE);
      promoVisible = false;
    }
    else {
      // In sleep mode a promo replaces the banner, unless the screen stays awake while charging.
      if (screenMode == 2 && (!AppData.stayAwake || !AppData.charging)) {
        findViewById(R.id.adView).setVisibility(View.GONE);
        adVisible = false;
        ((PromoView)findViewById(R.id.imgPromo)).setPromo(0);
        findViewById(R.id.imgPromo).setVisibility(View.VISIBLE);
        promoVisible = true;
      }
      else {
        setupAds();
      }
    }
    
    // update status bar visibility
    if (AppData.statusBarFlags[screenMode]) {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    // don't do all the mode bookkeeping if mode hasn't actually changed
    if (AppData.mode == screenMode) return; 
 
    // update GUI depending on screen mode
    AppData.mode = screenMode;
    switch (AppData.mode) {
      case 0: // normal mode
      case 1: // dim mode
        ((ClockView)findViewById(R.id.imgClock)).setRefreshInterval(1000); // sub-second animation refresh
        refreshInterval = 20000; // 20 seconds
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        findViewById(R.id.imgLattern).setVisibility(View.VISIBLE);
        findViewById(R.id.imgOrientation).setVisibility(View.VISIBLE);
        findViewById(R.id.imgConfig).setVisibility(View.VISIBLE);
        findViewById(R.id.imgCustom).setVisibility(View.VISIBLE);
      break;
      case 2: // sleep mode
        ((ClockView)findViewById(R.id.imgClock)).setRefreshInterval(60000); // change refresh to each minute
        refreshInterval = 60000; // 1 minute
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide navigation bar
        // Full brightness is kept only while staying awake on a charger; otherwise the screen goes
        // to the minimum set in setBrightness.
        if (AppData.stayAwake && AppData.charging) {
          setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        }
        else {
          setBrightness(0);
        }
        findViewById(R.id.imgLattern).setVisibility(View.GONE);
        findViewById(R.id.imgOrientation).setVisibility(View.GONE);
        findViewById(R.id.imgConfig).setVisibility(View.GONE);
        findViewById(R.id.imgCustom).setVisibility(View.GONE);
      break;
    }
    
    // finally, update clock bounds/layout
    layoutClock();
    
  }
  
  public void updateData(boolean reset) {
    Time now = new Time();
    now.setToNow();

    // check the time to see what our mode is; possibly switch modes and/or new ad
    switch (AppData.mode) {
    case 0: 
      // normal mode; switch to dim mode unless an alarm is within the wake-up time
      if (!AppData.nextAlarm.valid ||
        Math.abs(AppData.nextAlarm.alarmTime - now.toMillis(false)) > AppData.wakeUpTime * 1000) {
        setScreenMode(1); // no alarms within wakeupTime - actually it also does this when there is no alarm
      }
      break;
    case 1: 
      // dim mode; pop up again if we get to an alarm within the wakeUpTime, otherwise initiate sleep mode after inactivity timeout
      if (AppData.nextAlarm.valid && 
        Math.abs(AppData.nextAlarm.alarmTime - now.toMillis(false)) <= AppData.wakeUpTime * 1000) {
        setScreenMode(0); // allow display to pop up for alarm wake-up
      } 
      else {
        // policyTimeout is in seconds. lastInteractionTime is set by every setScreenMode call and
        // every click.
        if (Math.abs(System.currentTimeMillis() - lastInteractionTime) > AppData.policyTimeout * 1000) {
          setScreenMode(2); // no interaction for sleep mode timeout
        }
      }
      break;
    case 2: 
      // sleep mode; if an alarm is within the wake-up time, switch back to normal mode, otherwise do nothing
      if (AppData.nextAlarm.valid && 
        Math.abs(AppData.nextAlarm.alarmTime - now.toMillis(false)) <= AppData.wakeUpTime * 1000) {
        setScreenMode(0);
      }
      break;
    }
    
    // refresh the current location if necessary
    if ((reset || (AppData.weatherFlags[AppData.mode] || AppData.moonFlags[AppData.mode] || AppData.sunFlags[AppData.mode]))) {
      // If no recent location is found, latitude and longitude keep their previous values.
      lastLocation = null; // <-- sentinel value
      lastLocation = Tools.getRecentLocation(getApplicationContext(), 5 * 60 * 1000); // 5 minute tolerance
      if (lastLocation != null) {
        // A new place drops the weather, so it is built and fetched again for that place.
        if (AppData.latitude != lastLocation.getLatitude() || AppData.longitude != lastLocation.getLongitude()) AppData.weather = null;
        AppData.latitude = lastLocation.getLatitude();
        AppData.longitude = lastLocation.getLongitude();
      }
    }
    
    // get battery state if necessary
    if (reset || AppData.batteryFlags[AppData.mode]) {
      int[] batteryDetails = Tools.getBatteryDetails(getApplicationContext());
      AppData.batteryPercent = batteryDetails[0];
      // Index 0 is the percent, and a non-zero index 3 means charging. This feeds the sleep-mode
      // brightness and ad choice.
      AppData.charging = batteryDetails[3] != 0;
    }

    // refresh the next alarm if necessary
    if (reset || AppData.nextAlarmFlags[AppData.mode]) {
      AppData.nextAlarm.loadNextAlarm(getApplicationContext());
    }
    
    // refresh the next event if necessary (from one hour ago up to 364 days ahead)
    if ((reset || AppData.nextEventFlags[AppData.mode]) && Tools.hasPermission(this, "android.permission.READ_CALENDAR")) {
      AppData.nextEvent = null;
      // The 364L literal keeps the product in long arithmetic: 364 * 24 * 60 * 60 * 1000 is
      // 31,449,600,000, which would overflow int (max 2,147,483,647).
      AppData.nextEvent = CalendarEvent.getNextEvent(getApplicationContext(), 
        now.toMillis(false) - (60 * 60 * 1000), 
        now.toMillis(false) + (364L * 24 * 60 * 60 * 1000));
    }
    
    // re-check week forecast if necessary (needs location)
    if ((reset || AppData.weatherFlags[AppData.mode]) && Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
      // Built with the coordinates known at that moment, again after the place changes.
      if (AppData.weather == null) {
        AppData.weather = new Weather(AppData.latitude, AppData.longitude);
      }
      if (Tools.isNetworkConnected(getApplicationContext())) {
        AppData.weather.update(20 * 60 * 1000); // fetch every 20 minutes
      }
    }
    
    // nested if to avoid putting System.currentTimeMillis() in innermost if block
    if (reset || (Math.abs(System.currentTimeMillis() - lastLocationUpdate) > 20 * 60 * 1000)) {
      
      // The stamp is taken before the permission checks, so without location permission the next
      // attempt still waits 20 minutes unless reset is set.
      lastLocationUpdate = System.currentTimeMillis();
              
      // update rise & set times (sun, moon) every 20 minutes (needs location)
      if ((reset || AppData.moonFlags[AppData.mode]) && Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
        AppData.eventTimes = null;
        AppData.eventTimes = SunTimes.getRiseSetTimes(now.monthDay, now.month + 1, now.year, AppData.latitude, AppData.longitude, now.timezone);
        // Floors the moon age and wraps it with % 30, giving 0..29 for non-negative ages. For
        // example, 29.6 gives 29 and 30.2 gives 0.
        AppData.moonPhase = (int)Math.floor(SunTimes.moonAge(now.hour, now.monthDay, now.month + 1, now.year)) % 30;
      }
      
      // update the ambient sun times :)
      if ((reset || AppData.sunFlags[AppData.mode]) && Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
        AppData.startTimes = null;
        AppData.startTimes = SunTimes.getRiseSetTimesByZenith(0, now.monthDay, now.month + 1, now.year, AppData.latitude, AppData.longitude, now.timezone);
        AppData.endTimes = null;
        AppData.endTimes = SunTimes.getRiseSetTimesByZenith(1, now.monthDay, now.month + 1, now.year, AppData.latitude, AppData.longitude, now.timezone);
        // Order of alarmTimes is end-rise, start-rise, start-set, end-set. These are the Time
        // objects from the two arrays themselves, not copies, so set() below also changes
        // endTimes[0] and startTimes[0].
        AppData.alarmTimes[0] = AppData.endTimes[0];
        AppData.alarmTimes[1] = AppData.startTimes[0];
        AppData.alarmTimes[2] = AppData.startTimes[1];
        AppData.alarmTimes[3] = AppData.endTimes[1];
        // Once the end of the last entry has passed, the two morning entries move ahead by one
        // day, so they point at tomorrow morning.
        if (now.toMillis(false) > AppData.alarmTimes[3].toMillis(false)) {
          AppData.alarmTimes[0].set(AppData.alarmTimes[0].toMillis(false) + DateUtils.DAY_IN_MILLIS);
          AppData.alarmTimes[1].set(AppData.alarmTimes[1].toMillis(false) + DateUtils.DAY_IN_MILLIS);
        }
      }
      
    }
   
    // adjust total size of face in layout
    layoutClock();

  }

  // update clock layout based on screen mode and device orientation and whether ad is currently showing (etc)
  public void layoutClock() {
    ClockView clock = (ClockView)findViewById(R.id.imgClock);
    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) clock.getLayoutParams();
      
    // Enlarged sleep layout: the face fills the height left after the side panel, ad or promo, and
    // random-offset reserves, each scaled by density.
    if (AppData.mode == 2 && AppData.enlargeFlags[2]) {
      
      // calculate approximate height
      int height = 0;
      int width = 0;
      switch (AppData.orientation) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
          height = ShapeRenderer.screenHeight;  
          if (hasSidePanel) {
            height -= Math.round(ShapeRenderer.density * 50);
          }
          if (adVisible || promoVisible) {
            height -= Math.round(ShapeRenderer.density * 50);
          }
          if (AppData.randomFlags[2]) {
            height -= Math.round(ShapeRenderer.density * 20);
          }
          // Width is capped by the available width and by the height times largeScale, so the face
          // keeps its aspect ratio.
          width = Math.min(ShapeRenderer.screenWidth, Math.round(height * ClockView.largeScale));
          break;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
          width = ShapeRenderer.screenWidth;
          // In portrait the face spans the display width, and the height follows from smallScale.
          height = Math.round(width / ClockView.smallScale);
          break;
      }
      
      // get correct ratio of spacing area to timeline
      if (!AppData.timelineFlags[2]) {
        int visibleCards = AppData.nextAlarmFlags[2] ? 1 : 0; // alarm
        if (AppData.nextEventFlags[2] && AppData.nextEvent != null) {
          visibleCards++;
        }
        if (AppData.sunFlags[2]) {
          visibleCards++;
        }
        // Each missing card, out of three, removes 15% of the height. For example, a height of 600
        // with one visible card becomes 600 - round(0.30 * 600) = 420; with no cards it shrinks by
        // 45%.
        height -= Math.round((3 - visibleCards) * 0.15f * height);
      }

      // reserve room for side panel and ad/promo when centering
      int totalHeight = height;
      if (hasSidePanel) {
        totalHeight += Math.round(ShapeRenderer.density * 50);
      }
      if (adVisible || promoVisible) {
        totalHeight += Math.round(ShapeRenderer.density * 50);
      }
    
      // finally, update the layout params
      int topMargin = (ShapeRenderer.screenHeight - totalHeight) >> 1;
      int leftMargin = (ShapeRenderer.screenWidth - width) >> 1;
      if (AppData.randomFlags[2]) {
        // Doubling the half-margin restores the full free space, so a random position stays on
        // screen. For example, screenHeight 1000 and totalHeight 600 give a margin of 200, then a
        // random margin in 0..400.
        topMargin = (int)Math.round((Math.random() * (topMargin << 1)));
        leftMargin = (int)Math.round((Math.random() * (leftMargin << 1)));
      }
      
      // update the LayoutParams
      param.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
      param.topMargin = topMargin; // center on screen
      param.leftMargin = leftMargin;
      param.width = width;
      param.height = height;
      
    }
    else if (AppData.mode == 2) {
      
      // determine appropriate size of clock face
      int width = 0;
      int height = 0;
      switch (AppData.orientation) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
          // Takes 66% of the longer side, with 380 * density as a floor. For example, 1280x720 at
          // scale 1 gives a width of 845 and a height of 475.
          width = Math.max(Math.round(Math.max(ShapeRenderer.screenWidth, ShapeRenderer.screenHeight) * 0.66f), Math.round(380 * ShapeRenderer.density));
          height = Math.max(Math.round(Math.min(ShapeRenderer.screenWidth, ShapeRenderer.screenHeight) * 0.66f), Math.round(210 * ShapeRenderer.density));
          break;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
          width = Math.max(Math.round(Math.max(ShapeRenderer.screenWidth, ShapeRenderer.screenHeight) * 0.66f), Math.round(320 * ShapeRenderer.density));
          height = Math.max(Math.round(Math.min(ShapeRenderer.screenWidth, ShapeRenderer.screenHeight) * 0.66f), Math.round(190 * ShapeRenderer.density));
          break;
      }
      
      // get correct ratio of spacing area to timeline
      if (!AppData.timelineFlags[2]) {
        int visibleCards = AppData.nextAlarmFlags[2] ? 1 : 0; // alarm
        if (AppData.nextEventFlags[2] && AppData.nextEvent != null) {
          visibleCards++;
        }
        if (AppData.sunFlags[2]) {
          visibleCards++;
        }
        height -= Math.round((3 - visibleCards) * 0.15f * height);
      }
      
      // reserve room for side panel and ad/promo when centering
      int totalHeight = height;
      if (hasSidePanel) {
        totalHeight += Math.round(ShapeRenderer.density * 50);
      }
      if (adVisible || promoVisible) {
        totalHeight += Math.round(ShapeRenderer.density * 50);
      }
      
      // finally, update the layout params
      int topMargin = (ShapeRenderer.screenHeight - totalHeight) >> 1;
      int leftMargin = (ShapeRenderer.screenWidth - width) >> 1;
      if (AppData.randomFlags[2]) {
        topMargin = (int)Math.round((Math.random() * (topMargin << 1)));
        leftMargin = (int)Math.round((Math.random() * (leftMargin << 1)));
      }
      
      // update the LayoutParams
      param.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
      param.topMargin = topMargin; // center on screen
      param.leftMargin = leftMargin;
      param.width = width;
      param.height = height;
      
    }
    else {

      // determine appropriate size of clock face
      int width = 0; 
      int height = 0;
      switch (AppData.orientation) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
          width = Math.max(Math.round(Math.max(ShapeRenderer.screenWidth, ShapeRenderer.screenHeight) * 0.66f), Math.round(380 * ShapeRenderer.density));
          height = Math.max(Math.round(Math.min(ShapeRenderer.screenWidth, ShapeRenderer.screenHeight) * 0.66f), Math.round(210 * ShapeRenderer.density));
          break;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
          width = Math.max(Math.round(Math.max(ShapeRenderer.screenWidth, ShapeRenderer.screenHeight) * 0.66f), Math.round(320 * ShapeRenderer.density));
          height = Math.max(Math.round(Math.min(ShapeRenderer.screenWidth, ShapeRenderer.screenHeight) * 0.66f), Math.round(190 * ShapeRenderer.density));
          break;
      }
      
      // get correct ratio of spacing area to timeline
      if (!AppData.timelineFlags[AppData.mode]) {
        int visibleCards = AppData.nextAlarmFlags[AppData.mode] ? 1 : 0; // alarm
        if (AppData.nextEventFlags[AppData.mode] && AppData.nextEvent != null) {
          visibleCards++;
        }
        if (AppData.sunFlags[AppData.mode]) {
          visibleCards++;
        }
        height -= Math.round((3 - visibleCards) * 0.15f * height);
      }
      
      // finally, update the layout params
      param.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
      param.width = width;
      param.height = height;
    }
    
    // forceLayout and invalidate make the parent apply the new size and margins on the next pass.
    clock.setLayoutParams(param);
    findViewById(R.id.layApp).forceLayout();
    findViewById(R.id.layApp).invalidate();
  }
  
  public void onClick(View v) {
    lastInteractionTime = System.currentTimeMillis();
    Intent intent;
    // Cases that break fall through to setScreenMode(1) after the switch, waking the display to
    // dim mode. Cases that return leave the mode unchanged.
    switch (v.getId()) {
      // A tap on the clock in sleep mode breaks out to wake the display instead of speaking.
      case R.id.imgClock: // in sleep mode, awaken; otherwise speak the time
        if (AppData.mode == 2) {
          break;
        }
        if (textToSpeech != null && ttsReady && AppData.textToSpeechFlags[AppData.mode]) {
          AppData.logClick("imgClockSpeak");
          textToSpeech.speak(
            Tools.formatTime(
              System.currentTimeMillis(), 
              AppData.hour24Flags[AppData.mode] ? ("%H:%M " + StringCache.hoursText) : "%l:%M %P"),
            TextToSpeech.QUEUE_FLUSH, 
            null);
        }
        return; // eat click!
      case R.id.imgCustom:
        Intent customIntent;
        if (AppData.shortcutEnable) {
          AppData.logClick("imgCustomShortcut");
          customIntent = (new Intent("android.intent.action.MAIN")).addCategory("android.intent.category.LAUNCHER");
          customIntent.setClassName(AppData.shortcutPackage, AppData.shortcutClass);
        }
        else {
          AppData.logClick("imgCustomSystemClock");
          customIntent = Tools.createAlarmIntent(getApplicationContext());
        }
        // The toast below is shown both when the intent cannot be resolved and when starting it
        // throws.
        if (Tools.canResolveIntent(getApplicationContext(), customIntent)) {
          try {
            startActivity(customIntent);
            return; // don't fall through to error display if intent was correctly resolved
          } catch (ActivityNotFoundException e) {
            // pass through to error handler
          }
        }
        else {
          // we should only try to reset the shortcut auto-magically if it is broken, don't set it if the user did not set a shortcut
          if (AppData.shortcutEnable) {
           // reset to default alarm app... 
            AppData.setShortcut("", "");
          }
        }
        Toast.makeText(getApplicationContext(), R.string.action_unsupported, Toast.LENGTH_LONG).show();
        return;
      case R.id.imgConfig:
        AppData.logClick("imgConfig");
        intent = new Intent(getApplicationContext(), ActConfig.class);
        startActivity(intent);
        return;
      case R.id.imgLattern: 
        AppData.logClick("imgLattern");
        intent = new Intent(getApplicationContext(), ActLattern.class);
        startActivity(intent);
        return; 
      case R.id.imgOrientation: 
        AppData.logClick("imgOrientation");
        // Each tap steps through four orientations: landscape, reverse portrait, reverse
        // landscape, portrait, then back. Older SDKs lack reverse orientations and only toggle
        // portrait and landscape.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
          switch (AppData.orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
              AppData.orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
              break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
              AppData.orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
              break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
              AppData.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
              break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
              AppData.orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
              break;
          }
        } else {
          AppData.orientation = 
            AppData.orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : 
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        setRequestedOrientation(AppData.orientation);
        AppData.save();
        return;
      case R.id.imgPromo:
        // Promo 0 opens the purchase screen. Any other index opens the store page for the matching
        // package name.
        int promoIndex = ((PromoView)findViewById(R.id.imgPromo)).promoIndex;
        // analytics tracking
        AppData.logAd("Promo", PromoView.promoLabels[promoIndex], 
          ((System.currentTimeMillis() - AppData.lastUseBegin)) / 1000);
        if (promoIndex == 0) {
          AppData.logClick("openActBuyByPromo");
          intent = new Intent(getApplicationContext(), ActBuy.class);
          startActivity(intent);
        } else {
          Tools.openMarketWithParts(getApplicationContext(), "details?id=", PromoView.packageNames[promoIndex]);
        }
        return; 
      case R.id.imgUpdate:
        AppData.logClick("imgUpdate");
        Tools.openMarketWithParts(getApplicationContext(), "details?id=", "net.ej3.nightalarmclock");
        return;
      case R.id.layApp: // a tap in sleep mode awakens the display
        if (AppData.mode == 2) {
          break;
        }
        return;
      default:
        return;
    }
    setScreenMode(1);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Static reference to this instance, overwritten on each creation.
    mainActivity = this;
    
    // open caches
    StringCache.load(getApplicationContext());
    BitmapCache.load(getApplicationContext());
    
    // load preferences and billing manager
    AppData.getInstance(getApplicationContext());
    BillingHelper.getInstance(getApplicationContext());

    // analytics setup - hashed installation ID for user reports
    AnalyticsHelper.setUserId(trackerConfigRes, Digests.sha1("net.ej3.user_id:" + Tools.getDeviceHash(getApplicationContext())));
    
    // hide the title and set requested orientation
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setRequestedOrientation(AppData.orientation);
    
    // pick portrait or landscape layout from the requested orientation
    setContentView(
      (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? 
      (
        AppData.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || 
        AppData.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
      ) : 
      (
        AppData.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      )) ?
      R.layout.main_portrait :
      R.layout.main_landscape);
    
    adView = (AdView)findViewById(R.id.adView);
    adView.setAdListener(new AdListener()
    {
      public void onAdClosed()
      {
        AppData.logAd("Banner", "AdClosed", 
          ((System.currentTimeMillis() - AppData.lastUseBegin)) / 1000);
        Logger.warning("ActMain.AdListener.onAdClosed", "");
      }
      // A failed banner load swaps in promo 0 so the slot is never left empty.
      public void onAdFailedToLoad(int errorCode)
      {
        super.onAdFailedToLoad(errorCode);
        AppData.logAd("Banner", "AdFailedToLoad", 
          ((System.currentTimeMillis() - AppData.lastUseBegin)) / 1000);
        Logger.warning("ActMain.AdListener.onFailedToReceiveAd", 
          "onFailedToReceiveAd; errorCode: " + errorCode);
        adView.setVisibility(View.GONE);
        adVisible = false;
        ((PromoView)findViewById(R.id.imgPromo)).setPromo(0);
        findViewById(R.id.imgPromo).setVisibility(View.VISIBLE);
        promoVisible = true;
      }
      public void onAdLeftApplication()
      {
        AppData.logAd("Banner", "AdLeftApplication", 
          ((System.currentTimeMillis() - AppData.lastUseBegin)) / 1000);
        Logger.warning("ActMain.AdListener.onAdLeftApplication","");
      }
      public void onAdLoaded()
      {
        super.onAdLoaded();
        
        AppData.logAd("Banner", "AdLoaded", 
          ((System.currentTimeMillis() - AppData.lastUseBegin)) / 1000);
        Logger.warning("ActMain.AdListener.onAdLoaded",
          "onAdLoaded");
      }
      public void onAdOpened()
      {
        AppData.logAd("Banner", "AdOpened", 
          ((System.currentTimeMillis() - AppData.lastUseBegin)) / 1000);
        Logger.warning("ActMain.AdListener.onAdOpened","");
      }
    });
    
    // create text to speech object
    textToSpeech = new TextToSpeech(getApplicationContext(), 
      new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
          // ttsReady stays false unless init succeeds. The default locale is applied only when the
          // engine reports it as available; otherwise the engine's own language is kept.
          ttsReady = false;
          if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;
            if (textToSpeech.isLanguageAvailable(Locale.getDefault()) >= TextToSpeech.LANG_AVAILABLE) {
              textToSpeech.setLanguage(Locale.getDefault());
            }
          }
        }
    });
       
    // create phone signal listener
    telephonyManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    signalListener = new PhoneStateListener() {
      @Override
      public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        AppData.signalStrength = signalStrength;
      }
    };
    // Registered here and unregistered with LISTEN_NONE in onDestroy.
    telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

    // increase use count; show rate it dialog if appropriate
    if (AppData.registerUse() && AppData.shouldRateIt()) {
      DialogHelper.showMessageDialog(this, 4);
    }
    
  }  
  
  @Override
  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case 0: // rate it dialog
        // Not cancelable, so one of the three buttons must be chosen. Each stores its own
        // rateItState (1, 0 or -1) and saves it.
        return new AlertDialog.Builder(this)
          .setCancelable(false)
          .setIcon(R.drawable.icon_48x48)
          .setTitle(R.string.dialog_rate_it_title)
          .setMessage(R.string.dialog_rate_it_summary)
          .setPositiveButton(R.string.dialog_rate_it_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              AppData.rateItState = 1;
              AppData.save();
              Tools.openMarketWithParts(getApplicationContext(), "details?id=", "net.ej3.nightalarmclock");
            }
          })
          .setNeutralButton(R.string.dialog_rate_it_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              AppData.rateItState = 0;
              AppData.save();
            }
          })
          .setNegativeButton(R.string.dialog_rate_it_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              AppData.rateItState = -1;
              AppData.save();
            }
          })
          .create();
    }
    // Any other dialog id yields no dialog.
    return null;
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    AppData.updateLastUseEnd();
    // Stops signal updates started in onCreate.
    telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
    if (textToSpeech != null) {
      textToSpeech.shutdown();
    }
    ((AdView)findViewById(R.id.adView)).destroy();
    BitmapCache.recycle();
    StringCache.release();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // ensure permission checks
    AppData.flash = AppData.flash && Tools.hasPermission(this, "android.permission.CAMERA");
    
    // location required
    AppData.weatherFlags[0] = AppData.weatherFlags[0] && Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION");
    AppData.weatherFlags[1] = AppData.weatherFlags[1] && Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION");
    AppData.weatherFlags[2] = AppData.weatherFlags[2] && Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION");
    
    AppData.nextEventFlags[0] = AppData.nextEventFlags[0] && Tools.hasPermission(this, "android.permission.READ_CALENDAR");
    AppData.nextEventFlags[1] = AppData.nextEventFlags[1] && Tools.hasPermission(this, "android.permission.READ_CALENDAR");
    AppData.nextEventFlags[2] = AppData.nextEventFlags[2] && Tools.hasPermission(this, "android.permission.READ_CALENDAR");
    
    AppData.moonFlags[0] = AppData.moonFlags[0] && Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION");
    AppData.moonFlags[1] = AppData.moonFlags[1] && Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION");
    AppData.moonFlags[2] = AppData.moonFlags[2] && Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION");
    
    AppData.sunFlags[0] = AppData.sunFlags[0] && Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION");
    AppData.sunFlags[1] = AppData.sunFlags[1] && Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION");
    AppData.sunFlags[2] = AppData.sunFlags[2] && Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION");
    
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    AppData.logScreen("SCREEN_MAIN");
    
    // cache a shortcut icon bitmap
    if (appIcon != null) {
      appIcon.recycle();
    }
    appIcon = null;
    if (AppData.shortcutEnable) {
      PackageManager pm = getApplicationContext().getPackageManager();
      try {
        AppData.activityInfo = pm.getActivityInfo(
          new ComponentName(AppData.shortcutPackage, AppData.shortcutClass), 
          0);
      } 
      catch (PackageManager.NameNotFoundException ex) {
        AppData.setShortcut("", "");
      }
      // The flag is re-read after the lookup, so activityInfo is used only while the shortcut is
      // still enabled.
      if (AppData.shortcutEnable) {
        appIcon = BitmapCache.drawableToBitmap(AppData.activityInfo.loadIcon(pm));
      }
    }

    // Starts in dim mode. reset=true forces every refresh below, whatever the per-mode flags say.
    setScreenMode(1);    
    updateData(true);
    ((ClockView)findViewById(R.id.imgClock)).start(); // <-- resume clock animation
    // Removing first keeps a single refresh chain, since onStart can run many times. onStop
    // removes it again.
    handler.removeCallbacks(refreshTask);
    handler.post(refreshTask);
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    ((ClockView)findViewById(R.id.imgClock)).stop(); // <-- stop clock animation
    handler.removeCallbacks(refreshTask);
  }

}
