/*
 * The composable shows an empty-state view in place of the list when there are no packages.
 * Otherwise it shows a lazily composed column with one row per package, labelled by title and a
 * fixed package caption.
 */
package packagelist

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galridex.learn.reader.R
import unnamed.CourseItem
import unnamed.LibraryItemRow
import unnamed.NoLibraryResults

/** The packages the library search found; a tap hands the package to onPackageSelected. */
@Composable
fun PackageListComposable(packages: List<CourseItem>, onPackageSelected: (CourseItem) -> Unit) {
    // Returning early keeps the LazyColumn out of the composition when there is nothing to list.
    if (packages.isEmpty()) {
        NoLibraryResults()
        return
    }
    LazyColumn {
        // No key is given, so rows are identified by their position in packages.
        items(packages) { pack ->
            LibraryItemRow(pack.title, stringResource(R.string.library_search_package)) { onPackageSelected(pack) }
        }
    }
}
