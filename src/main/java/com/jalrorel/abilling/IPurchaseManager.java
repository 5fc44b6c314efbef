/*
 * Contract for a store connection: started with a listener and parameters, asked for product info
 * and purchases, then stopped.
 */
package com.jalrorel.abilling;

import java.util.Hashtable;

public interface IPurchaseManager {
	boolean start(IPurchaseEventListener peListener, String testServerID, String parameters);

	void stop();

	boolean isStarted();

	void requestProductsInfo();

	boolean addPurchase(String productID, int quantity, Hashtable<String, String> attributes);

	void finishTransaction(Object transaction);
}
