/*
 * Shows the score report for one assessment attempt inside a fragment. onCreateView inflates a
 * shared analytics layout, hides the sections this screen does not use and binds the views to
 * fields. onActivityCreated runs afterwards: it reads the report entity from the arguments, parses
 * its JSON and fills those views. The parse picks a live or practice sub-report and builds goal
 * rows for a horizontal list. It fills the summary texts and donut chart from the first
 * assessment-level entry, and records up to five attempts into attemptMarks and legendHtml for
 * drawComparisonChart. The view-solution label starts a LoadAssessmentTask with the id, title and
 * report type kept in the fields.
 */
package com.galridex.reader.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resources.ColorRes;
import resources.IdResources;
import resources.LayoutIds;

import com.galridex.reader.adapters.AssessmentGoalsGridViewAdapter2;

public class AssessmentAnalyticsFragment extends Fragment {

    private String assessmentTitle = "";
    private String assessmentId = "";

    private TextView marksObtainedTextView;
    private TextView correctQuestionsTextView;
    private TextView incorrectQuestionsTextView;
    private TextView skippedQuestionsTextView;
    private TextView timeTakenTextView;
    private TextView accuracyTextView;
    private TextView rankTextView;
    private TextView percentileTextView;
    private ScrollView mainContainer;
    private CardView comparisonCard;

    int[] summaryCounts = new int[4];
    private int correctCount;
    private int incorrectCount;
    private int skippedCount;
    double totalMarks;

    /**
     * Marks for each plotted attempt, D1 first; only the first attemptCount slots are plotted, so
     * slots beyond it can keep values from an earlier parse without being drawn.
     */
    int attemptMarks[] = new int[]{0, 0, 0, 0, 0};
    /**
     * Its length, five, sets how many x-axis labels drawComparisonChart adds, whatever
     * attemptCount is.
     */
    int attemptIndexes[] = new int[]{0, 1, 2, 3, 4};
    private String attemptLabels[] = new String[]{"D1", "D2", "D3", "D4", "D5"};

    private TextView chartLegendsTextView;
    private LinearLayout comparisonChartContainer;

    /**
     * HTML legend that maps each Dn label to its attempt date; it is rebuilt in onActivityCreated
     * when attempts exist and rendered with Html.fromHtml under the chart.
     */
    private StringBuilder legendHtml = new StringBuilder("<body>");

    private DonutChart donutChart;
    private RecyclerView goalsRecyclerView;
    private TextView goalWiseReportLabel;

    private LinearLayout rankContainer;
    private LinearLayout percentileContainer;
    private LinearLayout bottomContainer;

    /**
     * Goal rows for the adapter; stays null when the report lacks goal or question-level data,
     * which hides the goal section.
     */
    private ArrayList goalEntities;

    private TextView reportRemarkTextView;
    private String reportType = "";
    DecimalFormat decimalFormat;
    private LoadAssessmentTask reportTask;
    private TextView previousAttemptLabel;
    /**
     * Number of attempts plotted, capped at five; it also appears in the series title.
     */
    private int attemptCount;

    /**
     * Converts the three counts into arc angles out of 360 degrees for the donut, with integer
     * division truncating: 6 correct, 3 incorrect and 3 skipped (12 in all) pass 180 and 90. Only
     * the correct and incorrect angles are passed, and a zero total passes 0 for both instead of
     * dividing by zero.
     */
    private void updateDonutChart() {

        int total = correctCount + incorrectCount + skippedCount;
        int correct = total > 0 ? (360 * correctCount) / total : 0;
        int incorrect = total > 0 ? (360 * incorrectCount) / total : 0;
        donutChart.setDonutChartIndexes(correct, incorrect);

    }

    /**
     * Builds one line series from attemptMarks and shows it in comparisonChartContainer. It must
     * run after onActivityCreated has set attemptCount, attemptMarks, legendHtml and totalMarks,
     * since totalMarks is the top of the y-axis. Points sit at x = 0 to attemptCount-1, and the x
     * range of -0.5 to 5 leaves room for all five labels.
     */
    private void drawComparisonChart() {

        XYSeries xySeries = new XYSeries("Last " + attemptCount + " attempt(s)");

        for (int i = 0; i < attemptCount; i++) {
            xySeries.add(i, (double) attemptMarks[i]);
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        dataset.addSeries(xySeries);

        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(0xFF009D48);
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setPointStrokeWidth(6.0f);
        renderer.setFillPoints(false);
        renderer.setChartValuesSpacing(8.0f);
        renderer.setChartValuesTextSize(25);
        renderer.setChartValuesTextAlign(Paint.Align.RIGHT);
        renderer.setLineWidth(3.0f);
        renderer.setDisplayChartValues(true);
        XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();

        multipleRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);

        multipleRenderer.setXLabels(0);
        multipleRenderer.setChartTitle("");
        multipleRenderer.setXTitle("");
        multipleRenderer.setYTitle("");
        multipleRenderer.setChartTitleTextSize(32);
        multipleRenderer.setAxisTitleTextSize(30);
        multipleRenderer.setLabelsTextSize(30);
        multipleRenderer.setLegendTextSize(25);
        multipleRenderer.setZoomButtonsVisible(false);
        multipleRenderer.setPanEnabled(false, false);
        multipleRenderer.setClickEnabled(false);
        multipleRenderer.setZoomEnabled(false, false);
        multipleRenderer.setShowGridY(false);
        multipleRenderer.setShowGridX(false);
        multipleRenderer.setFitLegend(true);
        multipleRenderer.setShowGrid(false);
        multipleRenderer.setZoomEnabled(false);
        multipleRenderer.setExternalZoomEnabled(false);
        multipleRenderer.setAntialiasing(true);
        multipleRenderer.setInScroll(false);
        multipleRenderer.setLegendHeight(30);
        multipleRenderer.setXLabelsAlign(Paint.Align.CENTER);
        multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        multipleRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);
        multipleRenderer.setYLabels(8);
        multipleRenderer.setYLabelsPadding(5);
        multipleRenderer.setYAxisMax(totalMarks);
        multipleRenderer.setXAxisMin(-0.5);
        multipleRenderer.setXAxisMax(5);
        multipleRenderer.setBarSpacing(1);
        multipleRenderer.setBackgroundColor(Color.WHITE);
        multipleRenderer.setMarginsColor(getResources().getColor(ColorRes.white));
        multipleRenderer.setApplyBackgroundColor(true);

        multipleRenderer.setMargins(new int[]{40, 40, 40, 40});

        // Labels are added for all five slots, so D4 and D5 appear even when only three attempts
        // are plotted.
        for (int i = 0; i < attemptIndexes.length; i++) {
            multipleRenderer.addXTextLabel(i, attemptLabels[i]);
        }

        multipleRenderer.addSeriesRenderer(renderer);

        // Clears any chart from an earlier call, so a repeated call replaces the chart instead of
        // stacking a second view.
        comparisonChartContainer.removeAllViews();

        GraphicalView view = ChartFactory.getLineChartView(getActivity(), dataset, multipleRenderer);
        comparisonChartContainer.addView(view);

        chartLegendsTextView.setText(Html.fromHtml(legendHtml.toString()));

        comparisonChartContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Runs after onCreateView, so every view field the parse below writes to is already bound.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getArguments();
        // Without arguments, a fresh entity is used in place of the serialized one.
        AssessmentReportEntity report = extras != null ? (AssessmentReportEntity) extras.getSerializable("REPORT_ENTITY") : new AssessmentReportEntity();
        boolean isFromInstantReport = extras != null && extras.getBoolean("SPc.SHOW_MESSAGE_FLAG");

        if (extras != null) {
            assessmentId = extras.getString("ASSESSMENT_ID");
            assessmentTitle = extras.getString("ASSESSMENT_TITLE");
        }

        String assessmentReportString = report.getReportJson();

        // A title containing Live selects the liveReport key of the JSON; any other title selects
        // practiceReport and also shows the remark text.
        if (report.getReportTitle().contains("Live")) {

            // The post-submit message pops up only when all three hold: the report is instant, the
            // message is non-empty and the flag from the arguments is set.
            if (report.isInstantReport() && (!report.getPostSubmitMessage().isEmpty()) && isFromInstantReport) {
                Utility.alertdialog(getActivity(), "", report.getPostSubmitMessage());
            }

            reportType = "liveReport";

        } else {
            reportRemarkTextView.setVisibility(View.VISIBLE);
            reportType = "practiceReport";
        }

        if (report.isInstantReport()) {
            bottomContainer.setVisibility(View.GONE);
        } else {
            bottomContainer.setVisibility(View.VISIBLE);
        }

        // Two fixed decimals with no forced leading digit, so 60 is formatted as 60.00.
        decimalFormat = new DecimalFormat("#.00");


        try {

            JSONArray userAssessmentArr = null;
            JSONObject reportResponseObj = null;
            JSONObject baseResponseObj = new JSONObject(assessmentReportString);

            // A missing report key leaves reportResponseObj null and an empty attempt array.
            // attemptCount then becomes 0, and the summary, goal and comparison sections are not
            // filled.
            if (baseResponseObj.has(reportType)) {

                reportResponseObj = baseResponseObj.getJSONObject(reportType);

            } else {
                userAssessmentArr = new JSONArray();
            }

            JSONObject userAssessmentObj = null;

            if (reportResponseObj != null) {

                String questionLevelId = "";

                // Goals are kept only when their questionLevelId matches the _id of the first
                // question-level entry; if that _id is q1, rows with any other id are skipped.
                if (reportResponseObj.has("userGoalLevelReport") && reportResponseObj.has("userQuestionLevelReport")) {

                    JSONObject jsonObject = reportResponseObj.getJSONArray("userQuestionLevelReport").getJSONObject(0);

                    questionLevelId = jsonObject.getString("_id");

                    goalEntities = new ArrayList<>();
                    JSONArray jsonArray = reportResponseObj.getJSONArray("userGoalLevelReport");

                    AssessmentGoalsEntity goalEntity;
                    JSONObject goalObject;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // An entity is made on each pass but added only on a match.
                        goalEntity = new AssessmentGoalsEntity();
                        goalObject = jsonArray.getJSONObject(i);
                        if (goalObject.getString("questionLevelId").equals(questionLevelId)) {

                            goalEntity.setGoalTitle(goalObject.getString("goalName"));
                            goalEntity.setCorrectQuestions(goalObject.optInt("correctQuestions", 0));
                            goalEntity.setIncorrectQuestions(goalObject.optInt("incorrectQuestions", 0));
                            goalEntity.setSkipped(goalObject.optInt("skipped", 0));
                            goalEntity.setTotalMarks(goalObject.optInt("totalMarks", 0));
                            goalEntity.setTotalQuestions(goalObject.optInt("totalQuestions", 0));
                            goalEntity.setMarksObtained(goalObject.optInt("marksObtained", 0));
                            goalEntities.add(goalEntity);

                        }

                    }

                }

                // The first assessment-level entry supplies the summary figures below.
                userAssessmentArr = reportResponseObj.getJSONArray("userAssessmentLevelReport");
                userAssessmentObj = userAssessmentArr.getJSONObject(0);

                // Rank is hidden for instant reports even when the JSON has it.
                if (reportResponseObj.has("rank") && !report.isInstantReport()) {
                    rankTextView.setText(reportResponseObj.getString("rank"));
                } else {
                    rankContainer.setVisibility(View.GONE);
                }

                if (reportResponseObj.has("percentile") && reportResponseObj.has("totalStudents")) {

                    // Percentile is shown only when more than one student took the assessment; a
                    // single student hides the container.
                    if (reportResponseObj.getInt("totalStudents") > 1) {
                        percentileTextView.setText(reportResponseObj.getString("percentile"));
                    } else {
                        percentileContainer.setVisibility(View.GONE);
                    }

                } else {
                    percentileContainer.setVisibility(View.GONE);
                }

            }

            // At most five attempts fit the five chart slots; six entries still give 5.
            attemptCount = Math.min(userAssessmentArr.length(), 5);
            boolean isComparisionAvailable = false;

            long createdDateTime;

            if (attemptCount > 0) {

                int counter = 0;
                legendHtml = new StringBuilder("<body>");

                // Oldest of the last attempts comes first on the chart
                for (int i = attemptCount - 1; i >= 0; i--) {
                    // Walking i downwards maps array index attemptCount-1 to D1 and index 0 to the
                    // last slot: with 3 entries, indices 2, 1 and 0 become D1, D2 and D3. Index 0
                    // is also the entry used for the summary, so the summary matches the rightmost
                    // point.
                    attemptIndexes[counter] = counter;
                    createdDateTime = userAssessmentArr.getJSONObject(i).getJSONObject("createdDate").getLong("time");
                    attemptMarks[counter] = userAssessmentArr.getJSONObject(i).getInt("marksObtained");
                    counter++;

                    // counter has already been incremented here, so the legend runs from D1,
                    // matching the axis labels.
                    legendHtml.append("<p>").append("D").append(String.valueOf(counter)).append(": ").append(Utility.getDate(createdDateTime, "yyyy-MM-dd HH:mm")).append("</p>");

                }


                legendHtml.append("</body>");

                isComparisionAvailable = true;

            }

            // userAssessmentObj is non-null whenever attemptCount is positive, so totalMarks is
            // set here before drawComparisonChart reads it.
            if (userAssessmentObj != null) {
                double marksObtained = userAssessmentObj.getDouble("marksObtained");
                totalMarks = userAssessmentObj.getDouble("assessmentTotalMarks");
                correctCount = userAssessmentObj.optInt("correctQuestions", 0);
                incorrectCount = userAssessmentObj.optInt("incorrectQuestions", 0);
                skippedCount = userAssessmentObj.optInt("skippedQuestions", 0);
                // The cast binds before the division: the long total is narrowed to int first,
                // then divided by 1000 before formatting.
                String timeTaken = Utility.getDurationString((int) userAssessmentObj.getLong("totalTime") / 1000);
                String accuracy = "";

                if (correctCount + incorrectCount > 0) {
                    // Integer division truncates before formatting: 7 correct and 2 incorrect give
                    // 700 / 9 = 77, shown as 77.00. Skipped questions are left out of the ratio.
                    accuracy = decimalFormat.format(((correctCount * 100) / (correctCount + incorrectCount)));
                } else {
                    accuracy = "0";
                }

                summaryCounts[0] = userAssessmentObj.getInt("totalQuestions");
                summaryCounts[1] = correctCount;
                summaryCounts[2] = incorrectCount;
                summaryCounts[3] = skippedCount;

                // marksObtained is a double joined as it is, so 45 marks of 60 reads 45.0/60.00.
                marksObtainedTextView.setText(marksObtained + "/" + decimalFormat.format(totalMarks));

                correctQuestionsTextView.setText(String.valueOf(correctCount));
                incorrectQuestionsTextView.setText(String.valueOf(incorrectCount));
                skippedQuestionsTextView.setText(String.valueOf(skippedCount));
                accuracyTextView.setText(accuracy + " %");
                timeTakenTextView.setText(timeTaken);

                updateDonutChart();
            }

            // A null or empty goal list hides both the label and the list.
            if (goalEntities != null && goalEntities.size() > 0) {
                AssessmentGoalsGridViewAdapter2 goalsAdapter = new AssessmentGoalsGridViewAdapter2(getActivity(), goalEntities);
                goalsRecyclerView.setAdapter(goalsAdapter);
            } else {
                goalWiseReportLabel.setVisibility(View.GONE);
                goalsRecyclerView.setVisibility(View.GONE);
            }

            if (isComparisionAvailable) {
                drawComparisonChart();
            } else {
                comparisonCard.setVisibility(View.GONE);
                previousAttemptLabel.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
        }

        // Reached even when a JSONException cut parsing short, so sections filled before the error
        // are shown and the rest keep their layout state.
        mainContainer.setVisibility(View.VISIBLE);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is shared with other report screens; the calls below hide its toolbar,
        // course, remark, next-item and leaderboard parts and force the marks card on.
        View view = inflater.inflate(LayoutIds.activity_course_assessment_analytics, container, false);

        mainContainer = view.findViewById(IdResources.main_container);
        view.findViewById(IdResources.toolbar).setVisibility(View.GONE);
        view.findViewById(IdResources.pre_course_card).setVisibility(View.GONE);
        view.findViewById(IdResources.course_report_progress_bar).setVisibility(View.GONE);
        view.findViewById(IdResources.remark_textview_label).setVisibility(View.GONE);
        view.findViewById(IdResources.remark_card).setVisibility(View.GONE);
        view.findViewById(IdResources.next_item_label).setVisibility(View.GONE);
        view.findViewById(IdResources.leader_board_label).setVisibility(View.GONE);
        view.findViewById(IdResources.leader_board_card).setVisibility(View.GONE);
        view.findViewById(IdResources.marks_card).setVisibility(View.VISIBLE);

        chartLegendsTextView = view.findViewById(IdResources.chart_legends_text);
        goalWiseReportLabel = view.findViewById(IdResources.goal_wise_report_label);
        TextView viewSolutionLabel = view.findViewById(IdResources.view_solution_label);
        marksObtainedTextView = view.findViewById(IdResources.marks_obtained);
        correctQuestionsTextView = view.findViewById(IdResources.correct_questions_label);
        incorrectQuestionsTextView = view.findViewById(IdResources.incorrect_questions_label);
        skippedQuestionsTextView = view.findViewById(IdResources.skipped_questions_label);
        timeTakenTextView = view.findViewById(IdResources.time_taken_textview);
        accuracyTextView = view.findViewById(IdResources.accuracy_textview);
        rankTextView = view.findViewById(IdResources.rank_textview);
        percentileTextView = view.findViewById(IdResources.percentile_textview);
        donutChart = view.findViewById(IdResources.donutChart);
        previousAttemptLabel = view.findViewById(IdResources.previous_attempt_comparision_label);
        reportRemarkTextView = view.findViewById(IdResources.report_remark);
        comparisonCard = view.findViewById(IdResources.comparision_card);

        comparisonChartContainer = view.findViewById(IdResources.comparision_chart_container);
        percentileContainer = view.findViewById(IdResources.percentile_container);
        rankContainer = view.findViewById(IdResources.rank_container);

        goalsRecyclerView = view.findViewById(IdResources.goals_recycler_view);
        bottomContainer = view.findViewById(IdResources.bottom_container);

        // Goal cards scroll sideways.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        goalsRecyclerView.setLayoutManager(linearLayoutManager);

        viewSolutionLabel.setVisibility(View.VISIBLE);
        viewSolutionLabel.setOnClickListener(view1 -> {

            // Uses the title, id and reportType held in the fields at click time, and reportType
            // is empty until onActivityCreated has run. Each click starts a new task on the shared
            // thread pool and replaces the reference kept in reportTask.
            reportTask = new LoadAssessmentTask(getActivity(), assessmentTitle, assessmentId, true, reportType);
            reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        });


        return view;
    }
}
