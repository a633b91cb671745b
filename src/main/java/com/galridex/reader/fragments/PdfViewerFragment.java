/*
 * Displays one section of a PDF with the MuPDF library, inside a fragment hosted by
 * PdfReaderActivity. onCreateView reads the page id and book id from the arguments and starts
 * PageLoaderTask. That task gets the bytes either from the activity or, for samples, from the
 * server. onPostExecute builds a MuPDFCore from the bytes and adds a reader view to the wrapper.
 * When the view goes away, the task is cancelled and core alerts are stopped before onDestroy
 * releases the core.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.network.ApiClient;

import java.io.IOException;
import java.util.HashMap;

public class PdfViewerFragment extends Fragment {
	/**
	 * Cast in onAttach, so the host must be a PdfReaderActivity or attach throws a
	 * ClassCastException. It receives tap and motion events from the reader view.
	 */
	private PdfReaderActivity mActivity;
	private LinearLayout mProgressbarLayout;
	private PageLoaderTask pageLoadertask;
	private MuPDFCore core;
	/**
	 * Book id used only to build the sample download path.
	 */
	private String mBookIdExist = "";
	RelativeLayout mupdfWrapper;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (PdfReaderActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.pdf_viewer_fragment, container, false);
		mupdfWrapper = (RelativeLayout) view.findViewById(R.id.mupdf_wrapper);
		mProgressbarLayout = (LinearLayout) view.findViewById(R.id.progress_bar_layout);
		String pageId = "";
		// Without arguments, the task runs with an empty page id and position -1.
		int position = -1;
		Bundle args = getArguments();
		if (args != null) {
			pageId = args.getString("PAGE_ID");
			mBookIdExist = args.getString("BOOK_ID_EXIST");
			position = args.getInt("POSITION");
		}
		pageLoadertask = new PageLoaderTask(position);
		// On API 11 and later the thread pool lets several page fragments load at once, instead of
		// queueing on AsyncTask's single serial executor.
		if (Build.VERSION.SDK_INT >= 11)
			pageLoadertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageId);
		else
			pageLoadertask.execute(pageId);

		return view;
	}

	@Override
	public void onDestroyView() {
		// Cancelling interrupts a running download and makes AsyncTask skip onPostExecute, so no
		// reader view is added to a destroyed layout.
		if (pageLoadertask != null)
			pageLoadertask.cancel(true);
		if (core != null) {
			core.stopAlerts();
		}
		super.onDestroyView();
	}

	private class PageLoaderTask extends AsyncTask<String, Void, byte[]> {
		int pos;

		public PageLoaderTask(int pos) {
			this.pos = pos;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressbarLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected byte[] doInBackground(String... params) {
			// Full books come from PdfReaderActivity.getSection, while sample books are fetched
			// per page; for example, book 42 page 7 requests free/pdf/books/42/7.
			if (!PdfReaderActivity.isSample)
				return PdfReaderActivity.getSection(params[0]);
			else {
				HashMap<String, String> params1 = new HashMap<String, String>();
				try {
					return ApiClient.doGetByteRequest("free/pdf/books/" + mBookIdExist + "/" + params[0], params1);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached only when the sample request throws. The null result tells onPostExecute to
			// show the error toast.
			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					// A core from an earlier load is released before it is replaced.
					if (core != null) {
						core.onDestroy();
					}
					core = new MuPDFCore(getActivity().getApplicationContext(), result);
					// Taps on the page toggle the activity's action bar and scrolling hides it,
					// while page changes need no handling.
					MuPDFReaderView doc = new MuPDFReaderView(getActivity()) {
						@Override
						protected void onMoveToChild(int i) {
						}

						@Override
						protected void onTapMainDocArea() {
							mActivity.toggleActionBar();
						}

						@Override
						protected void onDocMotion() {
							mActivity.hide();
						}
					};
					doc.setAdapter(new MuPDFPageAdapter(getActivity(), core));
					mupdfWrapper.addView(doc, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message),
						Toast.LENGTH_SHORT).show();
			}
			// Hidden on success and on both error paths.
			mProgressbarLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// The current native core is released here, after onDestroyView has already stopped its
		// alerts. A core from an earlier view is released when the next load replaces it.
		if (core != null) {
			core.onDestroy();
		}
		super.onDestroy();
	}
}
