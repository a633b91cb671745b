/*
 * Lists upcoming assessments in a RecyclerView, with one holder type that shows the title,
 * subject, total time and a start button. Tapping a row is handed to the caller's
 * OnItemClickListener. The button directly starts a LoadAssessmentTask on the AsyncTask thread
 * pool. The button text is the item's start time, and its alignment changes when that text matches
 * the take-test string.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.AsyncTask;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.utility.LoadAssessmentTask;

import java.util.ArrayList;

public class UpcomingAssessmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssessmentEntity> mAssessmentList;
    private Context context;
    /**
     * Passed on to every holder at bind time, so all rows report to this one listener.
     */
    private final OnItemClickListener mListener;

    public UpcomingAssessmentAdapter(Context context,
                                     ArrayList<AssessmentEntity> assessmentList,
                                     OnItemClickListener clickListener) {
        mAssessmentList = assessmentList;
        this.context = context;
        this.mListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.upcoming_assessment_list_item, parent, false);
        return (new SpViewHolder(view));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AssessmentEntity item = mAssessmentList.get(position);
        SpViewHolder viewHolder = (SpViewHolder) holder;
        // All binding happens in the holder, which reads the adapter's context because it is a
        // non-static inner class.
        viewHolder.bind(item, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mAssessmentList.size();
    }

    /**
     * Replaces the list reference without copying it and redraws every row.
     */
    public void updateEntries(ArrayList<AssessmentEntity> assessmentList) {
        mAssessmentList = assessmentList;
        notifyDataSetChanged();
    }

    /**
     * Lets the hosting screen decide what happens when a whole row, rather than the button, is
     * tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(AssessmentEntity item);
    }

    private class SpViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView subTitleTextView;
        TextView totalTimeTextView;
        Button takeTestButton;
        /**
         * Holds the button's gravity from the inflated layout so that a recycled holder can return
         * to it after being right-aligned.
         */
        int defaultGravity;

        public SpViewHolder(View view) {
            super(view);
            titleTextView = (TextView) view.findViewById(R.id.title);
            subTitleTextView = (TextView) view.findViewById(R.id.sub_title);
            totalTimeTextView = (TextView) view.findViewById(R.id.total_time);
            takeTestButton = (Button) view.findViewById(R.id.take_test_button);
            defaultGravity = takeTestButton.getGravity();
        }

        public void bind(final AssessmentEntity item, int position, final OnItemClickListener listener) {
            titleTextView.setText(item.getTitle());
            subTitleTextView.setText(item.getSubject());
            totalTimeTextView.setText(item.getTotalTime());
            takeTestButton.setText(item.getStartTime());
            // The match ignores case. When the start time reads as the take-test label, the text
            // is pushed to the end and centred vertically; otherwise the layout's own gravity
            // comes back, so a reused button never keeps the earlier row's alignment.
            if (takeTestButton.getText().toString().equalsIgnoreCase(context.getString(R.string.take_test))) {
                takeTestButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            } else {
                takeTestButton.setGravity(defaultGravity);
            }
            // The click listener is re-created on every bind so that it captures the item now in
            // this row, not the one the holder showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
            takeTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs on THREAD_POOL_EXECUTOR, so it can run alongside other AsyncTasks
                    // instead of queuing behind them on the default serial executor. The final
                    // argument is a literal empty string.
                    new LoadAssessmentTask(context, item.getTitle(), item.getAssessmentId(), false, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

    }
}
