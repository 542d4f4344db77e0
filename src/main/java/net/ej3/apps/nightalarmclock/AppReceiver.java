/*
 * Responds to power connected and disconnected broadcasts by setting the shared AppData charging
 * flag. On connect, it also launches the main screen when autorun is enabled. Any exception is
 * caught; only debug builds write it to a text file named with a time code.
 */
package net.ej3.apps.nightalarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.ej3.apps.util.Tools;

public class AppReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
	try
	{
	    // process intent :
	    if ( Intent.ACTION_POWER_CONNECTED.equalsIgnoreCase( intent.getAction() ) )
	    {
		// set power connected flag :
		AppData.getInstance( context.getApplicationContext() );
		// getInstance is called first so that AppData settings such as autorun are loaded before
		// the flag is set or read.
		AppData.charging = true;
		// log receiver action :
		Tools.logMessage( "AppReceiver.onReceive", intent.getAction(), true, false );
		// check autorun setting :
		if ( AppData.autorun )
		{
		    // start up main activity :
		    Intent startupIntent = new Intent( context, ActMain.class );
		    startupIntent.setAction( Intent.ACTION_MAIN );
		    startupIntent.addCategory( Intent.CATEGORY_LAUNCHER );
		    // NEW_TASK is required because a receiver context is not an activity.
		    startupIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		    context.startActivity( startupIntent );
		}
	    }
	    else if ( Intent.ACTION_POWER_DISCONNECTED.equalsIgnoreCase( intent.getAction() ) )
	    {
		// reset power connected flag :
		AppData.getInstance( context.getApplicationContext() );
		AppData.charging = false;
		// log receiver action :
		Tools.logMessage( "AppReceiver.onReceive", intent.getAction(), true, false );
	    }
	}
	catch ( Exception ex )
	{
	    // The catch keeps a failing broadcast from crashing the app; outside debug builds the
	    // exception is silently dropped.
	    if ( ActMain.debugBuild )
		Tools.writeTextFile(
			"nac_exception_" + Tools.formatTimeCode( System.currentTimeMillis(), 6 )
				+ ".txt", ex.toString() );
	}
    }
}
