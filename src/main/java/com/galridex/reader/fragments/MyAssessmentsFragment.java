/*
 * Fills the three OwnedItemListFragment hooks for assessments: the item type, the server filter
 * for a tab title, and an adapter built from the returned JSON items. Each item keeps its test
 * data under "galridex:resource" and its id at the top level. "Recent" and "Upcoming" map each
 * item to one row. Every other tab groups the tests by subject into a two-column grid, and a tap
 * on a subject opens AssessmentDetailActivity.
 */
package com.galridex.reader.fragments;

import android.content.Intent;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.adapters.AssessmentRecentAdapter;
import com.galridex.reader.adapters.LibraryAssessmentCategoryAdapter2;
import com.galridex.reader.adapters.UpcomingAssessmentAdapter;
import com.galridex.reader.entities.AssessmentCategoryEntity;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentRecentEntity;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A "My Assessments" tab: "Recent" (the tests taken, newest first, with the score and report of the
 * last attempt), "All Assessments" (the tests' subjects; one opens its tests) or "Upcoming" (tests
 * not yet started).
 */
public class MyAssessmentsFragment extends OwnedItemListFragment
        implements UpcomingAssessmentAdapter.OnItemClickListener, LibraryAssessmentCategoryAdapter2.OnItemClickListener {

    @Override
    String itemType() {
        // The item type these hooks report to OwnedItemListFragment.
        return "assessments";
    }

    @Override
    String filterFor(String tabTitle) {
        // "All Assessments", and any other title, gets the empty filter.
        if (tabTitle.equals("Recent")) {
            return "recent";
        } else if (tabTitle.equals("Upcoming")) {
            return "upcoming";
        }
        return "";
    }

    @Override
    RecyclerView.Adapter<?> adapterFor(String tabTitle, JSONArray items) {
        if (tabTitle.equals("Recent")) {
            ArrayList<AssessmentRecentEntity> recent = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject test = items.optJSONObject(i).optJSONObject("galridex:resource");
                JSONObject attempt = test.optJSONObject("lastAttempt");
                // Missing assessmentTotalMarks becomes null, so the row can tell it apart from a
                // real total. optDouble gives NaN for missing marksObtained, and the type defaults
                // to "practice".
                recent.add(new AssessmentRecentEntity(items.optJSONObject(i).optString("_id"), test.optString("galridex:title"),
                        test.optString("galridex:type", "practice"),
                        attempt.has("assessmentTotalMarks") ? attempt.optDouble("assessmentTotalMarks") : null,
                        test.optInt("galridex:totalQuestions"), attempt.optDouble("marksObtained")));
            }
            return new AssessmentRecentAdapter(requireActivity(), recent);
        } else if (tabTitle.equals("Upcoming")) {
            ArrayList<AssessmentEntity> upcoming = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject test = items.optJSONObject(i).optJSONObject("galridex:resource");
                AssessmentEntity entity = new AssessmentEntity();
                entity.setAssessmentId(items.optJSONObject(i).optString("_id"));
                entity.setTitle(test.optString("galridex:title"));
                entity.setSubject(test.optString("galridex:subject-category"));
                // The raw totaltime string is put into the time_in_minutes text.
                entity.setTotalTime(getString(R.string.time_in_minutes, test.optString("galridex:totaltime")));
                // The button shows when the test starts; a tap loads it, and the server says when it runs.
                entity.setStartTime(Utility.getDate(test.optLong("galridex:startTime"), "dd MMM, HH:mm"));
                upcoming.add(entity);
            }
            return new UpcomingAssessmentAdapter(requireActivity(), upcoming, this);
        }
        // The subjects, each with its tests' chapters and goals and the share of its tests taken.
        LinkedHashMap<String, ArrayList<JSONObject>> subjects = new LinkedHashMap<>();
        // A LinkedHashMap keeps subjects in the order first seen: tests A (Math), B (Physics), C
        // (Math) give Math [A, C] and then Physics [B]. A test without a subject falls into the ""
        // group.
        for (int i = 0; i < items.length(); i++) {
            JSONObject test = items.optJSONObject(i).optJSONObject("galridex:resource");
            String subject = test.optString("galridex:subject-category");
            if (!subjects.containsKey(subject)) {
                subjects.put(subject, new ArrayList<JSONObject>());
            }
            subjects.get(subject).add(test);
        }
        ArrayList<AssessmentCategoryEntity> categories = new ArrayList<>();
        for (Map.Entry<String, ArrayList<JSONObject>> subject : subjects.entrySet()) {
            ArrayList<JSONArray> chapterLists = new ArrayList<>();
            int taken = 0;
            for (JSONObject test : subject.getValue()) {
                // optJSONArray adds null for a test without chapters, and
                // AssessmentDetailActivity.chapters receives the list as it is.
                chapterLists.add(test.optJSONArray("chapters"));
                // A test counts as taken when it carries a lastAttempt.
                taken += test.has("lastAttempt") ? 1 : 0;
            }
            ArrayList<AssessmentChaptersEntity> chapters = AssessmentDetailActivity.chapters(chapterLists);
            int goals = 0;
            for (AssessmentChaptersEntity chapter : chapters) {
                // A subject's goals are the sum of its chapters' goals.
                goals += chapter.getGoalList().size();
            }
            int tests = subject.getValue().size();
            // Integer percent: 1 taken out of 3 tests gives 100 / 3 = 33. Each subject got at
            // least one test while grouping, so tests is never zero.
            categories.add(new AssessmentCategoryEntity(subject.getKey(), goals, chapters.size(), tests, taken * 100 / tests));
        }
        // The subjects show two to a row.
        mList.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        return new LibraryAssessmentCategoryAdapter2(requireActivity(), categories, this);
    }

    /** An upcoming test's row: its button takes the test, the row itself has nothing more to open. */
    @Override
    public void onItemClick(AssessmentEntity item) {
    }

    /** A subject opens its tests. */
    @Override
    public void onItemClick(AssessmentCategoryEntity item) {
        // The detail screen receives the subject's name as SUBJECT.
        startActivity(new Intent(requireActivity(), AssessmentDetailActivity.class).putExtra("SUBJECT", item.getSubjectName()));
    }
}
