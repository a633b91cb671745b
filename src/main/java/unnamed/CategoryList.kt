/*
 * Draws the library search's grouped results as one scrolling list: for each group a header row,
 * then one LibraryItemRow for each match, with the row built according to the group's subclass.
 * The callers own all the data and navigation; this function only passes taps and the header's
 * View all through the four callbacks.
 */
package unnamed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galridex.learn.reader.R

/**
 * The library search's "All" list: each group under its name, with "View all" while some of its
 * matches are hidden. Courses and packages go to onCourseItemClick, chapters to onChapterItemClick.
 */
@Composable
fun CategoryList(
    categories: List<LibraryCategory>,
    onViewAllClick: (LibraryCategory) -> Unit,
    onCourseItemClick: (CourseItem) -> Unit,
    onChapterItemClick: (ChapterData) -> Unit
) {
    // With no groups the screen shows only the no-results line, while a group whose list is empty
    // still gets its header.
    if (categories.isEmpty()) {
        NoLibraryResults()
        return
    }
    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        categories.forEach { category ->
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the name all the width that is left over, which pushes the
                    // optional button to the end of the row.
                    Text(text = category.name, style = MaterialTheme.typography.h6, modifier = Modifier.weight(1f))
                    if (category.hasMore) {
                        TextButton(onClick = { onViewAllClick(category) }) {
                            Text(stringResource(R.string.library_search_view_all))
                        }
                    }
                }
            }
            // Only the row subtitle differs: none for courses, the package label for packages, and
            // for chapters the first course that holds the chapter, or nothing when the chapter
            // has no course.
            when (category) {
                is LibraryCategory.Courses -> items(category.courses) { course ->
                    LibraryItemRow(course.title, null) { onCourseItemClick(course) }
                }
                is LibraryCategory.Packages -> items(category.packages) { pack ->
                    LibraryItemRow(pack.title, stringResource(R.string.library_search_package)) { onCourseItemClick(pack) }
                }
                is LibraryCategory.Chapters -> items(category.chapters) { chapter ->
                    LibraryItemRow(chapter.title, chapterSubtitle(chapter)) { onChapterItemClick(chapter) }
                }
            }
        }
    }
}
