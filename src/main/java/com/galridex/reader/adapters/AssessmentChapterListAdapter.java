package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

/**
 * ListView adapter for assessment chapters. Each row shows the chapter name, its goal titles
 * joined by commas, and a 1-based row number.
 */
public class AssessmentChapterListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<AssessmentChaptersEntity> mAssessmentChaptersList = null;
    private Context context;

    public AssessmentChapterListAdapter(Context context, ArrayList<AssessmentChaptersEntity> mAssessmentChaptersList) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.mAssessmentChaptersList = mAssessmentChaptersList;
    }

    /**
     * The number of items in the list is the number of chapters.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {
        // The list must be non-null here. updateEntries stores whatever it is given without
        // checking.
        return mAssessmentChaptersList.size();
    }

    /**
     * Returns the chapter at the given position.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public AssessmentChaptersEntity getItem(int position) {
        return mAssessmentChaptersList.get(position);
    }

    /**
     * Use the array index as a unique id.
     *
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with a null parent means the root's layout_* attributes in the XML are not
            // applied.
            convertView = mInflater.inflate(R.layout.assessment_chapters_listview_item, null);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder.chaptertitleTextview = (TextView) convertView.findViewById(R.id.assessment_chapter_title);
            holder.goalsTitleTextview = (TextView) convertView.findViewById(R.id.assessment_goals_titles);
            holder.chapterCountTextview = (TextView) convertView.findViewById(R.id.chapter_count);

            // Bind the data efficiently with the holder.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.chaptertitleTextview.setText(mAssessmentChaptersList.get(position).getChapterName());
        ArrayList<AssessmentGoalsEntity> goalsList = mAssessmentChaptersList.get(position).getGoalList();
        // For goals "A" and "B" the loop builds "A,B,", which becomes "A,B" after trimming. A
        // chapter with no goals shows an empty string. getGoalList() must not return null.
        String goalTitleStrList = "";

        for(AssessmentGoalsEntity entityGoals : goalsList){
            goalTitleStrList +=entityGoals.getGoalTitle() + ",";
        }

        // Drop the trailing comma
        String goalsTitlesStr = goalTitleStrList.isEmpty() ? "" : goalTitleStrList.substring(0, goalTitleStrList.length() - 1);
        holder.goalsTitleTextview.setText(goalsTitlesStr);
        // Numbering is position + 1, so the first row shows "1".
        holder.chapterCountTextview.setText((position+1)+"");

        return convertView;
    }

    /**
     * Replaces the list as given and redraws. Unlike AnnotationAdapter, an empty list is not
     * ignored and the view is shown empty.
     */
    public void updateEntries(ArrayList<AssessmentChaptersEntity> chapterList) {
            mAssessmentChaptersList = chapterList;
            notifyDataSetChanged();
    }

    /**
     * A ViewHolder keeps references to children views to avoid unneccessary calls
     * to findViewById() on each row.
     */
    static class ViewHolder {
        TextView chaptertitleTextview;
        TextView goalsTitleTextview;
        TextView chapterCountTextview;
    }


}
