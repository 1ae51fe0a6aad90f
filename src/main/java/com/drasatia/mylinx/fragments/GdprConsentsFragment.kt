package com.drasatia.mylinx.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.drasatia.mylinx.R
import com.drasatia.mylinx.utilities.Util

/**
 * A fragment representing a list of GDPR consents.
 * Activities containing this fragment MUST implement the [OnListFragmentInteractionListener]
 * interface.
 */
class GdprConsentsFragment : Fragment() {

    /**
     * Index 0, 1 and 2 match the three consent buttons passed to setupRadioButton; the array is
     * the state that is reported to the listener, not the buttons' own checked state.
     */
    private val mButtonAgreedList  = BooleanArray(3)
    private var mListener: OnListFragmentInteractionListener? = null
    private var mAgreeButtonOne : RadioButton? = null
    private var mAgreeButtonTwo : RadioButton? = null
    private var mAgreeButtonThree : RadioButton? = null
    private var mConsentViewOne : WebView? = null
    private var mConsentViewTwo : WebView? = null
    private var mConsentViewThree : WebView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_gdpr_consents_list, container, false)

        // Find all the WebViews
        val consentViewHeader = view.findViewById<WebView>(R.id.consent_header)
        val consentView1 = view.findViewById<WebView>(R.id.consent_html_1)
        val consentView2 = view.findViewById<WebView>(R.id.consent_html_2)
        val consentView3 = view.findViewById<WebView>(R.id.consent_html_3)
        val consentViewFooter = view.findViewById<WebView>(R.id.consent_footer)

        // Set all the HTML text in the views
        Util.loadHtml(consentViewHeader,  "gdpr_consent_header",   resources, context)
        Util.loadHtml(consentViewFooter,  "gdpr_consent_footer",   resources, context)

        // Setup the consent header and footer view
        context?.let {
            val backgroundColor = ContextCompat.getColor(it, R.color.consent_background)
            consentViewHeader.setBackgroundColor(backgroundColor)
            consentViewFooter.setBackgroundColor(backgroundColor)
        }

        Util.loadHtml(consentView1,  "gdpr_clause_1",   resources, context)
        Util.loadHtml(consentView2,  "gdpr_clause_2",   resources, context)
        Util.loadHtml(consentView3,  "gdpr_clause_3",   resources, context)

        // Find all the RadioButtons in the layout
        val agreeButton1 = view.findViewById<RadioButton>(R.id.agree_button_1)
        val agreeButton2 = view.findViewById<RadioButton>(R.id.agree_button_2)
        val agreeButton3 = view.findViewById<RadioButton>(R.id.agree_button_3)

        // Setup all the RadioButtons
        setupRadioButton(0, agreeButton1, consentView1)
        setupRadioButton(1, agreeButton2, consentView2)
        setupRadioButton(2, agreeButton3, consentView3)

        // Find the continue button and wire up mListener
        val continueButton = view.findViewById<Button>(R.id.gdpr_continue_to_app_button)
        continueButton.setOnClickListener { mListener?.onContinueButtonPressed() }

        // Set listener on the last view loaded with HTML
        consentView3.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Show all buttons
                agreeButton1.visibility = View.VISIBLE
                agreeButton2.visibility = View.VISIBLE
                agreeButton3.visibility = View.VISIBLE
                continueButton.visibility = View.VISIBLE
            }
        }
        mAgreeButtonOne = agreeButton1
        mAgreeButtonTwo = agreeButton2
        mAgreeButtonThree = agreeButton3
        mConsentViewOne = consentView1
        mConsentViewTwo = consentView2
        mConsentViewThree = consentView3

        // With the instance retained, mButtonAgreedList keeps its values across a configuration
        // change, while the views and the fields below are set again from the new layout.
        retainInstance = true

        return view
    }

    /**
     * The highlight is reapplied from each button's checked state, so a restored layout shows the
     * same colours as the agreed state.
     */
    override fun onResume() {
        highlightViewsIfButtonIsChecked(mAgreeButtonOne,mConsentViewOne)
        highlightViewsIfButtonIsChecked(mAgreeButtonTwo,mConsentViewTwo)
        highlightViewsIfButtonIsChecked(mAgreeButtonThree,mConsentViewThree)
        super.onResume()
    }

    private fun highlightViewsIfButtonIsChecked(button:RadioButton?, webView:WebView?){
        if (button!=null && webView != null)
            if (button.isChecked)
                setColorToHighlight(webView, button)
    }


    private fun setColorToHighlight(webView: WebView, radioButton: RadioButton) {
        context?.let {
            val highLightColor = ContextCompat.getColor(it, R.color.consent_highlight)
            webView.setBackgroundColor(highLightColor)
            radioButton.setBackgroundColor(highLightColor)
            // The WebView's parent must be a LinearLayout, otherwise this cast throws.
            val parent =  webView.parent as LinearLayout
            parent.setBackgroundColor(highLightColor)
        }
    }

    /**
     * Sets up the radio button for GDPR consent agreement. Each button will have a reference to
     * its respective view containing HTML information on the agreement and change the background
     * highlight color accordingly.
     * @param radioButton the RadioButton to setup
     * @param webView the WebView containing the GDPR consent HTML
     */
    private fun setupRadioButton(buttonId: Int, radioButton: RadioButton?, webView: WebView?){
        // If either view is missing, the button gets no listener and its entry in
        // mButtonAgreedList stays false.
        if (radioButton != null && webView != null) {
            // A RadioButton cannot be unchecked by tapping it, so the tap is tracked here; a
            // second tap unchecks it and clears the highlight.
            radioButton.setOnClickListener { _ ->
                if (mButtonAgreedList[buttonId]) { // If button is already on
                    // Turn off button
                    radioButton.isChecked = false
                    // Turn off background highlighting
                    webView.setBackgroundColor(Color.WHITE)
                    radioButton.setBackgroundColor(Color.WHITE)
                    val parent =  webView.parent as LinearLayout
                    parent.setBackgroundColor(Color.WHITE)
                    // Record this change
                    mButtonAgreedList[buttonId] = false
                } else {
                    setColorToHighlight(webView, radioButton)
                    mButtonAgreedList[buttonId] = true // Record this change
                }

                // Report changes to the listener
                mListener?.onRadioButtonClicked(mButtonAgreedList)
            }
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hosting context must implement the listener, otherwise attaching fails at once
        // instead of the button taps being ignored.
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() +
                    " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * An interface through which the fragment can interact with any Activity containing it
     */
    interface OnListFragmentInteractionListener {
        fun onContinueButtonPressed()
        /**
         * Holds one agreed flag per clause, in button order, for example [true, false, true] after
         * agreeing to the first and third.
         */
        fun onRadioButtonClicked(agreedFlags: BooleanArray)
    }
}
