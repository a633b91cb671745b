package com.galridex.reader.home.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galridex.learn.reader.R

/** The membership offer, opened from a notification or a pending purchase (the source). */
class MembershipSheets : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.membership_title)
            .setMessage(R.string.membership_message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        const val ARG_SOURCE = "source"

        @JvmStatic
        fun getInstance(source: String) = MembershipSheets().apply {
            arguments = Bundle().apply { putString(ARG_SOURCE, source) }
        }

        /** The offer for a locked item of the source (e.g. a blog post, BlogListFragment). */
        @JvmStatic
        fun newInstance(source: String, item: Any?): DialogFragment = getInstance(source)
    }
}
