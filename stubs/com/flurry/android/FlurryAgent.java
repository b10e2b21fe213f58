package com.flurry.android;

import android.content.Context;

/** Stand-in for the Flurry analytics SDK: sessions are not recorded or sent. */
public class FlurryAgent {
	/**
	 * Empty here, unlike Flurry's, which starts a session.
	 */
	public static void onStartSession(Context context) {
	}

	public static void onEndSession(Context context) {
	}
}
