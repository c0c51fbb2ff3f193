/*
 * Wraps the analytics tracker behind static calls: setup stores the context and registers a
 * tracker as the default, after which activityStart and sendEvent look that default up on each
 * call to report screen views and events.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.logging;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.tabs.AbstractTabFragment;

public class AppGoogleAnalytics {
	
	private static final String ReleaseTrackID = "YOUR_RELEASE_TRACKING_ID";
	private static final String DevelopTrackID = "YOUR_DEVELOP_TRACKING_ID";
	
	/**
	 * Shared by every static method; it stays null until setup runs, and each setup call replaces
	 * it.
	 */
	private static Context applicationContext;
	
	private static Tracker getTracker() {
		// Without a prior setup there is no context, so the null returned here makes activityStart
		// and sendEvent do nothing rather than fail.
		if (getApplicationContext() == null)
			return null;
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
		return analytics.getDefaultTracker();
	}
	
	public static void setup(Context context) {
		setApplicationContext(context);
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		Tracker tracker = analytics.getTracker(ReleaseTrackID);
		tracker.setUseSecure(true);
		tracker.setStartSession(true);
		analytics.setDefaultTracker(tracker);
	}
	
	public static void activityStart(String title) {
		Tracker tracker = getTracker();
		if (tracker != null)
			tracker.sendView(title);
	}
	
	public static void activityStop(Activity activity) {
		
	}
	
	public static void activityStop(AbstractTabFragment tabFragment) {
		
	}
	
	public static void sendEvent(String category, String action, String label, Long count) {
		Tracker tracker = getTracker();
		if (tracker != null)
			tracker.sendEvent(category, action, label, count);
	}

	private static Context getApplicationContext() {
		return applicationContext;
	}

	private static void setApplicationContext(Context applicationContext) {
		AppGoogleAnalytics.applicationContext = applicationContext;
	}
}
