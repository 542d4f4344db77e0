package net.ej3.apps.nightalarmclock;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.ej3.apps.util.Tools;
import net.ej3.nightalarmclock.R;

public class ActApps extends ListActivity
{
    private AppsAdapter adapter = null;
    private LoadAppsTask loadAppsTask = null;

    public void onClick( View v )
    {
	switch ( v.getId() )
	{
	    case R.id.btnAppsDisable :
		// disable shortcut :
		AppData.setShortcut( "", "" );
		// save shortcut :
		AppData.save();
	    // No break above, so disabling the shortcut falls through to finish() and closes the
	    // screen after saving.
	    case R.id.btnAppsCancel :
		finish();
		break;
	}
    } // onClick

    /**
     * Caches and app data are loaded first because the task started in onStart reads
     * StringCache.loadingText for its dialog.
     */
    @Override public void onCreate( Bundle savedInstanceState )
    {
	// call super method :
	super.onCreate( savedInstanceState );

	// load application data :
	StringCache.load( getApplicationContext() );
	BitmapCache.load( getApplicationContext() );
	AppData.getInstance( getApplicationContext() );
	BillingHelper.getInstance( getApplicationContext() );
	
	// set screen title :
	setTitle( R.string.options_shortcut );

	// set screen content :
	setContentView( R.layout.apps );
    } // onCreate

    @Override protected void onDestroy()
    {
	// close the loading dialog with its screen :
	if ( loadAppsTask != null )
	    loadAppsTask.progressDialog.dismiss();

	// call super method :
	super.onDestroy();
    } // onDestroy

    /**
     * Runs on every start, so the launcher list is rebuilt each time the screen comes back into
     * view.
     */
    @Override protected void onStart()
    {
	// call super method :
	super.onStart();

	// log user interaction :
	AppData.logScreen( "SCREEN_APPS" );

	// start asynchronous task :
	( loadAppsTask = new LoadAppsTask() ).execute( 0 );
    } // onStart

    @Override protected void onStop()
    {
	// call super method :
	super.onStop();
    } // onStop

    // inner classes :

    private class LoadAppsTask extends AsyncTask< Integer, Void, Long >
    {
	/**
	 * Set in onPreExecute on the UI thread before the background work begins, so it is non-null
	 * when onAppsLoaded dismisses it.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * Runs on the background thread; querying the package manager for all launcher activities can
	 * take a while. Returns the elapsed milliseconds only for logging.
	 */
	protected Long loadApps( Integer... items )
	{
	    // count starting time :
	    long startTime = System.currentTimeMillis();

	    adapter = null;

	    // create adapter instance :
	    adapter = new AppsAdapter( getApplicationContext() );

	    // return elapsed time :
	    return System.currentTimeMillis() - startTime;
	} // loadApps

	protected void onAppsLoaded( Long time )
	{
	    // log message :
	    Tools.logMessage( "new AppsAdapter()", time + " ms", true, false );

	    // assign data adapter :
	    setListAdapter( adapter );

	    // dismiss progress dialog :
	    progressDialog.dismiss();
	} // onAppsLoaded

	protected Long doInBackground( Integer... items )
	{
	    return loadApps( items );
	} // doInBackground

	protected void onPostExecute( Long time )
	{
	    onAppsLoaded( time );
	} // onPostExecute

	protected void onPreExecute()
	{
	    // reset adapter instance if needed (on the UI thread, as the list shows it) :
	    if ( adapter != null )
		adapter.clear();
	    progressDialog = ProgressDialog.show( ActApps.this, "", StringCache.loadingText, true );
	} // onPreExecute
    } // LoadAppsTask

    /**
     * One row per launcher activity. Tapping a row stores that activity's package and class as the
     * shortcut.
     */
    private class AppsAdapter extends ArrayAdapter< ResolveInfo >
    {
	PackageManager packageManager = null;

	/**
	 * NewApi is suppressed because addAll exists only from API 11, and the version check below
	 * guards it.
	 */
	@SuppressLint("NewApi") public AppsAdapter( Context context )
	{
	    super( context, R.layout.apps_item );

	    packageManager = context.getPackageManager();

	    // get list of application launcher activities :
	    List< ResolveInfo > appList = Tools.getLauncherActivities( context, true );
	    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
	    {
		addAll( appList );
	    }
	    else
	    {
		for ( ResolveInfo app : appList )
		    add( app );
	    }
	} // AppsAdapter

	@Override public View getView( int position, View convertView, ViewGroup parent )
	{
	    View appRow = null;

	    // Rows are recycled. The click listener is attached only when a row is first inflated. It
	    // reads the position from the tag when clicked, so a reused row selects the item it
	    // currently shows.
	    if ( convertView != null )
		appRow = convertView;
	    else
	    {
		// inflate generic row :
		appRow = getLayoutInflater().inflate( R.layout.apps_item, parent, false );

		// set row click listener :
		appRow.setOnClickListener( new View.OnClickListener()
		{
		    public void onClick( View v )
		    {
			// get application activity :
			ResolveInfo app = getItem( (int) v.getTag() );
			// create shortcut :
			AppData.setShortcut( app.activityInfo.packageName, app.activityInfo.name );
			// save shortcut :
			AppData.save();
			// exit activity :
			finish();
		    }
		} );
	    }

	    // set position in tag property :
	    appRow.setTag( position );

	    // update generic row :
	    ImageView imgAppsIcon = (ImageView) appRow.findViewById( R.id.imgAppsIcon );
	    imgAppsIcon.setImageDrawable( getItem( position ).loadIcon( packageManager ) );
	    TextView txtAppsTitle = (TextView) appRow.findViewById( R.id.txtAppsTitle );
	    txtAppsTitle.setText( getItem( position ).loadLabel( packageManager ) );
	    TextView txtAppsSummary = (TextView) appRow.findViewById( R.id.txtAppsSummary );
	    // The summary shows the activity class name, which tells apart entries with the same
	    // label.
	    txtAppsSummary.setText( getItem( position ).activityInfo.name );

	    return appRow;
	} // getView
    } // AppsAdapter

}
