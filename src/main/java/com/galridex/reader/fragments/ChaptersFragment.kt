/*
 * Shows the chapters held by the activity-scoped LibrarySearchViewModel in a Compose screen and
 * opens a course's table of contents when a chapter is tapped. The ViewModel is fetched in
 * onCreate, so it is ready when onCreateView builds the ComposeView. Inside setContent,
 * getChapters() is collected as Compose state, and each new value recomposes ChapterList. Taps
 * call openChapter, which starts CourseTocActivity for the chapter's first course.
 */
package com.galridex.reader.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galridex.reader.activity.CourseTocActivity
import viewmodels.LibrarySearchViewModel
import kg.ChapterList
import unnamed.ChapterData

class ChaptersFragment : Fragment() {

    private lateinit var librarySearchViewModel: LibrarySearchViewModel

    /**
     * Unchecked cast: the state's value must be a List, or this throws ClassCastException.
     */
    private fun unwrapChapters(state: State<*>): List<*> {
        return state.value as List<*>
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        librarySearchViewModel =
            ViewModelProvider(requireActivity()).get(LibrarySearchViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                ChapterList(
                    unwrapChapters(librarySearchViewModel.getChapters().collectAsState()),
                    { chapterData: ChapterData -> openChapter(chapterData) }
                )
            }
        }
    }

    private fun openChapter(chapterData: ChapterData) {
        // A chapter with null or no courses shows a toast and launches nothing.
        if (chapterData.courses.isNullOrEmpty()) {
            Toast.makeText(requireContext(), "No item found", Toast.LENGTH_SHORT).show()
        } else {
            // Only the first course is opened, as a normal course that is not downloaded, not
            // downloadable and not a sample.
            val intent = Intent(requireContext(), CourseTocActivity::class.java)
            intent.putExtra("IS_DOWNLOADED", false)
            intent.putExtra("IS_ITEM_DOWNLOADABLE", false)
            intent.putExtra("TITLE", chapterData.courses[0].courseName)
            intent.putExtra("COURSE_ID", chapterData.courses[0].courseId)
            intent.putExtra("IS_SAMPLE", false)
            intent.putExtra("OPEN_ITEM", chapterData.openItem)
            intent.putExtra("COURSE_TYPE", "normal")
            startActivity(intent)
        }
    }
}
