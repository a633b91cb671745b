/*
 * Draws one numbered circle per question in the revise list and styles it by status: a green fill
 * for answered, a red fill for skipped and a bordered circle otherwise. The caller supplies both
 * text colours as resolved colour ints. Taps report the question's zero-based position through
 * ItemClickListener.
 */
package com.galridex.reader.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ReviseQuestionsEntity;

import java.util.ArrayList;

public class AssessmentLeftGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private ArrayList<ReviseQuestionsEntity> reviseQuestionList;
    private ItemClickListener mClickListener;
    /**
     * Text colour for unanswered circles, used against the bordered background.
     */
    int colorGray;
    /**
     * Text colour for answered and skipped circles, drawn over the filled backgrounds.
     */
    int colorWhite;
    public AssessmentLeftGridAdapter(ArrayList<ReviseQuestionsEntity> reviseQuestionList,ItemClickListener mClickListener,
            int colorGray, int colorWhite) {
        this.reviseQuestionList=reviseQuestionList;
        this.mClickListener=mClickListener;
        this.colorGray=colorGray;
        this.colorWhite=colorWhite;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assessment_left_grid_item, parent, false);
        return new GridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((GridViewHolder) holder).bind(position);
    }

    @Override
    public int getItemCount() {
        // There is no null check here, so the list passed to the constructor or updateEntries must
        // not be null.
        return reviseQuestionList.size();
    }


    private class GridViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        GridViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.question_number_label);
        }
        private void bind(final int position) {
            // Labels are one-based, so position 0 shows "1".
            title.setText(String.valueOf(position + 1));
            // Status matching ignores case, so "Answered" also turns green. A null status throws.
            if (reviseQuestionList.get(position).getQuestionStatus().equalsIgnoreCase("answered")) {
                title.setBackgroundResource(R.drawable.bg_circular_green);
                title.setTextColor(colorWhite);
            } else if (reviseQuestionList.get(position).getQuestionStatus().equalsIgnoreCase("skipped")) {
                title.setBackgroundResource(R.drawable.bg_circular_red);
                title.setTextColor(colorWhite);
            } else {
                // Any status other than answered or skipped, including an empty one, gets the
                // bordered, gray-text style.
                title.setBackgroundResource(R.drawable.bg_cicular_border);
                title.setTextColor(colorGray);
            }
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position was captured at bind time. It stays correct only because
                    // updateEntries calls notifyDataSetChanged, which rebinds every row.
                    mClickListener.onItemClick(position);
                }
            });
        }

    }
    public void updateEntries(ArrayList<ReviseQuestionsEntity> items) {
        reviseQuestionList = items;
        notifyDataSetChanged();
    }
    /**
     * The int passed to onItemClick is the zero-based row position, not an id taken from the
     * entity.
     */
    public interface ItemClickListener {
        void onItemClick(int id);
    }
}
