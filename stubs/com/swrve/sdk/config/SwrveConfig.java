package com.swrve.sdk.config;

/** Stand-in for the Swrve SDK's configuration: push is never registered. */
public class SwrveConfig {
	public static SwrveConfig withPush(String senderId) {
		return new SwrveConfig();
	}
}
