/*
 * Signs a user in with a username and password. The fragment can be created with a username to
 * prefill. initControls installs an input filter, styles the footer text and wires the buttons,
 * and onClickSignIn checks the fields before calling the sign-in web service. A successful
 * response becomes the global current user and replaces the current activity with the main one. A
 * failure shows either the error text or a block alert.
 */
package com.dalvivio.app.views.fragments

import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dalvivio.app.App
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.models.data.UserModel
import com.dalvivio.app.views.activities.MainActivity
import com.dalvivio.app.views.customs.CustomTypefaceSpan
import com.dalvivio.app.webservices.ResponseCallback
import com.dalvivio.app.webservices.WebServiceAPI
import kotlinx.android.synthetic.main.fragment_sign_in.*

class SignInFragment : BaseFragment() {

    companion object {
        /**
         * The username is kept in a plain field and copied into the text box when the view is set
         * up.
         */
        fun new(username: String?): SignInFragment {
            val fragment = SignInFragment()
            fragment.username = username
            return fragment
        }
    }

    private var username: String? = null
    // Both typefaces are loaded from the app's assets each time an instance is constructed.
    private val demiFont = Typeface.createFromAsset(App.instance.applicationContext.assets, "fonts/AvenirNextLTPro-Demi.otf")
    private val regularFont = Typeface.createFromAsset(App.instance.applicationContext.assets, "fonts/AvenirNextLTPro-Regular.otf")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sign_in, container, false)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
    }

    private fun initControls() {

        // Input that is not purely alphanumeric has its spaces stripped
        usernameEditText.filters = arrayOf(object: InputFilter{
            override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
                // An empty source, which is what deleting characters sends, passes through
                // unchanged.
                return if (source == "") {
                    source
                } else {
                    if (!source.toString().matches(Regex("[a-zA-Z0-9]+"))) {
                        // Only spaces are removed: pasting "ab c" gives "abc", while "a_b" is kept
                        // as it is because it contains no space.
                        source.toString().replace(" ", "")
                    } else {
                        source
                    }
                }
            }

        })

        if (username != null) {
            usernameEditText.setText(username)
        }

        val str = getString(R.string.by_signing_up_to_dm_me_you_accept_our)
        val pos1 = str.indexOf("HeyU")
        val span = SpannableString(str)
        span.setSpan(CustomTypefaceSpan("", regularFont), 0, pos1, 0)
        // The demi span covers five characters starting where "HeyU" begins. If it begins at index
        // 30, indexes 30 to 34 get the demi font and the rest of the text stays regular.
        span.setSpan(CustomTypefaceSpan("", demiFont), pos1, pos1 + 5, 0)
        span.setSpan(CustomTypefaceSpan("", regularFont), pos1 + 5, str.length, 0)
        bottomTextView.text = span

        termsButton.paintFlags = termsButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        signInButton.setOnClickListener { onClickSignIn() }
        termsButton.setOnClickListener { openURL("http://app.example/terms.html") }
        backImageView.setOnClickListener { popFragment() }
    }

    private fun onClickSignIn() {

        hideKeyboard()

        // The username is trimmed, but the password is used exactly as typed, so spaces count
        // toward its six-character minimum.
        val username = usernameEditText.text.toString().trim()
        val password = passwordEditText.text.toString()

        if (username.isEmpty()) {
            showMessage("Invalid Username")
            return
        }

        if (password.length < 6) {
            showMessage("Password must be at least 6 characters")
            return
        }

        showProgressDialog()
        WebServiceAPI.signIn(username, password, object: ResponseCallback<UserModel> {

            override fun onSuccess(data: UserModel) {
                // PremiumFragment reads this user's id when it opens.
                GlobalData.me = data
                activity?.apply {
                    // This starts the main activity and finishes the current one, so Back does not
                    // return to the sign-in screen.
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            }

            override fun onFailure(error: String) {
                showMessage(error)
            }

            // A numeric error code from the service shows the block alert instead of a message.
            override fun onFailure(error: Int) {
                showBlockAlert()
            }

        })

    }

}
