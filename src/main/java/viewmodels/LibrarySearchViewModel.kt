package viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galridex.reader.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ChapterCourse
import unnamed.ChapterData
import unnamed.CourseItem
import unnamed.LibraryCategory

/**
 * The library search, shared by its tabs (All, courses, packages, chapters) through the activity:
 * the user's own courses, packages and chapters whose titles hold the query.
 * Server calls (stand-in: stubs/server LibraryApi, LibrarySearchApi):
 * GET v1/users/circleData/get (type=courses, search) for the owned courses and packages,
 * GET v1/users/library/chapters (search) for the chapters of the owned courses.
 * A failed call leaves that part of the results empty.
 */
class LibrarySearchViewModel : ViewModel() {

    private val courses = MutableStateFlow<List<CourseItem>>(emptyList())
    private val packages = MutableStateFlow<List<CourseItem>>(emptyList())
    private val chapters = MutableStateFlow<List<ChapterData>>(emptyList())
    private val categories = MutableStateFlow<List<LibraryCategory>>(emptyList())
    private val openCategories = mutableSetOf<String>()
    private var searchJob: Job? = null

    /** The matching courses (packages left out). */
    val searchResults: StateFlow<List<CourseItem>> = courses

    fun packagesFlow(): StateFlow<List<CourseItem>> = packages

    fun getChapters(): StateFlow<List<ChapterData>> = chapters

    /** The "All" list: each non-empty group with its first PREVIEW matches, or all once opened. */
    fun categoriesFlow(): StateFlow<List<LibraryCategory>> = categories

    /** Searches the library again; a blank query clears the results. */
    fun search(query: String) {
        val text = query.trim()
        searchJob?.cancel()
        openCategories.clear()
        if (text.isEmpty()) {
            show(emptyList(), emptyList())
            return
        }
        searchJob = viewModelScope.launch {
            val owned = withContext(Dispatchers.IO) { ownedCourses(text) }
            val found = withContext(Dispatchers.IO) { chapters(text) }
            show(owned, found)
        }
    }

    /** Shows every match of the named group in the "All" list. */
    fun viewAll(categoryName: String) {
        if (openCategories.add(categoryName)) {
            publishCategories()
        }
    }

    private fun show(owned: List<CourseItem>, found: List<ChapterData>) {
        courses.value = owned.filterNot { it.isPackage }
        packages.value = owned.filter { it.isPackage }
        chapters.value = found
        publishCategories()
    }

    private fun publishCategories() {
        val list = mutableListOf<LibraryCategory>()
        if (courses.value.isNotEmpty()) {
            list.add(LibraryCategory.Courses(COURSES, preview(COURSES, courses.value), hasMore(COURSES, courses.value)))
        }
        if (packages.value.isNotEmpty()) {
            list.add(LibraryCategory.Packages(PACKAGES, preview(PACKAGES, packages.value), hasMore(PACKAGES, packages.value)))
        }
        if (chapters.value.isNotEmpty()) {
            list.add(LibraryCategory.Chapters(CHAPTERS, preview(CHAPTERS, chapters.value), hasMore(CHAPTERS, chapters.value)))
        }
        categories.value = list
    }

    private fun <T> preview(name: String, items: List<T>): List<T> =
        if (name in openCategories) items else items.take(PREVIEW)

    private fun hasMore(name: String, items: List<*>): Boolean = name !in openCategories && items.size > PREVIEW

    private fun ownedCourses(text: String): List<CourseItem> {
        val params = hashMapOf("type" to "courses", "search" to text, "limit" to "500", "skip" to "0")
        val data = get("v1/users/circleData/get", params)?.optJSONObject("data")?.optJSONArray("data") ?: return emptyList()
        return objects(data).map { entry ->
            val resource = entry.optJSONObject("galridex:resource") ?: JSONObject()
            CourseItem(
                entry.optString("_id"),
                resource.optString("galridex:title"),
                resource.optString("galridex:courseType") == "package"
            )
        }
    }

    private fun chapters(text: String): List<ChapterData> {
        val data = get("v1/users/library/chapters", hashMapOf("search" to text))?.optJSONArray("data") ?: return emptyList()
        return objects(data).map { chapter ->
            val inCourses = chapter.optJSONArray("courses") ?: JSONArray()
            ChapterData(
                chapter.optString("id"),
                chapter.optString("title"),
                objects(inCourses).map { ChapterCourse(it.optString("courseId"), it.optString("courseName")) }
            )
        }
    }

    /** The server's JSON answer, or null when the call fails. */
    private fun get(path: String, params: HashMap<String, String>): JSONObject? = try {
        val response = ApiClient.doGetRequest(path, params, true)
        if (response != null && response.statusCode == 200) JSONObject(response.response) else null
    } catch (e: Exception) {
        null
    }

    private fun objects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    companion object {
        const val COURSES = "Courses"
        const val PACKAGES = "Packages"
        const val CHAPTERS = "Chapters"

        /** Matches of a group that the "All" list shows before "View all". */
        const val PREVIEW = 3
    }
}
