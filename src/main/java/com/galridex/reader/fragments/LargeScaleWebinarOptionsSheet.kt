/*
 * Bottom sheet offering up to three option rows for a LargeScaleWebinarActivity. newInstance
 * stores three visibility flags in the fragment arguments, and onCreate reads them back.
 * setupViews then shows or hides each row and sends each tap to the host activity before
 * dismissing. Row two's visibility comes from the activity's isOptionTwoAvailable, not from the
 * stored flag. The sheet is forced to full expansion on every layout pass, and it must be hosted
 * by LargeScaleWebinarActivity.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.reader.activity.LargeScaleWebinarActivity
import com.galridex.reader.utility.BundleKeys
import materialresources.ViewIds
import appresources.StyleIds
import databinding.SheetPlayerOptionsBinding

class LargeScaleWebinarOptionsSheet : BottomSheetDialogFragment() {

    lateinit var binding: SheetPlayerOptionsBinding
    private var showOptionOne:Boolean = true
    private var showOptionTwo:Boolean = true
    private var showOptionThree:Boolean = true

    companion object {

        /**
         * showOptionThree defaults to true, so callers may pass only the first two flags. Storing
         * the flags in arguments keeps them when the fragment is recreated.
         */
        fun newInstance(showOptionOne:Boolean,showOptionTwo:Boolean,showOptionThree:Boolean = true): LargeScaleWebinarOptionsSheet {
            val fragment = LargeScaleWebinarOptionsSheet()
            val args = Bundle()
            args.putBoolean(BundleKeys.showOptionOneKey(),showOptionOne)
            args.putBoolean(BundleKeys.showOptionTwoKey(),showOptionTwo)
            args.putBoolean(BundleKeys.showOptionThreeKey(),showOptionThree)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is set before super.onCreate so it applies to the dialog created later.
        setStyle(DialogFragment.STYLE_NORMAL, StyleIds.BottomSheetDialog)
        super.onCreate(savedInstanceState)
        // Without arguments, all three fields keep their default of true. With arguments, a
        // missing key reads as false.
        arguments?.let {
            showOptionOne = it.getBoolean(BundleKeys.showOptionOneKey())
            showOptionTwo = it.getBoolean(BundleKeys.showOptionTwoKey())
            showOptionThree = it.getBoolean(BundleKeys.showOptionThreeKey())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SheetPlayerOptionsBinding.inflate(inflater, container, false)
        setupViews()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is added once and not removed here, so expandSheet runs after every layout
        // pass and keeps the sheet open fully.
        view.viewTreeObserver.addOnGlobalLayoutListener { expandSheet() }
    }

    // Opens the sheet fully and removes the collapsed peek state.
    private fun expandSheet() {
        // The !! calls assume the fragment is shown as a dialog that contains the standard bottom
        // sheet container.
        val bottomSheetDialog = dialog as BottomSheetDialog?
        val bottomSheet = bottomSheetDialog!!.findViewById<FrameLayout>(ViewIds.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // A peek height of 0 means that if the sheet collapses, nothing of it stays visible.
        behavior.peekHeight = 0
    }

    private fun setupViews() = binding.apply {

        if (showOptionOne){
            optionOne.visibility = View.VISIBLE
        }else{
            optionOne.visibility = View.GONE
        }

        // The host activity is captured once and used by every option below.
        val exoActivity = activity as LargeScaleWebinarActivity

        if (exoActivity.isOptionTwoAvailable()) {
            optionTwo.visibility = View.VISIBLE
        } else {
            optionTwo.visibility = View.GONE
        }

        if (showOptionThree){
            optionThree.visibility = View.VISIBLE
        }else{
            optionThree.visibility = View.GONE
        }

        // Each row calls its activity handler first and then dismisses the sheet.
        optionThree.setOnClickListener { exoActivity.onOptionThreeClicked();dismiss()}

        optionTwo.setOnClickListener { exoActivity.onOptionTwoClicked();dismiss()}
        optionOne.setOnClickListener { exoActivity.onOptionOneClicked() ;dismiss()}
    }
}
