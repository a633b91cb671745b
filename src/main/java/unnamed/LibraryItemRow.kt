package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galridex.learn.reader.R

/** One tappable row of the library search's lists: a title over an optional smaller line. */
@Composable
fun LibraryItemRow(title: String, subtitle: String?, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(text = title, style = MaterialTheme.typography.subtitle1)
        if (!subtitle.isNullOrEmpty()) {
            Text(text = subtitle, style = MaterialTheme.typography.caption)
        }
    }
    Divider()
}

/** The line shown while a list of the search is empty. */
@Composable
fun NoLibraryResults() {
    Text(
        text = stringResource(R.string.library_search_no_results),
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.body2
    )
}

/** A chapter's smaller line: the course it opens in. */
@Composable
fun chapterSubtitle(chapter: ChapterData): String? =
    chapter.courses.firstOrNull()?.let { stringResource(R.string.library_search_chapter_in, it.courseName) }
