/*
 * A stand-in for the Google Play Store's in-app billing service (API 3), not the real thing: a
 * store inside this process that takes no payment. It answers unpaid: a purchase is refused with
 * BILLING_UNAVAILABLE and the store holds no receipts. Only code among the tests may set paid to
 * true (nothing in main code does); then getBuyIntent hands out a buy intent, and the test plays
 * the Play purchase screen with answerPurchaseScreen(), delivering its Intent as the activity
 * result (RESULT_OK) of the request the app started.
 *
 * The host (a test or the start program) makes it reachable the way an installed Play Store is,
 * e.g. under Robolectric:
 *   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(StandInBillingService.bindIntent(),
 *       StandInBillingService.COMPONENT, new StandInBillingService(app));
 * Every SKU is listed as a one-off product at DEFAULT_PRICE unless list() says otherwise.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {

    /** Tests only: true lets purchases go through. Default false: the store answers unpaid. */
    public static volatile boolean paid = false;

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PLAY_STORE_PACKAGE = "com.android.vending";
    public static final ComponentName COMPONENT = new ComponentName(PLAY_STORE_PACKAGE, StandInBillingService.class.getName());
    public static final String DEFAULT_PRICE = "$0.99";
    public static final long DEFAULT_PRICE_MICROS = 990000L;
    public static final String DEFAULT_CURRENCY = "USD";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** The intent an app binds the Play Store's billing service with. */
    public static Intent bindIntent() {
        return new Intent(BIND_ACTION).setPackage(PLAY_STORE_PACKAGE);
    }

    private final Context _context;
    private final Map<String, JSONObject> _listings = new LinkedHashMap<String, JSONObject>();
    /** Owned purchases: purchase JSON by SKU, with their type. */
    private final Map<String, JSONObject> _owned = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> _ownedTypes = new LinkedHashMap<String, String>();
    private JSONObject _pendingBuy;

    public StandInBillingService(Context context) {
        _context = context;
    }

    /** Lists a product other than at the default price, or as a subscription (type "subs"). */
    public synchronized void list(String sku, String type, String price, long priceMicros, String currency, String description) {
        try {
            JSONObject listing = new JSONObject();
            listing.put("productId", sku);
            listing.put("type", type);
            listing.put("price", price);
            listing.put("price_amount_micros", priceMicros);
            listing.put("price_currency_code", currency);
            listing.put("title", sku);
            listing.put("description", description);
            _listings.put(sku, listing);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            JSONObject listing = listingFor(sku);
            if (type.equals(listing.optString("type"))) {
                details.add(listing.toString());
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!paid) {
            answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return answer;
        }
        if (_owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return answer;
        }
        try {
            JSONObject buy = new JSONObject();
            buy.put("packageName", packageName);
            buy.put("productId", sku);
            buy.put("type", type);
            buy.put("developerPayload", developerPayload == null ? "" : developerPayload);
            _pendingBuy = buy;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // The Play purchase screen; in this stand-in the test plays it.
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PLAY_STORE_PACKAGE).putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, screen, PendingIntent.FLAG_ONE_SHOT));
        return answer;
    }

    /**
     * Plays the purchase screen of the last buy intent: records the purchase and returns the data
     * Intent the screen finishes with. Without paid, or without a buy waiting, the screen is
     * cancelled (RESPONSE_CODE 1 and no purchase data).
     */
    public synchronized Intent answerPurchaseScreen() {
        Intent result = new Intent();
        JSONObject buy = _pendingBuy;
        _pendingBuy = null;
        if (!paid || buy == null) {
            result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return result;
        }
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "GPA.standin-" + UUID.randomUUID());
            purchase.put("packageName", buy.getString("packageName"));
            purchase.put("productId", buy.getString("productId"));
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", buy.getString("developerPayload"));
            purchase.put("purchaseToken", "standin-token-" + UUID.randomUUID());
            _owned.put(buy.getString("productId"), purchase);
            _ownedTypes.put(buy.getString("productId"), buy.getString("type"));
            String data = purchase.toString();
            result.putExtra("RESPONSE_CODE", RESULT_OK);
            result.putExtra("INAPP_PURCHASE_DATA", data);
            result.putExtra("INAPP_DATA_SIGNATURE", sign(data));
            return result;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, JSONObject> owned : _owned.entrySet()) {
            if (type.equals(_ownedTypes.get(owned.getKey()))) {
                String json = owned.getValue().toString();
                skus.add(owned.getKey());
                data.add(json);
                signatures.add(sign(json));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private JSONObject listingFor(String sku) {
        JSONObject listing = _listings.get(sku);
        if (listing == null) {
            list(sku, "inapp", DEFAULT_PRICE, DEFAULT_PRICE_MICROS, DEFAULT_CURRENCY, sku);
            listing = _listings.get(sku);
        }
        return listing;
    }

    /** Not a Play signature: a digest of the data, so each purchase carries a distinct one. */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
