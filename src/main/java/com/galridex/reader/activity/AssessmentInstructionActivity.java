/*
 * Shows an assessment's instructions in a WebView and starts the assessment when the start button
 * is tapped. onCreate copies the ids, flags and custom instruction text from the launching intent
 * into fields. It then builds one HTML page from a swipe hint, optional numbered default
 * instructions and the custom text, and loads it. A tap passes the stored fields, plus two flags
 * captured in onCreate, to AssessmentStartTask, which runs on the shared AsyncTask thread pool.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import utils.AssessmentStartTask;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.esaral.reader.R;

public class AssessmentInstructionActivity extends AppCompatActivity {
	private String courseId;
	private String title;
	private String itemId;
	private String index;
	private boolean isDownloaded;
	private boolean solutionMode;
	private AssessmentStartTask startTask;
	private boolean isControlledFlow = false;
	private String courseType;
	private boolean isSample;

	/**
	 * Builds a fresh task on every tap from the fields filled in onCreate. A second tap starts a
	 * second task and replaces the stored reference. The View argument is not used.
	 */
	private void startAssessment(boolean bookmarkSupport,
			boolean markAttendance, View v) {
		startTask = new AssessmentStartTask(this, title, itemId, courseId,
				courseType, solutionMode, bookmarkSupport, isDownloaded,
				isControlledFlow, index, isSample, markAttendance);
		startTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Void[0]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assessment_instruction);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setTitle(getString(R.string.instructions));
		}

		WebView instructionWebView = (WebView) findViewById(R.id.assessment_instruction_web_view);
		TextView startQuiz = (TextView) findViewById(R.id.assessment_instruction_diaog_button);

		// The label comes from ApplicationLevel's resource lookup, given both the resource id and
		// the key "starttest".
		startQuiz.setText(ApplicationLevel.getInstance().getResourceString(R.string.starttest,
				"starttest"));

		Intent i = getIntent();
		itemId = i.getStringExtra("ITEM_ID");
		courseId = i.getStringExtra("COURSE_ID");
		title = i.getStringExtra("TITLE");
		courseType = i.getStringExtra("COURSE_TYPE");
		index = i.getStringExtra("INDEX");
		String assessmentInstruction = i.getStringExtra("ASSESSMENT_INSTRUCTION");
		isDownloaded = i.getBooleanExtra("IS_DOWNLOADED", false);
		solutionMode = i.getBooleanExtra("SOLUTION_MODE", false);
		isControlledFlow = i.getBooleanExtra("IS_CONTROLLED_FLOW", false);
		isSample = i.getBooleanExtra("IS_SAMPLE", false);
		// The IS_COMPLETED extra reaches the task as markAttendance; it is final so the click
		// listener can capture it.
		final boolean markAttendance = i.getBooleanExtra("IS_COMPLETED", false);
		// Defaults to true, so the four numbered instructions appear unless the caller turns them
		// off.
		boolean showDefaultInstructions = i.getBooleanExtra(
				"SHOW_DEFAULT_INSTRUCTIONS", true);
		final boolean bookmarkSupport = i.getBooleanExtra("BOOKMARK_SUPPORT",
				false);
		String instructions = "";
		// When the flag is false, instructions stays empty and the page holds only the swipe hint
		// and the caller's text.
		if (showDefaultInstructions)

			instructions = "<br/><div><b>1.</b>"
					+ getString(R.string.quiz_instructions1) + " <br/><br/>"
					+ "<b>2.</b>" + getString(R.string.quiz_instructions2)
					+ "<br/><br/>" + "<b>3.</b>"
					+ getString(R.string.quiz_instructions3) + "<br/><br/>"
					+ "<b>4.</b>" + getString(R.string.quiz_instructions4)
					+ "</div>";

		// The hint image comes from the app's asset folder, which the WebView can read because
		// file access is enabled below.
		String scrollInstruction = "<div>"
				+ "<center><img src=\"file:///android_asset/swipe.gif\"></br><b>"
				+ getString(R.string.quiz_instructions_next_question)
				+ "</b></center>" + "</div>";

		// The page order is swipe hint, then the default list, then the caller-supplied
		// instructions.
		String fullInstructionSet = scrollInstruction + instructions
				+ assessmentInstruction;
		WebSettings webSettings = instructionWebView.getSettings();

		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		webSettings.setLoadsImagesAutomatically(true);
		instructionWebView.setLongClickable(false);

		// The HTML is loaded from a string with a fixed server base URL, so relative references in
		// the caller's text resolve against that server; no history URL is set.
		instructionWebView.loadDataWithBaseURL(
				"https://reader-server.example/readerapi/", fullInstructionSet,
				"text/html", "UTF-8", null);
		startQuiz.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startAssessment(bookmarkSupport, markAttendance, v);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so the toolbar shows only the up arrow.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// The up arrow behaves like the back key.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
