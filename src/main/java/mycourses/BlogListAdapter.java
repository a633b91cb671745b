package mycourses;

import android.app.Activity;

import com.galridex.reader.adapters.BlogsListAdapter;
import com.galridex.reader.entities.RSSItem;

import java.util.ArrayList;

/**
 * The blog list of BlogListFragment: the rows of BlogsListAdapter, a tap handed on with whether
 * the post is locked for this user.
 */
public class BlogListAdapter extends BlogsListAdapter {

    public interface BlogClickListener {
        void openBlog(RSSItem item, boolean isDisabled);
    }

    @SuppressWarnings("unchecked")
    public BlogListAdapter(Activity activity, ArrayList items, final BlogClickListener listener) {
        super(activity, items, item -> listener.openBlog(item, item.isDisabled()));
    }

    @SuppressWarnings("unchecked")
    public void updateItems(ArrayList items) {
        refreshData(items);
    }
}
