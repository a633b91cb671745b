package resources;

import com.galridex.learn.reader.R;

/** Layout ids that the files read through this holder, from the app's R. */
public abstract class LayoutIds {
    public static int activity_course_assessment_analytics = R.layout.activity_course_assessment_analytics;

    // ==== course contents ====
    public static int download_quality_bottom_sheet = R.layout.download_quality_bottom_sheet;
    // ==== end course contents ====
    // ==== store and purchase ====
    public static int bookstore_books_fragment = R.layout.bookstore_books_fragment;
    // ==== end store and purchase ====
}
