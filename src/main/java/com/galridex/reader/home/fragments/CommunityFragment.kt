package com.galridex.reader.home.fragments

import android.os.Bundle
import android.view.View
import com.galridex.learn.reader.R
import com.galridex.reader.fragments.DiscussionFeedFragment

/**
 * The community tab, when the community does not open as its own screen: the discussions
 * (DiscussionFeedFragment, whose All / Mine / Trending tabs are this layout's `tabs`).
 */
class CommunityFragment : BaseHomeFragment(R.layout.fragment_community) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (childFragmentManager.findFragmentById(R.id.tab_container) == null) {
            childFragmentManager.beginTransaction().add(R.id.tab_container, DiscussionFeedFragment()).commit()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = CommunityFragment()
    }
}
