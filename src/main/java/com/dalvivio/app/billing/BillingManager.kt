/*
 * Talks to the Play billing client for one activity. It connects when built and reports through
 * BillingUpdatesListener: setup finished once connected, the owned in-app and subscription
 * purchases, and the outcome of each purchase flow. Requests made before the client is connected
 * wait for the connection; if it fails, a waiting purchase flow is reported as failed.
 */
package com.dalvivio.app.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

class BillingManager(private val activity: Activity, private val listener: BillingUpdatesListener) : PurchasesUpdatedListener {

    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()

        fun onPurchasesUpdated(purchases: List<Purchase>)

        fun onConsumeFinished(token: String, result: Int)

        fun onPurchasesFailed(resultCode: Int)
    }

    private val billingClient: BillingClient = BillingClient.newBuilder(activity).setListener(this).build()
    private var isConnected = false
    // Requests waiting for the connection, each with what to do if the connection fails.
    private val pendingRequests = ArrayList<Pair<() -> Unit, (Int) -> Unit>>()

    init {
        executeServiceRequest({ listener.onBillingClientSetupFinished() })
    }

    /**
     * Reports the owned in-app and subscription purchases together. If either query fails nothing
     * is reported, so a partial list is never taken for the whole.
     */
    fun queryPurchases() {
        executeServiceRequest(::reportOwnedPurchases)
    }

    /**
     * The outcome arrives in onPurchasesUpdated, also when the flow cannot be launched.
     */
    fun initiatePurchaseFlow(skuId: String, billingType: String) {
        executeServiceRequest({
            val params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build()
            val code = billingClient.launchBillingFlow(activity, params)
            if (code != BillingResponse.OK)
                Log.w(TAG, "Purchase flow for $skuId not launched: $code")
        }, listener::onPurchasesFailed)
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        if (responseCode == BillingResponse.OK)
            listener.onPurchasesUpdated(purchases.orEmpty())
        else
            listener.onPurchasesFailed(responseCode)
    }

    private fun reportOwnedPurchases() {
        val purchases = ArrayList<Purchase>()
        for (type in listOf(SkuType.INAPP, SkuType.SUBS)) {
            val result = billingClient.queryPurchases(type)
            if (result.responseCode != BillingResponse.OK) {
                Log.w(TAG, "Query of $type purchases failed: ${result.responseCode}")
                return
            }
            purchases.addAll(result.purchasesList.orEmpty())
        }
        listener.onPurchasesUpdated(purchases)
    }

    private fun executeServiceRequest(request: () -> Unit, onFailed: (Int) -> Unit = {}) {
        if (isConnected) {
            request()
            return
        }
        pendingRequests.add(request to onFailed)
        // Only the first waiting request starts a connection; the others join it.
        if (pendingRequests.size == 1)
            startServiceConnection()
    }

    private fun startServiceConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                isConnected = responseCode == BillingResponse.OK
                if (!isConnected)
                    Log.w(TAG, "Billing setup failed: $responseCode")
                val requests = ArrayList(pendingRequests)
                pendingRequests.clear()
                for ((request, onFailed) in requests) {
                    if (isConnected) request() else onFailed(responseCode)
                }
            }

            override fun onBillingServiceDisconnected() {
                isConnected = false
            }
        })
    }

    companion object {
        private val TAG = BillingManager::class.java.simpleName
    }
}
