package com.swrve.sdk;

import android.app.Activity;

import com.swrve.sdk.config.SwrveConfig;

/** Stand-in for the Swrve analytics and push SDK: one instance that connects to nothing. */
public class SwrveInstance {
	private static final SwrveInstance instance = new SwrveInstance();

	public static SwrveInstance getInstance() {
		return instance;
	}

	public void onCreate(Activity activity, int appId, String apiKey, SwrveConfig config) {
	}
}
