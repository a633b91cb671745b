/*
 * Shows a bottom sheet where the user types a description for one quiz question and hands the text
 * to the activity-scoped QuizViewModel through submitFeedback. onCreate applies the sheet style,
 * onCreateDialog keeps the created dialog and makes it open fully expanded, and onCreateView
 * inflates the binding, reads the question arguments and wires the listeners. A text watcher
 * enables submit only while the input holds text, and both buttons close the sheet through the
 * stored dialog reference.
 */
package com.galridex.reader.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import viewmodels.QuizViewModel
import uf.ColorRes
import uf.StringRes
import uf.StyleRes
import vf.AnswerSheetBinding

class AnswerSheetFragment : BottomSheetDialogFragment() {

    /**
     * Zero-based question index parsed from the "QUESTION_NUM" argument; it is shown one higher,
     * so 0 displays as question 1.
     */
    private var questionNum = 0
    private lateinit var binding: AnswerSheetBinding
    private lateinit var questionId: String
    private lateinit var viewModel: QuizViewModel
    /**
     * Set in onCreateDialog; expandSheet dereferences it with !!, so it must be assigned before
     * the sheet is shown.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Runs from the show listener and opens the sheet at full height instead of its collapsed
     * height.
     */
    private fun expandSheet(di: DialogInterface) {
        bottomSheetDialog!!.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun setupListeners() {
        binding.cancelButton.setOnClickListener {
            onCancelClick(it)
        }

        binding.submitButton.setOnClickListener {
            onSubmitClick(it)
        }

        // The submit button is only enabled while the input holds text
        binding.descriptionInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Any character counts, so input holding only a space still enables submit.
                if (binding.descriptionInput.length() > 0) {
                    binding.submitButton.setTextColor(resources.getColor(ColorRes.white))
                    binding.submitButton.isEnabled = true
                } else {
                    binding.submitButton.isEnabled = false
                    binding.submitButton.setTextColor(resources.getColor(ColorRes.imgColorGray))
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    private fun onCancelClick(view: View) {
        bottomSheetDialog?.dismiss()
    }

    private fun onSubmitClick(view: View) {
        // Sends the current input text, then closes the sheet.
        viewModel.submitFeedback(binding.descriptionInput.text.toString())
        bottomSheetDialog?.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style has to be set here, before onCreateDialog builds the dialog that uses it.
        setStyle(STYLE_NORMAL, StyleRes.BottomSheetDialog)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
        bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        bottomSheetDialog!!.setOnShowListener {
            expandSheet(it)
        }
        return bottomSheetDialog!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = AnswerSheetBinding.inflate(inflater, container, false)
        // Scoped to the activity, so this sheet shares one QuizViewModel instance with the host
        // activity.
        viewModel = ViewModelProvider(requireActivity()).get(QuizViewModel::class.java)

        val str = getString(StringRes.error_description)
        val ss1 = SpannableString(str)
        // Finds the first asterisk so only that one character turns red; with "Description*" the
        // index is 11 and the span covers 11 to 12.
        val w1 = str.indexOf("*", 0, false)
        ss1.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(requireContext(), ColorRes.red_live_now)),
            w1,
            w1 + 1,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        binding.descriptionLabel.text = ss1

        // The arguments bundle must exist, and both keys are read as strings; QUESTION_NUM must
        // hold digits, or toInt throws.
        questionId = arguments!!.getString("QUESTION_ID").toString()
        questionNum = arguments!!.getString("QUESTION_NUM").toString().toInt()

        binding.questionNumText.text = resources.getString(StringRes.question_num, (questionNum + 1).toString())

        setupListeners()
        return binding.root
    }
}
