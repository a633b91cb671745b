/*
 * Shows the course search results held by a view model shared with the host activity in a Compose
 * screen, and opens the course's table of contents when a result is tapped. The view model is
 * fetched in onCreate, before onCreateView builds the Compose content that reads it. The screen
 * reports the tapped CourseItem back through a lambda, and openCourseToc turns it into an Intent.
 */
package com.galridex.reader.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galridex.reader.activity.CourseTocActivity
import viewmodels.LibrarySearchViewModel
import screens.CourseSearchScreen
import unnamed.CourseItem

class CourseSearchFragment : Fragment() {

    private lateinit var librarySearchViewModel: LibrarySearchViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to requireActivity() means every fragment of the same activity that asks for
        // this class gets the same instance, so results set elsewhere show up here.
        librarySearchViewModel = ViewModelProvider(requireActivity())[LibrarySearchViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {

                // The delegated state recomposes the screen each time searchResults emits a new
                // list.
                val filteredCourses by librarySearchViewModel.searchResults.collectAsState()

                CourseSearchScreen(
                    filteredCourses
                ) { packageData ->
                    openCourseToc(packageData)
                }
            }
        }
    }

    private fun openCourseToc(course: CourseItem) {
        // Apart from title and id, every extra is fixed: not downloaded, not downloadable, not a
        // sample, and course type "normal".
        val intent = Intent(requireContext(), CourseTocActivity::class.java)
        intent.putExtra("IS_DOWNLOADED",false)
        intent.putExtra("IS_ITEM_DOWNLOADABLE",false)
        intent.putExtra("TITLE",course.title)
        intent.putExtra("COURSE_ID", course.id)
        intent.putExtra("IS_SAMPLE", false)
        intent.putExtra("COURSE_TYPE","normal")
        startActivity(intent)
    }
}
