/*
 * Runs the settings screen of the night clock, showing a live ClockView preview over rows of
 * checkboxes, colour sliders and dialogs. Every control reads and writes static fields on AppData.
 * Most flag arrays hold one entry per display mode, and the checkboxes show entry 1 (entry 2 for
 * the enlarge and random options). Options that need a runtime permission (calendar, camera,
 * location) go through PermissionsHelper, which calls back into the public show* and toggle*
 * methods here. onResume clears any option whose permission is no longer granted, onStart starts
 * the preview, and onStop stops it and saves AppData.
 */
package net.ej3.apps.nightalarmclock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;

import net.ej3.apps.util.ShapeRenderer;
import net.ej3.apps.util.Tools;
import net.ej3.apps.views.ClockView;
import net.ej3.nightalarmclock.R;
import permissions.dispatcher.PermissionRequest;

/**
 * All settings live in AppData statics rather than in this activity, so the preview and the rest
 * of the app see each change as soon as it is made. Clicks and permission callbacks only flip
 * those fields; apart from the font and temperature dialogs, nothing is written to storage until
 * onStop calls AppData.save().
 */
public class ActConfig extends Activity {
    /**
     * Ids passed to showDialog, which hands them back to onCreateDialog to pick which dialog to
     * build.
     */
    private static final int FONT_DIALOG_ID = 0;
    private static final int TEMPERATURE_DIALOG_ID = 1;
    private static final int ABOUT_DIALOG_ID = 2;
    private static final int CHANGELOG_DIALOG_ID = 3;
    private static final int THANKS_DIALOG_ID = 4;
    private static final int ANALYTICS_DIALOG_ID = 5;

    /**
     * Font choice staged while the font dialog is open; AppData.fontSize changes only when OK is
     * pressed, so Cancel leaves the setting untouched.
     */
    private static int fontIndex;
    /**
     * Temperature unit staged while its dialog is open: 0 means Celsius and any other value is
     * shown as Fahrenheit.
     */
    private static int temperatureIndex;
    /**
     * Assigned only when ActMain.debugBuild is true, in which case the extra debug rows are
     * inflated into the layout.
     */
    @SuppressLint("StaticFieldLeak")
    private static TextView debugSummary;

    /**
     * Slider order is red, green, blue, alpha; the shared listener and onCreate both rely on this
     * order.
     */
    private static SeekBar[] colorBars = new SeekBar[4];

    private SeekBar.OnSeekBarChangeListener colorBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Packs the three sliders into one 24-bit RGB value. For example, red 255, green 128
            // and blue 0 give (255 << 16) + (128 << 8) + 0 = 0xFF8000.
            AppData.color = (colorBars[0].getProgress() << 16) + (colorBars[1].getProgress() << 8) + colorBars[2].getProgress();
            // The alpha slider runs from 0 to 0x7d (125), so the stored alpha ranges from 0x82
            // (130) to 0xFF (255). The clock therefore can never be made fully or nearly
            // transparent.
            AppData.colorAlpha = colorBars[3].getProgress() + 0x82;
            // Redraws the preview so the new colour shows while the slider is still being dragged.
            findViewById(R.id.imgConfigClock).invalidate();
        }
        public void onStartTrackingTouch(SeekBar seekBar) {}
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Shows a dialog that cannot be dismissed, explaining why a permission is needed. Allow
     * resumes the pending PermissionsDispatcher request and Deny cancels it, so the request is
     * never left hanging.
     */
    private void showPermissionRationale(final PermissionRequest callback, int messageResId) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(messageResId)
                .setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Lets the system permission prompt go ahead.
                        callback.proceed();
                    }
                })
                .setNegativeButton(R.string.permissions_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Abandons the request; no system prompt is shown.
                        callback.cancel();
                    }
                })
                .show();
    }

    /**
     * Plain message with a single OK button that only closes the dialog; used to report that a
     * permission was refused.
     */
    private void showInfoDialog(int messageResId) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(messageResId)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Used when the user has chosen never to be asked again: the app can no longer show the system
     * prompt, so the only way forward is the app's own settings page.
     */
    private void showSettingsDialog(int messageResId) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(messageResId)
                .setPositiveButton(R.string.permissions_settings_menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's page in system settings, where the permission can be
                        // granted by hand.
                        Tools.openAppSettings(ActConfig.this);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Sizes the preview to the screen and to the set of info lines shown in the current mode. It
     * must run again after any change to the timeline, next-alarm, next-event or sun options, and
     * it also runs on start and resume.
     */
    public void updateClockLayout() {
        ClockView clockView = (ClockView) findViewById(R.id.imgConfigClock);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) clockView.getLayoutParams();

        // Uses the shorter screen side so the preview fits in both portrait and landscape.
        int baseSize = Math.min(ShapeRenderer.screenWidth, ShapeRenderer.screenHeight);
        int targetHeight = Math.round(baseSize / ClockView.smallScale);

        // When the timeline is shown, the preview keeps its full height; the shrinking below
        // applies only without it.
        if (!AppData.timelineFlags[AppData.mode]) {
            // Without the timeline, shrink the preview by 15% for each info line that is not shown
            int infoCount = 0;
            if (AppData.nextAlarmFlags[AppData.mode]) infoCount++;
            // The next-event line counts only when an event was actually found, so an enabled
            // option with no event still frees its space.
            if (AppData.nextEventFlags[AppData.mode] && AppData.nextEvent != null) infoCount++;
            if (AppData.sunFlags[AppData.mode]) infoCount++;

            // For example, with targetHeight 400 and one info line shown, removedHeight =
            // round(0.15 * 2 * 400) = 120, giving a height of 280. With all three lines shown,
            // nothing is removed.
            int removedHeight = Math.round(0.15f * (3 - infoCount) * targetHeight);
            targetHeight -= removedHeight;
        }

        // The width is the full short side; only the height depends on the options.
        layoutParams.width = baseSize;
        layoutParams.height = targetHeight;

        clockView.setLayoutParams(layoutParams);
        // Changing layout params alone may not redraw the surrounding list, so the parent is
        // marked for layout and redrawn as well.
        findViewById(R.id.layConfig).forceLayout();
        findViewById(R.id.layConfig).invalidate();
    }

    public void showCalendarRationale(PermissionRequest callback) {
        showPermissionRationale(callback, R.string.permissions_calendar_rationale);
    }

    /**
     * Flips the next-event option in all three modes. If that turns it on but READ_CALENDAR is not
     * granted, all three are forced back off, so the option can never be stored as enabled without
     * the permission.
     */
    public void toggleCalendar() {
        AppData.nextEventFlags[0] = !AppData.nextEventFlags[0];
        AppData.nextEventFlags[1] = !AppData.nextEventFlags[1];
        AppData.nextEventFlags[2] = !AppData.nextEventFlags[2];

        boolean enableFlag = AppData.nextEventFlags[0] || AppData.nextEventFlags[1] || AppData.nextEventFlags[2];
        if (enableFlag && !Tools.hasPermission(this, "android.permission.READ_CALENDAR")) {
            AppData.nextEventFlags[0] = false;
            AppData.nextEventFlags[1] = false;
            AppData.nextEventFlags[2] = false;
        }

        ((CheckBox)findViewById(R.id.chkConfigNextEvent)).setChecked(AppData.nextEventFlags[1]);
        // The next-event line changes the preview height, so the layout is recomputed and not just
        // redrawn.
        updateClockLayout();
    }

    public void showCameraRationale(PermissionRequest callback) {
        showPermissionRationale(callback, R.string.permissions_camera_rationale);
    }

    public void showCalendarDenied() {
        showInfoDialog(R.string.permissions_calendar_denied);
    }

    public void showLocationRationale(PermissionRequest callback) {
        showPermissionRationale(callback, R.string.permissions_location_rationale);
    }

    public void showCalendarNeverAskAgain() {
        showSettingsDialog(R.string.permissions_calendar_never_ask_again);
    }

    /**
     * Flips the flash option, but it can only end up on while the CAMERA permission is granted;
     * otherwise it stays off.
     */
    public void toggleFlash() {
        AppData.flash = !AppData.flash;

        if (AppData.flash && !Tools.hasPermission(this, "android.permission.CAMERA")) {
            AppData.flash = false;
        }

        ((CheckBox)findViewById(R.id.chkConfigFlash)).setChecked(AppData.flash);
    }

    public void showCameraDenied() {
        showInfoDialog(R.string.permissions_camera_denied);
    }

    public void showCameraNeverAskAgain() {
        showSettingsDialog(R.string.permissions_camera_never_ask_again);
    }

    /**
     * Flips weather in all modes and clears it everywhere if fine location is missing. Weather
     * does not count toward the preview height, so a redraw is enough.
     */
    public void toggleWeather() {
        AppData.weatherFlags[0] = !AppData.weatherFlags[0];
        AppData.weatherFlags[1] = !AppData.weatherFlags[1];
        AppData.weatherFlags[2] = !AppData.weatherFlags[2];

        boolean enableFlag = AppData.weatherFlags[0] || AppData.weatherFlags[1] || AppData.weatherFlags[2];
        if (enableFlag && !Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
            AppData.weatherFlags[0] = false;
            AppData.weatherFlags[1] = false;
            AppData.weatherFlags[2] = false;
        }

        ((CheckBox)findViewById(R.id.chkConfigWeather)).setChecked(AppData.weatherFlags[1]);
        findViewById(R.id.imgConfigClock).invalidate();
    }

    /**
     * Works the same way as toggleWeather, using the same location permission; only a redraw
     * follows.
     */
    public void toggleMoon() {
        AppData.moonFlags[0] = !AppData.moonFlags[0];
        AppData.moonFlags[1] = !AppData.moonFlags[1];
        AppData.moonFlags[2] = !AppData.moonFlags[2];

        boolean enableFlag = AppData.moonFlags[0] || AppData.moonFlags[1] || AppData.moonFlags[2];
        if (enableFlag && !Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
            AppData.moonFlags[0] = false;
            AppData.moonFlags[1] = false;
            AppData.moonFlags[2] = false;
        }

        ((CheckBox)findViewById(R.id.chkConfigMoon)).setChecked(AppData.moonFlags[1]);
        findViewById(R.id.imgConfigClock).invalidate();
    }

    /**
     * Same pattern as toggleWeather, but the sun line is one of the info lines counted by
     * updateClockLayout, so the preview is resized.
     */
    public void toggleSun() {
        AppData.sunFlags[0] = !AppData.sunFlags[0];
        AppData.sunFlags[1] = !AppData.sunFlags[1];
        AppData.sunFlags[2] = !AppData.sunFlags[2];

        boolean enableFlag = AppData.sunFlags[0] || AppData.sunFlags[1] || AppData.sunFlags[2];
        if (enableFlag && !Tools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
            AppData.sunFlags[0] = false;
            AppData.sunFlags[1] = false;
            AppData.sunFlags[2] = false;
        }

        ((CheckBox) findViewById(R.id.chkConfigSun)).setChecked(AppData.sunFlags[1]);
        updateClockLayout();
    }

    public void showLocationDenied() {
        showInfoDialog(R.string.permissions_location_denied);
    }

    public void showLocationNeverAskAgain() {
        showSettingsDialog(R.string.permissions_location_never_ask_again);
    }

    /**
     * Each setting has both a row (layConfig...) and its checkbox (chkConfig...) routed to the
     * same case, so tapping either one has the same effect. A CheckBox toggles itself when tapped,
     * so every case sets the box explicitly from AppData afterwards to keep the box and the stored
     * value in step.
     */
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
        case R.id.imgConfigClock:
            // Tapping the preview speaks the current time, but only when ActMain's TextToSpeech
            // exists, has finished starting, and speech is enabled in entry 1.
            if (ActMain.textToSpeech != null && ActMain.ttsReady && AppData.textToSpeechFlags[1]) {
                // Picks a 24-hour or a 12-hour pattern to match the current mode's clock format;
                // the 24-hour form appends the cached hours word.
                String ttsFormat = AppData.hour24Flags[AppData.mode]? "%H:%M " + StringCache.hoursText : "%l:%M %P";
                // QUEUE_FLUSH drops anything still waiting to be spoken, so repeated taps do not
                // build up a queue.
                ActMain.textToSpeech.speak(Tools.formatTime(System.currentTimeMillis(), ttsFormat), TextToSpeech.QUEUE_FLUSH, null);
            }
            break;
        case R.id.btnUpgrade:
            AppData.logClick("openActBuyByUpgrade");
            intent = new Intent(getApplicationContext(), ActBuy.class);
            startActivity(intent);
            break;
        // Queries BillingHelper before opening the purchase screen; the returned value is not used
        // here.
        case R.id.layConfigCheck:
            AppData.logClick("openActBuyByCheck");
            BillingHelper.isPurchaseAvailable();
            intent = new Intent(getApplicationContext(), ActBuy.class);
            startActivity(intent);
            break;
        // Autorun and stay-awake are single booleans rather than per-mode arrays.
        case R.id.layConfigAutorun:
        case R.id.chkConfigAutorun:
            AppData.autorun = !AppData.autorun;
            ((CheckBox)findViewById(R.id.chkConfigAutorun)).setChecked(AppData.autorun);
            break;
        case R.id.layConfigStayAwake:
        case R.id.chkConfigStayAwake:
            AppData.stayAwake = !AppData.stayAwake;
            ((CheckBox)findViewById(R.id.chkConfigStayAwake)).setChecked(AppData.stayAwake);
            break;
        // Only the entry at index 2 is toggled and shown here.
        case R.id.layConfigEnlarge:
        case R.id.chkConfigEnlarge:
            AppData.enlargeFlags[2] = !AppData.enlargeFlags[2];
            ((CheckBox)findViewById(R.id.chkConfigEnlarge)).setChecked(AppData.enlargeFlags[2]);
            break;
        // The checkbox is set back to the current stored value, undoing its own toggle. The real
        // change happens later in toggleFlash, once PermissionsHelper has the camera permission
        // answer.
        case R.id.layConfigFlash:
        case R.id.chkConfigFlash:
            ((CheckBox)findViewById(R.id.chkConfigFlash)).setChecked(AppData.flash);
            PermissionsHelper.requestCameraPermission(this);
            break;
        case R.id.layConfigShortcut:
            intent = new Intent(getApplicationContext(), ActApps.class);
            startActivity(intent);
            break;
        case R.id.layConfigTemperature:
            showDialog(TEMPERATURE_DIALOG_ID);
            break;
        // Date, icons bar, battery and 24-hour all toggle the same way: all three mode entries
        // flip together and the preview is redrawn.
        case R.id.layConfigDate:
        case R.id.chkConfigDate:
            AppData.dateFlags[0] = !AppData.dateFlags[0];
            AppData.dateFlags[1] = !AppData.dateFlags[1];
            AppData.dateFlags[2] = !AppData.dateFlags[2];
            ((CheckBox)findViewById(R.id.chkConfigDate)).setChecked(AppData.dateFlags[1]);
            findViewById(R.id.imgConfigClock).invalidate();
            break;
        case R.id.layConfigIconsBar:
        case R.id.chkConfigIconsBar:
            AppData.iconsBarFlags[0] = !AppData.iconsBarFlags[0];
            AppData.iconsBarFlags[1] = !AppData.iconsBarFlags[1];
            AppData.iconsBarFlags[2] = !AppData.iconsBarFlags[2];
            ((CheckBox)findViewById(R.id.chkConfigIconsBar)).setChecked(AppData.iconsBarFlags[1]);
            findViewById(R.id.imgConfigClock).invalidate();
            break;
        case R.id.layConfigWeather:
        case R.id.chkConfigWeather:
            ((CheckBox)findViewById(R.id.chkConfigWeather)).setChecked(AppData.weatherFlags[1]);
            PermissionsHelper.requestWeatherPermission(this);
            break;
        // Besides the flag, this starts or stops signal-strength updates to ActMain's listener, so
        // no updates are delivered while the option is off.
        case R.id.layConfigSignal:
        case R.id.chkConfigSignal:
            AppData.signalFlags[0] = !AppData.signalFlags[0];
            AppData.signalFlags[1] = !AppData.signalFlags[1];
            AppData.signalFlags[2] = !AppData.signalFlags[2];
            ((CheckBox)findViewById(R.id.chkConfigSignal)).setChecked(AppData.signalFlags[1]);
            // Which mode entry drives the listener matters: only entry 1 is checked here.
            ActMain.telephonyManager.listen(ActMain.signalListener, AppData.signalFlags[1]? PhoneStateListener.LISTEN_SIGNAL_STRENGTHS : PhoneStateListener.LISTEN_NONE);
            findViewById(R.id.imgConfigClock).invalidate();
            break;
        case R.id.layConfigBattery:
        case R.id.chkConfigBattery:
            AppData.batteryFlags[0] = !AppData.batteryFlags[0];
            AppData.batteryFlags[1] = !AppData.batteryFlags[1];
            AppData.batteryFlags[2] = !AppData.batteryFlags[2];
            ((CheckBox)findViewById(R.id.chkConfigBattery)).setChecked(AppData.batteryFlags[1]);
            findViewById(R.id.imgConfigClock).invalidate();
            break;
        case R.id.layConfigMoon:
        case R.id.chkConfigMoon:
            ((CheckBox)findViewById(R.id.chkConfigMoon)).setChecked(AppData.moonFlags[1]);
            PermissionsHelper.requestMoonPermission(this);
            break;
        case R.id.layConfig24h:
        case R.id.chkConfig24h:
            AppData.hour24Flags[0] = !AppData.hour24Flags[0];
            AppData.hour24Flags[1] = !AppData.hour24Flags[1];
            AppData.hour24Flags[2] = !AppData.hour24Flags[2];
            ((CheckBox)findViewById(R.id.chkConfig24h)).setChecked(AppData.hour24Flags[1]);
            findViewById(R.id.imgConfigClock).invalidate();
            break;
        // Like enlarge, only the entry at index 2 is toggled and shown.
        case R.id.layConfigRandom:
        case R.id.chkConfigRandom:
            AppData.randomFlags[2] = !AppData.randomFlags[2];
            ((CheckBox)findViewById(R.id.chkConfigRandom)).setChecked(AppData.randomFlags[2]);
            break;
        // The next-alarm line counts toward the preview height, so the layout is recomputed.
        case R.id.layConfigNextAlarm:
        case R.id.chkConfigNextAlarm:
            AppData.nextAlarmFlags[0] = !AppData.nextAlarmFlags[0];
            AppData.nextAlarmFlags[1] = !AppData.nextAlarmFlags[1];
            AppData.nextAlarmFlags[2] = !AppData.nextAlarmFlags[2];
            ((CheckBox)findViewById(R.id.chkConfigNextAlarm)).setChecked(AppData.nextAlarmFlags[1]);
            updateClockLayout();
            break;
        case R.id.layConfigNextEvent:
        case R.id.chkConfigNextEvent:
            ((CheckBox)findViewById(R.id.chkConfigNextEvent)).setChecked(AppData.nextEventFlags[1]);
            PermissionsHelper.requestCalendarPermission(this);
            break;
        case R.id.layConfigSun:
        case R.id.chkConfigSun:
            ((CheckBox)findViewById(R.id.chkConfigSun)).setChecked(AppData.sunFlags[1]);
            PermissionsHelper.requestSunPermission(this);
            break;
        // Switching the timeline on or off decides whether the info-line shrinking applies at all.
        case R.id.layConfigTimeline:
        case R.id.chkConfigTimeline:
            AppData.timelineFlags[0] = !AppData.timelineFlags[0];
            AppData.timelineFlags[1] = !AppData.timelineFlags[1];
            AppData.timelineFlags[2] = !AppData.timelineFlags[2];
            ((CheckBox)findViewById(R.id.chkConfigTimeline)).setChecked(AppData.timelineFlags[1]);
            updateClockLayout();
            break;
        // Speech, status bar, seconds and time zone flip only entries 0 and 1; entry 2 stays as it
        // was.
        case R.id.layConfigTimeToSpeech:
        case R.id.chkConfigTimeToSpeech:
            AppData.textToSpeechFlags[0] = !AppData.textToSpeechFlags[0];
            AppData.textToSpeechFlags[1] = !AppData.textToSpeechFlags[1];
            ((CheckBox)findViewById(R.id.chkConfigTimeToSpeech)).setChecked(AppData.textToSpeechFlags[1]);
            break;
        case R.id.layConfigStatusBar:
        case R.id.chkConfigStatusBar:
            AppData.statusBarFlags[0] = !AppData.statusBarFlags[0];
            AppData.statusBarFlags[1] = !AppData.statusBarFlags[1];
            ((CheckBox)findViewById(R.id.chkConfigStatusBar)).setChecked(AppData.statusBarFlags[1]);
            break;
        case R.id.layConfigSeconds:
        case R.id.chkConfigSeconds:
            AppData.secondsFlags[0] = !AppData.secondsFlags[0];
            AppData.secondsFlags[1] = !AppData.secondsFlags[1];
            ((CheckBox)findViewById(R.id.chkConfigSeconds)).setChecked(AppData.secondsFlags[1]);
            findViewById(R.id.imgConfigClock).invalidate();
            break;
        case R.id.layConfigTimeZone:
        case R.id.chkConfigTimeZone:
            AppData.timeZoneFlags[0] = !AppData.timeZoneFlags[0];
            AppData.timeZoneFlags[1] = !AppData.timeZoneFlags[1];
            ((CheckBox)findViewById(R.id.chkConfigTimeZone)).setChecked(AppData.timeZoneFlags[1]);
            findViewById(R.id.imgConfigClock).invalidate();
            break;
        case R.id.layConfigFont:
            showDialog(FONT_DIALOG_ID);
            break;
        // The checkbox is set back to the stored value; the analytics dialog's buttons then set
        // both the flag and the checkbox.
        case R.id.layConfigAnalytics:
        case R.id.chkConfigAnalytics:
            ((CheckBox)findViewById(R.id.chkConfigAnalytics)).setChecked(AppData.analytics);
            showDialog(ANALYTICS_DIALOG_ID);
            break;
        // Rebuilds the debug report text on demand; this row exists only in the debug layout.
        case R.id.layConfigDebug:
            debugSummary.setText(Tools.buildDebugReport(null));
            break;
        case R.id.layConfigAbout:
            showDialog(ABOUT_DIALOG_ID);
            break;
        case R.id.layConfigChangeLog:
            showDialog(CHANGELOG_DIALOG_ID);
            break;
        case R.id.layConfigThanks:
            showDialog(THANKS_DIALOG_ID);
            break;
        }
    }

    /**
     * Loads shared caches and app state, inflates the layout, then copies every stored setting
     * into its control. Rows for unavailable features are hidden.
     */
    @SuppressLint({ "InflateParams", "SetTextI18n" })
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These load before any AppData field is read below and before the preview is shown.
        StringCache.load(getApplicationContext());
        BitmapCache.load(getApplicationContext());
        AppData.getInstance(getApplicationContext());
        BillingHelper.getInstance(getApplicationContext());

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.config);

        colorBars[0] = colorBars[1] = colorBars[2] = colorBars[3] = null;
        colorBars[0] = (SeekBar)findViewById(R.id.skbConfigRed);
        colorBars[1] = (SeekBar)findViewById(R.id.skbConfigGreen);
        colorBars[2] = (SeekBar)findViewById(R.id.skbConfigBlue);
        colorBars[3] = (SeekBar)findViewById(R.id.skbConfigAlpha);

        // The maximum is set before setProgress so an alpha offset above the layout's default
        // maximum is not clamped.
        colorBars[3].setMax(0x7d);

        // Unpacks the stored RGB value; for 0xFF8000 the sliders get 255, 128 and 0.
        colorBars[0].setProgress(AppData.color >> 16 & 0xff);
        colorBars[1].setProgress(AppData.color >> 8 & 0xff);
        colorBars[2].setProgress(AppData.color & 0xff);
        // Reverses the +0x82 offset used by the listener; a stored alpha of 255 puts the slider at
        // 125.
        colorBars[3].setProgress(AppData.colorAlpha - 0x82);

        colorBars[0].setOnSeekBarChangeListener(colorBarListener);
        colorBars[1].setOnSeekBarChangeListener(colorBarListener);
        colorBars[2].setOnSeekBarChangeListener(colorBarListener);
        colorBars[3].setOnSeekBarChangeListener(colorBarListener);

        // Once the full version is bought, the upgrade row is removed from the layout entirely.
        if (BillingHelper.isFullVersionPurchased()) {
            findViewById(R.id.layConfigUpgrade).setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.txtFontSummary)).setText(StringCache.fontNames[AppData.fontSize - 5]);
        ((CheckBox)findViewById(R.id.chkConfigAutorun)).setChecked(AppData.autorun);
        ((CheckBox)findViewById(R.id.chkConfigStayAwake)).setChecked(AppData.stayAwake);
        ((CheckBox)findViewById(R.id.chkConfigFlash)).setChecked(AppData.flash);
        ((TextView)findViewById(R.id.txtTemperatureSummary)).setText(AppData.temperatureUnit == 0? "Celsius" : "Fahrenheit");
        ((CheckBox)findViewById(R.id.chkConfigDate)).setChecked(AppData.dateFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigIconsBar)).setChecked(AppData.iconsBarFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigWeather)).setChecked(AppData.weatherFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigSignal)).setChecked(AppData.signalFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigBattery)).setChecked(AppData.batteryFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigMoon)).setChecked(AppData.moonFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfig24h)).setChecked(AppData.hour24Flags[1]);
        ((CheckBox)findViewById(R.id.chkConfigNextAlarm)).setChecked(AppData.nextAlarmFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigNextEvent)).setChecked(AppData.nextEventFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigSun)).setChecked(AppData.sunFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigTimeline)).setChecked(AppData.timelineFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigTimeToSpeech)).setChecked(AppData.textToSpeechFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigStatusBar)).setChecked(AppData.statusBarFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigSeconds)).setChecked(AppData.secondsFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigTimeZone)).setChecked(AppData.timeZoneFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigRandom)).setChecked(AppData.randomFlags[2]);
        ((CheckBox)findViewById(R.id.chkConfigEnlarge)).setChecked(AppData.enlargeFlags[2]);
        ((TextView)findViewById(R.id.txtAboutSummary)).setText("Night Alarm Clock v1.6.2");
        ((CheckBox)findViewById(R.id.chkConfigAnalytics)).setChecked(AppData.analytics);

        // Hides the speech row when text-to-speech has not finished starting.
        if (!ActMain.ttsReady) {
            findViewById(R.id.layConfigTimeToSpeech).setVisibility(View.GONE);
        }

        // Appends the debug rows to the settings list and fills in their report; debugSummary is
        // only usable after this.
        if (ActMain.debugBuild) {
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.layConfig);
            LayoutInflater inflater = LayoutInflater.from(this);
            linearLayout.addView(inflater.inflate(R.layout.config_debug, null));

            debugSummary = (TextView)findViewById(R.id.txtDebugSummary);
            debugSummary.setText(Tools.buildDebugReport(null));
        }
    }

    /**
     * Builds each dialog from the activity's legacy managed-dialog mechanism. The activity calls
     * this only the first time an id is shown and reuses the returned Dialog on later showDialog
     * calls. An unknown id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = null;

        switch (id) {
        case FONT_DIALOG_ID:
            // Font sizes start at 5, so fontSize 5 is list item 0, 6 is item 1, and so on.
            fontIndex = AppData.fontSize - 5;
            builder = new AlertDialog.Builder(this)
            .setCancelable(false)
            .setIcon(R.drawable.expander_ic_maximized)
            .setTitle(R.string.options_font)
            .setSingleChoiceItems(StringCache.fontNames, fontIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    fontIndex = which;
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Turns the list index back into a size (item 2 gives fontSize 7) and saves it
                    // right away, unlike the checkbox options.
                    AppData.fontSize = fontIndex + 5;
                    AppData.save();
                    ((TextView)findViewById(R.id.txtFontSummary)).setText(StringCache.fontNames[AppData.fontSize - 5]);
                    findViewById(R.id.imgConfigClock).invalidate();
                }
            })
            .setNegativeButton(R.string.cancel, null);
            break;
        case TEMPERATURE_DIALOG_ID:
            // The stored unit doubles as the list index: 0 is Celsius and 1 is Fahrenheit.
            temperatureIndex = AppData.temperatureUnit;
            builder = new AlertDialog.Builder(this)
            .setCancelable(false)
            .setIcon(R.drawable.expander_ic_maximized)
            .setTitle(R.string.options_temperature)
            .setSingleChoiceItems(new String[] {"Celsius", "Fahrenheit"}, temperatureIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    temperatureIndex = which;
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Saves at once and redraws the preview so any temperature shown uses the new
                    // unit.
                    AppData.temperatureUnit = temperatureIndex;
                    AppData.save();
                    ((TextView)findViewById(R.id.txtTemperatureSummary)).setText(AppData.temperatureUnit == 0? "Celsius" : "Fahrenheit");
                    findViewById(R.id.imgConfigClock).invalidate();
                }
            })
            .setNegativeButton(R.string.cancel, null);
            break;
        case ABOUT_DIALOG_ID:
            TextView aboutTextView = new TextView(getApplicationContext());
            aboutTextView.setTextColor(0xffffffff);
            aboutTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            // Fills the about text from a formatted HTML string resource, passing the current year
            // from the device clock.
            aboutTextView.setText(Html.fromHtml(getString(R.string.about_dialog, "v1.6.2", Calendar.getInstance().get(Calendar.YEAR))));
            aboutTextView.setGravity(Gravity.CENTER);
            builder = new AlertDialog.Builder(this)
            .setCancelable(false)
            .setIcon(R.drawable.expander_ic_minimized)
            .setTitle(R.string.about)
            .setView(aboutTextView)
            .setPositiveButton(R.string.close, null);
            break;
        case CHANGELOG_DIALOG_ID:
            TextView changelogTextView = new TextView(getApplicationContext());
            changelogTextView.setPadding(8, 8, 8, 8);
            changelogTextView.setTextColor(0xffffffff);
            changelogTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            changelogTextView.setText(Html.fromHtml(getString(R.string.changelog_dialog)));
            ScrollView changelogScrollView = new ScrollView(getApplicationContext());
            changelogScrollView.addView(changelogTextView);
            builder = new AlertDialog.Builder(this)
            .setCancelable(false)
            .setIcon(R.drawable.expander_ic_minimized)
            .setTitle(R.string.changelog)
            .setView(changelogScrollView)
            .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Raising the stored versionCode to this constant stops onStart from opening
                    // the changelog on every launch; a higher stored code is left unchanged.
                    if (AppData.versionCode < 20190112) {
                        AppData.versionCode = 20190112;
                        AppData.save();
                    }
                }
            });
            break;
        case THANKS_DIALOG_ID:
            TextView thanksTextView = new TextView(getApplicationContext());
            thanksTextView.setPadding(8, 8, 8, 8);
            thanksTextView.setTextColor(0xffffffff);
            thanksTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            thanksTextView.setText(Html.fromHtml(getString(R.string.thanks_dialog)));
            // Without a movement method, links in the HTML text would be displayed but could not
            // be tapped.
            thanksTextView.setMovementMethod(LinkMovementMethod.getInstance());
            ScrollView thanksScrollView = new ScrollView(getApplicationContext());
            thanksScrollView.addView(thanksTextView);
            builder = new AlertDialog.Builder(this)
            .setCancelable(false)
            .setIcon(R.drawable.expander_ic_minimized)
            .setTitle(R.string.thanks)
            .setView(thanksScrollView)
            .setPositiveButton(R.string.close, null);
            break;
        // Both buttons write the choice and update the checkbox; since the dialog cannot be
        // cancelled, one of them always runs.
        case ANALYTICS_DIALOG_ID:
            builder =  new AlertDialog.Builder(this)
            .setCancelable(false)
            .setIcon(R.drawable.icon_exclamation)
            .setTitle(R.string.dialog_analytics_title)
            .setMessage(R.string.dialog_analytics_info)
            .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppData.analytics = true;
                    ((CheckBox)findViewById(R.id.chkConfigAnalytics)).setChecked(true);
                }
            })
            .setNegativeButton(R.string.disable, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppData.analytics = false;
                    ((CheckBox)findViewById(R.id.chkConfigAnalytics)).setChecked(false);
                }
            });
            break;
        // Returning null tells the activity there is no dialog for this id.
        default:
            return null;
        }

        // Every known case has assigned a builder before this point.
        return builder.create();
    }

    /**
     * Passes permission answers on to PermissionsHelper, which decides whether to call the
     * matching toggle*, show*Denied or show*NeverAskAgain method.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsHelper.onPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Permissions may have been revoked in system settings while this screen was paused, so any
     * option whose permission is now missing is switched off in every mode before the checkboxes
     * are refreshed.
     */
    protected void onResume() {
        super.onResume();

        // Because of the && an option can only go from on to off here; nothing is switched on.
        AppData.flash = AppData.flash && Tools.hasPermission(this, "android.permission.CAMERA");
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

        ((CheckBox)findViewById(R.id.chkConfigFlash)).setChecked(AppData.flash);
        ((CheckBox)findViewById(R.id.chkConfigWeather)).setChecked(AppData.weatherFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigMoon)).setChecked(AppData.moonFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigNextEvent)).setChecked(AppData.nextEventFlags[1]);
        ((CheckBox)findViewById(R.id.chkConfigSun)).setChecked(AppData.sunFlags[1]);
        // The next-event and sun lines may have just been turned off, which changes the preview
        // height.
        updateClockLayout();
    }

    /**
     * Logs the screen, starts the preview clock, sizes it, fills in the shortcut row, and opens
     * the changelog if it has not yet been acknowledged.
     */
    protected void onStart() {
        super.onStart();
        AppData.logScreen("SCREEN_CONFIG");
        ((ClockView)findViewById(R.id.imgConfigClock)).start();
        updateClockLayout();

        // With a shortcut enabled, its label and icon are read from AppData.activityInfo;
        // otherwise the row shows the cached disabled text and no icon.
        if (AppData.shortcutEnable) {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            ((TextView)findViewById(R.id.txtConfigShortcutSummary)).setText(AppData.activityInfo.loadLabel(packageManager));
            ((ImageView)findViewById(R.id.imgConfigShortcutIcon)).setImageDrawable(AppData.activityInfo.loadIcon(packageManager));
        } else {
            ((TextView)findViewById(R.id.txtConfigShortcutSummary)).setText(StringCache.disabledText);
            ((ImageView)findViewById(R.id.imgConfigShortcutIcon)).setImageDrawable(null);
        }

        // Keeps showing on each start until the changelog's Close button raises versionCode.
        if (AppData.versionCode < 20190112) showDialog(CHANGELOG_DIALOG_ID);
    }

    /**
     * Stops the preview and writes every setting changed on this screen to storage.
     */
    protected void onStop() {
        super.onStop();
        ((ClockView)findViewById(R.id.imgConfigClock)).stop();
        // This is the save point for all the checkbox toggles, which only change AppData in
        // memory.
        AppData.save();
    }
}
