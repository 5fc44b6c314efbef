package com.jalrorel.abilling;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.jalrorel.sdk.android.HCApplication;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Does the game's part under Robolectric: arguments are the parameters for start(), the SKU to buy,
// then the stand-in store's catalogue, one "sku|type|title|description|price in micros|currency" each.
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	public static void main(String[] args) {
		// The arguments are joined with newlines and split back in run, so no argument may contain
		// a newline, and at least two are needed.
		System.setProperty("host.args", String.join("\n", args));
		Result result = JUnitCore.runClasses(HostExample.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		String[] args = System.getProperty("host.args").split("\n");
		Robolectric.buildActivity(HCApplication.class).setup();
		for (int i = 2; i < args.length; i++) {
			// split takes a regex, so the bar is escaped; each entry needs six fields and a
			// numeric price in micros.
			String[] item = args[i].split("\\|");
			BillingClient.catalogue.add(new SkuDetails(item[0], item[1], item[2], item[3], Long.parseLong(item[4]), item[5]));
		}
		GooglePlayBilling billing = new GooglePlayBilling();
		billing.start(new IPurchaseEventListener() {
			public void handlePurchaseEvent(int store, String productID, int quantity, int state, Object transaction, Hashtable<String, String> attributes) {
				System.out.println("purchase event: store " + store + ", " + productID + ", quantity " + quantity + ", state " + state);
			}

			public void handleSkuDetails(int store, String details) {
				System.out.println("details: store " + store + ", " + details);
			}
		}, null, args[0]);
		billing.requestProductsInfo();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("isStarted: " + billing.isStarted());
		System.out.println("addPurchase: " + billing.addPurchase(args[1], 1, null));
		shadowOf(Looper.getMainLooper()).idle();
		billing.stop();
		System.out.println("isStarted: " + billing.isStarted());
	}
}
