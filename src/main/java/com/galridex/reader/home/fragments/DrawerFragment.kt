/*
 * Wires the drawer's About us, Blogs and Contact us rows to the matching HomeActivity methods,
 * closing the drawer before each page opens.
 */
package com.galridex.reader.home.fragments

import android.os.Bundle
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.galridex.learn.reader.R
import com.galridex.reader.home.activities.HomeActivity

/** The home screen's side drawer: links to the org's pages. */
class DrawerFragment : Fragment(R.layout.fragment_drawer) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        link(view, R.id.drawer_about_us) { it.openAboutUs() }
        link(view, R.id.drawer_blogs) { it.openBlog() }
        link(view, R.id.drawer_contact_us) { it.openContactUs() }
    }

    private fun link(view: View, id: Int, open: (HomeActivity) -> Unit) {
        view.findViewById<View>(id).setOnClickListener {
            // When the host is not a HomeActivity, the tap does nothing. A missing drawer_layout
            // only skips closing the drawer, and the page still opens.
            val home = activity as? HomeActivity ?: return@setOnClickListener
            home.findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START)
            open(home)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = DrawerFragment()
    }
}
