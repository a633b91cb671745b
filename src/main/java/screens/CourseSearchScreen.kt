package screens

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import unnamed.CourseItem
import unnamed.LibraryItemRow
import unnamed.NoLibraryResults

/** The courses the library search found; a tap hands the course to onCourseClick. */
@Composable
fun CourseSearchScreen(courses: List<CourseItem>, onCourseClick: (CourseItem) -> Unit) {
    if (courses.isEmpty()) {
        NoLibraryResults()
        return
    }
    LazyColumn {
        items(courses) { course ->
            LibraryItemRow(course.title, null) { onCourseClick(course) }
        }
    }
}
