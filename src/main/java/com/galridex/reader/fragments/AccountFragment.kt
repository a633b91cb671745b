package com.galridex.reader.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.galridex.learn.reader.R
import com.galridex.reader.home.activities.AccountPageActivity
import com.galridex.reader.home.activities.HomeActivity

/**
 * The account tab: the user's profile (ProfileFragment, in content_frame, where edit profile
 * replaces it) and links to edit profile, notifications, news and help.
 */
class AccountFragment : Fragment(R.layout.fragment_account) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (childFragmentManager.findFragmentById(R.id.content_frame) == null) {
            showProfile()
        }
        view.findViewById<View>(R.id.link_edit_profile).setOnClickListener {
            childFragmentManager.beginTransaction().replace(R.id.content_frame, EditProfileFragment()).commit()
        }
        view.findViewById<View>(R.id.link_notifications).setOnClickListener { open(AccountPageActivity.NOTIFICATIONS) }
        view.findViewById<View>(R.id.link_news).setOnClickListener { open(AccountPageActivity.NEWS) }
        view.findViewById<View>(R.id.link_help).setOnClickListener { open(AccountPageActivity.HELP) }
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

    private fun open(page: String) {
        startActivity(AccountPageActivity.intent(requireContext(), page))
    }

    companion object {
        @JvmStatic
        fun newInstance() = AccountFragment()
    }
}
