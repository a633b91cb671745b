/*
 * Shows a bottom sheet saying that a course or package has expired, with one button that closes it
 * and one that opens the course's web page. newInstance stores the values both in fields and in
 * arguments, and onCreate reads the arguments back. onCreateDialog hooks the show event to size
 * the sheet, and onViewCreated fills the texts and wires the buttons.
 */
package com.galridex.reader.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.utility.AppUtils
import databinding.ValidityExpiredSheetBinding
import designres.IdRes
import res.StringRes
import res.StyleRes

class ValidityExpiredSheet : BottomSheetDialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(
            isPackageExpired: Boolean,
            itemName: String,
            webUrlId: String
        ): ValidityExpiredSheet {
            // Values go into fields and into args, so a recreated sheet reads them back in onCreate.
            val fragment = ValidityExpiredSheet()
            val args = Bundle()
            fragment.setPackageExpired(isPackageExpired)
            fragment.setItemName(itemName)
            fragment.setWebUrl(webUrlId)
            args.putBoolean("isPackageExpired", isPackageExpired)
            args.putString("itemName", itemName)
            args.putString("webUrl", webUrlId)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var binding: ValidityExpiredSheetBinding
    /**
     * These defaults apply only when neither newInstance nor the arguments supply a value.
     */
    private var isPackageExpired: Boolean = false
    private var itemName: String = ""
    private var webUrl: String? = null
    private var applicationLevel: ApplicationLevel = ApplicationLevel.getInstance()

    private fun setPackageExpired(isPackageExpired: Boolean) {
        this.isPackageExpired = isPackageExpired
    }

    private fun setItemName(itemName: String) {
        this.itemName = itemName
    }

    private fun setWebUrl(webUrl: String) {
        this.webUrl = webUrl
    }

    // peek height matches the content so the sheet opens fully
    private fun setupBottomSheet(di: DialogInterface) {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog; the sheet
        // container is then looked up by id to reach its behavior.
        val dg = di as BottomSheetDialog
        val bs = dg.findViewById<View>(IdRes.design_bottom_sheet) as FrameLayout
        val bsb = BottomSheetBehavior.from(bs)
        bsb.peekHeight = binding.contentView.height
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun onOpenCourseClicked(view: View) {
        // The sheet is dismissed before either outcome, so when the link is missing the toast
        // appears after the sheet closes.
        dismiss()
        // A null webUrl and an empty one both lead to the somethingwentwrong toast instead of
        // starting the intent.
        if (!webUrl.isNullOrEmpty()) {
            val newIntent = AppUtils.getCourseWebIntent(requireActivity())
            newIntent.putExtra("COURSE_WEB_URL", webUrl)
            startActivity(newIntent)
        } else {
            Toast.makeText(activity, applicationLevel.getLabel(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Each value falls back to what the field already holds, so a missing key keeps the
            // value set by newInstance or the field default.
            isPackageExpired = it.getBoolean("isPackageExpired", isPackageExpired)
            itemName = it.getString("itemName") ?: itemName
            webUrl = it.getString("webUrl") ?: webUrl
        }
        // setStyle runs here, before onCreateDialog builds the dialog, so that the style applies
        // to it.
        setStyle(STYLE_NORMAL, StyleRes.BottomSheetDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // setupBottomSheet runs each time the dialog is shown, not once at creation.
        dialog.setOnShowListener { di -> setupBottomSheet(di) }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ValidityExpiredSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Package expiry picks the package title; otherwise the course title is used. These texts
        // come straight from resources, unlike the applicationLevel label used for the toast.
        val title = if (isPackageExpired) {
            resources.getString(StringRes.package_validity_expired)
        } else {
            resources.getString(StringRes.course_validity_expired_title)
        }
        binding.titleText.text = title
        // itemName fills the message's format argument; when no name was given it stays the
        // empty-string default.
        binding.messageText.text = resources.getString(StringRes.validity_expired_msg, itemName)
        binding.closeButton.setOnClickListener { onCloseClicked(it) }
        binding.openCourseButton.setOnClickListener { onOpenCourseClicked(it) }
    }
}
