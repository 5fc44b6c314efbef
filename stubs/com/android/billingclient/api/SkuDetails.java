// Stand-in for the Play Billing client library, which no registry reachable here serves; the store is not rebuilt.
package com.android.billingclient.api;

import java.util.Locale;

public class SkuDetails {
	private final String sku;
	private final String type;
	private final String title;
	private final String description;
	private final long priceAmountMicros;
	private final String priceCurrencyCode;

	public SkuDetails(String sku, String type, String title, String description, long priceAmountMicros, String priceCurrencyCode) {
		this.sku = sku;
		this.type = type;
		this.title = title;
		this.description = description;
		this.priceAmountMicros = priceAmountMicros;
		this.priceCurrencyCode = priceCurrencyCode;
	}

	public String getSku() {
		return sku;
	}

	public String getType() {
		return type;
	}

	/**
	 * 990000 micros gives 0.99 USD here; the library instead returns the price text the store
	 * formats.
	 */
	public String getPrice() {
		return String.format(Locale.US, "%.2f %s", priceAmountMicros / 1000000.0, priceCurrencyCode);
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public long getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}
}
