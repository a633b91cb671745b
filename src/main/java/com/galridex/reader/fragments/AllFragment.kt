/*
 * Shows the library's categories with Compose and opens an activity for the item the user taps.
 * The view model is taken from the hosting activity's ViewModelProvider in onCreate, so the
 * activity and other fragments using that provider share the same instance. It must be set there
 * before onCreateView reads it. The categories flow is collected as Compose state, so the screen
 * recomposes on each new list. Taps on "view all" go to the view model, course taps open the
 * course or package screen, and chapter taps open the chapter's first course.
 */
package com.galridex.reader.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galridex.reader.activity.CourseTocActivity
import com.galridex.reader.activity.MyPackageCoursesActivity
import viewmodels.LibrarySearchViewModel
import unnamed.CategoryList
import unnamed.ChapterData
import unnamed.CourseItem
import unnamed.LibraryCategory

class AllFragment : Fragment() {

    private lateinit var librarySearchViewModel: LibrarySearchViewModel

    @Composable
    fun SampleScreen(
        categories: List<LibraryCategory>
    ) {
        CategoryList(
            categories = categories,
            onViewAllClick = { category ->
                val categoryName = when (category) {
                    is LibraryCategory.Courses -> category.name
                    is LibraryCategory.Packages -> category.name
                    is LibraryCategory.Chapters -> category.name
                    else -> ""
                }
                println("View All clicked for $categoryName")
                librarySearchViewModel.viewAll(categoryName)
            },
            onCourseItemClick = { courseItem ->
                openCourseItem(
                    courseItem = courseItem
                )
            },
            onChapterItemClick = { chapterItem ->
                openChapterItem(
                    chapterData = chapterItem
                )
            }
        )
    }

    /**
     * Only the first entry of chapterData.courses supplies the title and id, and the chapter's
     * openItem is forwarded with them. When the list is null or empty, the method shows a toast
     * and starts nothing.
     */
    private fun openChapterItem(
        chapterData: ChapterData
    ) {
        val list = chapterData.courses
        if (!list.isNullOrEmpty()) {
            val intent  = Intent(requireContext(), CourseTocActivity::class.java)
            intent.putExtra("IS_DOWNLOADED", false)
            intent.putExtra("IS_ITEM_DOWNLOADABLE",false)
            intent.putExtra("TITLE" , list[0].courseName)
            intent.putExtra("COURSE_ID",list[0].courseId)
            intent.putExtra("IS_SAMPLE",false)
            intent.putExtra("OPEN_ITEM", chapterData.openItem)
            intent.putExtra("COURSE_TYPE", "normal")
            startActivity(intent)
        } else {
            Toast.makeText(requireContext(), "No item found", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openCourseItem(
        courseItem: CourseItem
    ) {
        // Package items open the package screen with only their id and title. Every other item
        // opens the course table of contents.
        if (courseItem.isPackage) {
            openPackageItem(
                courseItem = courseItem
            )
        } else {
            // These extras match the ones used for chapters (not downloaded, not downloadable, not
            // a sample, type "normal"), except that no OPEN_ITEM is sent.
            val intent  = Intent(requireContext(), CourseTocActivity::class.java)
            intent.putExtra("IS_DOWNLOADED", false)
            intent.putExtra("IS_ITEM_DOWNLOADABLE",false)
            intent.putExtra("TITLE" , courseItem.title)
            intent.putExtra("COURSE_ID",courseItem.id)
            intent.putExtra("IS_SAMPLE",false)
            intent.putExtra("COURSE_TYPE", "normal")
            startActivity(intent)
        }
    }

    private fun openPackageItem(
        courseItem: CourseItem
    ) {
        val intent = Intent(requireContext(), MyPackageCoursesActivity::class.java)
        intent.putExtra("PACKAGE_ID", courseItem.id)
        intent.putExtra("PACKAGE_TITLE", courseItem.title)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity scope lets this view model outlive the fragment's own view and be shared
        // with the host.
        val viewModelProvider = ViewModelProvider(requireActivity())
        librarySearchViewModel = viewModelProvider.get(LibrarySearchViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                // collectAsState without an initial value only applies to a StateFlow, which
                // supplies the current list at once.
                val categories by librarySearchViewModel.categoriesFlow().collectAsState()
                SampleScreen(categories = categories)
            }
        }
    }

}
