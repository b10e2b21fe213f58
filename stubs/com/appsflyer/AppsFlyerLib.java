package com.appsflyer;

import android.content.Context;

/** Stand-in for the AppsFlyer analytics SDK: tracks and sends nothing. */
public class AppsFlyerLib {
	public static void setAppsFlyerKey(String key) {
	}

	/**
	 * Empty here, unlike AppsFlyer's, which sends tracking.
	 */
	public static void sendTracking(Context context) {
	}
}
