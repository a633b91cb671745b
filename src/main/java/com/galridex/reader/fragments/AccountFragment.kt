package com.galridex.reader.fragments

import android.os.Bundle
import android.view.View
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.learn.reader.R
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.home.fragments.BaseHomeFragment

/**
 * The account tab: the user's profile (ProfileFragment, in content_frame, where edit profile
 * replaces it), with the profile's own links.
 */
class AccountFragment : BaseHomeFragment(R.layout.fragment_account) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().title = ApplicationLevel.getInstance().getLabel(R.string.account, "account")
        if (childFragmentManager.findFragmentById(R.id.content_frame) == null) {
            showProfile()
        }
    }

    override fun onResume() {
        super.onResume()
        // A picture uploaded by edit profile shows once the profile is shown again.
        if (HomeActivity.profilePicChanged && childFragmentManager.findFragmentById(R.id.content_frame) is ProfileFragment) {
            HomeActivity.profilePicChanged = false
            showProfile()
        }
    }

    private fun showProfile() {
        childFragmentManager.beginTransaction().replace(R.id.content_frame, ProfileFragment()).commit()
    }

    companion object {
        @JvmStatic
        fun newInstance() = AccountFragment()
    }
}
