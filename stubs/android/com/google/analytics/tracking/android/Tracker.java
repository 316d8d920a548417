package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v2's Tracker, an analytics service that is not rebuilt here: it
 * sends nothing.
 */
public class Tracker {

	public void sendView(String screenName) {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
