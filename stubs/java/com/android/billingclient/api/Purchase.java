/* Stand-in for the Play Billing library's Purchase (v1 API): a purchase read from the store's JSON record. */
package com.android.billingclient.api;

import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static class PurchasesResult {
        private final List<Purchase> purchasesList;
        private final int responseCode;

        public PurchasesResult(List<Purchase> purchasesList, int responseCode) {
            this.purchasesList = purchasesList;
            this.responseCode = responseCode;
        }

        public int getResponseCode() { return responseCode; }

        public List<Purchase> getPurchasesList() { return purchasesList; }
    }

    private final JSONObject json;

    /**
     * The signature is ignored here, while the library's Purchase keeps it for getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() { return json.optString("orderId"); }

    public String getSku() { return json.optString("productId"); }

    public String getPurchaseToken() { return json.optString("purchaseToken", json.optString("token")); }
}
