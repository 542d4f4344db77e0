/*
 * Turns the screen into a full-screen light at maximum brightness that closes itself after a
 * 30-second countdown and can also switch on the camera torch. A Handler re-posts tickRunnable
 * about once a second between onStart and onStop. Each tick decrements the static counter while
 * the countdown is enabled, redraws the progress bar and finishes the activity at zero. Torch
 * requests go through CameraPermissionHelper, and the public dialog methods and turnOnFlash serve
 * that permission flow. onDestroy switches the torch off and releases the camera.
 */
package net.ej3.apps.nightalarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import net.ej3.apps.alarm.CameraFlash;
import net.ej3.apps.util.Tools;
import net.ej3.nightalarmclock.R;
import permissions.dispatcher.PermissionRequest;

public class ActLattern extends Activity
{

    private Handler handler = new Handler();
    // timer control properties
    private static boolean countdownEnabled = false;
    /**
     * Both timer fields are static, so they outlive any one instance; onStart resets them each
     * time the screen becomes visible.
     */
    private static int secondsLeft = 0;

    // reset countdown timer
    private void resetTimer()
    {
	// 30 matches the progress bar maximum set in onCreate, so a full bar means a full countdown.
	secondsLeft = 30;
	countdownEnabled = true;
    }

    // toggle countdown timer
    private void toggleCountdown()
    {
	// Tapping the progress bar pauses or resumes the countdown; while paused the tick keeps
	// running and redrawing but no longer decrements.
	countdownEnabled = !countdownEnabled;
    }

    /**
     * Any camera already held is released before a new instance is obtained, and the torch is
     * switched on from that instance.
     */
    public void turnOnFlash()
    {
	// release camera :
	CameraFlash.release();
	// get camera instance :
	CameraFlash.getInstance( this );
	// turn on camera flash :
	CameraFlash.turnOnTorch();
    }

    /**
     * The dialog cannot be cancelled, so the pending request is always resolved: allow proceeds
     * with it, deny cancels it.
     */
    public void showCameraRationale(final PermissionRequest callback)
    {
	new AlertDialog.Builder(this)
		.setCancelable(false)
		.setMessage(R.string.permissions_camera_rationale)
		.setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener()
		{
		    @Override public void onClick(DialogInterface dialog, int which)
		    {
			callback.proceed();
		    }
		})
		.setNegativeButton(R.string.permissions_deny, new DialogInterface.OnClickListener()
		{
		    @Override public void onClick(DialogInterface dialog, int which)
		    {
			callback.cancel();
		    }
		})
		.show();
    }

    public void showCameraDenied()
    {
	new AlertDialog.Builder(this)
		.setCancelable(false)
		.setMessage(R.string.permissions_camera_denied)
		.setPositiveButton(R.string.ok, null)
		.show();
    }

    /**
     * The system no longer shows the prompt in this state, so the only way forward is the app
     * settings screen; cancel just closes the dialog.
     */
    public void showCameraNeverAskAgain()
    {
	new AlertDialog.Builder(this)
		.setCancelable(false)
		.setMessage(R.string.permissions_camera_never_ask_again)
		.setPositiveButton(R.string.permissions_settings_menu, new DialogInterface.OnClickListener()
		{
		    @Override public void onClick(DialogInterface dialog, int which)
		    {
			Tools.openAppSettings(ActLattern.this);
		    }
		})
		.setNegativeButton(R.string.cancel, null)
		.show();
    }

    public void onClick( View v )
    {
	switch ( v.getId() )
	{
	    case R.id.btnLatternFlash :
		// The button toggles: a lit torch is switched off directly, but switching it on always
		// goes through the permission request first.
		if ( CameraFlash.isTorchOn() )
		{
		    CameraFlash.turnOffTorch();
		}
		else
		{
		    // check for permission
                    CameraPermissionHelper.requestCameraPermission(this);
		}
		break;
	    case R.id.btnLatternExit :
		finish();
		break;
	    // The progress bar doubles as a pause button for the auto-exit countdown.
	    case R.id.prbLatternTimer :
		toggleCountdown();
		break;
	}
    } // onClick

    @Override public void onCreate( Bundle savedInstanceState )
    {
	// call super method :
	super.onCreate( savedInstanceState );

	// load application data :
	StringCache.load( getApplicationContext() );
	BitmapCache.load( getApplicationContext() );
	AppData.getInstance( getApplicationContext() );
        BillingHelper.getInstance( getApplicationContext() );

	// attach flags to window :
	getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	// Keep-screen-on stops the display from sleeping while it serves as a light.
	getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

	// set screen window features :
	requestWindowFeature( Window.FEATURE_NO_TITLE );

	// load user interface items :
	setContentView( R.layout.lattern );

	// set screen brightness to maximum :
	WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
	// 1.0f is the top of the 0..1 brightness range and overrides the system brightness for this
	// window only; buttonBrightness does the same for the key backlights.
	layoutParams.screenBrightness = 1.0f;
	layoutParams.buttonBrightness = 1.0f;
	getWindow().setAttributes( layoutParams );

	// set maximum progress bar value :
	( (ProgressBar) findViewById( R.id.prbLatternTimer ) ).setMax( 30 );
	( (ProgressBar) findViewById( R.id.prbLatternTimer ) ).setProgress( 30 );

        // When the flash setting is on, permission is requested at startup so the torch can come
        // on without a tap.
        if( AppData.flash ) CameraPermissionHelper.requestCameraPermission(this);
    } // onCreate

    @Override protected void onDestroy()
    {
	// call super method :
	super.onDestroy();

	// release camera flash :
	CameraFlash.turnOffTorch();
	CameraFlash.release();
    } // onDestroy

    /**
     * Forwards the request code and grant results so the helper can match them to its own request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	CameraPermissionHelper.onPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * removeCallbacks before post keeps a single tick chain. The posted tick runs only after
     * onStart returns on the main thread, so it already sees the counter reset to 30.
     */
    @Override protected void onStart()
    {
	// call super method :
	super.onStart();

	// log user interaction :
	AppData.logScreen( "SCREEN_LATTERN" );

	// start timer thread :
	handler.removeCallbacks( tickRunnable );
	handler.post( tickRunnable );
	// reset timer
	resetTimer();
    } // onStart

    /**
     * Stopping removes the pending tick; the static counter keeps its value but is reset on the
     * next onStart.
     */
    @Override protected void onStop()
    {
	// call super method :
	super.onStop();

	// stop timer thread :
	handler.removeCallbacks( tickRunnable );
    } // onStop

    /**
     * Each tick aims for the next whole second: at a clock time ending in .350 s the delay is 1000
     * - 350 = 650 ms. The check uses <= 0, so a counter that is already at zero finishes on the
     * next tick even while paused.
     */
    private Runnable tickRunnable = new Runnable()
    {
	@Override public void run()
	{
	    // decrease seconds
	    if ( countdownEnabled )
		ActLattern.secondsLeft--;
	    // check for zero
	    if ( ActLattern.secondsLeft <= 0 )
		ActLattern.this.finish();
	    // update progress bar
	    ( (ProgressBar) findViewById( R.id.prbLatternTimer ) ).setProgress( ActLattern.secondsLeft );
	    // run action at the start of the next second
	    handler.postDelayed( this, 1000 - System.currentTimeMillis() % 1000 );
	}
    };

}
