package com.jalrorel.abilling;

import java.util.Hashtable;

// The game's side: it is handed to IPurchaseManager.start() and told of each purchase and of the products' details.
public interface IPurchaseEventListener {
	/**
	 * In the tests, state 1 is a verified purchase, 2 failed or cancelled, 3 owned, 5 unverified.
	 */
	void handlePurchaseEvent(int store, String productID, int quantity, int state, Object transaction, Hashtable<String, String> attributes);

	void handleSkuDetails(int store, String details);
}
