package com.galridex.reader.home.fragments

import androidx.fragment.app.Fragment

/**
 * A home tab: its layout holds a title (tab_title) and the container (tab_container; the account
 * tab's content_frame) where the tab's screens are shown. The action bar shows the title that the tab's screens set; a tab shown
 * again shows the title it had when it was hidden.
 */
abstract class BaseHomeFragment(layoutId: Int) : Fragment(layoutId) {

    private var title: CharSequence? = null

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            title = activity?.title
        } else {
            title?.let { activity?.title = it }
        }
    }
}
