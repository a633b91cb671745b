/*
 * Bottom sheet that shows a caller-given title and two localized actions, resume and yes, each of
 * which forwards to a callback set by the caller. newInstance stores the title in the arguments,
 * onCreateView inflates the binding, and onViewCreated fills in the texts and wires the clicks.
 * Neither click dismisses the sheet, so closing it is left to the callbacks or the user.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import databinding.ResumeDialogBinding
import res.StringRes

/**
 * Bottom sheet with a title and "resume" / "yes" actions.
 */
@Suppress("DEPRECATION")
class TitledConfirmDialogFragment : BottomSheetDialogFragment() {

    private var binding: ResumeDialogBinding? = null
    /**
     * Callbacks are held only in these fields and may be null, in which case a click does nothing.
     */
    private var onResumeCallback: (() -> Unit)? = null
    private var onYesCallback: (() -> Unit)? = null

    companion object TitledConfirmDialogCompanion {
        fun newInstance(title: String): TitledConfirmDialogFragment {
            val fragment = TitledConfirmDialogFragment()
            val args = Bundle()
            args.putString("title", title)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Clicks read the field at the moment of the click, so a callback set before or after the
     * sheet is shown works, and the latest one set wins.
     */
    fun setOnResumeCallback(callback: (() -> Unit)?) {
        this.onResumeCallback = callback
    }

    fun setOnYesCallback(callback: (() -> Unit)?) {
        this.onYesCallback = callback
    }

    private fun onResumeClicked(fragment: TitledConfirmDialogFragment, view: View) {
        fragment.onResumeCallback?.invoke()
    }

    private fun onYesClicked(fragment: TitledConfirmDialogFragment, view: View) {
        fragment.onYesCallback?.invoke()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ResumeDialogBinding.inflate(layoutInflater)
        super.onCreateView(inflater, container, savedInstanceState)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appLevel = ApplicationLevel.getInstance()

        binding?.let { b ->
            arguments?.getString("title")?.let {
                b.titleView.text = it
            }

            b.resumeView.text = appLevel.getLabel(StringRes.tag_resume, "tag_resume")
            b.yesView.text = appLevel.getLabel(StringRes.tag_yes, "tag_yes")

            b.resumeView.setOnClickListener {
                onResumeClicked(this, it)
            }

            b.yesView.setOnClickListener {
                onYesClicked(this, it)
            }
        }
    }
}
