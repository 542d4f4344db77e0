package net.ej3.apps.util;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import net.ej3.apps.nightalarmclock.ActMain;
import net.ej3.apps.nightalarmclock.AppData;

/**
 *
 * Helper that keeps one analytics tracker per resource id and sends
 * user ids, events and screen views through it.
 *
 */
public class AnalyticsHelper {
	/**
	 * Keyed by the resource id as a decimal string. A tracker stays cached for the life of the
	 * process once created.
	 */
	private static HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();
	/**
	 * The hit value for "no value" in analytics.
	 */
	private final static long NO_VALUE = Long.MIN_VALUE;

	/**
	 * Gets the tracker for the resource id, creating it if necessary.
	 * 
	 * If the user turned analytics off, or ActMain.mainActivity is null and no tracker exists yet,
	 * this returns null.
	 * 
	 * @param resourceId Android resource ID of the tracker.
	 * @return the tracker for the given resource id, or null.
	 */
	private static Tracker getTracker(int resourceId) {
		if (!AppData.analytics) {
			return null;
		}
		// A null result is not cached, so a later call made once ActMain.mainActivity is set still
		// creates the tracker.
		if (!trackers.containsKey(""+resourceId)) {
			if (ActMain.mainActivity == null) {
				return null;
			} else {
				trackers.put(""+resourceId, GoogleAnalytics.getInstance(ActMain.mainActivity.getApplicationContext()).newTracker(resourceId));
				// Runs only once per resource id, right after the tracker is created.
				trackers.get(""+resourceId).enableAdvertisingIdCollection(true);
			}
		}
		return trackers.get(""+resourceId);
	}
		
	/**
	 * Sets a UserId in analytics for the corresponding resource
	 * @param resourceId Resource ID of the corresponding API ID
	 * @param userId User Id to track
	 */
	public static void setUserId(int resourceId, String userId) {
		setUserId(getTracker(resourceId), userId);
	}

	/**
	 * Sends an Event in analytics for the corresponding resource
	 * @param resourceId Resource Id corresponding to the API id
	 * @param category Analytics category
	 * @param action Analytics event
	 */
	public static void sendEvent(int resourceId, String category, String action) {
		// NO_VALUE marks the value as absent. A caller passing Long.MIN_VALUE as a real value gets
		// no value sent.
		AnalyticsHelper.sendEvent(resourceId, category, action, null, NO_VALUE);
	}

	/**
	 * Sends an event in analytics for the corresponding resource and associates
	 * a label and value with it.
	 * @param resourceId Resource Id corresponding to the API id
	 * @param category Analytics category
	 * @param action Analytics event
	 * @param label Analytics label
	 * @param value Value associated with the event
	 */
	public static void sendEvent(int resourceId, String category, String action, String label, long value) {
		AnalyticsHelper.sendEvent(getTracker(resourceId), category, action, label, value);
	}

	/**
	 * Sets the UserId to track.
	 * @param tracker Tracker for which to set the UserID
	 * @param userId User id to mark the user as in tracking.
	 */
	private static void setUserId(Tracker tracker, String userId) {
		if (tracker != null) {
			// With a null tracker the user id is dropped and only a warning is logged; it is not
			// kept for a later tracker.
			tracker.set("&uid", userId);	
		} else {
			Logger.warning("Analytics.setUserId", "Tracker is null");
		}
	}

	/**
	 * Sends an event to analytics.  The label and the value
	 * are only added when given.
	 * @param tracker Tracker through which to send the event
	 * @param category Category of the event
	 * @param action Action of the event
	 * @param label Label of the event, or null
	 * @param value Value associated with the event, or NO_VALUE
	 */
	private static void sendEvent(Tracker tracker, String category, String action, String label, long value) {
		//Don't do anything if the tracker is null
		if(tracker != null){
			// Build the event and send it
			HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
			if(label != null){
				event.setLabel(label);
			}
			// Compares against the sentinel rather than zero, so a value of 0 is still sent.
			if(value != NO_VALUE){
				event.setValue(value);
			}
			tracker.send(event.build());
		} else {
			Logger.warning("Analytics.sendEvent", "Tracker is null");
		}
	}
	
	/**
	 * Sends a screen view to analytics, which can be used for tracking 
	 * which screens are displayed on the user's device.
	 * @param trackerId Resource ID of the tracker to use.
	 * @param screenId Screen ID (or Name) that can be tracked
	 */
	public static void sendScreenView(int trackerId, String screenId) {
		AnalyticsHelper.sendScreenView(getTracker(trackerId), screenId);
	}

	/**
	 * Sends a screen view to analytics, which can be used for tracking 
	 * which screens are displayed on the user's device.  Only
	 * issues this call if a valid tracker was created.
	 * @param tracker Tracker for which to send the screen view
	 * @param screenId Screen ID (or Name) that can be tracked
	 */
	private static void sendScreenView(Tracker tracker, String screenId) {
		if (tracker != null) {
			// The screen name is set on the tracker before the hit on the next line is built and
			// sent.
			tracker.setScreenName(screenId);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} else {
			Logger.warning("Analytics.sendScreenView", "Tracker is null");
		}
	}
}
