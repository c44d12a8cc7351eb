// Stands in for the app store's in-app billing service: nothing is owned and no purchase completes,
// unless a test's own call to setOwned marks a SKU owned.
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public class InAppBillingService {
	private static final Set<String> ownedSkus = new HashSet<String>();

	public static Set<String> getOwnedSkus() {
		return new HashSet<String>(ownedSkus);
	}

	/** Returns whether the store reports the SKU owned once the purchase flow ends. */
	public static boolean purchase(String sku) {
		return ownedSkus.contains(sku);
	}

	public static void setOwned(String sku, boolean owned) {
		if (owned)
			ownedSkus.add(sku);
		else
			ownedSkus.remove(sku);
	}
}
