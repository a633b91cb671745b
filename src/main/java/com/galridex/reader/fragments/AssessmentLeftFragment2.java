package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.adapters.AssessmentLeftGridAdapter;
import com.galridex.reader.entities.ReviseQuestionsEntity;

import java.util.ArrayList;

/**
 * The player's question panel: the answered/skipped/not visited counts and a numbered grid of the
 * questions in their status colours; a tap goes to that question. The host must implement
 * AssessmentLeftGridAdapter.ItemClickListener.
 */
public class AssessmentLeftFragment2 extends Fragment {

    /** One entry per question of the test being played, in question order. */
    public static ArrayList<ReviseQuestionsEntity> REVISE_QUESTIONS_LIST = new ArrayList<>();

    private AssessmentLeftGridAdapter adapter;
    private TextView countsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assessment_left2, container, false);
        countsView = view.findViewById(R.id.assessment_left_counts);
        RecyclerView grid = view.findViewById(R.id.assessment_left_grid);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        adapter = new AssessmentLeftGridAdapter(REVISE_QUESTIONS_LIST,
                (AssessmentLeftGridAdapter.ItemClickListener) getActivity(),
                ContextCompat.getColor(requireContext(), R.color.dark_grey),
                ContextCompat.getColor(requireContext(), R.color.white));
        grid.setAdapter(adapter);
        refresh();
        return view;
    }

    /** Shows the current counts and statuses. */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        countsView.setText(getString(R.string.question_status_counts, AssessmentPlayerActivity2.answeredQuestionsCount,
                AssessmentPlayerActivity2.skippedQuestionsCount, AssessmentPlayerActivity2.unattemptedQuestionsCount));
        adapter.updateEntries(REVISE_QUESTIONS_LIST);
    }
}
