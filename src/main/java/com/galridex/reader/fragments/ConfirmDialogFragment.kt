/*
 * Shows a two-button confirm dialog and reports a confirmation to a ConfirmViewModel shared at
 * activity scope. The view model is fetched in onCreate and the binding is inflated in
 * onCreateView. The buttons are wired in onViewCreated, so both exist before any click is handled.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import databinding.ConfirmDialogBinding
import viewmodel.ConfirmViewModel

class ConfirmDialogFragment : DialogFragment() {

    private lateinit var binding: ConfirmDialogBinding

    private lateinit var viewModel: ConfirmViewModel

    private fun dismissDialog() {
        dismiss()
    }

    /**
     * The view model is told before the dialog is dismissed, so the confirmation is recorded even
     * though the dialog closes right after.
     */
    private fun confirmAndDismiss() {
        viewModel.onConfirm()
        dismiss()
    }

    private fun setUpClickListeners() {
        binding.confirmButton.setOnClickListener {
            this.onConfirmClicked(this, it)
        }

        binding.cancelButton.setOnClickListener {
            this.onCancelClicked(this, it)
        }
    }

    private fun onConfirmClicked(fragment: ConfirmDialogFragment, view: View) {
        fragment.confirmAndDismiss()
    }

    private fun onCancelClicked(fragment: ConfirmDialogFragment, view: View) {
        fragment.dismissDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to requireActivity() returns the same ConfirmViewModel instance that other code
        // using this activity's ViewModelProvider gets, which is how onConfirm reaches them; it
        // throws if the fragment is not attached.
        viewModel = ViewModelProvider(requireActivity()).get(ConfirmViewModel::class.java)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the DialogFragment adds the returned root to its window
        // itself.
        binding = ConfirmDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setUpClickListeners()
    }
}
