/*
 * String constants naming two purchase-related events.
 */
package com.galtatra.analytics;

public class AnalyticsModule {
	public static final String EVENT_PRESS_BUY_BUTTON = "fqt81r";
	public static final String EVENT_SUCCESSFUL_PAID = "xl31iw";
}
