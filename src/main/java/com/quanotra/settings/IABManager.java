/*
 * Tracks which SKUs the billing service reports as owned, and tells each registered listener about
 * each owned SKU. syncFromIABServer replaces the whole owned set and notifies for every SKU in it.
 * purchase adds one SKU only when the service reports success, and otherwise shows a failure
 * toast. The is...Purchased checks only read the set, so they stay false until a sync or a
 * successful purchase.
 */
package com.quanotra.settings;

import android.content.Context;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingService;
import com.quanotra.koipond_pro.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Knows which paid items are owned, as the billing service reports them, and tells its listeners
 * of each owned or newly bought item.
 */
public class IABManager {
	public static final String SKU_GYRO_SENSOR = "gyro_sensor";
	public static final String SKU_CUSTOM_BG = "custom_bg";
	public static final String SKU_BAITS = "baits";
	/** In the order of the store screen's items. */
	static final String[] SKUS = {SKU_GYRO_SENSOR, SKU_CUSTOM_BG, SKU_BAITS};

	private static IABManager instance;
	private final List<OnItemPuchasedListener> listeners = new ArrayList<OnItemPuchasedListener>();
	/**
	 * Starts empty. A sync replaces it with the service's set rather than merging into it.
	 */
	private Set<String> purchasedSkus = new HashSet<String>();

	public interface OnItemPuchasedListener {
		void onItemPurchased(String sku);
	}

	public static IABManager getInstance() {
		if (instance == null)
			instance = new IABManager();
		return instance;
	}

	public void addListener(OnItemPuchasedListener listener) {
		listeners.add(listener);
	}

	public void removeListener(OnItemPuchasedListener listener) {
		listeners.remove(listener);
	}

	public void syncFromIABServer() {
		purchasedSkus = InAppBillingService.getOwnedSkus();
		for (String sku : purchasedSkus)
			notifyPurchased(sku);
	}

	public void purchase(Context context, String sku) {
		if (InAppBillingService.purchase(sku)) {
			// The SKU is recorded before the listeners are called, so a listener that asks about
			// ownership already sees it as owned.
			purchasedSkus.add(sku);
			notifyPurchased(sku);
		} else {
			Toast.makeText(context, R.string.purchase_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void notifyPurchased(String sku) {
		for (OnItemPuchasedListener listener : listeners)
			listener.onItemPurchased(sku);
	}

	public boolean isGyroSensorPurchased() {
		return purchasedSkus.contains(SKU_GYRO_SENSOR);
	}

	public boolean isCustumBgPurchased() {
		return purchasedSkus.contains(SKU_CUSTOM_BG);
	}

	public boolean isBaitsPurchased() {
		return purchasedSkus.contains(SKU_BAITS);
	}
}
