/*
 * Reacts to the charger being plugged in or pulled. Both cases load saved settings, set
 * AppSettings.charging and log the action; on plug-in with autoStart enabled it also launches
 * ActMain. Any exception is caught and dropped, so the receiver never fails.
 */
package net.ej3.nightalarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.ej3.util.AppUtils;

public class AppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
        	// Calling equalsIgnoreCase on the constant makes a null action simply false.
        	if (Intent.ACTION_POWER_CONNECTED.equalsIgnoreCase(intent.getAction())) {
                // Settings load before charging is set, so the loaded values cannot overwrite the
                // new flag.
                AppSettings.load(context.getApplicationContext());
                AppSettings.charging = true;
    			AppUtils.logEvent("AppReceiver.onReceive", intent.getAction(), true, false);
	            if (AppSettings.autoStart) {
                    Intent appIntent = new Intent(context, ActMain.class); 
                    appIntent.setAction(Intent.ACTION_MAIN);
                    appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
                    appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                    context.startActivity(appIntent);
	            }
        	}
        	else if (Intent.ACTION_POWER_DISCONNECTED.equalsIgnoreCase(intent.getAction())) {
                AppSettings.load(context.getApplicationContext());
                AppSettings.charging = false;
    			AppUtils.logEvent("AppReceiver.onReceive", intent.getAction(), true, false);
        	}
        } catch (Exception e) {
        }
    }

}
