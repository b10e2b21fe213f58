package com.bradero.crosspromotion;

import android.app.Activity;

/** Stand-in for the cross-promotion ad service: one instance that requests and shows no ads. */
public class CrossPromotion {
	private static CrossPromotion instance;

	public static void initialize(Activity activity, String appId) {
		instance = new CrossPromotion();
	}

	public static CrossPromotion instance() {
		return instance;
	}

	public void startRequestingInterstitials(Activity activity) {
	}
}
