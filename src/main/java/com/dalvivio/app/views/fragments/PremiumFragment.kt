/*
 * Shows the premium upgrade screen and runs its one purchase path. When the view is ready,
 * initControls picks the subscription product from the global list, logs that the screen was
 * entered and wires the two buttons. Continue hands the chosen product to the main activity's
 * purchase flow along with a listener. On success the listener logs analytics events and closes
 * the hosting activity; on failure it only hides the progress dialog. The iap field is the state
 * that setup and the click handler share.
 */
package com.dalvivio.app.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.crashlytics.android.answers.AddToCartEvent
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.PurchaseEvent
import com.crashlytics.android.answers.StartCheckoutEvent
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.models.data.IAPModel
import com.dalvivio.app.views.activities.MainActivity
import com.dalvivio.app.views.listeners.IABPurchasedListener
import com.tune.Tune
import com.tune.TuneEvent
import com.tune.TuneEventItem
import kotlinx.android.synthetic.main.fragment_premium.*
import java.math.BigDecimal
import java.util.Currency

class PremiumFragment : BaseFragment() {

    /**
     * Holds the product chosen in initControls. It stays null when no entry has type 1, and then
     * Continue shows an error instead of starting a purchase.
     */
    private var iap: IAPModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated only once, and later calls return the same rootView, so a recreated
        // view keeps its earlier state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_premium, container, false)
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
    }

    private fun initControls() {

        // The first match wins: with entries of types 2, 1, 1, the first type-1 entry is kept.
        for (iap in GlobalData.iaps) {
            if (iap.type == 1) {
                this.iap = iap
                break
            }
        }

        var event = CustomEvent("Enter Premium Screen")
        // The !! throws if no signed-in user is loaded when the screen opens.
        event.putCustomAttribute("user_id", GlobalData.me!!.id)
        Answers.getInstance().logCustom(event)

        closeImageView.setOnClickListener { onClickClose() }
        continueButton.setOnClickListener { onClickContinue() }
    }

    private fun onClickClose() {
        // This finishes the whole hosting activity, not just this fragment.
        activity?.finish()
    }

    private fun onClickContinue() {

        if (iap == null) {
            showMessage("Cannot get in app billing data from server")
            return
        }

        // The dialog stays up until the listener reports an outcome, and both callbacks hide it.
        showProgressDialog()
        MainActivity.getInstance().purchase(iap!!, object: IABPurchasedListener {
            override fun onPurchased() {
                hideProgressDialog()

                var addToCartEvent = AddToCartEvent()
                addToCartEvent.putItemName("Premium User")
                addToCartEvent.putCurrency(Currency.getInstance("USD"))
                addToCartEvent.putItemType("Subscription")
                addToCartEvent.putItemId(iap?.android_code)
                Answers.getInstance().logAddToCart(addToCartEvent)

                var startCheckoutEvent = StartCheckoutEvent()
                startCheckoutEvent.putItemCount(1)
                // The price is formatted in the default locale, which may use a comma as the
                // decimal separator. The replace turns 4.99 written as "4,99" back into "4.99" so
                // that BigDecimal can parse it.
                var price = String.format("%.2f", iap?.price).replace(",", ".")
                startCheckoutEvent.putTotalPrice(BigDecimal(price))
                startCheckoutEvent.putCurrency(Currency.getInstance("USD"))
                Answers.getInstance().logStartCheckout(startCheckoutEvent)

                var purchaseEvent = PurchaseEvent()
                purchaseEvent.putCurrency(Currency.getInstance("USD"))
                purchaseEvent.putItemId(iap?.android_code)
                purchaseEvent.putItemName("Premium User")
                purchaseEvent.putItemType("Subscription")
                purchaseEvent.putSuccess(true)
                purchaseEvent.putItemPrice(BigDecimal(String.format("%.2f", iap?.price).replace(",", ".")))

                var unitPrice = iap?.price!!
                var eventItem = TuneEventItem("Premium").withUnitPrice(unitPrice).withQuantity(1)
                var event = TuneEvent("purchase").withAdvertiserRefId(GlobalData.me?.id.toString()).withRevenue(7.0).withEventItems(arrayListOf(eventItem))
                Tune.getInstance().measureEvent(event)

                onClickClose()
            }

            override fun onFailed() {
                hideProgressDialog()
            }
        })
    }

}
