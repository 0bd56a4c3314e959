/* Stand-in for the Play Billing library's BillingClientStateListener (v1 API). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
