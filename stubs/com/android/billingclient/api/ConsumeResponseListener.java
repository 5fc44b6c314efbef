// Stand-in for the Play Billing client library, which no registry reachable here serves; the store is not rebuilt.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(int responseCode, String purchaseToken);
}
