/*
 * Shows the first sign-up screen, where the user picks their own gender and the gender they seek.
 * Each choice is written into the shared GlobalData.me model, and the screen then moves to the
 * sign-up or sign-in fragment. onViewCreated makes sure GlobalData.me exists before initControls
 * reads it. The two toggle pairs are kept opposite each other: choosing a gender calls
 * onClickSeeking with the other value, and choosing a seeking value calls onClickGender with the
 * other value. Value 0 goes with the male views and 1 with the female views.
 */
package com.dalvivio.app.views.fragments

import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.models.data.UserModel
import kotlinx.android.synthetic.main.fragment_auth.view.*

class AuthFragment : BaseFragment() {

    // === Life cycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        if (this.rootView == null) {
            // Inflated only once and kept in rootView, so coming back from the back stack reuses
            // the same view tree. BaseFragment also uses rootView to find the container id.
            this.rootView = inflater.inflate(R.layout.fragment_auth, container, false)
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created before initControls runs, so the click handlers always have a model to write
        // into.
        if (GlobalData.me == null) {
            GlobalData.me = UserModel()
        }

        this.initControls()
    }

    // === Views

    private fun initControls() {
        this.view!!.signInButton.paintFlags = this.view!!.signInButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        if (GlobalData.me == null) {
            this.view!!.genderMaleTextView.isSelected = true
        }
        else {
            // Male is selected only when the stored gender is 0; any other value selects female.
            this.view!!.genderMaleTextView.isSelected = GlobalData.me?.gender == 0
        }

        // The other toggles follow from the gender choice. Example: gender 0 selects male,
        // deselects female, and sets seeking to female. Only isSelected changes here; colors and
        // backgrounds stay as the layout defines them until a click runs a handler.
        this.view!!.genderFemaleTextView.isSelected = !this.view!!.genderMaleTextView.isSelected
        this.view!!.seekingMaleTextView.isSelected = this.view!!.genderFemaleTextView.isSelected
        this.view!!.seekingFemaleTextView.isSelected = this.view!!.genderMaleTextView.isSelected

        this.view!!.genderMaleTextView.setOnClickListener { this.onClickGender(0) }
        this.view!!.genderFemaleTextView.setOnClickListener { this.onClickGender(1) }
        this.view!!.seekingMaleTextView.setOnClickListener { this.onClickSeeking(0) }
        this.view!!.seekingFemaleTextView.setOnClickListener { this.onClickSeeking(1) }
        this.view!!.signUpButton.setOnClickListener { this.onClickSignUp() }
        // Sign-in replaces this screen and goes on the back stack, so pressing back returns here.
        this.view!!.signInButton.setOnClickListener { this.replaceFragment(SignInFragment()) }
    }

    // === Controller

    private fun onClickGender(gender: Int) {
        if (gender == 0) {
            GlobalData.me?.gender = 0

            // The model is written before this early return, so a repeat tap still stores the
            // value. The return also ends the back-and-forth calls with onClickSeeking.
            if (this.view!!.genderMaleTextView.isSelected) return

            this.view!!.genderMaleTextView.isSelected = true
            this.view!!.genderFemaleTextView.isSelected = !this.view!!.genderMaleTextView.isSelected

            this.view!!.genderMaleTextView.setTextColor(Color.BLACK)
            this.view!!.genderFemaleTextView.setTextColor(Color.WHITE)

            this.view!!.genderMaleTextView.setBackgroundResource(R.drawable.corner_left_3_white_background)
            this.view!!.genderFemaleTextView.setBackgroundResource(R.drawable.corner_right_3_border_white_transparent_background)

            // Trace: tap female while male is selected. onClickGender(1) selects female and calls
            // onClickSeeking(0). That selects seeking male and calls onClickGender(1), which sets
            // gender 1 and returns early.
            this.onClickSeeking(1)
        }
        else {
            GlobalData.me?.gender = 1

            if (this.view!!.genderFemaleTextView.isSelected) return

            this.view!!.genderFemaleTextView.isSelected = true
            this.view!!.genderMaleTextView.isSelected = !this.view!!.genderFemaleTextView.isSelected

            this.view!!.genderMaleTextView.setTextColor(Color.WHITE)
            this.view!!.genderFemaleTextView.setTextColor(Color.BLACK)

            this.view!!.genderMaleTextView.setBackgroundResource(R.drawable.corner_left_3_border_white_transparent_background)
            this.view!!.genderFemaleTextView.setBackgroundResource(R.drawable.corner_right_3_white_background)

            this.onClickSeeking(0)
        }
    }

    private fun onClickSeeking(seeking: Int) {
        if (seeking == 0) {
            GlobalData.me?.seeking = 0

            if (this.view!!.seekingMaleTextView.isSelected) return

            this.view!!.seekingMaleTextView.isSelected = true
            this.view!!.seekingFemaleTextView.isSelected = !this.view!!.seekingMaleTextView.isSelected

            this.view!!.seekingMaleTextView.setTextColor(Color.BLACK)
            this.view!!.seekingFemaleTextView.setTextColor(Color.WHITE)

            this.view!!.seekingMaleTextView.setBackgroundResource(R.drawable.corner_left_3_white_background)
            this.view!!.seekingFemaleTextView.setBackgroundResource(R.drawable.corner_right_3_border_white_transparent_background)

            // Seeking male forces own gender to female. The call back into onClickSeeking(0) then
            // stops at its early return, because seeking male is already selected.
            this.onClickGender(1)
        }
        else {
            GlobalData.me?.seeking = 1

            if (this.view!!.seekingFemaleTextView.isSelected) return

            this.view!!.seekingFemaleTextView.isSelected = true
            this.view!!.seekingMaleTextView.isSelected = !this.view!!.seekingFemaleTextView.isSelected

            this.view!!.seekingMaleTextView.setTextColor(Color.WHITE)
            this.view!!.seekingFemaleTextView.setTextColor(Color.BLACK)

            this.view!!.seekingMaleTextView.setBackgroundResource(R.drawable.corner_left_3_border_white_transparent_background)
            this.view!!.seekingFemaleTextView.setBackgroundResource(R.drawable.corner_right_3_white_background)

            this.onClickGender(0)
        }
    }

    private fun onClickSignUp() {
        this.replaceFragment(SignUpFragment())
    }
}
