package net.ej3.nightalarmclock;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;

/**
 * Activity that lets the user clear the clock's shortcut or leave it unchanged.
 */
public class ActApps extends ListActivity {
	FontOptions pendingTask = null;

	/**
	 * onClick
	 * 
	 * Handle onClick events.
	 * 
	 * @param view
	 *            View
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnAppsDisable:
			// Disable the shortcut.
			String itemName = "";
			String itemPackage = "";

			// The change is recorded and saved before finish(), so it is stored before the
			// activity goes away.
			AppSettings.recordEvent(itemName, itemPackage);
			AppSettings.save();
			finish();
			break;
		case R.id.btnAppsCancel:
			// Do nothing (cancel).
			finish();
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These helpers are initialized from the application context on every create.
		Labels.init(getApplicationContext());
		IconDrawer.init(getApplicationContext());
		AppSettings.init(getApplicationContext());

		// Set the activity's title.
		setTitle(R.string.options_shortcut);

		// Set the activity's view.
		setContentView(R.layout.apps);
	}

	/**
	 * onDestroy
	 * 
	 * The activity is being destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * onStart
	 * 
	 * The activity is being started.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Start Flurry Agent.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		// A new task is started on every onStart, so it runs again each time the activity comes
		// back into view.
		new StartupTask(this).execute(0);
	}

	/**
	 * onStop
	 * 
	 * The activity is being stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Stop Flurry Agent.
		FlurryAgent.onEndSession(this);
	}
}
