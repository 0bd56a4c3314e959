/*
 * Collects a username, password, email and birthday for a new account and registers it in three
 * chained asynchronous steps. The sign-up button validates the fields, then asks
 * WebServiceAPI.checkDeviceID whether this device already has an account. If no id comes back,
 * signUpQB creates a QuickBlox user when GlobalData.me has no qb_id yet, and signUp then registers
 * with the web service and opens AddPhotoActivity. The birthday fields year, month and date are
 * shared between initControls and the date picker. GlobalData.me must already hold gender and
 * seeking before sign-up is pressed.
 */
package com.dalvivio.app.views.fragments

import android.app.DatePickerDialog
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.ImageView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.SignUpEvent
import com.dalvivio.app.App
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.models.data.UserModel
import com.dalvivio.app.quickblox.ui.constants.QBConstants
import com.dalvivio.app.utils.DateUtil
import com.dalvivio.app.utils.TextUtil
import com.dalvivio.app.views.activities.AddPhotoActivity
import com.dalvivio.app.views.customs.CustomButton
import com.dalvivio.app.views.customs.CustomEditText
import com.dalvivio.app.views.customs.CustomTextView
import com.dalvivio.app.views.customs.CustomTypefaceSpan
import com.dalvivio.app.webservices.ResponseCallback
import com.dalvivio.app.webservices.WebServiceAPI
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.helper.StringifyArrayList
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.tune.Tune
import com.tune.TuneGender
import android.content.Intent
import java.util.Calendar
import android.support.v7.app.AlertDialog

class SignUpFragment : BaseFragment() {

    /**
     * Both typefaces load from assets when the fragment is constructed, so App.instance must
     * already be set.
     */
    private val demiFont: Typeface = Typeface.createFromAsset(App.instance.applicationContext.assets, "fonts/AvenirNextLTPro-Demi.otf")
    private val regularFont: Typeface = Typeface.createFromAsset(App.instance.applicationContext.assets, "fonts/AvenirNextLTPro-Regular.otf")

    /**
     * Held so that repeated touches on the birthday field can check whether a picker is already on
     * screen.
     */
    private var datePickerDialog: DatePickerDialog? = null

    /**
     * The date the picker opens on, with month zero-based as Calendar uses it; it is reset in
     * initControls and then follows the last picked date.
     */
    private var year = 0
    private var month = 0
    private var date = 0

    /*
    =========================================
    Fragment overrides
    =========================================
     */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The inflated view is kept and reused when the view is created again, but onViewCreated
        // still runs initControls each time, so listeners are re-attached and the picker start
        // date is reset.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sign_up, container, false)
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initControls()
    }

    /*
    =========================================
    Initialization
    =========================================
     */

    private fun initControls() {

        // If the typed text is not purely letters and digits, only its spaces are removed and any
        // other characters pass through; an empty source, as produced by deletions, is returned
        // unchanged.
        requireView().findViewById<CustomEditText>(R.id.usernameEditText).filters = arrayOf(
                object: InputFilter {
                    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
                        if (source == "") {
                            return source
                        }

                        if (!source.toString().matches("[a-zA-Z0-9]+".toRegex())) {
                            return source.toString().replace(" ", "")
                        }
                        return source
                    }
                }
        )

        // SpannableString
        val bottomString = getString(R.string.by_signing_up_to_dm_me_you_accept_our)
        // Worked example: if the word starts at index 10, characters 0 to 9 are regular, 10 to 14
        // demi-bold, and 15 onward regular again.
        val index = bottomString.indexOf("HeyU")
        val ss = SpannableString(bottomString)
        ss.setSpan(CustomTypefaceSpan("", regularFont), 0, index, 0)
        ss.setSpan(CustomTypefaceSpan("", demiFont), index, index + 5, 0)
        ss.setSpan(CustomTypefaceSpan("", regularFont), index + 5, bottomString.length, 0)
        requireView().findViewById<CustomTextView>(R.id.bottomTextView).text = ss

        // The underline flag is ORed in, so existing paint flags are kept.
        requireView().findViewById<CustomButton>(R.id.termsButton).paintFlags = requireView().findViewById<CustomButton>(R.id.termsButton).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // DatePicker
        val calendar = Calendar.getInstance()
        // The picker opens on today's month and day eighteen years back.
        year = calendar.get(Calendar.YEAR) - 18
        month = calendar.get(Calendar.MONTH)
        date = calendar.get(Calendar.DATE)

        requireView().findViewById<CustomEditText>(R.id.birthdayEditText).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {

                // A single touch delivers several events, so this check stops a second dialog from
                // opening while one is showing.
                if (datePickerDialog != null && datePickerDialog!!.isShowing) {
                    return false
                }

                // TYPE_NULL keeps the soft keyboard from appearing, so the birthday can only be
                // set through the picker.
                requireView().findViewById<CustomEditText>(R.id.birthdayEditText).inputType = InputType.TYPE_NULL
                showDatePicker()
                // Returning false lets the EditText still handle the touch itself.
                return false
            }
        })

        // Sign Up Button
        requireView().findViewById<CustomButton>(R.id.signUpButton).setOnClickListener {
            onClickSignUp()
        }

        // Terms Button
        requireView().findViewById<CustomButton>(R.id.termsButton).setOnClickListener {
            openURL("http://company.example/terms.html")
        }

        // Back
        requireView().findViewById<ImageView>(R.id.backImageView).setOnClickListener { popFragment() }
    }

    private fun showDatePicker() {
        hideKeyboard()

        // A new dialog is built on every call, starting from the last picked date or the default.
        datePickerDialog = DatePickerDialog( requireActivity(), object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, selectedYear: Int, selectedMonth: Int, selectedDay: Int) {
                val calendar = Calendar.getInstance()
                calendar.set(selectedYear, selectedMonth, selectedDay)

                // Stored so that the next opening of the picker starts on this date.
                year = selectedYear
                month = selectedMonth
                date = selectedDay

                // The field shows the date as MM/dd/yyyy, and that text is what is sent as the
                // birthday.
                requireView().findViewById<CustomEditText>(R.id.birthdayEditText).setText(DateUtil.getStringFromDate(calendar.time, "MM/dd/yyyy"))
            }
        }, year, month, date)

        // The upper limit is 18 years before today, whatever date was picked before.
        val currentDate = Calendar.getInstance()
        currentDate.add(Calendar.YEAR, -18)

        val datePicker = datePickerDialog!!.datePicker
        // The max date is set after construction, so the start date must already fall within this
        // limit.
        datePicker.maxDate = currentDate.time.time
        datePickerDialog!!.show()
    }

    private fun onClickSignUp() {
        hideKeyboard()

        val username = requireView().findViewById<CustomEditText>(R.id.usernameEditText).text.toString().trim()
        val password = requireView().findViewById<CustomEditText>(R.id.passwordEditText).text.toString()
        val email = requireView().findViewById<CustomEditText>(R.id.emailEditText).text.toString().trim()
        val dob = requireView().findViewById<CustomEditText>(R.id.birthdayEditText).text.toString().trim()

        // Checks run in order and only the first failure is shown. For example, a five-character
        // password is rejected and a six-character one passes.
        if (username.isEmpty()) {
            showMessage("Invalid Username")
        } else if (password.isEmpty() || password.length < 6) {
            showMessage("Password must be at least 6 characters")
        } else if (dob.isEmpty()) {
            showMessage("Invalid Birthday")
        } else if (!TextUtil.isValidEmail(email)) {
            showMessage("Invalid Email")
        } else {
            showProgressDialog("Verifying User...")

            // A non-empty id means this device is already linked to an account.
            WebServiceAPI.checkDeviceID(object : ResponseCallback<String> {
                override fun onSuccess(id: String) {
                    if (!id.isEmpty()) {
                        hideProgressDialog()

                        activity?.let {
                            val dialog = AlertDialog.Builder(it).create()
                            dialog.setTitle(R.string.app_name)
                            dialog.setMessage("You already have an account.\nPlease login.")
                            // Pressing OK opens sign-in with the returned id instead of creating a
                            // duplicate account.
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ ->
                                replaceFragment(SignInFragment.new(id))
                            }
                            dialog.show()
                        }
                    } else {
                        val user = UserModel()
                        user.name = username
                        user.email = email
                        user.birthday = dob
                        // The !! operators throw if GlobalData.me is null, so gender and seeking
                        // must be chosen before this screen.
                        user.gender = GlobalData.me?.gender!!
                        user.seeking = GlobalData.me?.seeking!!
                        signUpQB(user)
                    }
                }

                // The progress dialog shown above is not hidden on this path.
                override fun onFailure(error: String) {
                    showMessage(error)
                }
            })
        }
    }

    /**
     * Creates the chat user only once: if an earlier attempt already stored a qb_id in
     * GlobalData.me, it goes straight to the web-service sign-up.
     */
    fun signUpQB(user: UserModel){

        if(GlobalData.me?.qb_id!!.isEmpty()) {
            showProgressDialog("Signing Up ...")

            val qbUser = QBUser()
            // The login and email are derived from the entered values through QBConstants helpers.
            qbUser.login = QBConstants.userName(user.name)
            qbUser.password = "<QB_USER_PASSWORD>"
            qbUser.email = QBConstants.userEmail(user.email)
            qbUser.fullName = user.name

            // Example tags for gender 0 are Male, Android and the app name; any other gender value
            // is tagged Female.
            val tags = StringifyArrayList<String>()
            tags.add(if(user.gender == 0) "Male" else "Female")
            tags.add("Android")
            tags.add(getString(R.string.app_name))

            qbUser.tags = tags
            QBUsers.signUp(qbUser).performAsync(object : QBEntityCallback<QBUser>{
                override fun onSuccess(createdUser: QBUser?, args: Bundle?) {
                    if (createdUser != null) {
                        // The id is stored both globally and on the model, so a retry after a
                        // later failure skips creating a second QuickBlox user.
                        GlobalData.me?.qb_id = createdUser.id.toInt().toString()
                        user.qb_id = createdUser.id.toInt().toString()
                        signUp(user)
                    }
                }

                // The flow stops here, and the user has to press sign-up again to retry.
                override fun onError(responseException: QBResponseException?) {
                    showMessage(responseException?.localizedMessage ?: "Register QBUser Unknown Error!")
                }
            })

        } else {
            // The stored qb_id is not copied onto the user model on this path.
            signUp(user)
        }

    }


    /**
     * Performs the final registration, reading the password again from its field rather than
     * taking it as a parameter.
     */
    private fun signUp(user: UserModel) {
        showProgressDialog()

        WebServiceAPI.signUp(user, requireView().findViewById<CustomEditText>(R.id.passwordEditText).text.toString(), object : ResponseCallback<UserModel> {
            override fun onSuccess(user: UserModel) {
                GlobalData.me = user
                // The returned model replaces GlobalData.me, and the flag set here marks it as
                // freshly registered.
                GlobalData.me?.isRegistration = true
                Answers.getInstance().logSignUp(SignUpEvent().putSuccess(true).putCustomAttribute("Gender", if (user.gender == 0) "Male" else "Female"))

                // Registration with this tracker is measured only for gender 0, while the Answers
                // event above is logged for every gender.
                if (user.gender == 0) {
                    Tune.getInstance().apply {
                        setUserEmail(user.email)
                        setUserName(user.name)
                        setGender(TuneGender.MALE)
                        setUserId(user.id.toString())
                        measureEvent("registration")
                    }
                }

                // Finishing the host activity removes the sign-up flow from the back stack once
                // AddPhotoActivity starts with isAuthProcess set.
                activity?.let {
                    val bundle = Bundle()
                    bundle.putBoolean("isAuthProcess", true)
                    val intent = Intent(it, AddPhotoActivity::class.java)
                    intent.putExtras(bundle)
                    it.startActivity(intent)
                    it.finish()
                }
            }

            override fun onFailure(error: String) {
                showMessage(error)
            }

            // An integer error code takes this overload, which shows the block alert instead of a
            // message.
            override fun onFailure(error: Int) {
                showBlockAlert()
            }

        })
    }
}
