package com.galridex.reader.home.fragments

import com.galridex.learn.reader.R

/** The store tab (when the org's new store is on). */
class StoreFragment : BaseHomeFragment(R.layout.fragment_store) {

    companion object {
        @JvmStatic
        fun newInstance() = StoreFragment()
    }
}
