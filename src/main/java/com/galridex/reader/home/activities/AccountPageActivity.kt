package com.galridex.reader.home.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.galridex.learn.reader.R
import com.galridex.reader.fragments.HelpFragment
import com.galridex.reader.fragments.NewsFragment
import com.galridex.reader.home.fragments.NotificationsFragment

/**
 * A page opened from the account tab's links: Help & Support, News or Notifications (extra PAGE).
 * Its tab strip (id tabs) is the one HelpFragment and NewsFragment fill with their pages.
 */
class AccountPageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tabbed_page)
        val page = intent.getStringExtra(PAGE)
        if (page == NOTIFICATIONS) {
            findViewById<View>(R.id.tabs).visibility = View.GONE
        }
        if (savedInstanceState == null) {
            val fragment: Fragment = when (page) {
                NEWS -> NewsFragment()
                NOTIFICATIONS -> NotificationsFragment()
                else -> HelpFragment()
            }
            supportFragmentManager.beginTransaction().add(R.id.page_container, fragment).commit()
        }
    }

    companion object {
        const val PAGE = "PAGE"
        const val HELP = "help"
        const val NEWS = "news"
        const val NOTIFICATIONS = "notifications"

        @JvmStatic
        fun intent(context: Context, page: String): Intent =
            Intent(context, AccountPageActivity::class.java).putExtra(PAGE, page)
    }
}
