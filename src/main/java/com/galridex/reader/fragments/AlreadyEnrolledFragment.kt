/*
 * Shows a bottom sheet saying the user is already enrolled, with a message picked from an optional
 * validity date or an optional remaining time passed through newInstance. The sheet cannot be
 * cancelled. Exit closes the host activity. Continue hands control back to the host's order flow.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.utility.AnalyticsTracker
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.NavigationUtils
import databinding.FragmentAlreadyEnrolledBinding
import resources.R

class AlreadyEnrolledFragment: BottomSheetDialogFragment() {

    lateinit var binding: FragmentAlreadyEnrolledBinding

    companion object {
        /**
         * Either value may be null and is then left out of the Bundle. A missing key reads back as
         * 0, so the generic message is shown.
         */
        fun newInstance(validTill: Long?, timeRemaining: Long?): AlreadyEnrolledFragment {
            val fragment = AlreadyEnrolledFragment()
            val args = Bundle()
            validTill?.let {
                args.putLong("VALID_TILL", it)
            }
            timeRemaining?.let {
                args.putLong("TIME_REMAINING", it)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the custom bottom-sheet style is in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAlreadyEnrolledBinding.inflate(inflater, container, false) // was DataBindingUtil.inflate, whose generated mapper is not in the build
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()

        // Back presses and outside taps no longer close the sheet, so the two buttons are the only
        // way out.
        isCancelable = false

        binding.exitButton.setOnClickListener {
            onExitClicked(it)
        }

        binding.continueButton.setOnClickListener {
            onOrderClicked(it)
        }

        // Bundle.getLong returns 0 for an absent key, so only a positive validTill picks the dated
        // message, and it wins over timeRemaining.
        val validTill = arguments?.getLong("VALID_TILL") ?: 0
        if (validTill > 0) {
            binding.alertText.text = getString(R.string.already_enrolled_alert_1, AppUtils.formatDate(arguments?.getLong("VALID_TILL") ?: 0))
        } else {
            val timeRemaining = arguments?.getLong("TIME_REMAINING") ?: 0
            if (timeRemaining > 0) {
                // Integer division truncates: 5400 gives 1, and any positive value under 3600
                // gives 0 but still uses this message.
                val time = timeRemaining / 3600
                binding.alertText.text = getString(R.string.already_enrolled_alert_2, time)
            } else {
                binding.alertText.text = getString(R.string.already_enrolled_alert)
            }


        }
    }

    private fun initViews() {
    }

    /**
     * Dismisses the sheet and then finishes the host activity, leaving the whole screen.
     */
    private fun onExitClicked(view: View) {
        AnalyticsTracker.trackExit()
        dismiss()
        requireActivity().finish()
    }

    /**
     * The host must be an OrderDetailsActivity or the casts below throw. After navigating, it
     * prepares the order, sets enrollment state to false and continues, in that order.
     */
    private fun onOrderClicked(view: View) {
        dismiss()
        NavigationUtils.openOrder(requireActivity())
        (requireActivity() as OrderDetailsActivity).prepareOrder()
        (requireActivity() as OrderDetailsActivity).updateEnrollmentState(false)
        (requireActivity() as OrderDetailsActivity).continueOrder()
    }
}
