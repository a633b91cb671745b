/*
 * Acts as a pass-through screen that can load the current course item before opening the course
 * table of contents. For completed or sample items it opens CourseTocActivity at once with
 * next-item navigation disabled. Otherwise it runs CourseItemLoadTask and waits for
 * ItemLoadListener callbacks. A completion for the matching item is saved as the last accessed
 * item and opens the contents with next enabled. Errors and no-network hide the spinner, show a
 * toast and leave the user here. onDestroy cancels any running task.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import utils.CourseItemLoadTask;
import utils.AppSession;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.esaral.reader.R;

import listeners.ItemLoadListener;

public class EmptyActivity extends AppCompatActivity implements ItemLoadListener {
	private String courseId;
	private String currentItemId;
	private CourseItemLoadTask loadTask;
	private ProgressBar progressBar;

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses a CourseTocActivity already in the task and removes the
	 * activities above it; finish also removes this screen.
	 */
	private void openCourseToc(boolean enableNextItem) {
		Intent intent = new Intent(this, CourseTocActivity.class);
		intent.putExtra("CURRENT_ITEM_ID", currentItemId);
		intent.putExtra("ACTION", "next");
		intent.putExtra("ENABLE_NEXT_ITEM", enableNextItem);
		intent.putExtra("IS_TAB", true);
		intent.putExtra("COURSE_ID", courseId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onNoInternet() {
		progressBar.setVisibility(View.GONE);
		Toast.makeText(this,
				ApplicationLevel.getInstance().getResourceString(R.string.no_internet_connection2,
						"no_internet_connection2"), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_empty);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		Intent intent = getIntent();
		boolean isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
		boolean isSample= intent.getBooleanExtra("IS_SAMPLE", false);
		courseId = intent.getStringExtra("COURSE_ID");
		currentItemId = intent.getStringExtra("CURRENT_ITEM_ID");

		// Either flag skips loading and opens the contents with next-item navigation off.
		if (isCompleted || isSample) {
			openCourseToc(false);
		} else {

			if (loadTask != null)
				loadTask.cancel(true);

			loadTask = new CourseItemLoadTask(EmptyActivity.this,
					EmptyActivity.this, courseId, currentItemId, 0L);

			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[0]);
		}

	}

	@Override
	public void onError(String message) {
		progressBar.setVisibility(View.GONE);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCompletionReceived(String currentCourse, String currentItem) {
		// Completions for other items, compared case-insensitively, are ignored and the spinner
		// stays visible.
		if (!currentItem.equalsIgnoreCase(currentItemId))
			return;

		progressBar.setVisibility(View.GONE);
		AppSession appSession = AppSession.getInstance(this);
		appSession.setLastAccessedItem(courseId, currentItemId);

		openCourseToc(true);

	}

	@Override
	protected void onDestroy() {
		// cancel(true) asks AsyncTask to interrupt the worker, and nulling the field drops the
		// reference once the activity is gone.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onDestroy();
	}

}
