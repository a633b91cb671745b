package com.galridex.reader.fragments

import androidx.fragment.app.Fragment
import com.galridex.learn.reader.R

/** The account tab: the user's profile and its links (container tab_container). */
class AccountFragment : Fragment(R.layout.fragment_account) {

    companion object {
        @JvmStatic
        fun newInstance() = AccountFragment()
    }
}
