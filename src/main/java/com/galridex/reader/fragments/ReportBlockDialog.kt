/*
 * Shows a full-screen dialog with no title in one of two modes, chosen from its arguments bundle.
 * One mode confirms that a post, comment or member was reported; the other asks the user to block
 * or unblock someone. onViewCreated reads the flags and the name once into fields, fills the icon,
 * texts and buttons, and wires both buttons; the click handlers then branch on those same fields.
 * A block or unblock starts a BlockUserTask, shows a toast and notifies the listener passed to
 * newInstance. Unless the host is a HomeActivity or CommentDetailActivity, the primary button also
 * finishes the host activity.
 */
package com.galridex.reader.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.CommentDetailActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.utility.BlockUserTask
import databinding.ReportBlockDialogBinding
import res.ColorRes
import res.DrawableRes
import res.LayoutIds
import res.StringRes

class ReportBlockDialog : DialogFragment() {

    companion object {
        /**
         * Only the listener is handed over here; every flag and the user id must come from
         * arguments the caller sets, or the dialog opens with all modes off.
         */
        fun newInstance(listener: OnUserBlockUnblockListener): ReportBlockDialog {
            val fragment = ReportBlockDialog()
            fragment.setListener(listener)
            return fragment
        }
    }

    private lateinit var binding: ReportBlockDialogBinding
    /**
     * Set from arguments in onViewCreated; if both block flags are true, the block branch wins in
     * both the layout and the click handling.
     */
    private var isBlockUser: Boolean = false
    private var isUnblockUser: Boolean = false
    private var isUserReported = false
    private var isCommentReported = false
    private var isPostReported = false
    private var userName: String? = null
    private var userId: String? = null
    private var listener: OnUserBlockUnblockListener? = null
    private var applicationLevel = ApplicationLevel.getInstance()

    interface OnUserBlockUnblockListener {
        fun onUserBlockUnblocked(
            userId: String,
            blockAction: Boolean
        )
    }

    fun setListener(listener: OnUserBlockUnblockListener) {
        this.listener = listener
    }

    /**
     * Handles the primary button in every mode; in report-confirmation mode neither block flag is
     * set, so it only dismisses and may finish the host.
     */
    private fun onBlockClicked(view: View) {
        if (isBlockUser) {
            BlockUserTask(requireActivity()).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                userId,
                "block"
            )

            // The toast and the listener run as soon as the task is queued, without waiting for
            // its result.
            Toast.makeText(requireActivity(), applicationLevel.getLabel(StringRes.blocked_success, "blocked_success"), Toast
                .LENGTH_LONG).show()
            // The listener is only notified when userId is non-null.
            userId?.let { listener?.onUserBlockUnblocked(it, true) }
        } else if (isUnblockUser) {
            BlockUserTask(requireActivity()).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                userId,
                "unblock"
            )
            Toast.makeText(requireActivity(), applicationLevel.getLabel(StringRes.unblocked_success, "unblocked_success"), Toast
                .LENGTH_LONG).show()
            userId?.let { listener?.onUserBlockUnblocked(it, false) }
        }
        dismiss()
        // The host is finished too unless it is a HomeActivity or CommentDetailActivity.
        if (requireActivity() !is HomeActivity && requireActivity() !is CommentDetailActivity) requireActivity().finish()
    }

    /**
     * In block mode cancel only closes the dialog; in unblock mode it also finishes the host under
     * the same rule as the primary button. The cancel button is hidden in report-confirmation
     * mode, so that case does not arrive here.
     */
    private fun onCancelClicked(view: View) {
        if (isBlockUser) {
            dismiss()
        } else {
            dismiss()
            if (requireActivity() !is HomeActivity && requireActivity() !is CommentDetailActivity) requireActivity().finish()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            LayoutIds.dialog_report_block,
            container,
            false
        )
        // onCreateDialog has already run, so dialog is set here; tapping outside no longer
        // dismisses it.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setCanceledOnTouchOutside(false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        dialog?.let {
            // A full-screen window with a transparent background leaves only what the inflated
            // layout draws visible, without the default dialog background.
            it.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments bundle, every flag reads false and both strings stay null, so neither
        // branch below changes the layout and only the button listeners are added.
        isCommentReported = arguments?.getBoolean("IS_COMMENT_REPORTED_SUCCESS") ?: false
        isPostReported = arguments?.getBoolean("IS_POST_REPORTED_SUCCESS") ?: false
        isUserReported = arguments?.getBoolean("IS_USER_REPORTED_SUCCESS") ?: false
        isBlockUser = arguments?.getBoolean("IS_BLOCK_USER") ?: false
        isUnblockUser = arguments?.getBoolean("IS_UNBLOCK_USER") ?: false
        userName = arguments?.getString("NAME")
        userId = arguments?.getString("userID")
        if (isUserReported || isPostReported || isCommentReported) {
            binding.icon.setImageResource(DrawableRes.ic_block_success)
            binding.icon.setColorFilter(ContextCompat.getColor(requireActivity(), ColorRes.colorCheckGreen), PorterDuff.Mode.SRC_IN)
            binding.cancelButton.visibility = View.GONE
            binding.primaryButton.text = applicationLevel.getLabel(StringRes.got_it, "got_it")
            binding.messageText.text = applicationLevel.getLabel(StringRes.report_success_msg, "report_success_msg")

            // When several report flags are true, the title follows this order: post, then
            // comment, then member. For example, post and member both true gives the post title.
            when {
                isPostReported -> {
                    binding.titleText.text = applicationLevel.getLabel(StringRes.post_reported_success, "post_reported_success")
                }

                isCommentReported -> {
                    binding.titleText.text = applicationLevel.getLabel(StringRes.comment_reported_successfully, "comment_reported_successfully")
                }

                isUserReported -> {
                    binding.titleText.text = applicationLevel.getLabel(StringRes.member_reported_success, "member_reported_success")
                }
            }

        } else {

            // first word of the user's name, shown in the message and the button
            val firstWord = if (isBlockUser or isUnblockUser) {
                (userName?.split(" ".toRegex())?.toTypedArray()?.get(0) ?: "")
            } else ""

            // Splitting on a single space turns "Ana Lee" into "Ana", a null name into "", and a
            // name that starts with a space into ""; the title uses the full name, while the
            // message and button use this first word.
            if (isBlockUser) {
                binding.icon.setImageResource(DrawableRes.ic_block_new)
                binding.messageText.text =
                    applicationLevel.getFormattedLabel(
                        StringRes.block_user_message,
                        "block_user_message",
                        firstWord
                    )
                binding.titleText.text =
                    applicationLevel.getFormattedLabel(StringRes.block_user_, "block_user_", userName)
                binding.primaryButton.text =
                    applicationLevel.getFormattedLabel(
                        StringRes.block_user_,
                        "block_user_",
                        firstWord
                    )
            } else if (isUnblockUser) {
                binding.icon.setImageResource(DrawableRes.ic_unblock_new)
                // This plain label is replaced by the formatted one set below, so the button ends
                // up showing the first word of the name.
                binding.primaryButton.text = applicationLevel.getLabel(StringRes.yes_unblock_them, "yes_unblock_them")

                binding.messageText.text = applicationLevel.getLabel(StringRes.unblock_user_message, "unblock_user_message")
                binding.titleText.text =
                    applicationLevel.getFormattedLabel(StringRes.un_block_user_, "un_block_user_", userName)
                binding.primaryButton.text =
                    applicationLevel.getFormattedLabel(
                        StringRes.un_block_user_,
                        "un_block_user_",
                        firstWord
                    )
            }
        }

        // Listeners are attached only after the flags are read, since both handlers branch on
        // them.
        binding.primaryButton.setOnClickListener { onBlockClicked(it) }
        binding.cancelButton.setOnClickListener { onCancelClicked(it) }
    }
}
