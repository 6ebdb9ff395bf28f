/*
 * A process-wide holder for one FirebaseAnalytics instance, used to log purchase, screen and
 * video-activity events as parameter bundles. getInstance lazily creates the single object, and
 * initializeTracker must run before any logging method, because each of those methods calls
 * logEvent on firebaseAnalytics. Each logging method builds a fresh Bundle and sends it under a
 * fixed event name.
 */
package com.galtatra.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsManager {
	
	private static AnalyticsManager analyticsManager;
	
	private FirebaseAnalytics firebaseAnalytics;
	
	private AnalyticsManager() {
	}
	
	/**
	 * Creates the instance on first call, then returns the same one on every later call.
	 */
	public static AnalyticsManager getInstance() {
		if (analyticsManager == null) {
			analyticsManager = new AnalyticsManager();
		}
		return analyticsManager;
	}
	
	public void initializeTracker(Context context) {
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}
	
	/**
	 * Maps category, action and label to the item category, name and id params, all under the
	 * event name "EVENT".
	 */
	public void trackEvent(String category, String action, String label, long value) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action);
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, label);
		firebaseAnalytics.logEvent("EVENT", bundle);
	}
	
	public void trackScreen(String title) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
		firebaseAnalytics.logEvent("SCREEN", bundle);
	}

	public void debugAppStartEvents(String category, String action, String label, long value) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action);
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, label);
		firebaseAnalytics.logEvent("VIDEO_ACTIVITY", bundle);
	}
}
