package com.galridex.reader.home.fragments

import com.galridex.learn.reader.R

/** The community tab, when the community does not open as its own screen. */
class CommunityFragment : BaseHomeFragment(R.layout.fragment_community) {

    companion object {
        @JvmStatic
        fun newInstance() = CommunityFragment()
    }
}
