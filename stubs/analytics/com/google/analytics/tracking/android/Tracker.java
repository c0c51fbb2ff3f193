/*
 * Stand-in for the analytics service's tracker (see GoogleAnalytics in this folder): it takes the
 * calls that the app makes and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	public void setUseSecure(boolean useSecure) {
	}

	public void setStartSession(boolean startSession) {
	}

	/**
	 * Empty: the SDK sends a view hit here, but this stub sends nothing.
	 */
	public void sendView(String screenName) {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
