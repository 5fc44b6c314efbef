// Stand-in for the Play Billing client library, which no registry reachable here serves; the store is not rebuilt.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
