// Stand-in for the Play Billing client library, which no registry reachable here serves; the store is not rebuilt.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
	private final String packageName;
	private final String sku;
	private final String purchaseToken;
	private final long purchaseTime;

	/**
	 * The library builds a Purchase from the store's JSON and signature; this one takes its fields
	 * directly.
	 */
	public Purchase(String packageName, String sku, String purchaseToken, long purchaseTime) {
		this.packageName = packageName;
		this.sku = sku;
		this.purchaseToken = purchaseToken;
		this.purchaseTime = purchaseTime;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSku() {
		return sku;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public static class PurchasesResult {
		private final int responseCode;
		private final List<Purchase> purchasesList;

		public PurchasesResult(int responseCode, List<Purchase> purchasesList) {
			this.responseCode = responseCode;
			this.purchasesList = purchasesList;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public List<Purchase> getPurchasesList() {
			return purchasesList;
		}
	}
}
