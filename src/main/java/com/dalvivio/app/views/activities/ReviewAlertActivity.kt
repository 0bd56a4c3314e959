/*
 * Shows a prompt offering a profile boost, where the boost button or a launch with the "isLike"
 * extra runs onClickBoostProfile. That method reads two flags in the "Vibes" shared preferences.
 * If neither is set, it adds the vibes fragment once. Otherwise it loads an interstitial ad, and
 * closing that ad calls boost. boost is also an EventBus subscriber, so a BoostEvent posted on the
 * default bus reaches it. boost requests the boost from the server only when the activity was not
 * launched with "isLike", and then it always finishes the activity.
 */
package com.dalvivio.app.views.activities

import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import com.dalvivio.app.App
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.utils.DateUtil
import com.dalvivio.app.views.customs.CustomButton
import com.dalvivio.app.views.fragments.VibesAdsFragment
import com.dalvivio.app.webservices.ResponseCallback
import com.dalvivio.app.webservices.WebServiceAPI
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Calendar

class ReviewAlertActivity : BaseActivity() {

    /**
     * Assigned in onCreate before either button or the isLike path can reach onClickBoostProfile,
     * which reads it in the ad branch.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_alert)

        // Registration with the default bus lets the @Subscribe boost method receive BoostEvent
        // posts.
        EventBus.getDefault().register(this)
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        mInterstitialAd = InterstitialAd(this).apply {
            adUnitId = "ca-app-pub-3940256099942544/1033173712"
        }



        findViewById<CustomButton>(R.id.boostButton)
                .setOnClickListener {
                    onClickBoostProfile()
                }

        findViewById<CustomButton>(R.id.noButton)
                .setOnClickListener {
                    onClickNo()
                }

        // When launched with "isLike" set, the prompt layout is hidden and the boost path runs at
        // once, without waiting for a tap.
        intent?.let {
            val isLike = it.getBooleanExtra("isLike", false)
            if (isLike) {
                findViewById<ConstraintLayout>(R.id.view)?.visibility = View.GONE
                onClickBoostProfile()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun onClickBoostProfile() {
        // The vibes screen is shown only while neither flag is set; otherwise an interstitial ad is shown
        if (!getSharedPreferences("Vibes", Context.MODE_PRIVATE).getBoolean("isShownVibes", false) && !getSharedPreferences("Vibes", Context.MODE_PRIVATE).getBoolean("isShownVibesFromLike", false)) {

            // Setting this flag before the fragment is added makes the next call take the ad
            // branch: the first call with both flags false shows the fragment, and the second
            // shows an ad.
            getSharedPreferences("Vibes", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("isShownVibes", true)
                    .commit()

            intent?.let {
                val isLike = it.getBooleanExtra("isLike", false)
                if (isLike) {

                    // This flag is set only on the like path, and the condition above checks both
                    // flags. Once it is set, the vibes fragment is not shown again from this
                    // method.
                    getSharedPreferences("Vibes", Context.MODE_PRIVATE)
                            ?.edit()
                            ?.putBoolean("isShownVibesFromLike", true)
                            ?.commit()
                }
            }
            supportFragmentManager
                    ?.beginTransaction()
                    ?.add(android.R.id.content, VibesAdsFragment())
                    ?.commit()
        } else {
            // The ad appears only when onAdLoaded fires and calls show. If loading fails, a like
            // launch, whose prompt is hidden, is closed; otherwise the prompt stays for another tap.
            mInterstitialAd.loadAd(AdRequest.Builder().build())
            mInterstitialAd.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    println("onAdLoaded")
                    mInterstitialAd.show()
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    println("onAdFailedToLoad")
                    if (intent?.getBooleanExtra("isLike", false) == true) onClickNo()
                }

                override fun onAdOpened() {

                }

                override fun onAdLeftApplication() {
                    println("onAdLeftApplication")
                }

                // Clearing isShownVibes after the ad closes lets a later call show the vibes
                // fragment again, unless isShownVibesFromLike is set. boost is then called
                // directly, not through the bus.
                override fun onAdClosed() {
                    getSharedPreferences("Vibes", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("isShownVibes", false)
                            .commit()
                    boost(BoostEvent())
                }
            }
        }


    }

    @Subscribe
    fun boost(boostEvent: BoostEvent) {
        // The server call is skipped for like launches. onClickNo at the end runs in both cases,
        // without waiting for the request's callbacks.
        intent?.let {
            val isLike = it.getBooleanExtra("isLike", false)
            if (!isLike) {
                // GlobalData.me and its id must be non-null here, or the !! throws.
                WebServiceAPI.boostProfile(GlobalData.me?.id!!, object : ResponseCallback<String> {
                    override fun onSuccess(data: String) {
                        showMessage(data)
                        // On success, explored becomes today's date in yyyy-MM-dd form, and the
                        // updated user is stored as JSON under "user".
                        GlobalData.me?.explored = DateUtil.getStringFromDate(Calendar.getInstance().time, "yyyy-MM-dd")
                        App.preference.put("user", Gson().toJson(GlobalData.me))
                    }

                    override fun onFailure(error: String) {
                        showMessage(error)
                    }

                    // The integer failure overload shows the block alert instead of a text
                    // message.
                    override fun onFailure(error: Int) {
                        showBlockAlert()
                    }
                })
            }
        }
        onClickNo()
    }

    private fun onClickNo() {
        finish()
    }
}
