/*
 * Shows one card per assessment with its title, question count, time in minutes and take/retake
 * and report buttons, whose visibility depends on whether the assessment was attempted and whether
 * it is live. The constructor casts the context to AssessmentDetailActivity, and take-test taps
 * call back into that activity's openAssessment. Report taps start AssessmentAnalyticsActivity
 * directly. Each button carries its row position as a tag, and both click handlers use that tag to
 * look up the entity in the adapter's current list when tapped.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.entities.AssessmentEntity;

import java.util.ArrayList;

public class AssessmentGridViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssessmentEntity> mAssessmentList;
    private Context context;
    public static String mOnSubmitMessage = "";
    public static boolean mIsShowResult = true;
    private AssessmentDetailActivity mAssessmentDetailActivity;
    public static boolean mIsPostActive = false;

    public AssessmentGridViewAdapter2(Context context, ArrayList<AssessmentEntity> assessment) {
        this.mAssessmentList = assessment;
        this.context = context;
        // The cast throws ClassCastException for any other context, so this adapter can only be
        // built from an AssessmentDetailActivity.
        mAssessmentDetailActivity = (AssessmentDetailActivity) context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assessment_gridview_collumn_item, parent, false);
        return new AssessmentHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AssessmentHolder) holder).bind(mAssessmentList.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of a crash, so updateEntries(null) empties the
        // grid.
        if (mAssessmentList != null) {
            return mAssessmentList.size();
        }
        return 0;
    }

    /**
     * The caller's list is stored as given. notifyDataSetChanged rebinds every visible row, so the
     * position tags are rewritten to match the new list.
     */
    public void updateEntries(ArrayList<AssessmentEntity> items) {
        mAssessmentList = items;
        notifyDataSetChanged();
    }

    private class AssessmentHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView totalTimeTextView;
        TextView questionCountTextView;
        TextView takeTestButton;
        TextView showReportButton;
        View seperator;


        public AssessmentHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.asmt_title);
            totalTimeTextView = (TextView) itemView.findViewById(R.id.asmt_total_time);
            questionCountTextView = (TextView) itemView.findViewById(R.id.asmt_question_count);
            takeTestButton = (TextView) itemView.findViewById(R.id.asmt_take_test_button);
            showReportButton = (TextView) itemView.findViewById(R.id.asmt_show_report_button);
            seperator = itemView.findViewById(R.id.asmt_seperator);
        }

        public void bind(final AssessmentEntity itemEntry, int position) {
            titleTextView.setText(itemEntry.getTitle());
            // Both buttons store the adapter position, which the click handlers read back to index
            // mAssessmentList at tap time.
            takeTestButton.setTag(position);
            showReportButton.setTag(position);
            // Visibility is reset on every bind because a recycled holder may still have the
            // button hidden from a live row.
            takeTestButton.setVisibility(View.VISIBLE);
            // The attempted flag is a string and must equal "true" exactly. "True" or any other
            // value takes the not-attempted branch, and a null value throws.
            if (itemEntry.getIsAttempted().equals("true")) {
                showReportButton.setVisibility(View.VISIBLE);
                // Live assessments cannot be retaken
                if (!itemEntry.getType().equals("live")) {
                    // For an attempted, non-live assessment, both buttons show, with the separator
                    // between them and the take button relabelled as retake.
                    takeTestButton.setText(context.getString(R.string.retake_test));
                    seperator.setVisibility(View.VISIBLE);
                } else {
                    takeTestButton.setVisibility(View.GONE);
                    seperator.setVisibility(View.GONE);
                }
            } else {
                // For an unattempted assessment, only the take button shows, so the separator is
                // hidden as well.
                takeTestButton.setText(context.getString(R.string.take_test));
                showReportButton.setVisibility(View.GONE);
                seperator.setVisibility(View.GONE);
            }

            // Both counts are passed as format arguments to string resources, which supply the
            // surrounding wording.
            questionCountTextView.setText(context.getString(R.string.question_count, itemEntry.getTotalQuestionCount()));
            totalTimeTextView.setText(context.getString(R.string.time_in_minutes, itemEntry.getTotalTime()));

            takeTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag was set as an Integer in bind and is unboxed here to index the list.
                    Integer i = (Integer) v.getTag();
                    AssessmentEntity assessment = mAssessmentList.get(i);
                    mAssessmentDetailActivity.openAssessment(assessment, false, "");
                }
            });

            showReportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer i = (Integer) v.getTag();
                    AssessmentEntity assessment = mAssessmentList.get(i);
                    // The analytics screen receives the id, the trimmed title and type, false for
                    // INSTANT_REPORT and an empty POST_SUBMIT_MESSAGE. A null title or type would
                    // throw on trim.
                    Intent intent = new Intent(context, AssessmentAnalyticsActivity.class);
                    intent.putExtra("ASSESSMENT_id", assessment.getAssessmentId());
                    intent.putExtra("ASSESSMENT_TITLE", assessment.getTitle().trim());
                    intent.putExtra("ASSESSMENT_TYPE", assessment.getType().trim());
                    intent.putExtra("INSTANT_REPORT", false);
                    intent.putExtra("POST_SUBMIT_MESSAGE", "");
                    context.startActivity(intent);
                }
            });
        }
    }

}
