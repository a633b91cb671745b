/*
 * Shows assessment categories as a grid of two-sided cards, with counts on the face and
 * performance fields on the back. Binding fills the face texts and colors both sides from an
 * eight-color palette cycled by position. It also wires three clicks: a tap on the whole card
 * reports its entity to the caller's listener, and either flip button runs a flip animation on
 * that card. The side to turn toward is decided from the face view's current visibility, so the
 * flip state lives in the views and not in the adapter. updateEntries swaps in a new list and
 * redraws every card.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.graphics.Color;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentCategoryEntity;
import com.galridex.reader.flip3d.FlipAnimation;

import java.util.ArrayList;

public class LibraryAssessmentCategoryAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssessmentCategoryEntity> orgAssessmentCategoryList;
    private Context context;
    /**
     * Card background palette; a card at a given position uses colors[position % 8].
     */
    int colors[] = {Color.parseColor("#547980"), Color.parseColor("#45ADA8"), Color.parseColor("#9DE0AD"), Color.parseColor("#DA825F"),
            Color.parseColor("#A8AB7B"),Color.parseColor("#8CBF99"), Color.parseColor("#2F7D82"), Color.parseColor("#45822F")};

    /**
     * Implemented by the caller to react when a whole card is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(AssessmentCategoryEntity item);
    }

    private final OnItemClickListener listener;

    public LibraryAssessmentCategoryAdapter2(Context context, ArrayList<AssessmentCategoryEntity> list, OnItemClickListener listener) {
        this.orgAssessmentCategoryList = list;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.library_assessment_category_gridview_item, parent, false);

        return new SpViewHolder(view);


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ((SpViewHolder) holder).bind(orgAssessmentCategoryList.get(position), position, listener);

    }

    @Override
    public int getItemCount() {
        return orgAssessmentCategoryList.size();
    }

    private class SpViewHolder extends RecyclerView.ViewHolder {

        TextView subjectTitleTextView;
        ImageButton flipViewImageView;
        ImageButton flipViewImageView2;
        TextView chapterCountTextView;
        TextView assessmentCountTextView;
        TextView completeCountTextView;
        TextView goalsCountTextView;
        View cardFaceView;
        View cardBackView;
        TextView asmtGoalsCompletedTextview;
        TextView asmtTotalTimeTakenTextview;
        TextView asmtAcuracyTextview;
        TextView asmtTimePerQuestionTextview;

        public SpViewHolder(View view) {
            super(view);
            subjectTitleTextView = (TextView) view.findViewById(R.id.assessment_subject_title);
            flipViewImageView = (ImageButton) view.findViewById(R.id.assessment_flipview_icon);
            flipViewImageView2 = (ImageButton) view.findViewById(R.id.assessment_flip_imageview);
            chapterCountTextView = (TextView) view.findViewById(R.id.chapter_count);
            assessmentCountTextView = (TextView) view.findViewById(R.id.assessment_count);
            completeCountTextView = (TextView) view.findViewById(R.id.assessment_completed_count);
            goalsCountTextView = (TextView) view.findViewById(R.id.goals_count);
            cardFaceView = view.findViewById(R.id.assessment_gridview_card_face);
            cardBackView = view.findViewById(R.id.assessment_gridview_card_back);
            asmtGoalsCompletedTextview = (TextView) view.findViewById(R.id.asmt_goals_completed_textview);
            asmtTotalTimeTakenTextview = (TextView)view.findViewById(R.id.asmt_total_time_textview);
            asmtAcuracyTextview = (TextView)view.findViewById(R.id.asmt_accuracy_textview);
            asmtTimePerQuestionTextview =(TextView)view.findViewById(R.id.asmt_avg_time_per_question_textview);
        }


        /**
         * Runs on every bind, so each listener set here replaces the one left from the holder's
         * previous item.
         */
        public void bind(final AssessmentCategoryEntity item, final int position, final OnItemClickListener listener) {

            subjectTitleTextView.setText(item.getSubjectName());
            // Each count is appended to a fixed label, so 3 goals reads "3 Goal(s)" and a
            // completed value of 40 reads "40 %".
            goalsCountTextView.setText(item.getGoalsCount()+" Goal(s)");
            chapterCountTextView.setText(item.getChapterCount()+" Chapter(s)");
            completeCountTextView.setText(item.getCompletedCount()+" %");
            assessmentCountTextView.setText(item.getAssessmentCount()+" Test(s)");

            // Both sides get the same color, so a flip shows no color change; position 10 gives 10
            // % 8 = 2, the third palette color.
            cardFaceView.setBackgroundColor(colors[position%colors.length]);
            cardBackView.setBackgroundColor(colors[position%colors.length]);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });

            // Both flip buttons do the same thing, turning the card to whichever side is not
            // showing.
            flipViewImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flip works inside this row's own view tree, so only this card turns.
                    flipCard(itemView);
                }
            });

            flipViewImageView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flipCard(itemView);
                }
            });

        }

    }

    private void flipCard(View root) {

        // Looked up by id at flip time instead of read from the holder, so only the row's root
        // view is needed.
        View rootLayout = root.findViewById(R.id.assessment_gridview_card_root);
        View cardFace = root.findViewById(R.id.assessment_gridview_card_face);
        View cardBack = root.findViewById(R.id.assessment_gridview_card_back);

        FlipAnimation flipAnimation = new FlipAnimation(cardFace, cardBack);

        // A hidden face means the back is showing, so the animation is reversed to turn back to
        // the face.
        if (cardFace.getVisibility() == View.GONE) {
            flipAnimation.reverse();
        }

        // The whole turn takes 500 milliseconds.
        flipAnimation.setDuration(500);

        // Animating the shared root container turns both sides together.
        rootLayout.startAnimation(flipAnimation);

    }

    public void updateEntries(ArrayList<AssessmentCategoryEntity> orgAssessmentsList) {
        // Keeps the new list by reference, so later changes to it appear on the next redraw.
        this.orgAssessmentCategoryList = orgAssessmentsList;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a card's id changes if the list is reordered.
        return position;
    }


}
