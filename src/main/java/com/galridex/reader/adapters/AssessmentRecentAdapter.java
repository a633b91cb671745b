/*
 * Lists recently taken assessments with a score line and a percentage line, coloured red below 60
 * percent and green at or above it. Show-report taps open AssessmentAnalyticsActivity. Take-test
 * taps go through openAssessment, which runs a LoadAssessmentTask. Live assessments hide the
 * take-test button and its separator. As in the other adapters here, buttons carry their row
 * position as a tag so handlers read the entity from the current list when tapped.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.entities.AssessmentRecentEntity;
import com.galridex.reader.utility.LoadAssessmentTask;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AssessmentRecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds only the most recent task, because each openAssessment call replaces it.
     */
    private LoadAssessmentTask mLoadAssessmentTask;
    private Context context;
    private ArrayList<AssessmentRecentEntity> recentAssessmentList;

    public AssessmentRecentAdapter(Context context, ArrayList<AssessmentRecentEntity> assessments) {
        this.context = context;
        this.recentAssessmentList = assessments;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assessment_recent_gridview_item, parent, false);
        return new RecentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((RecentViewHolder) holder).bind(recentAssessmentList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return recentAssessmentList.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids simply follow position, so an item's id changes whenever the list is reordered.
        return position;
    }

    public void updateEntries(ArrayList<AssessmentRecentEntity> items) {
        recentAssessmentList = items;
        notifyDataSetChanged();
    }

    private class RecentViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView scoreTextView;
        TextView percentTextView;
        TextView takeTest;
        TextView showReport;
        View separator;

        public RecentViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.asmt_title);
            scoreTextView = (TextView) itemView.findViewById(R.id.asmt_score);
            percentTextView = (TextView) itemView.findViewById(R.id.asmt_percent);
            separator = itemView.findViewById(R.id.asmt_seperator);
            takeTest = (TextView) itemView.findViewById(R.id.asmt_take_test_button);
            showReport = (TextView) itemView.findViewById(R.id.asmt_show_report_button);

        }

        public void bind(AssessmentRecentEntity entity, int position) {
            titleTextView.setText(entity.getAssessmentTitle());
            Double percent = null;
            String total_marks = null;
            String yourScore = null;
            String score_percent = null;

            // Without explicit total marks, each question is taken to be worth 3 marks
            if (entity.getAssessmentTotalMarks() == null) {
                // With no stored total, the total is questions times 3. For example, 10 questions
                // give a total of 30, and 18 marks obtained give 18 / 30 * 100 = 60 percent.
                total_marks = String.valueOf(entity.getTotalQuestions() * 3);
                percent = (entity.getMarksObtained() / (entity.getTotalQuestions() * 3)) * 100;
            } else {
                total_marks = String.valueOf(entity.getAssessmentTotalMarks());
                // An explicit total overrides the per-question rule. The expression is floating
                // point, since its result is boxed straight into a Double.
                percent = (entity.getMarksObtained() / entity.getAssessmentTotalMarks()) * 100;
            }

            // The "#.00" pattern always prints two decimals and drops the leading zero below 1, so
            // 60 becomes "60.00" and 0.5 becomes ".50".
            DecimalFormat df = new DecimalFormat("#.00");

            // Sixty percent is the pass line. Exactly 60 takes the green branch.
            if (percent < 60) {
                yourScore = "<font color='#EB5054'>" + df.format(entity.getMarksObtained()) + "</font>";
                // A zero or negative percentage prints as a plain "0%" rather than the ".00%" that
                // the pattern would produce for zero.
                score_percent = (percent > 0)
                        ? "<font color='#EB5054'>" + df.format(percent) + "%</font>" : "<font color='#EB5054'>0%</font>";

            } else {
                yourScore = "<font color='#4CAF79'>" + df.format(entity.getMarksObtained()) + "</font>";
                score_percent = "<font color='#4CAF79'>" + df.format(percent) + "%</font>";
            }

            // Html.fromHtml renders the font tags as colour spans, giving for example "Your Score
            // : 18.00/30" with the score coloured.
            scoreTextView.setText(Html.fromHtml("Your Score : " + yourScore + "/" + total_marks));
            percentTextView.setText(Html.fromHtml("Percentage : " + score_percent));

            // The type match here ignores case, so "Live" also hides the take-test button.
            if (entity.getAssessmentType().equalsIgnoreCase("live")) {
                separator.setVisibility(View.GONE);
                takeTest.setVisibility(View.GONE);
            } else {
                separator.setVisibility(View.VISIBLE);
                takeTest.setVisibility(View.VISIBLE);
            }

            // The tags let both click handlers fetch the entity by position from
            // recentAssessmentList at tap time.
            showReport.setTag(position);
            takeTest.setTag(position);

            showReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer i = (Integer) v.getTag();
                    AssessmentRecentEntity entity = recentAssessmentList.get(i);
                    Intent intent = new Intent(context, AssessmentAnalyticsActivity.class);
                    intent.putExtra("ASSESSMENT_id", entity.getAssessmentId());
                    intent.putExtra("ASSESSMENT_TITLE", entity.getAssessmentTitle().trim());
                    intent.putExtra("ASSESSMENT_TYPE", entity.getAssessmentType().trim());
                    intent.putExtra("INSTANT_REPORT", false);
                    intent.putExtra("POST_SUBMIT_MESSAGE", "");
                    context.startActivity(intent);
                }
            });
            takeTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer i = (Integer) v.getTag();
                    AssessmentRecentEntity entity = recentAssessmentList.get(i);
                    openAssessment(entity, false, "");
                }
            });
        }
    }

    public void openAssessment(AssessmentRecentEntity assessment, boolean isInstantReport, String message) {
        // The task is given the entity's title and id fields directly, along with the
        // instant-report flag and message from the caller.
        mLoadAssessmentTask = new LoadAssessmentTask(context, assessment.assessmentTitle, assessment.assessmentId, isInstantReport, message);
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
