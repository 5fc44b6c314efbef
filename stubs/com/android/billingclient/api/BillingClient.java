// Stand-in for the Play Billing client library, which no registry reachable here serves; the store is not rebuilt.
// It answers on the main looper from a catalogue and a list of owned purchases that its caller fills.
// The store answers unpaid: only a test's own call sets paying.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
	public interface BillingResponse {
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_ALREADY_OWNED = 7;
	}

	public interface SkuType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	public static final List<SkuDetails> catalogue = new CopyOnWriteArrayList<SkuDetails>();
	public static final List<Purchase> owned = new CopyOnWriteArrayList<Purchase>();
	public static boolean paying = false;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener listener;
	private boolean ready = false;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	/**
	 * The context is ignored here; the library's builder uses it to reach the Play Store.
	 */
	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	/**
	 * Setup here always succeeds on the next main-looper turn and never reports a disconnection,
	 * unlike the library, which binds to the Play Store service.
	 */
	public void startConnection(final BillingClientStateListener stateListener) {
		main.post(() -> {
			ready = true;
			stateListener.onBillingSetupFinished(BillingResponse.OK);
		});
	}

	public void endConnection() {
		ready = false;
	}

	public boolean isReady() {
		return ready;
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
		final List<SkuDetails> details = new ArrayList<SkuDetails>();
		for (SkuDetails item : catalogue) {
			if (item.getType().equals(params.getSkuType()) && params.getSkusList().contains(item.getSku())) details.add(item);
		}
		main.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, details));
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		List<Purchase> purchases = new ArrayList<Purchase>();
		for (Purchase purchase : owned) {
			for (SkuDetails item : catalogue) {
				if (item.getSku().equals(purchase.getSku()) && item.getType().equals(skuType)) purchases.add(purchase);
			}
		}
		return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		for (Purchase purchase : owned) {
			if (purchase.getSku().equals(params.getSku())) {
				answer(BillingResponse.ITEM_ALREADY_OWNED, null);
				return BillingResponse.ITEM_ALREADY_OWNED;
			}
		}
		// Unlike the library, no purchase screen appears; paying alone decides the answer.
		if (!paying) {
			answer(BillingResponse.USER_CANCELED, null);
			return BillingResponse.OK;
		}
		Purchase purchase = new Purchase(activity.getPackageName(), params.getSku(), UUID.randomUUID().toString(), System.currentTimeMillis());
		owned.add(purchase);
		answer(BillingResponse.OK, Collections.singletonList(purchase));
		return BillingResponse.OK;
	}

	public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
		owned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
		main.post(() -> consumeListener.onConsumeResponse(BillingResponse.OK, purchaseToken));
	}

	private void answer(final int responseCode, final List<Purchase> purchases) {
		main.post(() -> listener.onPurchasesUpdated(responseCode, purchases));
	}
}
