package com.galridex.reader.home.fragments

import com.galridex.learn.reader.R

/** The store tab (the older store). */
class StoreFragmentOld : BaseHomeFragment(R.layout.fragment_store_old) {

    /** Lays the store out again (after it is shown again or the screen turns). */
    fun refreshLayout() {
        view?.requestLayout()
    }

    companion object {
        @JvmStatic
        fun newInstance() = StoreFragmentOld()
    }
}
