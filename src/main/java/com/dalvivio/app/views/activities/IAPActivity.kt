/*
 * Shows one in-app purchase fragment, chosen by the iapType intent extra.
 */
package com.dalvivio.app.views.activities

import android.os.Bundle
import com.dalvivio.app.R
import com.dalvivio.app.views.fragments.PremiumFragment
import com.dalvivio.app.views.fragments.UpgradeFragment

class IAPActivity : BaseActivity() {

    private var iapType = 0

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_iap)

        val bundle = intent.extras
        if (bundle != null) {
            iapType = bundle.getInt("iapType")
        }

        // A value of 0, which is also the default when the bundle or extra is missing, leaves the
        // container empty. A value of 1 shows PremiumFragment, and any other value shows
        // UpgradeFragment.
        if (iapType == 0)
            return

        supportFragmentManager.beginTransaction()
                .replace(R.id.iapContainer, if (iapType == 1) PremiumFragment() else UpgradeFragment())
                .commit()
    }
}
