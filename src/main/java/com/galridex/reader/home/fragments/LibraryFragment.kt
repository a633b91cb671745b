package com.galridex.reader.home.fragments

import com.galridex.learn.reader.R

/** The library tab: the user's courses and books. */
class LibraryFragment : BaseHomeFragment(R.layout.fragment_library) {

    companion object {
        @JvmStatic
        fun newInstance() = LibraryFragment()
    }
}
