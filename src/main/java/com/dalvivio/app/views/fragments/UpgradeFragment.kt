/*
 * Shows an upgrade screen that, on continue, buys the first in-app product of type 2 through
 * MainActivity and reports the purchase to Crashlytics Answers and Tune. The layout is inflated
 * once and kept in rootView, so the same view is returned if the fragment's view is created again.
 * initControls runs after the view exists: it picks the product from GlobalData.iaps and wires the
 * close and continue buttons. onClickContinue relies on that choice and shows a message instead of
 * buying when no product was found. A progress dialog covers the purchase; success logs events and
 * finishes the host activity, while failure only hides the dialog.
 */
package com.dalvivio.app.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.crashlytics.android.answers.AddToCartEvent
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.PurchaseEvent
import com.crashlytics.android.answers.StartCheckoutEvent
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.models.data.IAPModel
import com.dalvivio.app.views.activities.MainActivity
import com.dalvivio.app.views.customs.CustomButton
import com.dalvivio.app.views.listeners.IABPurchasedListener
import com.tune.Tune
import com.tune.TuneEvent
import com.tune.TuneEventItem
import java.math.BigDecimal
import java.util.Currency

class UpgradeFragment : BaseFragment() {
    private var iap: IAPModel? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView comes from BaseFragment; reusing it keeps any state already in the inflated
        // layout when the view is rebuilt.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_upgrade, container, false)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
    }

    private fun initControls() {
        // The upgrade subscription is the in-app product of type 2
        for (item in GlobalData.iaps) {
            // Only the first matching product is kept; if none matches, iap stays null and
            // continue reports the missing billing data.
            if (item.type == 2) {
                iap = item
                break
            }
        }

        // The double-bang throws if GlobalData.me or its id is null, so this screen needs a
        // signed-in user before it opens.
        Answers.getInstance().logCustom(CustomEvent("Enter Upgrade Screen").putCustomAttribute("user_id", GlobalData.me?.id!!))
        view!!.findViewById<ImageView>(R.id.closeImageView).setOnClickListener { onClickClose() }
        view!!.findViewById<CustomButton>(R.id.continueButton).setOnClickListener { onClickContinue() }
    }

    private fun onClickClose() {
        activity?.finish()
    }

    private fun onClickContinue() {
        if (iap == null) {
            showMessage("Cannot get in app billing data from server")
        } else {
            showProgressDialog()
            MainActivity.getInstance().purchase(iap!!, object : IABPurchasedListener {
                override fun onPurchased() {
                    hideProgressDialog()
                    Answers.getInstance().logAddToCart(AddToCartEvent()
                        .putItemName("Upgrade User")
                        .putCurrency(Currency.getInstance("USD"))
                        .putItemType("Subscription")
                        .putItemId(iap?.android_code)
                    )
                    Answers.getInstance().logStartCheckout(StartCheckoutEvent()
                        .putItemCount(1)
                        .putTotalPrice(BigDecimal(String.format("%.2f", iap?.price).replace(",", ".")))
                        .putCurrency(Currency.getInstance("USD")))
                    PurchaseEvent().putCurrency(Currency.getInstance("USD"))
                        .putItemId(iap?.android_code)
                        .putItemName("Upgrade User")
                        .putItemType("Subscription")
                        .putSuccess(true)
                        .putItemPrice(BigDecimal(String.format("%.2f", iap?.price).replace(",", ".")))
                    val eventItem =
                        TuneEventItem("Upgrade").withUnitPrice(iap?.price!!).withQuantity(1)
                    val event = TuneEvent("purchase")
                        .withAdvertiserRefId(GlobalData.me?.id.toString())
                        .withRevenue(20.0)
                        .withEventItems(arrayListOf(eventItem))
                    Tune.getInstance().measureEvent(event)

                    // Closing finishes the whole host activity, not just this fragment.
                    onClickClose()
                }

                override fun onFailed() {
                    hideProgressDialog()
                }
            })
        }
    }
}
