/*
 * Bottom sheet that lists language options from a QuizViewModel shared with the host activity and
 * lets the user pick one. The dialog is kept in a field so that its show listener and the close
 * button can reach it, and it opens fully expanded. onCreateView must find a value already in
 * languageOptions, or the !! there throws. A tap clears the mark on the currently selected option,
 * marks the tapped one, records it in the view model and redraws the list.
 */
package com.galridex.reader.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.reader.models.LanguageOptionModel
import viewmodels.QuizViewModel
import adapters.LanguageOptionClickListener
import adapters.LanguageSelectionAdapter
import appresources.StyleIds
import databinding.SheetLanguageSelectionBinding

class LanguageSelectionSheet : BottomSheetDialogFragment() {

    private lateinit var binding: SheetLanguageSelectionBinding

    private lateinit var viewModel: QuizViewModel

    private var bottomSheetDialog:BottomSheetDialog? = null

    private lateinit var languageOptionModelList:List<LanguageOptionModel>

    private lateinit var languageSelectionAdapter: LanguageSelectionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is set before super.onCreate so it is already in place when onCreateDialog
        // builds the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, StyleIds.BottomSheetDialog)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
         // BottomSheetDialogFragment creates a BottomSheetDialog, so this cast holds.
         bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
         // The sheet expands on show, so the whole list can be seen without dragging.
         bottomSheetDialog!!.setOnShowListener{ di:DialogInterface ->
            bottomSheetDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
            return bottomSheetDialog!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SheetLanguageSelectionBinding.inflate(inflater,container,false)
        viewModel = ViewModelProvider(requireActivity())[QuizViewModel::class.java]
        // The list is read once here, so a later value of languageOptions does not reach this
        // sheet.
        languageOptionModelList = viewModel.languageOptions.value!!
        setupAdapter()
        setupClickListeners()
        return binding.root
    }

    private fun setupAdapter(){
        languageSelectionAdapter = LanguageSelectionAdapter(LanguageOptionClickListener { languageOption, pos ->
                // Move the selection mark from the current language to the tapped one.
                val selectedOption = languageOptionModelList[languageOptionModelList.indexOf(
                    viewModel.selectedLanguage.value)]
                // The option to clear is the list's own element equal to the current selection,
                // which must be in the list. If it is not, indexOf gives -1 and the lookup throws.
                // Clearing comes before setting, so tapping the already selected option leaves it
                // selected (false, then true).
                selectedOption.setSelected(false)
                languageOption.setSelected(true)
                // Updating the view model last makes selectedLanguage point to the new option for
                // the next tap.
                viewModel.selectLanguage(languageOption)
                // Only flags on the same objects changed, so a full rebind is requested to redraw
                // the marks.
                languageSelectionAdapter.notifyDataSetChanged()
        },viewModel)
        binding.languageList.adapter = languageSelectionAdapter
        languageSelectionAdapter.submitList(languageOptionModelList)
        languageSelectionAdapter.notifyDataSetChanged()
    }

    private fun setupClickListeners(){
        binding.closeButton.setOnClickListener {
            // The safe call does nothing if the dialog was never created.
            bottomSheetDialog?.dismiss()
        }
    }
}
