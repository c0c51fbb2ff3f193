/*
 * Stand-in for the analytics service's Android SDK, which no registry here serves. It has only the
 * members that the app's logging.AppGoogleAnalytics calls, keeps its trackers in memory and sends
 * nothing anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private Tracker defaultTracker;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			// A tracker made here only sits in this map and sends nothing, while the SDK's
			// trackers send their hits to the analytics service.
			tracker = new Tracker();
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}

	public Tracker getDefaultTracker() {
		return defaultTracker;
	}

	public void setDefaultTracker(Tracker tracker) {
		defaultTracker = tracker;
	}
}
