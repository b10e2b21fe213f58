package com.android.vending.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app store's in-app billing service: it answers unpaid, holding no purchase unless a
 * test's own call adds one.
 */
public class BillingStore {
	private final List<String[]> purchases = new ArrayList<String[]>();

	public static BillingStore connect(Context context) {
		return new BillingStore();
	}

	/** Adds a purchase: its data (JSON with productId) and the store's base64 signature of it. */
	public void addPurchase(String purchaseData, String signature) {
		purchases.add(new String[] { purchaseData, signature });
	}

	/** The purchases held for the package, each as {purchase data, signature}. */
	public List<String[]> getPurchases(String packageName) {
		return new ArrayList<String[]>(purchases);
	}
}
