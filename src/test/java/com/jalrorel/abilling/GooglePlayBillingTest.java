package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.jalrorel.sdk.android.HCApplication;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
	/**
	 * Passed to start() between the GID markers and mixed into the server's reply hash.
	 */
	private static final String GID = "77";
	// the code's hidden constant, copied as bytes
	private static final byte[] TRUE = new byte[] { 0x74,0x72,0x75,0x65 };

	private final GooglePlayBilling billing = new GooglePlayBilling();
	private final List<String> events = new ArrayList<String>();
	private final List<String> details = new ArrayList<String>();
	/**
	 * Used by the server's handler thread as well as the test thread.
	 */
	private final AtomicInteger verifications = new AtomicInteger();
	private volatile boolean verifying = true;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		Robolectric.buildActivity(HCApplication.class).setup();
		BillingClient.paying = false;
		BillingClient.owned.clear();
		BillingClient.catalogue.clear();
		BillingClient.catalogue.add(new SkuDetails("gems", BillingClient.SkuType.INAPP, "Gems", "A bag of gems", 990000, "USD"));
		BillingClient.catalogue.add(new SkuDetails("vip", BillingClient.SkuType.SUBS, "VIP", "Monthly VIP", 4990000, "EUR"));
		BillingClient.catalogue.add(new SkuDetails("noads", BillingClient.SkuType.INAPP, "No ads", "Removes ads", 1500000, "USD"));
		BillingClient.catalogue.add(new SkuDetails("coins", BillingClient.SkuType.INAPP, "Coins", "Not in PRDCTS", 100000, "USD"));
		// Port 0 takes a free port, which is read back into VRFYURL below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			verifications.incrementAndGet();
			byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Each value sits between NAME--BEGIN and NAME--END markers; PRDCTS holds sku=number pairs
		// separated by semicolons.
		billing.start(new IPurchaseEventListener() {
			public void handlePurchaseEvent(int store, String productID, int quantity, int state, Object transaction, Hashtable<String, String> attributes) {
				events.add(productID + ":" + state);
			}

			public void handleSkuDetails(int store, String skuDetails) {
				details.add(skuDetails);
			}
		}, null, "GID--BEGIN" + GID + "GID--END VRFYURL--BEGINhttp://127.0.0.1:" + server.getAddress().getPort()
				+ "/verifyVRFYURL--END PRDCTS--BEGINgems=1;noads=0;vip=2PRDCTS--END");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	// a verifying server: the hash of the purchase that the request names, or anything else when it is not verifying
	private String answer(String query) {
		try {
			for (Purchase purchase : BillingClient.owned) {
				// Matches an owned purchase when the raw query carries the URL-encoded Base64 of
				// package,sku,token.
				String data = Base64.getEncoder().encodeToString((purchase.getPackageName() + "," + purchase.getSku() + "," + purchase.getPurchaseToken()).getBytes());
				if (verifying && query.contains(URLEncoder.encode(data, "UTF-8"))) {
					// The reply is the MD5 hex of that Base64, the purchase time, GID, the digit 2
					// and the TRUE bytes, joined as text.
					byte[] hash = MessageDigest.getInstance("MD5").digest((data + purchase.getPurchaseTime() + GID + 2 + new String(TRUE)).getBytes());
					return String.format("%032x", new BigInteger(1, hash));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return "false";
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Runs up to 1500 rounds of about 10 ms, roughly 15 seconds, then returns silently and
		// leaves the failure to the assertions.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private void purchase(String sku) throws InterruptedException {
		int before = events.size();
		assertTrue(billing.addPurchase(sku, 1, null));
		await(() -> events.size() > before);
	}

	@Test
	public void productInfoAskedBeforeSetupComesOnceSetupHasFinished() throws Exception {
		// Asked before setup has run, yet the details must still arrive once it finishes.
		billing.requestProductsInfo();
		await(() -> !details.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(billing.isStarted());
		String f = "__FDLM2014__", r = "__RECDLM2014__";
		// One string holds a record per PRDCTS product, without coins: sku, price text, title,
		// description, amount and currency, then r. The amount drops trailing zeros, so 1500000
		// micros gives 1.5.
		assertEquals(Arrays.asList("gems" + f + "0.99 USD" + f + "Gems" + f + "A bag of gems" + f + "0.99" + f + "USD" + r
				+ "noads" + f + "1.50 USD" + f + "No ads" + f + "Removes ads" + f + "1.5" + f + "USD" + r
				+ "vip" + f + "4.99 EUR" + f + "VIP" + f + "Monthly VIP" + f + "4.99" + f + "EUR" + r), details);
	}

	@Test
	public void purchaseFailsBeforeStartAndWhenTheStoreIsUnpaid() throws Exception {
		// Setup has not run yet, so this fails and reports state 2 at once.
		assertFalse(billing.addPurchase("gems", 1, null));
		assertEquals(Arrays.asList("gems:2"), events);
		await(billing::isStarted);
		// paying is still false, so the canceled answer is again reported as state 2.
		purchase("gems");
		assertEquals(Arrays.asList("gems:2", "gems:2"), events);
	}

	@Test
	public void paidPurchaseIsVerifiedOnlineThenConsumedWhenConsumable() throws Exception {
		await(billing::isStarted);
		BillingClient.paying = true;
		purchase("gems");
		purchase("noads");
		// gems gets consumed while noads stays owned.
		await(() -> BillingClient.owned.size() == 1);
		assertEquals(Arrays.asList("gems:1", "noads:1"), events);
		assertEquals("noads", BillingClient.owned.get(0).getSku());
	}

	@Test
	public void purchaseThatTheServerDoesNotVerifyFailsAfterItsRetries() throws Exception {
		await(billing::isStarted);
		BillingClient.paying = true;
		verifying = false;
		purchase("gems");
		// The server replies false, so after exactly three requests the purchase ends in state 5.
		assertEquals(Arrays.asList("gems:5"), events);
		assertEquals(3, verifications.get());
	}

	@Test
	public void ownedItemBoughtAgainIsReportedOwned() throws Exception {
		await(billing::isStarted);
		BillingClient.owned.add(new Purchase("com.jalrorel.abilling", "noads", "token", 1));
		purchase("noads");
		assertEquals(Arrays.asList("noads:3"), events);
	}

	@Test
	public void ownedPurchasesAreRestoredWithProductInfo() throws Exception {
		BillingClient.owned.add(new Purchase("com.jalrorel.abilling", "noads", "token1", 1));
		BillingClient.owned.add(new Purchase("com.jalrorel.abilling", "vip", "token2", 2));
		// Purchases owned before setup come back as state 3 events alongside the details, after
		// only one server request.
		billing.requestProductsInfo();
		await(() -> events.size() == 2 && !details.isEmpty());
		assertTrue(events.containsAll(Arrays.asList("noads:3", "vip:3")));
		assertEquals(1, verifications.get());
	}

	@Test
	public void stopEndsTheConnection() throws Exception {
		await(billing::isStarted);
		billing.stop();
		assertFalse(billing.isStarted());
	}
}
