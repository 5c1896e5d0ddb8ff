/*
 * Immutable purchase receipt for the Google, Amazon or Samsung marketplace. Each of the three main
 * constructors reads that store's receipt format and fills the fields marked for that store. It
 * sets every other store's fields to null or false, so marketplace tells which fields carry data.
 * toString turns the receipt back into a per-store string: JSON for Google and Amazon, and
 * Base64-encoded JSON for Samsung.
 */
package com.solvilia.dpstips.native_.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {

    /**
     * Integer purchase states read from the Google purchase JSON; toInt and fromInt map between
     * the two forms.
     */
    public enum State {
        PURCHASED(0),
        CANCELLED(1),
        REFUNDED(2);

        private final int _state;
        private State(int state) {
            _state = state;
        }

        public int toInt() {
            return _state;
        }

        /**
         * Scans the constants linearly; a value outside 0 to 2, such as 3, throws rather than
         * returning null.
         */
        public static State fromInt(int state) {
            for (State s : State.values()) {
                if (s.toInt() == state) return s;
            }
            throw new IllegalArgumentException("Unknown purchase state");
        }
    }

    // Purchasing Receipt

    public final Marketplace marketplace;
    public final String      productId;
    public final Product.Type type;
    public final String      userId;                 // Amazon and Samsung users Only
    public final String      purchaseToken;
    public final Date        subscriptionStartDate;  // Amazon users Only
    public final Date        subscriptionEndDate;    // Amazon users Only
    public final String      googleOriginalJson;     // Google users Only
    public final String      googleSignature;        // Google users Only
    public final String      googleOrderId;          // Google users Only
    public final String      googlePackageName;      // Google users Only
    public final Date        googlePurchaseTime;     // Google users Only
    public final State       googlePurchaseState;    // Google users Only
    public final String      googlePayload;          // Google users Only

    // Samsung users only
    public final String      samsungDeviceId;
    public final String      samsungPublisherId;
    public final String      samsungProductId;
    public final boolean     samsungIsTest;

    // Google Purchasing Receipt
    public Receipt(String signedData, String signature) throws JSONException {
        // Falls back to SINGLE because the purchase JSON carries no item type.
        this(signedData, signature, Product.Type.SINGLE);
    }

    // Google Purchasing Receipt of an item type the caller knows: Play's purchase data does not name it
    public Receipt(String signedData, String signature, Product.Type itemType) throws JSONException {

        marketplace = Marketplace.GOOGLE;
        googleOriginalJson = signedData;
        googleSignature = signature;

        // Malformed signedData makes this throw JSONException; the opt reads below never throw,
        // giving an empty string or 0 for a missing key.
        JSONObject json = new JSONObject(googleOriginalJson);
        productId = json.optString("productId");
        purchaseToken = json.optString("purchaseToken");
        googleOrderId = json.optString("orderId");
        googlePackageName = json.optString("packageName");
        // A missing purchaseTime becomes 0, which is the epoch date.
        googlePurchaseTime = new Date(json.optLong("purchaseTime"));
        // A missing purchaseState reads as 0 and so PURCHASED; an unknown number throws
        // IllegalArgumentException, an unchecked exception outside the declared JSONException.
        googlePurchaseState = State.fromInt(json.optInt("purchaseState"));
        googlePayload = json.optString("developerPayload");

        userId = null;
        // No subscription dates are read from the JSON.
        type = itemType;
        subscriptionStartDate = null;
        subscriptionEndDate = null;

        samsungDeviceId = null;
        samsungPublisherId = null;
        samsungProductId = null;
        samsungIsTest = false;
    }

    // Amazon Purchasing Receipt
    public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException {

        // Checked first so a null receipt fails with a clear message rather than a
        // NullPointerException partway through the final field assignments.
        if (receipt == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }

        marketplace = Marketplace.AMAZON;
        this.userId = userId;
        purchaseToken = receipt.getPurchaseToken();
        productId = receipt.getSku();

        if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION)
        {
            type = Product.Type.SUBSCRIPTION;
            // Only subscription items have their period read; the dates come straight from the
            // Amazon receipt's subscription period.
            subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
            subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
        }
        else
        {
            type = Product.Type.SINGLE;
            subscriptionStartDate = null;
            subscriptionEndDate = null;
        }

        googleOriginalJson = null;
        googleSignature = null;
        googleOrderId = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;

        samsungDeviceId = null;
        samsungPublisherId = null;
        samsungProductId = null;
        samsungIsTest = false;
    }

    // Samsung Purchasing Receipt
    public Receipt(Bundle receipt) {

        if (receipt == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }

        marketplace = Marketplace.SAMSUNG;
        // Bundle lookups return null for missing string keys and false or 0 for missing boolean
        // and int keys, so absent fields stay null or default instead of failing.
        productId = receipt.getString("adobeProductId");
        purchaseToken = receipt.getString("purchaseId");
        userId = receipt.getString("userId");
        samsungDeviceId = receipt.getString("deviceId");
        samsungIsTest = receipt.getBoolean("isTest");
        samsungPublisherId = receipt.getString("publisherId");
        samsungProductId = receipt.getString("samsungProductId");
        // Only orderType 4 is taken as a subscription; any other value, including 0 when the key
        // is absent, gives SINGLE.
        if (receipt.getInt("orderType") == 4) { // subscription order type
            type = Product.Type.SUBSCRIPTION;
        }
        else {
            type = Product.Type.SINGLE;
        }

        subscriptionStartDate = null;
        subscriptionEndDate = null;

        googleOriginalJson = null;
        googleSignature = null;
        googleOrderId = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;
    }

    @Override
    public String toString() {

        // Returned when encoding fails or when the marketplace is none of the three handled ones.
        String jsonString = "";
        JSONObject json = new JSONObject();

        try {
            if (marketplace == Marketplace.GOOGLE) {

                json.put("signedData", googleOriginalJson);
                json.put("signature", googleSignature);
                return json.toString();
            }
            else if (marketplace == Marketplace.AMAZON) {

                // Amazon receipts are reduced to their token and user; if userId is null, put
                // drops the key rather than writing a JSON null.
                json.put("purchaseToken", purchaseToken);
                json.put("userId", userId);
                return json.toString();
            }
            else if (marketplace == Marketplace.SAMSUNG) {

                json.put("adobeProductId", productId);
                json.put("purchaseId", purchaseToken);
                json.put("userId", userId);
                // Writes 4 back for subscriptions so the orderType check in the Bundle constructor
                // reads it the same way; 1 stands for every other type.
                json.put("orderType", type == Product.Type.SUBSCRIPTION ? 4 : 1);
                json.put("deviceId", samsungDeviceId);
                json.put("publisherId", samsungPublisherId);
                json.put("samsungProductId", samsungProductId);
                json.put("isTest", samsungIsTest);

                String receipt = json.toString();
                // Base64.DEFAULT wraps the encoded text into lines and ends it with a newline, so
                // readers of this string must tolerate line breaks.
                return Base64.encodeToString(receipt.getBytes("UTF-8"), Base64.DEFAULT);
            }
        }
        catch (JSONException jsonException) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", jsonException);
        }
        catch (UnsupportedEncodingException ueException) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", ueException);
        }

        return jsonString;
    }
}
