/*
 * Binds any_feed_course_view_all, whose root is a LinearLayout, and builds the nested placeholder
 * binding, which in turn binds four placeholder cards. Constructing this one binding therefore
 * builds the whole chain. inflate is its only entry point.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;

/** The views of layout any_feed_course_view_all that AnyFeedCourseViewAllActivity reads. */
public final class AnyFeedCourseViewAllBinding implements ViewBinding {

    private final LinearLayout rootView;
    public final ImageView backButton;
    public final TextView titleText;
    public final NestedScrollView scrollView;
    public final RecyclerView categoriesRecycler;
    public final LinearLayout subCategoriesLayout;
    public final RecyclerView subCategoriesRecycler;
    /**
     * Built from a child view, so it sees only the placeholder's subtree and is shown or hidden
     * through loadingPlaceholder.getRoot().
     */
    public final AnyFeedPlaceholderBinding loadingPlaceholder;
    public final RecyclerView booksRecycler;

    private AnyFeedCourseViewAllBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.backButton = rootView.findViewById(R.id.back_button);
        this.titleText = rootView.findViewById(R.id.title_text);
        this.scrollView = rootView.findViewById(R.id.scroll_view);
        this.categoriesRecycler = rootView.findViewById(R.id.categories_recycler);
        this.subCategoriesLayout = rootView.findViewById(R.id.sub_categories_layout);
        this.subCategoriesRecycler = rootView.findViewById(R.id.sub_categories_recycler);
        // The found view must be a LinearLayout, because AnyFeedPlaceholderBinding.bind casts it.
        // Its four card ids must each resolve to a FrameLayout, because the card bindings cast
        // them too.
        this.loadingPlaceholder = AnyFeedPlaceholderBinding.bind(rootView.findViewById(R.id.loading_placeholder));
        this.booksRecycler = rootView.findViewById(R.id.books_recycler);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with a null parent, so the root gets no layout params from a parent, and throws
     * ClassCastException unless the layout's root is a LinearLayout.
     */
    public static AnyFeedCourseViewAllBinding inflate(LayoutInflater inflater) {
        return new AnyFeedCourseViewAllBinding((LinearLayout) inflater.inflate(R.layout.any_feed_course_view_all, null, false));
    }
}
