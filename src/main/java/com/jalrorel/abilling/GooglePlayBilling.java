/*
 * Connects a game to Google Play Billing. start reads a game id, a verification URL and a
 * SKU-to-type table from a marker-delimited parameter string, then builds and connects a
 * BillingClient on the UI thread. The connection callbacks set the enabled flag, which gates
 * purchases and defers product-info requests until setup succeeds. Product info requests fetch
 * in-app and subscription details, join them into one delimited string for the listener, and
 * replay owned purchases. New, restored and already-owned purchases (restored subscriptions
 * excepted) go to a VerifyPurchase background task. That task asks a remote endpoint to echo an
 * expected hash and retries every two seconds, three attempts in all, before reporting failure.
 */
package com.jalrorel.abilling;

import android.os.AsyncTask;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.google.Base64;
import com.jalrorel.sdk.google.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GooglePlayBilling implements IPurchaseManager, PurchasesUpdatedListener {
	private static final String RMS_NAME = new String(new byte[] { 0x30, 0x47, 0x50, 0x50, 0x5F, 0x37, 0x34, 0x79, 0x37, 0x52, 0x73, 0x38, 0x30, 0x30, 0x31, 0x30 });
	private static final int INTENT_REQUEST_CODE = 12121;
	private static final boolean DEBUG = false;

	private static final boolean VERIFY_PURCHASE_ONLINE = true;
	/**
	 * Appended as text to the values hashed for the expected response in verifyPurchaseOnline.
	 */
	private static final byte[] TRUE = new byte[] { 0x74,0x72,0x75,0x65 };
	/**
	 * Endpoint used when the parameters carry no VRFYURL value or an empty one.
	 */
	private static final byte[] VERIFY_PURCHASE_ONLINE_URL_DEFAULT = new byte[] {0x68,0x74,0x74,0x70,0x3a,0x2f,0x2f,0x79,0x63,0x2e,0x68,0x65,0x72,0x6f,0x63,0x72,0x61,0x66,0x74,0x2e,0x63,0x6f,0x6d,0x2f,0x75,0x73,0x65,0x72,0x73,0x2f,0x61,0x70,0x69};
	/**
	 * Query template whose bracketed placeholders verifyPurchaseOnline replaces with encoded
	 * request values.
	 */
	private static final byte[] VERIFY_PURCHASE_ONLINE_URL_PARAMS = new byte[] {0x76,0x3d,0x32,0x26,0x61,0x63,0x74,0x69,0x6f,0x6e,0x3d,0x73,0x74,0x6f,0x72,0x65,0x5f,0x76,0x65,0x72,0x69,0x66,0x79,0x26,0x64,0x61,0x74,0x61,0x3d,0x5b,0x64,0x5d,0x26,0x73,0x69,0x67,0x6e,0x3d,0x5b,0x73,0x5d,0x26,0x74,0x69,0x6d,0x65,0x3d,0x5b,0x74,0x5d,0x26,0x67,0x61,0x6d,0x65,0x5f,0x69,0x64,0x3d,0x5b,0x67,0x69,0x64,0x5d,0x26,0x73,0x74,0x6f,0x72,0x65,0x5f,0x69,0x64,0x3d,0x5b,0x73,0x69,0x64,0x5d,0x26,0x74,0x61,0x67,0x3d,0x5b,0x74,0x61,0x67,0x5d};
	/**
	 * Sent as the sid parameter and mixed into both the request sign and the expected response
	 * hash.
	 */
	private static final int VERIFY_PURCHASE_ONLINE_STORE_ID = 2;

	private static final int GPIAP_ERROR_DEFAULT = 111;
	private static final int GPIAP_ERROR_ONLINE_VERIFY_FAILED = 101;

	/**
	 * Verifies one purchase on a background thread, then reports it from onPostExecute; state is
	 * the status reported on success and request_count the attempts left.
	 */
	private class VerifyPurchase extends AsyncTask<Purchase, Void, Boolean> {
		private Exception exception;
		private Purchase savedPurchase;
		/**
		 * Callers set 1 for a fresh purchase and 3 for a restored or already-owned one.
		 */
		public Integer state = 1;
		public Integer request_count = 3;

		protected Boolean doInBackground(final Purchase... purchases) {
			try {
				// Decremented before the request, so with the starting 3 the third failed run
				// leaves 0 and stops retrying.
				request_count = request_count - 1;
				// The loop returns on its first pass, so only purchases[0] is verified and
				// remembered; callers pass one purchase per task.
				for (int i = 0; i<purchases.length; i++) {
					savedPurchase = purchases[i];
					return verifyPurchaseOnline(purchases[i]);
				}
			} catch (Exception e) {
				// Kept so onPostExecute can log it; the result is then treated as a failed
				// verification.
				exception = e;
				return false;
			}
			return false;
		}

		protected void onPostExecute(Boolean ans) {
			if (exception!=null) {
				System.out.println("G_P vPO exc=" + exception);
				exception.printStackTrace();
			}
			if (ans) {
				purchaseEventListener.handlePurchaseEvent(4, savedPurchase.getSku(), 1, state, null, null);
				// Only type 1 products are consumed, so they can be bought again; subscriptions
				// and other types stay owned.
				if (htProductType.get(savedPurchase.getSku()) == 1){
					mBillingClient.consumeAsync(savedPurchase.getPurchaseToken(), consumeListener);
				}
			} else {
				// retry verification after a delay while attempts remain
				if (request_count > 0){
					// An AsyncTask runs only once, so a fresh task carries over state and the
					// already-decremented count. With 3 at the start, runs see 2, 1 and 0, then
					// status 5 is sent.
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							VerifyPurchase vP = new VerifyPurchase();
							vP.state = state;
							vP.request_count = request_count;
							vP.execute(savedPurchase);
						}
					}, 2000);
				} else {
					// Status 5 replaces state once every attempt has failed.
					purchaseEventListener.handlePurchaseEvent(4, savedPurchase.getSku(), 1, 5, null, null);
				}
			}
		}		
	}

	private IPurchaseEventListener purchaseEventListener = null;
	private BillingClient mBillingClient = null;
	private boolean enabled = false;
	/**
	 * Set when product info is asked for before setup; onBillingSetupFinished replays the request
	 * once.
	 */
	private boolean wasRequestedInfo = false;
	/**
	 * Names the product in failure events that arrive with a null purchase list; it stays empty
	 * until addPurchase runs.
	 */
	public String lastProductSKU = "";

	/**
	 * Filled from the PRDCTS parameter: type 2 marks a subscription, type 1 a product consumed
	 * after verification.
	 */
	private Hashtable<String, Integer> htProductType;
	private Hashtable<String, Integer> purchaseResultQueue;

	/**
	 * null means that half of the details has not arrived yet; an empty string means it arrived
	 * with no records.
	 */
	private String skuDetailsString = null;
	private String subsDetailsString = null;

	private String gameId = null;
	private String vrfyUrl = null;

	@Override
	public boolean start(final IPurchaseEventListener peListener, final String testServerID, final String parameters) {
		purchaseEventListener = peListener;
		gameId = parseGameId(parameters);
		vrfyUrl = parseVerifyUrl(parameters);
		htProductType = parseProductType(parameters);

		// The client is built and connected on the UI thread, so enabled is set asynchronously
		// after start returns.
		HCApplication.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				mBillingClient = BillingClient.newBuilder(HCApplication.getInstance()).setListener(GooglePlayBilling.this).build();

				mBillingClient.startConnection(new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(int resp) {
						if (resp == BillingClient.BillingResponse.OK){
							enabled = true;
							if (wasRequestedInfo) {
								wasRequestedInfo = false;
								requestProductsInfo();
							}
							Log.v("GooglePlayBilling", "GooglePlayBilling.onBillingSetupFinished()");
						}else {
							Log.v("GooglePlayBilling", "GooglePlayBilling.onBillingSetupFinished() error: " + resp);
						}
					}
					@Override
					public void onBillingServiceDisconnected() {
						enabled = false;
						Log.v("GooglePlayBilling", "GooglePlayBilling.onBillingServiceDisconnected()");
					}
				});
			}
		});

		return true;
	}

	@Override
	public void stop() {
		// A client that is not ready is neither ended nor cleared, and enabled is left as it is.
		if (mBillingClient != null && mBillingClient.isReady())
		{
			mBillingClient.endConnection();
			mBillingClient = null;
			enabled = false;
		}
	}

	@Override
	public boolean isStarted() {
		// True only between a successful setup and a disconnect or stop.
		return enabled;
	}

	// --- sku details
	@Override
	public void requestProductsInfo() {
		if (!enabled) {
			wasRequestedInfo = true; // store info about we should get products info when initialization will be completed
			return;
		}

		// get sku list
		List<String> skuList = new ArrayList<String>();
		List<String> skuListSubs = new ArrayList<String>();
		String curProdStr = "";
		Enumeration<String> keys = htProductType.keys();
		while (keys.hasMoreElements()){
			curProdStr = keys.nextElement();
			// Any type other than 2, including 0 from an unparsable entry, is queried as an in-app
			// product.
			if (htProductType.get(curProdStr) != 2){
				skuList.add(curProdStr);
			}
			else {
				skuListSubs.add(curProdStr);
			}
		}

		// Both halves are reset so the listener is called only after both new responses have
		// arrived.
		skuDetailsString = null;
		subsDetailsString = null;

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener(){
			@Override
			public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList){
				if (responseCode == BillingClient.BillingResponse.OK)	{
					onGotSkuDetails(skuDetailsList);
				} else{
					Log.v("GooglePlayBilling", "GooglePlayBilling.requestProductsInfo() error when try to request inapps info: " + responseCode);
				}
			}
		});

		// queryPurchases returns its result directly, so owned in-app purchases are replayed each
		// time info is requested.
		Purchase.PurchasesResult purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
		onPurchasesRestored(purchaseResult.getResponseCode(), purchaseResult.getPurchasesList());

		SkuDetailsParams.Builder paramsSubs = SkuDetailsParams.newBuilder();
		paramsSubs.setSkusList(skuListSubs).setType(BillingClient.SkuType.SUBS);
		mBillingClient.querySkuDetailsAsync(paramsSubs.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
				if (responseCode == BillingClient.BillingResponse.OK)	{
					onGotSubscriptionDetails(skuDetailsList);
				} else	{
					Log.v("GooglePlayBilling", "GooglePlayBilling.requestProductsInfo() error when try to request subscriptions info: " + responseCode);
				}
			}
		});

		// restore owned subscriptions
		Purchase.PurchasesResult purchaseResultSubs = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
		onPurchasesRestored(purchaseResultSubs.getResponseCode(), purchaseResultSubs.getPurchasesList());
	}

	/**
	 * Builds one record per detail: sku, price, title, description, decimal amount and currency,
	 * separated by __FDLM2014__ and ended by __RECDLM2014__; null fields become empty.
	 */
	public void onGotSkuDetails(List<SkuDetails> details) {
		skuDetailsString = "";
		if (details != null && !details.isEmpty()) {
			for (SkuDetails det : details) {
				if (det != null) {
					skuDetailsString += (det.getSku() == null ? "" : det.getSku()) + "__FDLM2014__";
					skuDetailsString += (det.getPrice() == null ? "" : det.getPrice()) + "__FDLM2014__";
					skuDetailsString += (det.getTitle() == null ? "" : det.getTitle()) + "__FDLM2014__";
					skuDetailsString += (det.getDescription() == null ? "" : det.getDescription()) + "__FDLM2014__";
					skuDetailsString += priceAmountMicrosToFloatingPointString("" + det.getPriceAmountMicros()) + "__FDLM2014__";
					skuDetailsString += (det.getPriceCurrencyCode() == null ? "" :
							det.getPriceCurrencyCode());
					skuDetailsString += "__RECDLM2014__";
				}
			}
		}

		// Whichever of the two callbacks finishes second sends the combined string, with in-app
		// records before subscription records.
		if (subsDetailsString != null && skuDetailsString != null) {
			purchaseEventListener.handleSkuDetails(4,
					skuDetailsString + subsDetailsString);
		}
	}

	/**
	 * Same record format as onGotSkuDetails, for subscription products.
	 */
	public void onGotSubscriptionDetails(List<SkuDetails> details) {
		subsDetailsString = "";
		if (details != null && !details.isEmpty()) {
			for (SkuDetails det : details) {
				if (det != null) {
					subsDetailsString += (det.getSku() == null ? "" : det.getSku()) + "__FDLM2014__";
					subsDetailsString += (det.getPrice() == null ? "" : det.getPrice()) + "__FDLM2014__";
					subsDetailsString += (det.getTitle() == null ? "" : det.getTitle()) + "__FDLM2014__";
					subsDetailsString += (det.getDescription() == null ? "" : det.getDescription()) + "__FDLM2014__";
					subsDetailsString += priceAmountMicrosToFloatingPointString("" + det.getPriceAmountMicros()) + "__FDLM2014__";
					subsDetailsString += (det.getPriceCurrencyCode() == null ? "" :
							det.getPriceCurrencyCode());
					subsDetailsString += "__RECDLM2014__";
				}
			}
		}

		if (subsDetailsString != null && skuDetailsString != null) {
			purchaseEventListener.handleSkuDetails(4,
					skuDetailsString + subsDetailsString);
		}
	}

	// --- purchase
	@Override
	public boolean addPurchase(String productID, int quantity, Hashtable<String, String> attributes) {
		if (!enabled) {
			Log.e("GooglePlayBilling", "GooglePlayBilling.addPurchase() failed. not enabled!");
			// Status 2 is reported at once, so callers get a failure event without any billing
			// flow.
			purchaseEventListener.handlePurchaseEvent(4, productID, 1, 2, null, null);
			return false;
		}

		lastProductSKU = productID;

		// Type 2 launches a subscription flow; every other type launches an in-app flow.
		String sType = htProductType.get(productID) == 2 ? BillingClient.SkuType.SUBS :
				BillingClient.SkuType.INAPP;

		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSku(productID)
				.setType(sType)
				.build();
		int responseCode = mBillingClient.launchBillingFlow(HCApplication.getInstance(), flowParams);
		
		// Returns only whether the flow was launched; the purchase result arrives later in
		// onPurchasesUpdated.
		return responseCode == BillingClient.BillingResponse.OK || 
			responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED;
	}

	/**
	 * Handles OK and ITEM_ALREADY_OWNED the same way: non-subscriptions are verified with state 3,
	 * subscriptions are reported as 3 without verification.
	 */
	public void onPurchasesRestored(int responseCode, List<Purchase> purchases) {
		if (purchases==null){
			// A null list is reported as status 2 against lastProductSKU, which may still be empty
			// here.
			purchaseEventListener.handlePurchaseEvent(4, lastProductSKU, 1, 2, null, null);
		} else if (responseCode == BillingClient.BillingResponse.OK)	{
			for (Purchase purchase : purchases) {
				if (htProductType.get(purchase.getSku()) != 2){
					VerifyPurchase vP = new VerifyPurchase();
					vP.state = 3;
					vP.execute(purchase);
				} else{
					//subscr
					purchaseEventListener.handlePurchaseEvent(4, purchase.getSku(), 1, 3, null, null);
				}
			}
		}
		else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED){
			for (Purchase item : purchases){
				if (htProductType.get(item.getSku()) != 2){
					VerifyPurchase vP = new VerifyPurchase();
					vP.state = 3;
					vP.execute(item);
				} else{
					//subscr
					purchaseEventListener.handlePurchaseEvent(4, item.getSku(), 1, 3, null, null);
				}
			}
		}else{
			for (Purchase item : purchases){
				// Any other response code reports each listed purchase as status 2 without
				// verification.
				purchaseEventListener.handlePurchaseEvent(4, item.getSku(), 1, 2, null, null);
			}
		}
	}


	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		if (purchases == null){
			if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED){
				purchaseEventListener.handlePurchaseEvent(4, lastProductSKU, 1, 3, null, null);
			}else {
				purchaseEventListener.handlePurchaseEvent(4, lastProductSKU, 1, 2, null, null);
			}
		} else if (responseCode == BillingClient.BillingResponse.OK)	{
			for (Purchase purchase : purchases) {
				VerifyPurchase vP = new VerifyPurchase();
				vP.state = 1;
				vP.execute(purchase);
			}
		}
		else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED){
			for (Purchase item : purchases){
				VerifyPurchase vP = new VerifyPurchase();
				vP.state = 3;
				vP.execute(item);
			}
		}else{
			for (Purchase item : purchases){
				purchaseEventListener.handlePurchaseEvent(4, item.getSku(), 1, 2, null, null);
			}
		}
	}

	@Override
	public void finishTransaction(Object transaction) {
	}

	// --- misc
	ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
		@Override
		public void onConsumeResponse(int responseCode, String purchaseToken) {

		}
	};

	/**
	 * Runs on the background thread and blocks on the HTTP call. The sign is MD5 of the MD5 of the
	 * Base64 package,sku,token text plus time, gameId and store id. The expected answer is MD5 of
	 * the Base64 text, time, gameId, store id and the TRUE text. Only an exactly equal response
	 * body returns true.
	 */
	private final boolean verifyPurchaseOnline(final Purchase purchase) {
		try {
			if (purchase!=null) {
				final String productID = purchase.getSku();
				final String orderToken = purchase.getPurchaseToken();
				final String TIME = "" + purchase.getPurchaseTime();
				final String SIGN = Utils.MD5(Utils.MD5(Base64.encode((purchase.getPackageName() + "," + productID + "," + orderToken).getBytes())) + TIME + gameId + VERIFY_PURCHASE_ONLINE_STORE_ID);
				final String data = Base64.encode((purchase.getPackageName() + "," + productID + "," + orderToken).getBytes());
				// the server confirms a valid purchase by answering with this hash
				final String signature = Utils.MD5(data + TIME + gameId + VERIFY_PURCHASE_ONLINE_STORE_ID + new String(TRUE));
				String url = vrfyUrl;
				// Falls back to the built-in endpoint when the parameters gave no URL or an empty
				// one.
				if (url == null || url.length()<1) url = new String(VERIFY_PURCHASE_ONLINE_URL_DEFAULT);
				// Ensures a separator before the appended query: no '?' adds '?', an existing '?'
				// adds '&', and a URL already ending in '?' or '&' is kept.
				if (!url.endsWith("?") && !url.endsWith("&")) url = url + (url.contains("?") ? "&" : "?");
				url += new String(VERIFY_PURCHASE_ONLINE_URL_PARAMS);
				// The store id is inserted unencoded because it is a number; tag is always sent
				// empty.
				url = url.replace("[d]", urlEncode(data)).replace("[s]", urlEncode(SIGN)).replace("[t]", urlEncode(TIME)).replace("[gid]", urlEncode(gameId)).replace("[sid]", VERIFY_PURCHASE_ONLINE_STORE_ID + "").replace("[tag]", urlEncode(""));

				byte[] resp = Utils.httpRequest(url);
				if (resp!=null && resp.length>0) {
					String str = new String(resp);
					// The whole body, decoded with the platform charset, must equal the hash; any
					// extra whitespace makes the check fail.
					boolean equals = signature.equals(str);
					System.out.println("G_P vPO r-" + (equals ? 1 : 0));
					if (equals) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("G_P vPO exc=" + e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Encodes for a query value with spaces as %20. Null comes back null, and on an encoding error
	 * the input is returned unchanged.
	 */
	private static final String urlEncode(String value) {
		if (value!=null) {
			try {
				// For example "a b+c" encodes to "a+b%2Bc", and the replace turns that into
				// "a%20b%2Bc".
				value = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	private final String getParamValue(String parameters, String pName) {
		String ret = null;
		if (parameters!=null && parameters.length()>0 && pName!=null && pName.length()>0) {
			try {
				// Greedy capture between NAME--BEGIN and NAME--END, so "GID--BEGIN42GID--END"
				// yields "42". '.' stops at line breaks, and pName is used as a raw regex.
				Pattern pt = Pattern.compile(pName+"--BEGIN(.*)"+pName+"--END");
				Matcher mt = pt.matcher(parameters);
				if (mt.find()) {
					ret = mt.group(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	private final String parseGameId(String parameters) {
		return getParamValue(parameters, "GID");
	}

	private final String parseVerifyUrl(String parameters) {
		return getParamValue(parameters, "VRFYURL");
	}

	private final String parseOVErrorText(String parameters) {
		return getParamValue(parameters, "ONLN_VRF_ER");
	}

	/**
	 * Parses "a=1;b=2" into {a=1, b=2}. Entries without exactly one '=' or with an empty key are
	 * skipped, non-numeric values become 0, and a repeated key keeps its last value.
	 */
	private final Hashtable<String, Integer> parseProductType(String parameters) {
		Hashtable<String, Integer> ht = new Hashtable<String, Integer>();
		String value = getParamValue(parameters, "PRDCTS");
		if (value!=null && value.length()>0) {
			try {
				String[] pairs = value.split(";");
				for (int i=0; i<pairs.length; i++) {
					String[] pair = pairs[i].split("=");
					if (pair!=null && pair.length==2 && pair[0]!=null && pair[0].length()>0) {
						String key = pair[0];
						Integer valueInt = 0;
						try {
							valueInt = Integer.parseInt(pair[1]);
						} catch (Exception e) {}
						ht.put(key, valueInt);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ht;
	}

	/**
	 * Turns a micros string into a decimal string, so "990000" gives "0.99"; it returns null if
	 * parsing fails.
	 */
	private static final String priceAmountMicrosToFloatingPointString(String priceStringInMicros) {
		String ans = null;
		try {
			ans = "" + Double.parseDouble(priceStringInMicros)/1000000.0;
		} catch (Exception e) {
			System.out.println("G_P priceAMTFPS exc!");
			e.printStackTrace();
		}
		return ans;
	}
}
