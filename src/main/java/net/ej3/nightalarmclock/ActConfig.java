/*
 * Runs the settings screen of the clock. onCreate loads the shared static AppSettings and copies
 * them into check boxes, color seek bars and summary texts, and onClick flips a setting whenever
 * its row or check box is tapped. Most flags are three-entry arrays that are read elsewhere
 * through AppSettings.currentClock, while each check box shows entry 1. A ClockView preview is
 * redrawn after changes and resized by updateClockLayout to match the optional rows that are on.
 * Choices from a list and long texts use numbered managed dialogs built in onCreateDialog. onStart
 * starts the preview and the Flurry session, and onStop stops both and calls AppSettings.save,
 * which is where the changes get written.
 */
package net.ej3.nightalarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import net.ej3.scheduling.AlarmScheduler;
import net.ej3.scheduling.Anniversary;
import net.ej3.util.AppUtils;
import net.ej3.util.ScreenMetrics;
import net.ej3.views.ClockView;

/**
 * Activity state is mostly static: the fields below and AppSettings outlive a single instance of
 * this screen.
 */
public class ActConfig extends Activity {

		/**
		 * Index into Labels.fontNames
		 */
		static int selectedFontIndex = 0;
		
		/**
		 * Index of the chosen temperature unit.
		 */
		static int selectedTemperature = 0;

		/** Reference to the Debug TextView. */
		private static TextView debugView = null;
		
		/**
		 * Slots 0 to 3 hold the red, green, blue and alpha bars, in the order onCreate fills them.
		 */
		static SeekBar[] colorSeekBars = new SeekBar[4];
		
		/**
		 * One listener, given this activity, serves all four color bars.
		 */
		private SeekBar.OnSeekBarChangeListener 
			colorChangeListener = new ColorChangeListener(this);
		
		/**
		 * updateClockLayout
		 * 
		 * Resize the clock preview to fit the optional rows that are 
		 * turned on.
		 */
		public void updateClockLayout() {
			// The layout params are cast to LinearLayout.LayoutParams, so the preview's parent in
			// the layout must be a LinearLayout.
			ClockView clock = (ClockView) findViewById(R.id.imgConfigClock);
			
			LinearLayout.LayoutParams layoutParams 
				= (LinearLayout.LayoutParams) clock.getLayoutParams();
			// The base preview size is 320 by 190, multiplied by ScreenMetrics.scale and rounded
			// to whole pixels.
			int clockWidth = Math.round(320.0f * ScreenMetrics.scale);
			// Worked example at scale 1.0 with timeline off: next alarm on, next event off and sun
			// off give sunEvents 1, so 190 shrinks by round(2 * 0.15 * 190) = 57 to 133. With all
			// three rows off it shrinks by round(85.5) = 86 to 104. With all three on, or with
			// timeline on, it stays 190. Next event counts only when nextEventLabel is non-null.
			int clockHeight = Math.round(190.0f * ScreenMetrics.scale);
			
			// Subtract the height of optional rows that have been turned off.
			if (!AppSettings.timeline[AppSettings.currentClock]) {
				// Get the number of visible event rows (0 to 2).
				int events = 
					(AppSettings.nextAlarm[AppSettings.currentClock] ? 1 : 0) +
					(AppSettings.nextEvent[AppSettings.currentClock] 
					 		&& (AppSettings.nextEventLabel != null) ? 1 : 0);
				
				// Whether sunrise and sunset are turned on.
				int sunEvents =
					AppSettings.sun[AppSettings.currentClock] ? events + 1 : events;
					
				// Clock height changes as the number of visible rows change.
				clockHeight -= 
					Math.round(
							((3 - sunEvents) * 0.15f) * clockHeight);
			}
			
			layoutParams.width = clockWidth;
			layoutParams.height = clockHeight;
			// Assigning the params again asks the preview for a new layout, and forceLayout plus
			// invalidate on layConfig make the enclosing layout measure and draw again.
			clock.setLayoutParams(layoutParams);
				
	    	((LinearLayout) 
	    		findViewById(R.id.layConfig)).forceLayout();
	    	((LinearLayout) 
	    		findViewById(R.id.layConfig)).invalidate();
		}
		
		/**
		 * onClick
		 * 
		 * Handle onClick events.
		 * 
		 * @param view View
		 */
		public void onClick(View view) {
			// A row layout and its check box share a case, so tapping either one toggles the same
			// setting, and the box is then set from the new value rather than from its own click
			// state.
			switch (view.getId()) {
			case R.id.layConfig24h:
			case R.id.chkConfig24h:
				// Each entry is negated on its own, so entries that differ before the tap still
				// differ after it. The check box mirrors entry 1 only.
				AppSettings.hour24[0] = ! AppSettings.hour24[0];
				AppSettings.hour24[1] = ! AppSettings.hour24[1];
				AppSettings.hour24[2] = ! AppSettings.hour24[2];
				((CheckBox) findViewById(R.id.chkConfig24h))
					.setChecked(AppSettings.hour24[1]);
				((ClockView) 
					findViewById(R.id.imgConfigClock)).invalidate();
				break;
			case R.id.layConfigBattery:
			case R.id.chkConfigBattery:
				AppSettings.battery[0] = ! AppSettings.battery[0];
				AppSettings.battery[1] = ! AppSettings.battery[1];
				AppSettings.battery[2] = ! AppSettings.battery[2];
				((CheckBox) findViewById(R.id.chkConfigBattery))
					.setChecked(AppSettings.battery[1]);
				((ClockView) 
					findViewById(R.id.imgConfigClock)).invalidate();
				break;
            case R.id.layConfigMoon:
            case R.id.chkConfigMoon:
                AppSettings.moon[0] = ! AppSettings.moon[0];
                AppSettings.moon[1] = ! AppSettings.moon[1];
                AppSettings.moon[2] = ! AppSettings.moon[2];
                ((CheckBox) findViewById(R.id.chkConfigMoon))
                    .setChecked(AppSettings.moon[1]);
                ((ClockView) 
                	findViewById(R.id.imgConfigClock)).invalidate();
                break;
            case R.id.layConfigSun:
            case R.id.chkConfigSun:
                AppSettings.sun[0] = ! AppSettings.sun[0];
                AppSettings.sun[1] = ! AppSettings.sun[1];
                AppSettings.sun[2] = ! AppSettings.sun[2];
                ((CheckBox) findViewById(R.id.chkConfigSun))
                    .setChecked(AppSettings.sun[1]);
            	// Sun, next alarm, next event and timeline change how many rows the preview needs,
            	// so these cases call updateClockLayout instead of just invalidating.
            	updateClockLayout();
                break;
			case R.id.layConfigSeconds:
			case R.id.chkConfigSeconds:
				// Only entries 0 and 1 are flipped here, as also for time zone, time to speech and
				// status bar, and entry 2 keeps its value.
				AppSettings.seconds[0] = ! AppSettings.seconds[0];
				AppSettings.seconds[1] = ! AppSettings.seconds[1];
				((CheckBox) findViewById(R.id.chkConfigSeconds))
					.setChecked(AppSettings.seconds[1]);
				((ClockView) 
					findViewById(R.id.imgConfigClock)).invalidate();
				break;
			case R.id.layConfigTimeZone:
			case R.id.chkConfigTimeZone:
				AppSettings.timeZone[0] = ! AppSettings.timeZone[0];
				AppSettings.timeZone[1] = ! AppSettings.timeZone[1];
				((CheckBox) findViewById(R.id.chkConfigTimeZone))
					.setChecked(AppSettings.timeZone[1]);
				((ClockView) 
					findViewById(R.id.imgConfigClock)).invalidate();
				break;
			case R.id.layConfigTimeToSpeech:
			case R.id.chkConfigTimeToSpeech:
				// The preview is not redrawn here, because this flag is read only when the preview
				// is tapped.
				AppSettings.timeToSpeech[0] = ! AppSettings.timeToSpeech[0];
				AppSettings.timeToSpeech[1] = ! AppSettings.timeToSpeech[1];
				((CheckBox) findViewById(R.id.chkConfigTimeToSpeech))
					.setChecked(AppSettings.timeToSpeech[1]);
				break;
    		case R.id.imgConfigClock:
    			// Speak the time.
    			if (ActMain.tts != null 
    					&& ActMain.speechEnabled
    					&& AppSettings.timeToSpeech[1]) {
    				// The pattern follows the 24-hour flag of the current clock, not the entry 1
    				// shown in the check box. The 24-hour form appends Labels.timeSuffix.
    				String timeConfig = AppSettings.hour24[AppSettings.currentClock]
    				    ? "%H:%M " + Labels.timeSuffix
    				    : "%l:%M %P";
    				// QUEUE_FLUSH drops any speech still queued, so repeated taps speak only the
    				// latest time.
    				ActMain.tts.speak(
    						AppUtils.formatTime(
    								System.currentTimeMillis(), timeConfig),
    						TextToSpeech.QUEUE_FLUSH, null);
    			}
    			break;
			case R.id.layConfigEnlarge:
			case R.id.chkConfigEnlarge:
				// Enlarge and random toggle and show entry 2 only.
				AppSettings.enlarge[2] = ! AppSettings.enlarge[2];
				((CheckBox) findViewById(R.id.chkConfigEnlarge))
					.setChecked(AppSettings.enlarge[2]);
				break;
			case R.id.layConfigRandom:
			case R.id.chkConfigRandom:
				AppSettings.random[2] = ! AppSettings.random[2];
				((CheckBox) findViewById(R.id.chkConfigRandom))
					.setChecked(AppSettings.random[2]);
				break;
			case R.id.layConfigIconsBar:
            case R.id.chkConfigIconsBar:
                AppSettings.iconsBar[0] = ! AppSettings.iconsBar[0];
                AppSettings.iconsBar[1] = ! AppSettings.iconsBar[1];
                AppSettings.iconsBar[2] = ! AppSettings.iconsBar[2];
                ((CheckBox) findViewById(R.id.chkConfigIconsBar))
                    .setChecked(AppSettings.iconsBar[1]);
            	
                // Schedule updates for AlarmScheduler and Anniversary.
                if (AppSettings.iconsBar[2]) {
                	// Scheduling runs only when entry 2 ends up true after the toggle, and turning
                	// the bar off schedules nothing here. Both calls take the application context
                	// and 10000L.
                	AlarmScheduler.schedule(ActConfig.this.getApplicationContext(), 
                			10000L);
                	Anniversary.schedule(ActConfig.this.getApplicationContext(), 
                			10000L);
                }
            	
				((ClockView) 
					findViewById(R.id.imgConfigClock)).invalidate();
				break;
			case R.id.layConfigSignal:
			case R.id.chkConfigSignal:
				AppSettings.signal[0] = ! AppSettings.signal[0];
				AppSettings.signal[1] = ! AppSettings.signal[1];
				AppSettings.signal[2] = ! AppSettings.signal[2];
				((CheckBox) findViewById(R.id.chkConfigSignal))
					.setChecked(AppSettings.signal[1]);
				
				if (AppSettings.signal[1]) {
					// Registers the shared ActMain listener for signal-strength updates when entry
					// 1 is now true, and removes its registrations with LISTEN_NONE otherwise.
					// Both ActMain statics must already be non-null here.
					ActMain.telephonyManager.listen(ActMain.phoneListener,
							PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				} else {
					ActMain.telephonyManager.listen(ActMain.phoneListener,
							PhoneStateListener.LISTEN_NONE);
				}
				((ClockView) 
					findViewById(R.id.imgConfigClock)).invalidate();
				break;
			case R.id.layConfigStatusBar:
			case R.id.chkConfigStatusBar:
				AppSettings.statusBar[0] = ! AppSettings.statusBar[0];
				AppSettings.statusBar[1] = ! AppSettings.statusBar[1];
				((CheckBox) findViewById(R.id.chkConfigStatusBar))
					.setChecked(AppSettings.statusBar[1]);
				break;
			case R.id.layConfigFont:
				// The ids passed to showDialog match the cases of onCreateDialog: 0 font, 1
				// temperature, 2 about, 3 changelog and 4 thanks.
				showDialog(0);
				break;
			case R.id.layConfigAutorun:
			case R.id.chkConfigAutorun:
				// Autorun, stay awake and flash are single booleans rather than per-clock arrays.
				AppSettings.autorun = ! AppSettings.autorun;
				((CheckBox) findViewById(R.id.chkConfigAutorun))
					.setChecked(AppSettings.autorun);
				break;
			case R.id.layConfigCheck:
				AppUtils.logEvent("openActBuy", false,
						new String[] {"from=ActConfig", "via=layConfigCheck"});
				
				// requestRefresh(0L) is called before opening ActBuy on this path. The btnUpgrade
				// path opens the same screen without it.
				AppSettings.requestRefresh(0L);
				startActivity(new Intent(getApplicationContext(), ActBuy.class));
				break;
			case R.id.layConfigShortcut:
				startActivity(new Intent(getApplicationContext(), ActApps.class));
				break;
			case R.id.layConfigStayAwake:
			case R.id.chkConfigStayAwake:
				AppSettings.stayAwake = ! AppSettings.stayAwake;
				((CheckBox) findViewById(R.id.chkConfigStayAwake))
					.setChecked(AppSettings.stayAwake);
				break;
			case R.id.layConfigFlash:
			case R.id.chkConfigFlash:
				AppSettings.flashEnabled = ! AppSettings.flashEnabled;
				((CheckBox) findViewById(R.id.chkConfigFlash))
					.setChecked(AppSettings.flashEnabled);
				break;
			case R.id.layConfigTemperature:
				showDialog(1);
				break;
			case R.id.layConfigDate:
			case R.id.chkConfigDate:
				AppSettings.date[0] = ! AppSettings.date[0];
				AppSettings.date[1] = ! AppSettings.date[1];
				AppSettings.date[2] = ! AppSettings.date[2];
				((CheckBox) findViewById(R.id.chkConfigDate))
					.setChecked(AppSettings.date[1]);
				((ClockView) 
					findViewById(R.id.imgConfigClock)).invalidate();
				break;
			case R.id.layConfigDebug:
				// The view is stored in the static debugView and filled once per tap, with no
				// later refresh.
				debugView = (TextView) findViewById(R.id.txtDebugSummary);
				debugView.setText(AppUtils.getDebugInfo(null));
				break;
			case R.id.layConfigAbout:
				showDialog(2);
				break;
			case R.id.layConfigChangeLog:
				showDialog(3);
				break;
			case R.id.layConfigThanks:
				showDialog(4);
				break;
            case R.id.layConfigNextAlarm:
            case R.id.chkConfigNextAlarm:
                AppSettings.nextAlarm[0] = ! AppSettings.nextAlarm[0];
                AppSettings.nextAlarm[1] = ! AppSettings.nextAlarm[1];
                AppSettings.nextAlarm[2] = ! AppSettings.nextAlarm[2];
                ((CheckBox) findViewById(R.id.chkConfigNextAlarm))
                    .setChecked(AppSettings.nextAlarm[1]);
            	updateClockLayout();
                break;
            case R.id.layConfigNextEvent:
            case R.id.chkConfigNextEvent:
                AppSettings.nextEvent[0] = ! AppSettings.nextEvent[0];
                AppSettings.nextEvent[1] = ! AppSettings.nextEvent[1];
                AppSettings.nextEvent[2] = ! AppSettings.nextEvent[2];
                ((CheckBox) findViewById(R.id.chkConfigNextEvent))
                    .setChecked(AppSettings.nextEvent[1]);
            	updateClockLayout();
                break;
            case R.id.layConfigTimeline:
            case R.id.chkConfigTimeline:
                AppSettings.timeline[0] = ! AppSettings.timeline[0];
                AppSettings.timeline[1] = ! AppSettings.timeline[1];
                AppSettings.timeline[2] = ! AppSettings.timeline[2];
                ((CheckBox) findViewById(R.id.chkConfigTimeline))
                    .setChecked(AppSettings.timeline[1]);
            	updateClockLayout();
                break;
			case R.id.btnUpgrade:
				AppUtils.logEvent("openActBuy", false,
						new String[] {"from=ActConfig", "via=btnUpgrade"});
				startActivity(new Intent(getApplicationContext(), ActBuy.class));
				break;
			}
		}

		/** Called when the activity is first created. */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Labels is set up before fontNames and shortcutPlaceholder are read below and in
			// onStart.
			Labels.init(getApplicationContext());
			IconDrawer.init(getApplicationContext());

			// Load the settings.
			AppSettings.init(getApplicationContext());
			// load must run before any control is filled, because every initial value below is
			// read from AppSettings.
			AppSettings.load();

			// Set the activity's title to the application name.
			setTitle(R.string.app_name);

			// Set the activity's view.
			setContentView(R.layout.config);
						
			// Get references to the color SeekBars.
			colorSeekBars[0] = null;
			colorSeekBars[1] = null;
			colorSeekBars[2] = null;
			colorSeekBars[3] = null;
			// These lookups work only after setContentView. The slots are static, so each new
			// instance overwrites the bars of the previous one.
			colorSeekBars[0] = (SeekBar) findViewById(R.id.skbConfigRed);
			colorSeekBars[1] = (SeekBar) findViewById(R.id.skbConfigGreen);
			colorSeekBars[2] = (SeekBar) findViewById(R.id.skbConfigBlue);
			colorSeekBars[3] = (SeekBar) findViewById(R.id.skbConfigAlpha);
			
			// Adjust the alpha range.
			colorSeekBars[3].setMax(125);
			
			// Initialize the progress, which can only be done after setMax().
			colorSeekBars[0].setProgress(
					(AppSettings.backgroundColor >> 16) & 0xff);
			// Each channel is taken from the packed color by shift and mask. For example, 0x336699
			// gives red 51, green 102 and blue 153.
			colorSeekBars[1].setProgress(
					(AppSettings.backgroundColor >> 8) & 0xff);
			colorSeekBars[2].setProgress(
					AppSettings.backgroundColor & 0xff);
			// With a maximum of 125, the bar covers alpha values 130 to 255. For example,
			// alphaValue 200 shows as progress 70.
			colorSeekBars[3].setProgress(AppSettings.alphaValue
					- 130);
			
			// Set SeekBar listeners.
			colorSeekBars[0].setOnSeekBarChangeListener(colorChangeListener);
			// Listeners are attached only after the progress values are set, so the initial
			// setProgress calls reach no listener.
			colorSeekBars[1].setOnSeekBarChangeListener(colorChangeListener);
			colorSeekBars[2].setOnSeekBarChangeListener(colorChangeListener);
			colorSeekBars[3].setOnSeekBarChangeListener(colorChangeListener);
			
			// If this is the paid version, hide the upgrade button.
			if (AppSettings.isPaid()) {
	    		((LinearLayout) findViewById(R.id.layConfigUpgrade)).setVisibility(View.GONE);
			}
			
			// Initialize Font TextView.
			((TextView) findViewById(R.id.txtFontSummary))
				.setText(Labels.fontNames[AppSettings.fontChoice - 5]);
			
			// Initialize Autorun CheckBox.
			((CheckBox) findViewById(R.id.chkConfigAutorun))
				.setChecked(AppSettings.autorun);
			
			// Initialize Stay Awake CheckBox.
			((CheckBox) findViewById(R.id.chkConfigStayAwake))
				.setChecked(AppSettings.stayAwake);
			
			// Initialize Flash CheckBox.
			((CheckBox) findViewById(R.id.chkConfigFlash))
				.setChecked(AppSettings.flashEnabled);
			
			// Initialize Temperature TextView.
			((TextView) findViewById(R.id.txtTemperatureSummary))
				.setText((AppSettings.temperatureUnit == 0) 
						? "Celsius" : "Fahrenheit");
			
			// Initialize Date CheckBox.
			((CheckBox) findViewById(R.id.chkConfigDate))
				.setChecked(AppSettings.date[1]);
			
			// Initialize Icons Bar CheckBox.
			((CheckBox) findViewById(R.id.chkConfigIconsBar))
				.setChecked(AppSettings.iconsBar[1]);
			
			// Initialize Signal CheckBox.
			((CheckBox) findViewById(R.id.chkConfigSignal))
				.setChecked(AppSettings.signal[1]);
			
			// Initialize Battery CheckBox.
			((CheckBox) findViewById(R.id.chkConfigBattery))
				.setChecked(AppSettings.battery[1]);
			
            // Initialize Moon CheckBox.
            ((CheckBox) findViewById(R.id.chkConfigMoon))
                .setChecked(AppSettings.moon[1]);
			
			// Initialize 24-Hour CheckBox.
			((CheckBox) findViewById(R.id.chkConfig24h))
				.setChecked(AppSettings.hour24[1]);
			
            // Initialize Next Alarm CheckBox.
            ((CheckBox) findViewById(R.id.chkConfigNextAlarm))
                .setChecked(AppSettings.nextAlarm[1]);
			
            // Initialize Next Event CheckBox.
            ((CheckBox) findViewById(R.id.chkConfigNextEvent))
                .setChecked(AppSettings.nextEvent[1]);
			
            // Initialize Sun CheckBox.
            ((CheckBox) findViewById(R.id.chkConfigSun))
                .setChecked(AppSettings.sun[1]);
			
            // Initialize Timeline CheckBox.
            ((CheckBox) findViewById(R.id.chkConfigTimeline))
                .setChecked(AppSettings.timeline[1]);
			
			// Initialize Time-to-Speech CheckBox.
			((CheckBox) findViewById(R.id.chkConfigTimeToSpeech))
				.setChecked(AppSettings.timeToSpeech[1]);
			
			// Initialize Status Bar CheckBox.
			((CheckBox) findViewById(R.id.chkConfigStatusBar))
				.setChecked(AppSettings.statusBar[1]);
			
			// Initialize Seconds CheckBox.
			((CheckBox) findViewById(R.id.chkConfigSeconds))
				.setChecked(AppSettings.seconds[1]);
			
			// Initialize Time-Zone CheckBox.
			((CheckBox) findViewById(R.id.chkConfigTimeZone))
				.setChecked(AppSettings.timeZone[1]);
			
			// Initialize RandomGravity CheckBox.
			((CheckBox) findViewById(R.id.chkConfigRandom))
				.setChecked(AppSettings.random[2]);
			
			// Initialize Enlarge CheckBox.
			((CheckBox) findViewById(R.id.chkConfigEnlarge))
				.setChecked(AppSettings.enlarge[2]);
				
			// Initialize About TextView.
			((TextView) findViewById(R.id.txtAboutSummary))
				.setText("Night Alarm Clock v1.2.4");
			
			// Hide rows that are not appropriate, based on the device's capabilities.
			
			if (! ActMain.speechEnabled) {
				((CheckBox) findViewById(R.id.chkConfigTimeToSpeech))
					.setVisibility(View.GONE);
			}
		}

		/**
		 * onCreateDialog
		 * 
		 * Dialog is being created.
		 * 
		 * @param id int
		 */
		@Override 
		protected Dialog onCreateDialog(int id) {
			// For any id other than 0 to 4 the method returns null.
			Dialog dialog = null;
			// These are managed dialogs: onCreateDialog runs once per id and later showDialog
			// calls reuse that dialog, so the values read inside a case are taken when the dialog
			// is first created.
			switch(id) {
			case 0:
				// Single-choice selector: font choice.
				// Set index to current style.
				selectedFontIndex = AppSettings.fontChoice - 5;

				// The list pre-selects index fontChoice - 5, so fontChoice 7 selects fontNames[2],
				// the same mapping the font summary uses. Because it is not cancelable, the back
				// key does not close it, and Cancel has a null listener, so it only dismisses.
				dialog = new AlertDialog.Builder(ActConfig.this)
					.setCancelable(false)
					.setIcon(R.drawable.expander_ic_maximized)
					.setTitle(R.string.options_font)
					.setSingleChoiceItems(
							Labels.fontNames, 
							selectedFontIndex, 
							new FontChoiceListener(this))
					.setPositiveButton(
							R.string.ok, 
							new FontOkListener(this))
					.setNegativeButton(R.string.cancel, null)
					.create();
				break;
			case 1:
				// Single-choice selector: Temperature choice (celsius versus fahrenheit).
				// Set temperature to current style.
				selectedTemperature = AppSettings.temperatureUnit;

				// Index 0 is Celsius and 1 is Fahrenheit, the same mapping onCreate uses for the
				// temperature summary.
				dialog = new AlertDialog.Builder(ActConfig.this)
					.setCancelable(false)
					.setIcon(R.drawable.expander_ic_maximized)
					.setTitle(R.string.options_temperature)
					.setSingleChoiceItems(
							new String[] {"Celsius", "Fahrenheit"}, 
							selectedTemperature, 
							new TemperatureChoiceListener(this))
					.setPositiveButton(
							R.string.ok, 
							new TemperatureOkListener(this))
					.setNegativeButton(R.string.cancel, null)
					.create();
				break;
			case 2:
				// About dialog.
				TextView aboutTextView = new TextView(getApplicationContext());
				aboutTextView.setTextColor(Color.WHITE);
				aboutTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				// getString fills the about_dialog resource's format argument before Html.fromHtml
				// turns the markup into styled text.
				aboutTextView.setText(Html.fromHtml(
						getString(R.string.about_dialog, "v1.2.4")));
				aboutTextView.setGravity(Gravity.CENTER);
				
				dialog = new AlertDialog.Builder(ActConfig.this)
					.setCancelable(false)
					.setIcon(R.drawable.expander_ic_minimized)
					.setTitle(R.string.about)
					.setView(aboutTextView)
					.setPositiveButton(R.string.close, null)
					.create();	
				break;
			case 3:
				// ChangeLog dialog.
				TextView changeLogTextView = new TextView(getApplicationContext());
				changeLogTextView.setPadding(8, 8, 8, 8);
				changeLogTextView.setTextColor(Color.WHITE);
				changeLogTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				changeLogTextView.setText(Html.fromHtml(getString(R.string.changelog_dialog)));
				// The ScrollView lets changelog text longer than the dialog be scrolled.
				ScrollView changeLogScrollView = new ScrollView(getApplicationContext());
				changeLogScrollView.addView(changeLogTextView);
				
				// Of the three text dialogs, only this one gives its close button a listener,
				// ChangelogCloseListener, which is given this activity.
				dialog = new AlertDialog.Builder(ActConfig.this)
					.setCancelable(false)
					.setIcon(R.drawable.expander_ic_minimized)
					.setTitle(R.string.changelog)
					.setView(changeLogScrollView)
					.setPositiveButton(R.string.close, new ChangelogCloseListener(this))
					.create();	
				break;
			case 4:
				// Thanks dialog; its HTML links are clickable.
				TextView thanksTextView = new TextView(getApplicationContext());
				thanksTextView.setPadding(8, 8, 8, 8);
				thanksTextView.setTextColor(Color.WHITE);
				thanksTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				thanksTextView.setText(Html.fromHtml(getString(R.string.thanks_dialog)));
				thanksTextView.setMovementMethod(LinkMovementMethod.getInstance());
				ScrollView thanksScrollView = new ScrollView(getApplicationContext());
				thanksScrollView.addView(thanksTextView);
				
				// The links stay clickable inside the ScrollView because the movement method was
				// set on the inner TextView.
				dialog = new AlertDialog.Builder(ActConfig.this)
					.setCancelable(false)
					.setIcon(R.drawable.expander_ic_minimized)
					.setTitle(R.string.thanks)
					.setView(thanksScrollView)
					.setPositiveButton(R.string.close, null)
					.create();	
				break;
			}
			return dialog;
		}
	
		/**
		 * onStart
		 * 
		 * The activity is starting.
		 */
		@Override
		protected void onStart() {
			super.onStart();
			
			// Start Flurry Agent.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			((ClockView) findViewById(R.id.imgConfigClock)).start();
			
			// Adjust layout based on visible rows.
			updateClockLayout();
			
			// Display the logo and label for the shortcut (or placeholder).
			if (AppSettings.hasShortcut) {
				// The label and icon are loaded through the package manager on each start, so they
				// follow the shortcut currently stored. The other branch clears the icon so an old
				// one does not stay on screen.
				PackageManager packageManager = getApplicationContext().getPackageManager();
				
				((TextView) findViewById(R.id.txtConfigShortcutSummary))
					.setText(
							AppSettings.shortcutInfo.loadLabel(packageManager));
				((ImageView) findViewById(R.id.imgConfigShortcutIcon))
					.setImageDrawable(
							AppSettings.shortcutInfo.loadIcon(packageManager));

			} else {
				((TextView) findViewById(R.id.txtConfigShortcutSummary))
					.setText(Labels.shortcutPlaceholder);
				((ImageView) findViewById(R.id.imgConfigShortcutIcon))
					.setImageDrawable(null);
			}
						
			// Show ChangeLog, if the stored settings are from an older version.
			if (AppSettings.settingsVersion < 124) {
				// The check runs on every start, so the changelog appears each time while
				// settingsVersion stays below 124.
				showDialog(3);
			}
		}

		/**
		 * onStop
		 * 
		 * The activity is stopping.
		 */
		@Override
		protected void onStop() {
			super.onStop();

			// Stop Flurry Agent.
			FlurryAgent.onEndSession(this);
			((ClockView) findViewById(R.id.imgConfigClock)).stop();
			
			// Save the current settings.
			AppSettings.save();
		}
	}
