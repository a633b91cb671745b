package com.galridex.reader.home.fragments

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.learn.reader.R
import com.galridex.reader.adapters.LibraryPagerAdapter
import com.galridex.reader.fragments.MyCoursesFragment
import com.galridex.reader.utility.Utility
import com.google.android.material.tabs.TabLayout

/**
 * The library tab: the user's courses (MyCoursesFragment) and, through LibraryPagerAdapter, their
 * e-books, assessments and videos, one section at a time. It opens on the organisation's default
 * section (Utility.getDefaultLibraryTab, from the org's "defaultLibrary"), or on the section and
 * page that home's GO_TO_TAB and GO_TO_SUB_TAB name ("Go to library" after a free item).
 */
class LibraryFragment : BaseHomeFragment(R.layout.fragment_library) {

    private var currentSection: String? = null
    private var subTab: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().title = ApplicationLevel.getInstance().getLabel(R.string.library, "library")
        val sections = view.findViewById<TabLayout>(R.id.library_sections)
        view.findViewById<TabLayout>(R.id.library_pager_tabs).setupWithViewPager(view.findViewById(R.id.library_pager))
        val goTo = requireActivity().intent.getStringExtra("GO_TO_TAB")?.takeIf { it in SECTIONS && savedInstanceState == null }
        subTab = goTo?.let { requireActivity().intent.getStringExtra("GO_TO_SUB_TAB") }
        val selected = savedInstanceState?.getString(KEY_SECTION) ?: goTo ?: Utility.getDefaultLibraryTab(requireContext())
        for (section in SECTIONS) {
            sections.addTab(sections.newTab().setText(section), section == selected)
        }
        sections.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showSection(tab.text.toString())
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        showSection(selected)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_SECTION, currentSection)
    }

    private fun showSection(section: String) {
        currentSection = section
        val view = requireView()
        val courses = section == MY_COURSES
        view.findViewById<View>(R.id.tab_container).visibility = if (courses) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.library_pager_layout).visibility = if (courses) View.GONE else View.VISIBLE
        val pager = view.findViewById<ViewPager>(R.id.library_pager)
        if (courses) {
            pager.adapter = null
            if (childFragmentManager.findFragmentById(R.id.tab_container) == null) {
                childFragmentManager.beginTransaction().replace(R.id.tab_container, MyCoursesFragment()).commit()
            }
        } else {
            val adapter = LibraryPagerAdapter(childFragmentManager, section, "")
            pager.adapter = adapter
            pager.currentItem = (0 until adapter.count).firstOrNull { adapter.getPageTitle(it) == subTab } ?: LibraryPagerAdapter.defaultTab
            subTab = null
        }
    }

    companion object {
        /** A book download is running (MyBookListAdapter); the book tabs refresh their rows on resume. */
        @JvmField
        var mDownloading = false

        /** The "Recent"/"All eBooks" tabs reload on resume (a book was downloaded or removed). */
        @JvmField
        var sRefreshAllBooksFragment = false

        /** The "Downloaded" tab reloads on resume. */
        @JvmField
        var sRefreshDownloadFragment = false

        private const val KEY_SECTION = "librarySection"
        private const val MY_COURSES = "My Courses"

        /** The section names, as LibraryPagerAdapter and Utility.getDefaultLibraryTab name them. */
        val SECTIONS = listOf(MY_COURSES, "My eBooks", "My Assessments", "My Videos")

        @JvmStatic
        fun newInstance() = LibraryFragment()
    }
}
