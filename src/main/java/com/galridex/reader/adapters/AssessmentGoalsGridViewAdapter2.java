/*
 * Does the same goal rendering as the grid adapter, but for a RecyclerView, with GoalsHolder doing
 * the binding. A "nan" completion string gives the unattempted state, using the default color and
 * the text_color_normal remark color. Any other value is parsed, rounded to an int percent and
 * placed in one of three bands with matching colors and remarks.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.CircleProgressView;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

public class AssessmentGoalsGridViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Read by getItemCount and onBindViewHolder. It must not be null whenever the RecyclerView
     * asks for a count.
     */
    ArrayList<AssessmentGoalsEntity> mGoalsList = null;
    private Context context;
    /**
     * Shared with GoalsHolder, which as an inner class reads these colors and the context
     * directly.
     */
    private final int mBarColorGreen = 0xFF009688;
    private final int mBarColorRed = 0xFFFA5C6C;
    private final int mBarColorYello = 0xFFFFCF75;
    private final int mRimColorGreen = 0xAA83D0C9;
    private final int mRimColorRed = 0xAAFF99A7;
    private final int mRimColorYello = 0xAAFFEA96;
    private final int mBarColorDefault = 0xFFD6D6D6;

    public AssessmentGoalsGridViewAdapter2(Context context, ArrayList<AssessmentGoalsEntity> goalsList) {
        this.mGoalsList = goalsList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.goals_gridview_collumn_item, parent, false);
        return new GoalsHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GoalsHolder mGoalsHolder = (GoalsHolder)holder;
        // Position is passed along with the entity, and all displayed values come from the entity.
        mGoalsHolder.bind(mGoalsList.get(position),position);

    }

    @Override
    public int getItemCount() {
        return mGoalsList.size();
    }

    /**
     * A non-static inner class, because bind needs the adapter's context for resources and its
     * color constants.
     */
    private class GoalsHolder extends RecyclerView.ViewHolder {
        CircleProgressView circularProgressBar;
        TextView commentTextView;
        TextView goalsListTextView;

        public GoalsHolder(View itemView) {
            super(itemView);

            circularProgressBar = (CircleProgressView) itemView.findViewById(R.id.circleView);
            goalsListTextView = (TextView) itemView.findViewById(R.id.asmt_goals_textview);
            commentTextView = (TextView) itemView.findViewById(R.id.asmt_remark_textview);


        }

        public void bind(final AssessmentGoalsEntity item, final int position) {
            goalsListTextView.setText(item.getGoalTitle());
            // An exact "nan" is the only unattempted marker. A null percentage fails here with a
            // NullPointerException.
            if (item.getCompletePercentage().equals("nan")) {
                circularProgressBar.setMaxValue(100);
                circularProgressBar.setBarColor(mBarColorDefault);
                circularProgressBar.setRimColor(mBarColorDefault);
                circularProgressBar.setText("0%");
                circularProgressBar.setValue(0);
                commentTextView.setText(context.getResources().getString(R.string.remark_un_attempted));
                commentTextView.setTextColor(context.getResources().getColor(R.color.text_color_normal));
            } else {
                String comppletedValue = item.getCompletePercentage();
                Double valueDouble = Double.parseDouble(comppletedValue);
                // For example, "72.4" rounds to 72, which falls in the top band with the
                // outstanding remark.
                int percentComplete = (int) Math.round(valueDouble);
                circularProgressBar.setMaxValue(100);
                // Resets the value to zero before the animated set below, so reused holders start
                // from the same point.
                circularProgressBar.setValue(00);
                // The thresholds are 66 and above, 35 to 65, and below 35. A value of 35.0 gives
                // the middle band and 34.49 gives the bottom band.
                if (percentComplete >= 66) {
                    circularProgressBar.setBarColor(mBarColorGreen);
                    circularProgressBar.setRimColor(mRimColorGreen);
                    circularProgressBar.setUnitColor(mBarColorGreen);
                    circularProgressBar.setValueAnimated(percentComplete);
                    circularProgressBar.setText(percentComplete + "%");
                    circularProgressBar.setupPaints();
                    commentTextView.setTextColor(mBarColorGreen);
                    commentTextView.setText(context.getResources().getString(R.string.remark_outstanding));
                } else if (percentComplete >= 35) {
                    circularProgressBar.setBarColor(mBarColorYello);
                    circularProgressBar.setRimColor(mRimColorYello);
                    circularProgressBar.setUnitColor(mBarColorYello);
                    circularProgressBar.setValueAnimated(percentComplete);
                    circularProgressBar.setText(percentComplete + "%");
                    circularProgressBar.setupPaints();
                    commentTextView.setTextColor(mBarColorYello);
                    commentTextView.setText(context.getResources().getString(R.string.remark_good_performance));
                } else {
                    circularProgressBar.setBarColor(mBarColorRed);
                    circularProgressBar.setRimColor(mRimColorRed);
                    circularProgressBar.setUnitColor(mBarColorRed);
                    circularProgressBar.setValueAnimated(percentComplete);
                    circularProgressBar.setText(percentComplete + "%");
                    circularProgressBar.setupPaints();
                    commentTextView.setTextColor(mBarColorRed);
                    commentTextView.setText(context.getResources().getString(R.string.remark_bad_performance));
                }
            }
        }
    }

    /**
     * Swaps the list and redraws every row. Positions are not tracked, so no item animations run.
     */
    public void updateEntries(ArrayList<AssessmentGoalsEntity> goalsList) {

        mGoalsList = goalsList;
        notifyDataSetChanged();
    }
}
