package kg

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import unnamed.ChapterData
import unnamed.LibraryItemRow
import unnamed.NoLibraryResults
import unnamed.chapterSubtitle

/** The chapters the library search found (other values are skipped); a tap hands one to onChapterClick. */
@Composable
fun ChapterList(chapters: List<*>, onChapterClick: (ChapterData) -> Unit) {
    val found = chapters.filterIsInstance<ChapterData>()
    if (found.isEmpty()) {
        NoLibraryResults()
        return
    }
    LazyColumn {
        items(found) { chapter ->
            LibraryItemRow(chapter.title, chapterSubtitle(chapter)) { onChapterClick(chapter) }
        }
    }
}
