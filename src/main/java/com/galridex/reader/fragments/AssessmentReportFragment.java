/*
 * Draws an assessment result screen: time taken, score, a goal grid, an optional rank or
 * post-submit message, and a pie chart of correct, incorrect and skipped answers. onCreateView
 * only finds the views. onActivityCreated reads an AssessmentReportEntity from the REPORT_ENTITY
 * argument and decides live versus practice and instant versus full; setUpUI then fills the views
 * from the entity's analytics data. The solution button starts a LoadAssessmentTask in the
 * background with the report's key type.
 */
package com.galridex.reader.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentGoalsGridViewAdapter;
import com.galridex.reader.customviews.CustomGridView;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class AssessmentReportFragment extends Fragment {

	LinearLayout layout_graph;
	private GraphicalView mChart;
	private DefaultRenderer renderer;
	private CustomGridView mGoslsGridView;
	LinearLayout rankParentLayout;
	TextView textviewTotalTimeTaken;
	TextView textviewScore;
	private AssessmentGoalsGridViewAdapter mAdapter;
	private String totalTimeTaken;
	private String mScore;
	private AssessmentAnalyticsData assessmentAnalyticsData;
	/**
	 * Set to "liveReport" or "practiceReport" in onActivityCreated and passed to
	 * LoadAssessmentTask when solutions are requested.
	 */
	private String keyType = "";
	private String correctCount;
	private String IncorrectCount;
	private String skippedCount;
	TextView remarkTextView;
	Button showSolutionButton;
	LinearLayout solutionButtonParentView;
	/**
	 * True when the SHOW_MESSAGE_FLAG argument asks for the post-submit message.
	 */
	private boolean messageFlag;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

		View v = inflater.inflate(R.layout.activity_assessment_analytics, container, false);

		layout_graph = (LinearLayout) v.findViewById(R.id.chart);
		rankParentLayout = (LinearLayout) v.findViewById(R.id.rank_parent_layout);
		mGoslsGridView = (CustomGridView) v.findViewById(R.id.asmt_analytics_goals_gridview);
		textviewTotalTimeTaken = (TextView) v.findViewById(R.id.analytics_total_time_taken);
		textviewScore = (TextView) v.findViewById(R.id.analytics_score);
		remarkTextView = (TextView) v.findViewById(R.id.report_remark);
		showSolutionButton = (Button) v.findViewById(R.id.asmt_show_solution_button);
		solutionButtonParentView = (LinearLayout) v.findViewById(R.id.asmt_solution_button_layout);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//Report data comes from the fragment arguments
		AssessmentReportEntity assessmentReport = new AssessmentReportEntity();
		
		Bundle args = getArguments();

		// Without arguments, the empty entity created above is used instead of a deserialized one.
		if (args != null) {
			assessmentReport = (AssessmentReportEntity)args.getSerializable("REPORT_ENTITY");
			messageFlag = args.getBoolean("SHOW_MESSAGE_FLAG");
		}

		assessmentAnalyticsData = assessmentReport.getReportData();
		boolean isInstantReport = assessmentReport.isInstantReport();
		// A title containing "Live" (case-sensitive) marks a live report. Full live reports show
		// the rank, while instant ones show the post-submit message instead. Any other title shows
		// the remark as a practice report.
		if(assessmentReport.getReportTitle().contains("Live")) {
			if (!isInstantReport) {
				rankParentLayout.setVisibility(View.VISIBLE);
				TextView textview_rank = (TextView) rankParentLayout.findViewById(R.id.analytics_rank);
				String rank = assessmentAnalyticsData.getRank();
				textview_rank.setText(rank.trim());
			} else {
				//Show the post-submit message instead of rank
				String message = assessmentReport.getPostSubmitMessage();
				// The alert needs both a non-empty message and the SHOW_MESSAGE_FLAG argument; an
				// empty title is passed to the dialog.
				if(!message.isEmpty() && messageFlag) {
					Utility.alertdialog(getActivity(),"",message);
				}
			}
			keyType="liveReport";
		}else {
			remarkTextView.setVisibility(View.VISIBLE);
			keyType="practiceReport";
		}

		// Instant reports never offer the solution button; full reports always do, whether live or
		// practice.
		if(isInstantReport){
			solutionButtonParentView.setVisibility(View.GONE);
		} else {
			solutionButtonParentView.setVisibility(View.VISIBLE);
		}
		
		setUpUI();
	}

	@SuppressWarnings("deprecation")
	private void setUpUI() {
		correctCount = assessmentAnalyticsData.getCorrectQuestionsCount();
		mScore = assessmentAnalyticsData.getMarksObtained();
		IncorrectCount = assessmentAnalyticsData.getInCorrectQuestionsCount();
		skippedCount = assessmentAnalyticsData.getSkippedQuestionsCount();
		totalTimeTaken = assessmentAnalyticsData.getTotalTimeTakenInSeconds();
		mAdapter = new AssessmentGoalsGridViewAdapter(getActivity(), assessmentAnalyticsData.getAssessmentGoalList());

		showSolutionButton.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Runs on the thread pool executor, so it can run alongside other AsyncTasks
				// instead of waiting in the serial queue.
				LoadAssessmentTask loadAssessmentTask = new LoadAssessmentTask(getActivity(), assessmentAnalyticsData.getAssessmentTitle(), assessmentAnalyticsData.getAssessmentId(), true,keyType);
				loadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// The seconds are shown as received with a suffix, so "125" becomes "125 Secs"; there is
		// no conversion to minutes.
		textviewTotalTimeTaken.setText(totalTimeTaken+" Secs");

		textviewScore.setText(mScore);
		mGoslsGridView.setAdapter(mAdapter);

		CategorySeries seriesSet = new CategorySeries("pie");

		// The counts arrive as strings and must be plain decimal integers, or parseInt throws.
		// Each slice is sized by its share: 6, 3 and 1 give 60%, 30% and 10% of the pie.
		seriesSet.add("CORRECT",Integer.parseInt(correctCount));
		seriesSet.add("INCORRECT ",Integer.parseInt(IncorrectCount));
		seriesSet.add("SKIPPED ",Integer.parseInt(skippedCount));
		// The colors follow the order of the series entries: index 0 colors CORRECT, 1 colors
		// INCORRECT and 2 colors SKIPPED.
		int color[] = {Color.parseColor("#00BFC0"),
				Color.parseColor("#FF8497"),Color.parseColor("#56ADDB")};

		List<Integer> colors = new ArrayList<Integer>();
		int increment = 1;

		// Copies all three colors. One renderer per color is then added, matching the three slices
		// by position.
		for(int i = 0; i < 3; i+=increment) {
			colors.add(color[i]);
		}

		renderer = new DefaultRenderer();

		for (int i = 0; i < colors.size(); i++) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			//pass each color into renderer r
			r.setColor(colors.get(i));
			r.setDisplayBoundingPoints(false);
			r.setDisplayChartValues(false);
			r.setChartValuesTextSize(18);
			r.setStroke(BasicStroke.SOLID);
			renderer.addSeriesRenderer(r);
		}

		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(false);
		renderer.setZoomButtonsVisible(false);
		renderer.setApplyBackgroundColor(false);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setChartTitle("Result");
		renderer.setLabelsColor(Color.BLACK);
		// Margins are given in the chart library's order: top, left, bottom, right.
		renderer.setMargins(new int[]{20, 100, 20, 15});
		renderer.setLabelsTextSize(20);
		renderer.setChartTitleTextSize(30);
		renderer.setShowLabels(false);
		renderer.setLegendTextSize(25);
		renderer.setDisplayValues(true);
		// Sets the starting angle of the first (CORRECT) slice to 90 instead of the library
		// default.
		renderer.setStartAngle(90);

		mChart = ChartFactory.getPieChartView(getActivity(), seriesSet, renderer);
		mChart.repaint();

		// The chart is appended to the graph container each time setUpUI runs.
		layout_graph.addView(mChart);
	}
}
