package unnamed

/** A course or package of the user's library, as the library search lists it. */
data class CourseItem(
    val id: String,
    val title: String,
    val isPackage: Boolean
)

/** One of the owned courses that hold a chapter. */
data class ChapterCourse(
    val courseId: String,
    val courseName: String
)

/** A chapter found by the library search: its item id (opened in the course) and its courses. */
data class ChapterData(
    val openItem: String,
    val title: String,
    val courses: List<ChapterCourse>
)

/**
 * A group of the search's "All" list: its first matches, and whether more are hidden until
 * "View all" opens it.
 */
sealed class LibraryCategory {
    abstract val name: String
    abstract val hasMore: Boolean

    data class Courses(override val name: String, val courses: List<CourseItem>, override val hasMore: Boolean) : LibraryCategory()

    data class Packages(override val name: String, val packages: List<CourseItem>, override val hasMore: Boolean) : LibraryCategory()

    data class Chapters(override val name: String, val chapters: List<ChapterData>, override val hasMore: Boolean) : LibraryCategory()
}
