// Stand-in for the Play Billing client library, which no registry reachable here serves; the store is not rebuilt.
package com.android.billingclient.api;

public class BillingFlowParams {
	private String sku;

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getSku() {
		return sku;
	}

	public static class Builder {
		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setSku(String sku) {
			params.sku = sku;
			return this;
		}

		// the stand-in takes the type from its catalogue
		public Builder setType(String type) {
			// Ignores type; the real builder keeps it.
			return this;
		}

		public BillingFlowParams build() {
			return params;
		}
	}
}
