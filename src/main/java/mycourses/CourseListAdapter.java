/*
 * The adapter shows the caller's list and appends later pages with addItems. At bind time, the
 * last row of a list that is exactly one page past getSkip() sets the static isLoading flag and
 * asks the listener for the next page. Because the flag is static, every instance of this class
 * shares it. The price label comes from isFree: free prices show the FREE string, and any other
 * price is the currency followed by the raw price text.
 */
package mycourses;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

/**
 * A list of store items (title, publisher, price in the given currency); a tap opens the item
 * through the listener, and reaching the last row of a full page asks it for the next page.
 */
public class CourseListAdapter extends RecyclerView.Adapter<CourseListAdapter.ViewHolder> {

    private static final int PAGE_SIZE = 12;

    /** Set while a next page is being fetched; the screen clears it when the fetch ends. */
    public static boolean isLoading = false;

    public interface CourseClickListener {
        void openBook(BookEntity course);

        int getSkip();

        void loadWishList(boolean paging);
    }

    private final Activity activity;
    private final ArrayList<BookEntity> items;
    private final String currency;
    private final CourseClickListener listener;

    /** showInLibrary is unused by the wish list (false): prices are shown. */
    @SuppressWarnings("unchecked")
    public CourseListAdapter(Activity activity, ArrayList items, String currency, boolean showInLibrary, CourseClickListener listener) {
        // The list is held by reference, not copied, so addItems grows the caller's list too.
        this.activity = activity;
        this.items = items;
        this.currency = currency;
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public void addItems(ArrayList newItems) {
        // Nothing is checked for duplicates, so adding the same page twice lists its items twice.
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.course_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final BookEntity item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.publisher.setText(item.getPublisher());
        String price = item.getPrice();
        // For example, "0.00", null or "" shows FREE, "9.99" with currency "$" shows "$9.99", and
        // non-numeric text such as "abc" shows "$abc".
        holder.price.setText(isFree(price) ? activity.getString(R.string.FREE) : currency + price);
        // The handler is set again on each bind, because the holder may now show a different item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.openBook(item);
            }
        });
        // For example, with getSkip() at 12 and 24 items, binding position 23 gives 24 == 12 + 12,
        // so a request is made. If a short page left 20 items, then 20 != 24 and paging stops.
        if (position == items.size() - 1 && items.size() == listener.getSkip() + PAGE_SIZE && !isLoading) {
            // The flag is set before the call, so binding the last row again during the fetch does
            // not request a second time.
            isLoading = true;
            listener.loadWishList(true);
        }
    }

    private static boolean isFree(String price) {
        try {
            // Text that does not parse makes the price count as not free, so it is shown as it
            // stands.
            return price == null || price.isEmpty() || Double.parseDouble(price) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView publisher;
        final TextView price;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.course_list_title);
            publisher = (TextView) view.findViewById(R.id.course_list_publisher);
            price = (TextView) view.findViewById(R.id.course_list_price);
        }
    }
}
