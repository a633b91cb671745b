/*
 * The adapter shows the caller's list, and the button's label and code depend only on the status
 * text. A status equal to "cancelled", ignoring case, gives the revoke label and "2". Any other
 * status, null included, gives the cancel label and "0". Paging works as in CourseListAdapter: the
 * last row of a list exactly one page past getSkip() sets the static isLoading flag, which every
 * instance shares, and calls loadSubscriptions(true).
 */
package mycourses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.SubscriptionEntity;

import java.util.ArrayList;

/**
 * The user's subscriptions: title, plan, status and next billing date, with a button that cancels
 * an active one at its next billing date ("0") or revokes a set cancellation ("2"). Reaching the
 * last row of a full page asks the listener for the next page.
 */
public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.ViewHolder> {

    private static final int PAGE_SIZE = 12;

    /** Set while a next page is being fetched; the screen clears it when the fetch ends. */
    public static boolean isLoading = false;

    public interface SubscriptionListener {
        void cancelOrRevoke(SubscriptionEntity subscriptionEntity, String status_type);

        int getSkip();

        void loadSubscriptions(boolean paging);
    }

    private final Context context;
    private final SubscriptionListener listener;
    private final ArrayList<SubscriptionEntity> items;

    @SuppressWarnings("unchecked")
    public SubscriptionAdapter(Context context, SubscriptionListener listener, ArrayList items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    /**
     * Because the list is held by reference, this also empties the caller's list. With no rows,
     * nothing binds, so no page request can fire.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SubscriptionEntity item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.plan.setText(item.getPlan());
        holder.status.setText(item.getStatus());
        // next_billing_date is a format string whose single argument is the billing date exactly
        // as the entity gives it.
        holder.nextBilling.setText(context.getString(R.string.next_billing_date, item.getNextBillingDate()));
        // This is worked out once per bind and captured by the click handler, so a tap sends the
        // code that matches the label shown.
        final boolean cancelled = "cancelled".equalsIgnoreCase(item.getStatus());
        // Label and handler are both reset on each bind, because the holder is reused for
        // subscriptions with other statuses.
        holder.action.setText(cancelled ? R.string.revoke_cancellation : R.string.cancel_subscription);
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.cancelOrRevoke(item, cancelled ? "2" : "0");
            }
        });
        // For example, with getSkip() at 0 and 12 items, binding position 11 gives 12 == 0 + 12
        // and requests the next page. If that page brings 7 items and getSkip() becomes 12, then
        // 19 != 24 and no further request fires.
        if (position == items.size() - 1 && items.size() == listener.getSkip() + PAGE_SIZE && !isLoading) {
            // The flag is set before calling out, so rebinding the last row while the fetch runs
            // does not ask again. Only the screen clears it.
            isLoading = true;
            listener.loadSubscriptions(true);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView plan;
        final TextView status;
        final TextView nextBilling;
        final Button action;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.subscription_title);
            plan = (TextView) view.findViewById(R.id.subscription_plan);
            status = (TextView) view.findViewById(R.id.subscription_status);
            nextBilling = (TextView) view.findViewById(R.id.subscription_next_billing);
            action = (Button) view.findViewById(R.id.subscription_action);
        }
    }
}
