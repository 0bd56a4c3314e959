/* Stand-in for the Play Billing library's PurchasesUpdatedListener (v1 API). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
