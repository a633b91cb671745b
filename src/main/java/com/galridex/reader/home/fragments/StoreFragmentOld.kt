package com.galridex.reader.home.fragments

import android.os.Bundle
import android.view.View
import com.galridex.learn.reader.R
import com.galridex.reader.fragments.StoreFragmentV2

/** The store tab (the older store): it shows the store home, StoreFragmentV2, with its tabs. */
class StoreFragmentOld : BaseHomeFragment(R.layout.fragment_store_old) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.tab_container, StoreFragmentV2()).commit()
        }
    }

    /** Lays the store out again (after it is shown again or the screen turns). */
    fun refreshLayout() {
        view?.requestLayout()
    }

    companion object {
        @JvmStatic
        fun newInstance() = StoreFragmentOld()
    }
}
