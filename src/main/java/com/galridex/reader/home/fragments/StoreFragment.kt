package com.galridex.reader.home.fragments

import android.os.Bundle
import android.view.View
import com.galridex.learn.reader.R
import com.galridex.reader.fragments.StoreFragmentV2

/** The store tab (when the org's new store is on): it shows the store home, StoreFragmentV2, with its tabs. */
class StoreFragment : BaseHomeFragment(R.layout.fragment_store) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.tab_container, StoreFragmentV2()).commit()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = StoreFragment()
    }
}
