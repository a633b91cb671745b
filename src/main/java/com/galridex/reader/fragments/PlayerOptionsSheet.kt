/*
 * Bottom sheet of player options whose choices are handed to the hosting ExoPlayerActivity.
 * newInstance packs visibility flags into the fragment arguments, and onCreate reads them back
 * into fields. onCreateView inflates the binding and sets each option's visibility and click
 * handler, and onViewCreated forces the sheet fully open once it is laid out. Option D's
 * visibility is asked of the activity rather than passed in, and each click calls the activity and
 * then dismisses the sheet.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.reader.activity.ExoPlayerActivity
import com.galridex.reader.utility.BundleKeys
import databinding.SheetPlayerOptionsBinding
import designres.DesignIds
import res.Styles

@Suppress("DEPRECATION")
class PlayerOptionsSheet : BottomSheetDialogFragment() {

    companion object PlayerOptionsCompanion {
        /**
         * Flags go into arguments rather than fields because the framework keeps a fragment's
         * arguments when it recreates the fragment, so they survive rotation; showOptionF defaults
         * to true for callers that omit it.
         */
        fun newInstance(showOptionB: Boolean, showOptionC: Boolean, showOptionF: Boolean = true): PlayerOptionsSheet {
            val fragment = PlayerOptionsSheet()
            val args = Bundle()
            args.putBoolean(BundleKeys.showOptionBKey(), showOptionB)
            args.putBoolean(BundleKeys.showOptionCKey(), showOptionC)
            args.putBoolean(BundleKeys.showOptionFKey(), showOptionF)

            fragment.arguments = args

            return fragment
        }
    }

    lateinit var binding: SheetPlayerOptionsBinding

    /**
     * These defaults of true last only when the sheet is built without arguments; with arguments,
     * each flag takes its stored value.
     */
    private var showOptionB = true
    private var showOptionC = true
    private var showOptionF = true

    // Opens the sheet fully and removes the collapsed state.
    private fun expandBottomSheet(bottomSheet: PlayerOptionsSheet) {
        val dialog = bottomSheet.dialog as BottomSheetDialog
        // The dialog's internal bottom sheet container, the view that carries the
        // BottomSheetBehavior, is looked up by this id.
        val bottomSheetInternal: FrameLayout? = dialog.findViewById(DesignIds.design_bottom_sheet)
        BottomSheetBehavior.from(bottomSheetInternal!!).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            peekHeight = 0
        }
    }

    private fun setUpOptions() {
        if (showOptionB) {
            binding.optionBView.visibility = View.VISIBLE
        } else {
            binding.optionBView.visibility = View.GONE
        }

        // The cast requires the sheet to be hosted by ExoPlayerActivity; any other host throws
        // ClassCastException here.
        val activity = this.activity as ExoPlayerActivity
        if (activity.isOptionDEnabled()) {
            binding.optionDView.visibility = View.VISIBLE
        } else {
            binding.optionDView.visibility = View.GONE
        }

        if (showOptionF) {
            binding.optionFView.visibility = View.VISIBLE
        } else {
            binding.optionFView.visibility = View.GONE
        }

        binding.optionFView.setOnClickListener {
            this.onOptionFClicked(activity, this, it)
        }

        binding.optionDView.setOnClickListener {
            this.onOptionDClicked(activity, this, it)
        }

        binding.optionBView.setOnClickListener {
            this.onOptionBClicked(activity, this, it)
        }
    }

    private fun onOptionFClicked(activity: ExoPlayerActivity, optionsSheet: PlayerOptionsSheet, view: View) {
        activity.onOptionFSelected()
        optionsSheet.dismiss()
    }

    private fun onOptionDClicked(activity: ExoPlayerActivity, optionsSheet: PlayerOptionsSheet, view: View) {
        activity.onOptionDSelected()
        optionsSheet.dismiss()
    }

    private fun onOptionBClicked(activity: ExoPlayerActivity, optionsSheet: PlayerOptionsSheet, view: View) {
        activity.onOptionBSelected()
        optionsSheet.dismiss()
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        // setStyle has to run before the dialog is created, so it is called ahead of
        // super.onCreate.
        setStyle(STYLE_NORMAL, Styles.BottomSheetDialog)
        super.onCreate(savedInstanceState)

        arguments?.let {
            showOptionB = it.getBoolean(BundleKeys.showOptionBKey())
            showOptionC = it.getBoolean(BundleKeys.showOptionCKey())
            showOptionF = it.getBoolean(BundleKeys.showOptionFKey())
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = SheetPlayerOptionsBinding.inflate(inflater, container, false)
        // setUpOptions runs here because it needs the binding just inflated and the flags already
        // read in onCreate.
        setUpOptions()

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is not removed, so expansion is applied again after every global layout
        // pass, not only the first.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            expandBottomSheet(this)
        }
    }
}
