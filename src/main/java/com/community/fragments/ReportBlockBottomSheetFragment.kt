/*
 * Shows a bottom sheet for reporting either a chat message or its sender, using reasons listed in
 * a RecyclerView. newInstance packs the channel, the message and two flags into the arguments, and
 * onViewCreated reads them back, shows the progress bar, sends Init to the view model and sets the
 * title and button text. The view model's replies come back through renderState. A Loaded state
 * that carries reasons fills the list and expands the sheet. A Loaded state that carries a true
 * status confirms the report and closes the sheet. onSubmitClicked turns the adapter's selected
 * reasons into a ReportMessage or ReportUser event.
 */
package com.community.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import adapters.ReasonAdapter
import databinding.ReportBlockBinding
import design.R as DesignR
import model.Channel
import model.MessageModel
import model.ReportRequest
import res.R
import ui.BaseBottomSheetFragment
import ui.ChannelDetailsEvent
import ui.ChannelDetailsViewModel
import ui.ChannelDetailsViewState
import ui.ReportState
import util.UserSession
import util.displayName
import util.showToast

class ReportBlockBottomSheetFragment :
    BaseBottomSheetFragment<ChannelDetailsViewState, ChannelDetailsEvent, ChannelDetailsViewModel>() {

    companion object {

        fun newInstance(
            channel: Channel?,
            reportMessage: MessageModel?,
            isReportMessage: Boolean?,
            isReportUser: Boolean?
        ): ReportBlockBottomSheetFragment {
            return ReportBlockBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("CHANNEL", channel)
                    putParcelable("MESSAGE", reportMessage)
                    // Null flags are stored as false, so onViewCreated always reads a definite
                    // value for both keys.
                    putBoolean("IS_REPORT_MESSAGE", isReportMessage ?: false)
                    putBoolean("IS_REPORT_USER", isReportUser ?: false)
                }
            }
        }

    }
    override val viewModel: ChannelDetailsViewModel by viewModels()

    lateinit var binding: ReportBlockBinding
    private var adapter: ReasonAdapter? = null

    private var channel: Channel? = null
    private var message: MessageModel? = null
    /**
     * When both flags are true, reportMessage wins: every branch on them tests it first with an
     * if/else-if.
     */
    private var reportMessage: Boolean = false
    private var reportUser: Boolean = false

    override fun renderState(viewState: ChannelDetailsViewState) {
        viewState.reportState?.let {

            when (it) {
                is ReportState.Loaded -> {
                    val reason = it.data
                    binding.progressBar.visibility = View.GONE

                    // The status branch runs only when reasons is null, because the adapter block
                    // above always yields Unit and the elvis never fires after it.
                    reason?.reasons?.let { listReason ->
                        adapter = ReasonAdapter(this, listReason)
                        binding.reasonsRecyclerView.adapter = adapter
                        // Expand the BottomSheet by default
                        val dialog = dialog as BottomSheetDialog
                        val bottomSheet =
                            dialog.findViewById<View>(DesignR.id.bottom_sheet) as FrameLayout
                        val behavior = BottomSheetBehavior.from(bottomSheet)
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED

                    } ?: reason?.status?.let { status ->
                        if (status) {
                            // If neither flag is set, the method returns here, so no toast is
                            // shown and the sheet stays open.
                            if (reportMessage)
                                showToast(
                                    requireActivity(),
                                    "Message reported successfully"
                                )
                            else if (reportUser)
                                showToast(
                                    requireActivity(),
                                    "User reported successfully"
                                )
                            else
                                return
                            dismiss()
                        }
                    }
                }
                is ReportState.Error -> {
                    binding.progressBar.visibility = View.GONE
                    // An error with a null or empty message only hides the progress bar and leaves
                    // the sheet open. Any other error shows a toast and dismisses the sheet.
                    if (it.error?.error?.message.isNullOrEmpty()) return
                    showToast(requireActivity(), it.error?.error?.message!!)
                    dismiss()
                }
                else -> {}
            }
        }
    }

    /**
     * Toggles the enabled state and switches the tint between the enabled and disabled colour
     * resources, so both always change together.
     */
    fun updateSubmitButton(enabled: Boolean) {
        binding.submitButton.isEnabled = enabled
        binding.submitButton.backgroundTintList =
            ContextCompat.getColorStateList(
                requireActivity(),
                if (enabled) R.color.submit_enabled else R.color.submit_disabled
            )
    }

    override
    fun getTheme(): Int = R.style.BottomSheetDialogTheme

    override
    fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The peek height is set in the show listener, so the header's height is read after the
        // dialog is shown rather than when it is created.
        dialog.setOnShowListener { di: DialogInterface ->
            applyPeekHeight(di)
        }
        return dialog
    }

    override
    fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding is assigned before the superclass call, and the view returned by super is
        // ignored in favour of binding.root.
        binding = DataBindingUtil.inflate(inflater, R.layout.report_block, container, false)
        super.onCreateView(inflater, container, savedInstanceState)
        return binding.root
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The progress bar stays visible until renderState hides it on a Loaded or Error state.
        binding.progressBar.visibility = View.VISIBLE
        channel = arguments?.getParcelable("CHANNEL")
        message = arguments?.getParcelable("MESSAGE")
        reportMessage = arguments?.getBoolean("IS_REPORT_MESSAGE") ?: false
        reportUser = arguments?.getBoolean("IS_REPORT_USER") ?: false

        viewModel.onEvent(ChannelDetailsEvent.Init)
        if (reportMessage) {
            binding.submitButton.text = "Report message"
            binding.titleText.text = "Report this message"
        } else if (reportUser) {
            // Only the first word of the sender's display name is used, so "Jo Doe" gives "Report
            // Jo". A missing sender or name gives "Report member".
            val name = message?.sender?.displayName()?.split(" ")?.get(0) ?: "member"
            binding.titleText.text = "Report ${name}"
            binding.submitButton.text = "Report ${name}"
        }
        binding.submitButton.setOnClickListener { onSubmitClicked(it) }
    }

    /**
     * Uses the header height as the bottom sheet's peek height.
     */
    private fun applyPeekHeight(di: DialogInterface) {
        val dialog = di as BottomSheetDialog
        val bottomSheet: FrameLayout? =
            dialog.findViewById<View>(DesignR.id.bottom_sheet) as FrameLayout
        // findViewById returns null when the layout has no bottom_sheet view, and the !! would
        // then throw.
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        behavior.peekHeight = binding.headerLayout.height
    }

    private fun onSubmitClicked(view: View) {
        val selectedReportId = adapter?.getSelectedReasons()
        // The adapter is null until reasons have loaded. That case, or an empty selection, only
        // shows a toast, and no request is sent.
        if (selectedReportId.isNullOrEmpty()) {
            showToast(requireActivity(), "Please select reasons")
            return
        }

        // The progress bar is shown again until the view model's reply reaches renderState.
        binding.progressBar.visibility = View.VISIBLE
        if (reportMessage) {
            // The selection is read from the adapter a second time rather than reusing
            // selectedReportId.
            val reportRequest = ReportRequest(adapter?.getSelectedReasons())
            viewModel.onEvent(
                ChannelDetailsEvent.ReportMessage(
                    userId = UserSession.getUserId(),
                    channelId = channel?.id,
                    messageId = message?.messageId,
                    reportRequest
                )
            )
        } else if (reportUser) {
            // A user report is the only kind that also carries the sender's name in the request.
            val reportRequest = ReportRequest(adapter?.getSelectedReasons()).apply {
                userName = message?.sender?.name
            }
            viewModel.onEvent(
                ChannelDetailsEvent.ReportUser(
                    userId = UserSession.getUserId(),
                    channelId = channel?.id,
                    reportRequest
                )
            )
        }
    }
}
