/*
 * Fills a grid cell for each assessment goal with the goal's title, a circular progress view and a
 * remark. The view holder pattern lets recycled cells skip the lookups. Each cell is set one of
 * two ways. If the completion string is exactly "nan", the cell shows an unattempted state with
 * the default color and 0%. Otherwise the string is parsed, rounded to a whole percent and placed
 * in one of three bands, and each band sets its own bar, rim and unit colors, remark text and
 * remark color.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.CircleProgressView;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

public class AssessmentGoalsGridViewAdapter  extends BaseAdapter{
    private LayoutInflater mInflater;
    ArrayList<AssessmentGoalsEntity> mGoalsList= null;
    private Context context;
    /**
     * The bar and rim colors come in pairs, one pair per band. mBarColorDefault serves as both bar
     * and rim for unattempted goals.
     */
    private final int mBarColorGreen = 0xFF009688;
    private final int mBarColorRed = 0xFFFA5C6C;
    private final int mBarColorYello = 0xFFFFCF75;
    private final int mRimColorGreen = 0xAA83D0C9;
    private final int mRimColorRed = 0xAAFF99A7;
    private final int mRimColorYello = 0xAAFFEA96;
    private final int mBarColorDefault = 0xFFD6D6D6;

    public AssessmentGoalsGridViewAdapter(Context context, ArrayList<AssessmentGoalsEntity> goalsList) {
        mInflater = LayoutInflater.from(context);
        this.mGoalsList = goalsList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mGoalsList.size();
    }

    @Override
    public AssessmentGoalsEntity getItem(int position) {
        return mGoalsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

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
            convertView = mInflater.inflate(R.layout.goals_gridview_collumn_item, null);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder.circularProgressBar = (CircleProgressView) convertView.findViewById(R.id.circleView);
            holder.goalsListTextView = (TextView) convertView.findViewById(R.id.asmt_goals_textview);
            holder.commentTextView = (TextView) convertView.findViewById(R.id.asmt_remark_textview);

            // Bind the data efficiently with the holder.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.goalsListTextView.setText(mGoalsList.get(position).getGoalTitle());
        // The match is exact and case-sensitive. "NaN" skips this branch: Double.parseDouble gives
        // NaN, Math.round turns it into 0, and the cell shows the lowest band.
        // getCompletePercentage must not return null, because equals is called on it.
        if(mGoalsList.get(position).getCompletePercentage().equals("nan")){
            holder.circularProgressBar.setMaxValue(100);
            holder.circularProgressBar.setBarColor(mBarColorDefault);
            holder.circularProgressBar.setRimColor(mBarColorDefault);
            holder.circularProgressBar.setText("0%");
            holder.circularProgressBar.setValue(0);
            holder.commentTextView.setText(context.getResources().getString(R.string.remark_un_attempted));
            holder.commentTextView.setTextColor(context.getResources().getColor(R.color.light_black));
        }else {
            String comppletedValue = mGoalsList.get(position).getCompletePercentage();
            // A value that is neither "nan" nor numeric makes parseDouble throw
            // NumberFormatException, which is not caught here.
            Double valueDouble = Double.parseDouble(comppletedValue);
            // Rounds half up. For example, "65.5" becomes 66 (top band), "34.5" becomes 35 (middle
            // band) and "34.4" becomes 34 (bottom band).
            int percentComplete = (int) Math.round(valueDouble);
            holder.circularProgressBar.setMaxValue(100);
            // The value is reset to zero before the band's animated set, so a recycled cell starts
            // from the same value whatever it showed before.
            holder.circularProgressBar.setValue(00);
            // The bands are 66 and above, 35 to 65, and below 35. The three branches differ only
            // in colors and remark string.
            if(percentComplete >= 66){
                holder.circularProgressBar.setBarColor(mBarColorGreen);
                holder.circularProgressBar.setRimColor(mRimColorGreen);
                holder.circularProgressBar.setUnitColor(mBarColorGreen);
                holder.circularProgressBar.setValueAnimated(percentComplete);
                holder.circularProgressBar.setText(percentComplete + "%");
                holder.circularProgressBar.setupPaints();
                holder.commentTextView.setTextColor(mBarColorGreen);
                holder.commentTextView.setText(context.getResources().getString(R.string.remark_outstanding));
            }else if(percentComplete >= 35){
                holder.circularProgressBar.setBarColor(mBarColorYello);
                holder.circularProgressBar.setRimColor(mRimColorYello);
                holder.circularProgressBar.setUnitColor(mBarColorYello);
                holder.circularProgressBar.setValueAnimated(percentComplete);
                holder.circularProgressBar.setText(percentComplete + "%");
                holder.circularProgressBar.setupPaints();
                holder.commentTextView.setTextColor(mBarColorYello);
                holder.commentTextView.setText(context.getResources().getString(R.string.remark_good_performance));
            }else{
                holder.circularProgressBar.setBarColor(mBarColorRed);
                holder.circularProgressBar.setRimColor(mRimColorRed);
                holder.circularProgressBar.setUnitColor(mBarColorRed);
                holder.circularProgressBar.setValueAnimated(percentComplete);
                holder.circularProgressBar.setText(percentComplete + "%");
                holder.circularProgressBar.setupPaints();
                holder.commentTextView.setTextColor(mBarColorRed);
                holder.commentTextView.setText(context.getResources().getString(R.string.remark_bad_performance));
            }
        }

        return convertView;
    }

    /**
     * Replaces the list without checks. The list must not be null, because getCount calls size()
     * on it.
     */
    public void updateEntries(ArrayList<AssessmentGoalsEntity> goalsList) {

        mGoalsList = goalsList;
        notifyDataSetChanged();
    }

    /**
     * A ViewHolder keeps references to children views to avoid unneccessary calls
     * to findViewById() on each row.
     */
    static class ViewHolder {
        /**
         * Filled once when the cell is inflated and stored as the view's tag, so getView reads
         * them back for recycled cells.
         */
        CircleProgressView circularProgressBar;
        TextView commentTextView;
        TextView goalsListTextView;
    }
}
