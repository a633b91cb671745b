/*
 * Shows the library's packages in a Compose list and opens a course screen for the one tapped. The
 * list comes from the activity-scoped LibrarySearchViewModel. Its flow is collected as Compose
 * state, so each new emission recomposes PackageListComposable with the current list.
 */
package com.galridex.reader.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galridex.reader.activity.MyPackageCoursesActivity
import packagelist.PackageListComposable
import unnamed.CourseItem
import viewmodels.LibrarySearchViewModel

class PackagesFragment : Fragment() {
    private lateinit var librarySearchViewModel: LibrarySearchViewModel

    private fun openPackageCourses(packageData: CourseItem) {
        val intent = Intent(requireContext(), MyPackageCoursesActivity::class.java)
        // The target activity must read these exact extra keys; the id and title pass unchanged
        // from the tapped CourseItem.
        intent.putExtra("PACKAGE_ID", packageData.id)
        intent.putExtra("PACKAGE_TITLE", packageData.title)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity scope lets this fragment share the same search view model instance with other
        // screens of the same activity.
        librarySearchViewModel = ViewModelProvider(requireActivity()).get(LibrarySearchViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                val packages = librarySearchViewModel
                        .packagesFlow()
                        .collectAsState()
                        .value

                PackageListComposable(
                        packages = packages,
                        onPackageSelected = { packageItem -> openPackageCourses(packageItem) }
                )
            }
        }
    }
}
