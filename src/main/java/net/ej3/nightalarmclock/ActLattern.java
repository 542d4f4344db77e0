/*
 * Runs a full-screen flashlight screen that keeps the display on at full brightness and offers an
 * exit button, a flash toggle and a 30-step progress bar. onStart posts tickRunnable to the
 * activity's handler and resets the static countdown to 30 with running set true; onStop removes
 * the runnable again. Tapping the progress bar flips running. Flash state is kept in
 * AppSettings.flashOn, applied in onCreate, and the flash is switched off and released in
 * onDestroy.
 */
package net.ej3.nightalarmclock;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import net.ej3.device.FlashController;

public class ActLattern extends Activity {
	/**
	 * Static and package-visible, like running, so other classes in the package can read the
	 * countdown without a reference to the activity.
	 */
	static int timerSeconds = 0;
    static boolean running = false;
    
    /**
     * The same instance is both posted and removed, so removeCallbacks matches what was queued.
     */
    private Runnable tickRunnable = new LatternTimerTask(this);
    Handler handler = new Handler();
    
    private void startTimer() {
        // 30 matches the max and starting progress given to the progress bar in onCreate.
        timerSeconds = 30;
        running = true;
    }
    
    private void toggleRunning() {
    	running = !running;
    }
    
    public void onClick(View view) {
    	switch (view.getId()) {
    	case R.id.btnLatternExit: 
    		finish();
    		break;
    	case R.id.prbLatternTimer:
    		toggleRunning();
    		break;
    	case R.id.btnLatternFlash:
        	// The saved flag flips first and the hardware follows it, so onCreate can restore the
        	// same state from AppSettings.flashOn.
        	AppSettings.flashOn = !AppSettings.flashOn;
        	if (AppSettings.flashOn)
        		FlashController.on();
        	else
        		FlashController.off();       		
    		break;
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Labels.init(this.getApplicationContext());
        IconDrawer.init(this.getApplicationContext());
        AppSettings.load(this.getApplicationContext());
        
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView; Android throws if a feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.lattern);
        
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // 1F is full brightness for this window, overriding the system setting only while the
        // activity is shown.
        attrs.screenBrightness = 1F;
		attrs.buttonBrightness = 1F;
		getWindow().setAttributes(attrs);
        
    	((ProgressBar)findViewById(R.id.prbLatternTimer)).setMax(30);
    	((ProgressBar)findViewById(R.id.prbLatternTimer)).setProgress(30);
        
        // init comes before any on(); onDestroy turns the flash off before release.
        FlashController.init();
    	if (AppSettings.flashOn)
    		FlashController.on();
    }
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	FlashController.off();
    	FlashController.release();
    }
    
	@Override
    protected void onStart() {
		super.onStart();
        com.flurry.android.f.a(this, "YOUR_FLURRY_API_KEY");
    	// Removing first keeps repeated onStart calls from queuing two copies of the runnable.
    	handler.removeCallbacks(tickRunnable);
        handler.post(tickRunnable);
        // The post only runs after onStart returns on the same thread, so the first tick already
        // sees 30 and running true.
        startTimer();
	}
    
	@Override
	protected void onStop() {
		super.onStop();
		com.flurry.android.f.a(this);
        // timerSeconds and running keep their values while stopped; the next onStart resets them.
        handler.removeCallbacks(tickRunnable);
	}
}
