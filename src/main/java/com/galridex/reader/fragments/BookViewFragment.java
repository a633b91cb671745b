/*
 * Shows one book section in a WebView and lets the reader highlight text and attach notes to it.
 * onActivityCreated reads the arguments, then starts two background tasks: LoadAnnotationsTask
 * fetches this section's saved annotations into mHighlightList, and PageLoaderTask fetches the
 * section HTML, either from the hosting activity or from the API, and loads it. The WebViewClient
 * redraws highlights in onPageFinished, and LoadAnnotationsTask redraws them again if the page
 * finished first, so either task may finish first. Page script calls back through ReaderJSHandler,
 * which opens the note popup or runs SaveAnnotationTask; that task appends the new annotation to
 * mHighlightList and draws it.
 */
package com.galridex.reader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.entities.AnnotationEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookViewFragment extends Fragment  {
	
	/**
	 * Set in onAttach and read by nearly every callback and task for its flags (isDownloaded,
	 * isAnnotationSupported, isSample), so it must be set before onActivityCreated runs.
	 */
	private FixedFormatReaderActivity mActivity;
	
	private View mNotesView;
	private WebView mReaderWebView;
	private ProgressBar mProgressBar;
	private ViewStub mNotesStub;
	private TextView mWaterMarkTextView2;
	private TextView mWaterMarkTextView1;
	private TextView mWaterMarkTextView;

	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	private PageLoaderTask pageLoadertask;
	private LoadAnnotationsTask mLoadAnnotations;
	/**
	 * Annotations known for this page. It stays null until a load or a save fills it.
	 * parseAnnotationData replaces it from a background thread, SaveAnnotationTask appends to it,
	 * and refreshAnnotation prunes it.
	 */
	private ArrayList<AnnotationEntity> mHighlightList;
	
	/**
	 * Compared against tap x coordinates to find the middle half. If it stays 0, any tap with a
	 * positive x lands outside that band.
	 */
	private int totalWidth = 0;
	
	private String mBookIdExist = "";
	private String pageId = "";
	

	private SaveAnnotationTask mSaveAnnotationTask ;
	
	 /**
	  * loadingFinished and redirect together decide whether onPageFinished reveals the page or
	  * treats the load as an intermediate redirect.
	  */
	 boolean loadingFinished = true;
	 boolean redirect = false;
	 /**
	  * Makes viewNotesPopup alternate between showing and hiding; hideNotesPopup always clears it.
	  */
	 private boolean notesFlag = false;
	 /**
	  * Becomes true after the first onPageFinished so LoadAnnotationsTask knows whether it must
	  * draw highlights itself.
	  */
	 private boolean pageFinished = false;
	 Handler handler = new Handler();
		 
	public BookViewFragment() {

	}
	/**
	 * The bundle keys written here are the ones onActivityCreated reads back, and the arguments
	 * survive fragment recreation.
	 */
	public static Fragment newInstance(String pageId , String bookId, int width) {
		BookViewFragment fragment = new BookViewFragment();
		Bundle bundle  = new Bundle();
		bundle.putString("PAGE_ID", pageId);
		bundle.putString("BOOK_ID_EXIST", bookId); 
		bundle.putInt("TOTAL_WIDTH", width);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Only runs the page's addHighlight function and returns at once; nothing is saved by this
	 * method itself.
	 */
	public  void addHighlight(){
		mReaderWebView.loadUrl("javascript:addHighlight();");
	}
	
	public  void addNote(){
		mReaderWebView.loadUrl("javascript:addNote();");
	}
	
	/**
	 * Removes every annotation whose id occurs anywhere inside segments, by substring match. For
	 * example, id "ab7" matches segments "[\"xab7y\"]". segments must be non-null whenever the
	 * list has entries, or contains throws.
	 */
	public void refreshAnnotation(String segments)
	{
		if(mHighlightList!=null && mHighlightList.size()>0)
		{
			// Matches are collected first and removed after the loop, because removing inside the
			// for-each would throw ConcurrentModificationException.
			ArrayList<AnnotationEntity> entitiesToRemove = new ArrayList<AnnotationEntity>();
			for(AnnotationEntity en  : mHighlightList)
			{
				
				String id = en.getId();
				if(segments.contains(id)){
					entitiesToRemove.add(en);
					mReaderWebView.loadUrl("javascript:removeHighlight("+jsString(id)+",'"+"fee087"+"');");
				}
			}
			mHighlightList.removeAll(entitiesToRemove);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any other activity
		// type.
		mActivity = (FixedFormatReaderActivity) activity;
	}
	

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v	= inflater.inflate(R.layout.ff_reader_webview, container,false);
		mReaderWebView = (WebView) v.findViewById(R.id.reader_webview);
		mProgressBar = (ProgressBar)v.findViewById(R.id.reader_progress_bar);
		mNotesStub = (ViewStub) v.findViewById(R.id.stub_notes);
		// The field names are offset from the view ids: mWaterMarkTextView is bound to view1,
		// mWaterMarkTextView1 to view2, and mWaterMarkTextView2 to view3.
		mWaterMarkTextView = (TextView)v.findViewById(R.id.water_mark_text_view1);
		mWaterMarkTextView1 = (TextView)v.findViewById(R.id.water_mark_text_view2);
		mWaterMarkTextView2 = (TextView)v.findViewById(R.id.water_mark_text_view3);
		return v;
	}  
	
	@Override
	public void onDestroyView() {
		// Stops the loaders when the view goes away. A cancelled AsyncTask runs onCancelled
		// instead of onPostExecute, so neither loader's onPostExecute touches the released views.
		if(pageLoadertask!=null)
			pageLoadertask.cancel(true);
		if(mLoadAnnotations!=null)
			mLoadAnnotations.cancel(true);
		super.onDestroyView();
	}
 
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without arguments, pageId and mBookIdExist stay "" and totalWidth stays 0.
		Bundle b = getArguments();
		 if(b!=null)
		 {
			 pageId = b.getString("PAGE_ID");
			 mBookIdExist = b.getString("BOOK_ID_EXIST");
			 totalWidth = b.getInt("TOTAL_WIDTH");
		 }
		 // The thread pool lets this request run in parallel with the page request started below,
		 // instead of queueing behind it on the default serial executor.
		 if(mActivity.isAnnotationSupported)
		 {
			 mLoadAnnotations = new LoadAnnotationsTask();
			 mLoadAnnotations.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageId);
		 }
		
		 showWaterMark();
		 
		 // Most gesture callbacks return false, so the touch listener usually returns false and
		 // the WebView still gets the event for zooming and text selection.
		 gestureDetector = new GestureDetector(mActivity, new OnGestureListenerClass());
		 gestureListener = GesturesListener();
		 mReaderWebView.setOnTouchListener(gestureListener);
		 final WebSettings ws = mReaderWebView.getSettings();
		 ws.setJavaScriptEnabled(true);
		 ws.setLoadsImagesAutomatically(true);
		 mReaderWebView.setHorizontalScrollBarEnabled(false);
		 mReaderWebView.setVerticalScrollBarEnabled(false);
		 ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		 // Page script reaches ReaderJSHandler as ReaderJsInterface; only its @JavascriptInterface
		 // methods are callable from script.
		 mReaderWebView.addJavascriptInterface(new ReaderJSHandler(), "ReaderJsInterface");
		 // TEXT_AUTOSIZING exists only from API 19, hence the version check.
		 if(Build.VERSION.SDK_INT >= 19) 
			 ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING );
		 // Pinch zoom stays enabled while the on-screen zoom buttons are hidden. Wide viewport
		 // plus overview mode makes the page start out fitted to the screen width.
		 ws.setDisplayZoomControls(false);
		 ws.setBuiltInZoomControls(true);
		 ws.setSupportZoom(true);
		 ws.setLoadWithOverviewMode(true);
		 ws.setUseWideViewPort(true);
		 mReaderWebView.setWebViewClient(new WebViewClient(){
			 // Navigation inside the page is never handed to the WebView; only redirects are tracked.
			 @Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString){
				 if(!loadingFinished){
		                redirect = true;
		            }
		 
		            loadingFinished = false;
		            return true;	
			 }
			 
			 // Downloaded books serve their resources locally, except videos.
			 @Override
			    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				 if(mActivity.isDownloaded && !url.contains("video")) {
				      return loadResourceByUrl(url);
				 }else {
				      return super.shouldInterceptRequest(view, url);
				 }
			    }
			 
			    @SuppressLint("NewApi")
				@Override
			    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				 if(mActivity.isDownloaded && !request.getUrl().toString().contains("video")) {
				      return loadResourceByUrl(request.getUrl().toString());
				 }else {
				      return super.shouldInterceptRequest(view, request); 
				 }
			    }

			    private WebResourceResponse loadResourceByUrl(String url){
			    	// If the activity returns null, the WebView fetches the URL itself, as it does
			    	// for any request that is not intercepted.
			    	return mActivity.loadResourceByUrl(url);
			    }
			    
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			            super.onPageStarted(view, url, favicon);
			            System.out.println("onPageStarted new Date() = "+pageId);
			            loadingFinished = false;
			            // The page stays hidden behind the progress bar until onPageFinished
			            // decides the load is complete.
			            mProgressBar.setVisibility(View.VISIBLE);
			            mReaderWebView.setVisibility(View.INVISIBLE);
			        }
			    
			    public void onPageFinished(WebView view, String url) {
			            super.onPageFinished(view, url);
			            // Trace for a plain load: onPageStarted sets loadingFinished false, then
			            // redirect is false here, so loadingFinished becomes true and the page is
			            // revealed. If a navigation was caught mid-load, redirect is true, the
			            // page stays hidden, and redirect is reset for the next finish.
			            if(!redirect){
			                loadingFinished = true;
			            }
			            // Queued before the restoreHighlight calls, so the page is preprocessed
			            // before any highlight is drawn.
			            mReaderWebView.loadUrl("javascript:preProcessContent();");
			            pageFinished = true;
			            restoreHighLights();
			            if(loadingFinished && !redirect){
			            	// Reveals the page 500 ms after the load, on the handler created with
			            	// the fragment.
			            	handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									mProgressBar.setVisibility(View.GONE);
					    			mReaderWebView.setVisibility(View.VISIBLE);
								}
							}, 500);
			            }
			            else{
			            	redirect = false;
			            }
			        }
		 });
		 mReaderWebView.setWebChromeClient(new WebChromeClient() {
			    @Override
			    public boolean onConsoleMessage(ConsoleMessage cmsg) {
				       // Forwards page console output to logcat; returning true marks the message
				       // as handled.
				       Log.d("MyApplication", cmsg.message() + " -- From line "
				                         + cmsg.lineNumber() + " of "
				                         + cmsg.sourceId() );			        return true;
			    }
			    
			    @Override
			      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			          return super.onJsAlert(view, url, message, result);
			      }
		 });
		 // Started last, after both clients are installed, so the first page load reaches these
		 // callbacks.
		 pageLoadertask = new PageLoaderTask();
		 pageLoadertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageId);
		 
	}


	private View.OnTouchListener GesturesListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return gestureDetector.onTouchEvent(arg1);
			}
		};
	}
	
	
	private class OnGestureListenerClass implements GestureDetector.OnGestureListener,	GestureDetector.OnDoubleTapListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent arg0) {
		}

	

		@Override
		public boolean onDoubleTap(MotionEvent e) {
		
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		// Only taps in the middle half of the page toggle the action bar.
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// With totalWidth 1000, taps at x from 250 to 750 toggle the action bar, while taps at
			// x 100 or 800 do nothing. The return value is true either way.
			if(e.getX()>totalWidth*0.75 || e.getX()<totalWidth*0.25)
			{
				
			}
			else
				mActivity.toggleActionBar();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}
	}
	
	private void showWaterMark(){
		// Picks one of the three watermark positions with equal chance each time the view is
		// built.
		int showId = new Random().nextInt(3); 
		switch (showId) {
		case 0:
			mWaterMarkTextView.setText(mActivity.getWatermarkLabel());
			mWaterMarkTextView.setVisibility(View.VISIBLE);
			break;
		case 1:
			mWaterMarkTextView1.setText(mActivity.getWatermarkLabel());
			mWaterMarkTextView1.setVisibility(View.VISIBLE);
			break;
		case 2:
			mWaterMarkTextView2.setText(mActivity.getWatermarkLabel());
			mWaterMarkTextView2.setVisibility(View.VISIBLE);
			break;
		default:
			mWaterMarkTextView1.setText(mActivity.getWatermarkLabel());
			mWaterMarkTextView1.setVisibility(View.VISIBLE);
			break;
		}
		
	}
	
/**
 * Acts as a toggle: a call while notesFlag is set only hides the popup. notesFlag is set even when
 * no annotation matches id, so the next call just hides, which is harmless when nothing is shown.
 */
private void viewNotesPopup(String id) {
		
		if(notesFlag)
		{
			notesFlag = false;
			hideNotesPopup();
			return ;
		}
		notesFlag =true;
		if(mHighlightList!=null && mHighlightList.size()>0)
		{
			
			String postText = null;
			for(AnnotationEntity an : mHighlightList)
			{
				if(an.getId().equals(id))
				{
					postText = an.getPostText();
					break;
				}
			}
			if(postText !=null)
			{
				// A ViewStub can be inflated only once, so later calls reuse the inflated view by
				// changing its visibility.
				if(mNotesView == null ){
					mNotesView = mNotesStub.inflate();
				}else {
					mNotesView.setVisibility(View.VISIBLE);
				}
				Button cancelButton = (Button) mNotesView.findViewById(R.id.cancel_button);
				Button submitButton = (Button) mNotesView.findViewById(R.id.submit_button);
				TextView viewNoteTextView = (TextView)mNotesView.findViewById(R.id.view_note_text_view);
				EditText notesEditText = (EditText)mNotesView.findViewById(R.id.notes_edittext);
				// Read-only mode: the stored note is shown as text, with no input field and no
				// submit button.
				notesEditText.setVisibility(View.GONE);
				viewNoteTextView.setVisibility(View.VISIBLE);
				submitButton.setVisibility(View.GONE);
				viewNoteTextView.setText(postText);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						hideNotesPopup();
					}
				});
			}
		}
		
	}
/**
 * Ends the selection action mode and reuses the same popup in edit mode. Submitting saves the
 * selection as a highlight with the typed note, and it does not change notesFlag.
 */
private void showNotesPopup(final String selectedText,final String segments) {
		
	
		mActivity.finishActionMode();
		
		if(mNotesView == null ){
			mNotesView = mNotesStub.inflate();
		}else {
			mNotesView.setVisibility(View.VISIBLE);
		}
		Button cancelButton = (Button) mNotesView.findViewById(R.id.cancel_button);
		Button submitButton = (Button) mNotesView.findViewById(R.id.submit_button);
		TextView viewNoteTextView = (TextView)mNotesView.findViewById(R.id.view_note_text_view);
		final EditText notesEditText = (EditText)mNotesView.findViewById(R.id.notes_edittext);
		notesEditText.setVisibility(View.VISIBLE);
		viewNoteTextView.setVisibility(View.GONE);
		submitButton.setVisibility(View.VISIBLE);
		// Clears text left over from a previous note before focusing the field and raising the
		// keyboard.
		notesEditText.setText("");
		notesEditText.requestFocus() ;
		InputMethodManager inputMgr = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A flag of 1 equals InputMethodManager.SHOW_IMPLICIT.
		inputMgr.showSoftInput(notesEditText, 1);
		notesEditText.setOnLongClickListener(new View.OnLongClickListener() {          		
            @Override
            public boolean onLongClick(View arg0) {
            	editTextLongClickFlag =true;
                return false;
            }
        });
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideNotesPopup();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String note_text = notesEditText.getText().toString();
				// Only a truly empty note is rejected; a note of "  " passes isEmpty and is saved.
				if(note_text.isEmpty()){
					Toast.makeText(mActivity, "Please enter something.", Toast.LENGTH_SHORT).show();
				}else {
					saveHighLight(selectedText, segments,note_text);
					hideNotesPopup();
				}
			}
		});
		
		
		
	}
	
/**
 * Static, so one value is shared by every instance; the note field's long-press listener sets it
 * to true.
 */
public static boolean editTextLongClickFlag = false;
/**
 * Hides the keyboard only while the popup is visible, but always resets notesFlag so the next
 * viewNote call opens again.
 */
private void hideNotesPopup() {
	notesFlag = false;
	if(mNotesView !=null && mNotesView.getVisibility()==View.VISIBLE){
		InputMethodManager inputMgr = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(mNotesView.getWindowToken(), 0);
		mNotesView.setVisibility(View.GONE);
	}
}
	/**
	 * The WebView calls these methods on its own background thread, so each posts its work to the
	 * UI thread before touching views or starting tasks.
	 */
	private class ReaderJSHandler {
		
		@JavascriptInterface
		public void userSelectionResponse(final String selectedText ,final String segments) {
			try {
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The limit is strict: a selection of 999 characters is saved, while one
						// of exactly 1000 is refused with a toast.
						if(selectedText.length()<1000)
						saveHighLight(selectedText, segments, "");
						else
							Toast.makeText(mActivity, "You cannot select more than 1000 characters.", Toast.LENGTH_SHORT).show();;
					}
				});
			} catch (Exception e) {
			}
		}
		
		@JavascriptInterface
		public void userSelectionResponseOfNotes(final String selectedText ,final String segments) {
			try {
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(selectedText.length()<1000)
							showNotesPopup(selectedText, segments);
						else
							Toast.makeText(mActivity, "You cannot select more than 1000 characters.", Toast.LENGTH_SHORT).show();;
					}
				});
			} catch (Exception e) {
			}
		}
		
		@JavascriptInterface
		public void viewNote(final String id) {
			try {
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
							viewNotesPopup(id);
					}
				});
			} catch (Exception e) {
			}
		}
		
		@JavascriptInterface
		public void setScale(final String scale) {
			try {
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
					}
				});
			} catch (Exception e) {
		
			}
		}
	}
	
	/**
	 * doInBackground returns a status: "true", "", or the auth-failure message. The page HTML
	 * itself is kept in the result field, which onPostExecute loads only when the status is
	 * "true".
	 */
	private class PageLoaderTask extends AsyncTask<String,Void,String>{
			String result = "";
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mReaderWebView.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected String doInBackground(String... params) {
				if(mActivity.isDownloaded)
				{
					// For a downloaded book, relative ../assets and ../styles paths become
					// absolute server asset URLs and the activity's script and style tags are
					// inserted before </head>. MathJax is added only on the online path.
					result  = mActivity.getSection(params[0]);			
					if( result != null && result.length() > 0)
					{
					// The bracketed dots match literal dots, so only the exact text "../assets" is
					// replaced.
					result = result.replaceAll("[.][.]/assets","https://courses.reader.example/readerapi/assets");
					result = result.replaceAll("[.][.]/styles","https://courses.reader.example/readerapi/assets");
					result = result.replace("</head>", mActivity.getJSCssResources() + "</head>");
						return "true";
					}
					return "";
				}
				// Starts with the null status code, so if the request throws, the 200 check fails
				// and "" is returned.
				ServiceResponse res =  new ServiceResponse("", Utility.NULL_STATUS_CODE);
				Map<String,String> map = new HashMap<String, String>();
				try {
					
					// Sample books are requested under the free/ path, and all others under
					// books/.
					if (mActivity.isSample) {
						res = ApiClient.doGetRequest("free/books/" + mBookIdExist + "/" + params[0], map);
					} else {
						res = ApiClient.doGetRequest("books/" + mBookIdExist + "/" + params[0], map);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (res.getStatusCode() == 200) {
					result = res.getResponse();
					
					// This body text is compared after trimming and passed to onPostExecute as the
					// status, which sends the user to login.
					if(result.trim().equals("Auth token do not match"))
						return result.trim();
					
					try {
						JSONObject contentObj = new JSONObject(result);
						// A body without a string "content" field throws here, and the method
						// returns "".
						result = contentObj.getString("content");
						result = result.replace("</head>", mActivity.getJSCssResources() + "</head>");
						result = result.replace("</body>", mActivity.getMathJaxJsSource() + "</body>");
						// Online assets and styles are rewritten to per-book server paths.
						result = result.replaceAll("[.][.]/assets","https://courses.reader.example/readerapi/books/" + mBookIdExist + "/mob/assets");
						result = result.replaceAll("[.][.]/styles","https://courses.reader.example/readerapi/books/" + mBookIdExist + "/styles");
					} catch (Exception e) {
						e.printStackTrace();
						return "";
					}  
					return "true";
				}
				return "";
			}
			
			@Override
			protected void onCancelled() {
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			protected void onPostExecute(String result1) {
				super.onPostExecute(result1);
				// An empty status shows the failure toast; the later checks do not match "", so
				// nothing else happens.
				if(result1.isEmpty())
				{
					mProgressBar.setVisibility(View.GONE);
					Toast.makeText(mActivity, "Unable to load the page.", Toast.LENGTH_SHORT).show();
				}
				if(result1.equals("Auth token do not match"))
				{
					cancel(true);
					// Starts login and finishes the reader activity, which also tears this
					// fragment down.
					Utility.startLoginActivity(mActivity);
					mActivity.finish();
				}else if (result1.equalsIgnoreCase("true")) {
					// The base URL lets any remaining relative URLs in the HTML resolve against
					// the server.
					mReaderWebView.loadDataWithBaseURL("https://courses.reader.example/readerapi/", result, "text/html", "UTF-8", null);		
				}
				

			}
		}
	
	/**
	 * Draws only annotations whose section id equals pageId; the last script argument tells the
	 * page whether the highlight carries a note. Calling it again for a page already drawn sends
	 * the same calls again.
	 */
	private void restoreHighLights(){
		if(!mActivity.isAnnotationSupported)
			return ;
		if(mHighlightList!=null && mHighlightList.size()>0)
		{
			for(int j =0;j<mHighlightList.size();j++)
			{
				AnnotationEntity entity = mHighlightList.get(j);
				if(pageId.equals(entity.getSectionId())){
					if(entity.isNote())
						mReaderWebView.loadUrl("javascript:restoreHighlight('"+"fee087"+"',"+jsString(entity.getId())+","+jsString(entity.getSegments())+",true);");
					else
						mReaderWebView.loadUrl("javascript:restoreHighlight('"+"fee087"+"',"+jsString(entity.getId())+","+jsString(entity.getSegments())+",false);");
				}
			}
		}
	}
	/**
	 * Takes params in the order selectedText, segments, postText. It posts the highlight as JSON
	 * in the activityData form field and, on HTTP 200, uses the response body as the new
	 * annotation's id.
	 */
	private class SaveAnnotationTask extends AsyncTask<String, Void, String>{
		AnnotationEntity annotationEntity ;
		boolean isNote=false;
		@Override
		protected String doInBackground(String... params) {
			annotationEntity = new AnnotationEntity();
			// Formats the current time in UTC with millisecond precision and a literal Z suffix.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = new Date();
			ServiceResponse res = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			Map<String,String> map = new HashMap<String, String>();
			JSONObject jobj = new JSONObject();
			
			try {
				// If segments is not valid JSON array text, the exception skips every put below,
				// so an empty object is posted and isNote stays false.
				JSONArray segmentsArray = new JSONArray(params[1]);
				jobj.put("activity-type", "highlight");
				jobj.put("privacy-level", "private");
				jobj.put("bookId", mBookIdExist);
				jobj.put("documentId", pageId);
				jobj.put("segments", segmentsArray);
				jobj.put("selected-text", params[0]);
				jobj.put("color", "fee087");
				// An empty postText means a plain highlight; any other text makes the annotation a
				// note.
				if(!params[2].isEmpty())
				{
					isNote= true;
					annotationEntity.setIsNote(true);
					jobj.put("post-text", params[2]);
					annotationEntity.setPostText(params[2]);
				}
				
			
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			map.put("activityData", jobj.toString());
			annotationEntity.setCreatedDate(Utility.getTimeDifferenceFromDate(sdf.format(date),sdf));
			annotationEntity.setSelectedText(params[0]);
			annotationEntity.setSectionId(pageId);
			annotationEntity.setSegments(params[1]);
			annotationEntity.setColor("fee087");
			try {
				res = ApiClient.doPostRequest("activities", map);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (res.getStatusCode() == 200) {
				// The whole response body is stored as the id, without parsing.
				annotationEntity.setId(res.getResponse());
				return "true";
			}
			// A null result tells onPostExecute to draw and store nothing.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null)
			{
				// The list is created on first save, so a page with no loaded annotations can
				// still collect new ones.
				mActivity.finishActionMode();
				if(mHighlightList!=null){
					mHighlightList.add(annotationEntity);
				}else{
					mHighlightList = new ArrayList<AnnotationEntity>();
					mHighlightList.add(annotationEntity);
				}
				if(isNote)
					mReaderWebView.loadUrl("javascript:restoreHighlight('"+"fee087"+"',"+jsString(annotationEntity.getId())+","+jsString(annotationEntity.getSegments())+",true);");
				else
					mReaderWebView.loadUrl("javascript:restoreHighlight('"+"fee087"+"',"+jsString(annotationEntity.getId())+","+jsString(annotationEntity.getSegments())+",false);");
			}
				
		}
	}
	private static String jsString(String value) {
		if (value == null)
			return "'null'";
		StringBuilder sb = new StringBuilder(value.length() * 6 + 2);
		sb.append('\'');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
				sb.append(c);
			else
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
		}
		sb.append('\'');
		return sb.toString();
	}
	/**
	 * Cancels any save still running before starting a new one. A cancelled task never reaches
	 * onPostExecute, so its annotation is neither stored nor drawn, even if its request was
	 * already sent.
	 */
	private void saveHighLight(String selectedText, String segments, String postText){
		if(mSaveAnnotationTask!=null)
			mSaveAnnotationTask.cancel(true);
		mSaveAnnotationTask = new SaveAnnotationTask();
		mSaveAnnotationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedText, segments, postText);
		
		}
	/**
	 * Requests up to the first 15 annotations of this book filtered to this page's documentId.
	 * Parsing runs on the background thread and drawing happens in onPostExecute.
	 */
	private class LoadAnnotationsTask extends AsyncTask<String, Void, Void>{
		@Override
		protected Void doInBackground(String... params) {
			if(mActivity.isAnnotationSupported)
			{
				ServiceResponse res =  new ServiceResponse("", Utility.NULL_STATUS_CODE);
				Map<String,String> map = new HashMap<String, String>();
				map.put("limit", "15");
				map.put("skip", "0");
				map.put("documentId", pageId);
	
				try {
					res = ApiClient.doGetRequest("activities/books/"+mBookIdExist, map);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (res.getStatusCode() == 200) {
					try {
						// Parse errors are logged only, so mHighlightList keeps its earlier value.
						parseAnnotationData(res.getResponse());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
			}
			return null;
			
		}

		// Highlights that arrive after the page has finished loading are drawn now.
		@Override
		protected void onPostExecute(Void result) {
			if(pageFinished)
				restoreHighLights();
		}
		
	}
	
	/**
	 * Every entry must carry _id, documentId, segments and selected-text, or the parse throws and
	 * the whole batch is dropped. Segments are stored back as JSON array text, the same form
	 * SaveAnnotationTask keeps. An empty data array leaves the current list unchanged.
	 */
	private void parseAnnotationData(String json) throws JSONException{
		JSONObject jsonObject = new JSONObject(json);
		JSONArray jsonArray = jsonObject.getJSONArray("data") ;
		if(jsonArray!=null && jsonArray.length()>0)
		{
			ArrayList<AnnotationEntity> list = new ArrayList<AnnotationEntity>();
			for(int i=0;i<jsonArray.length();i++)
			{
				AnnotationEntity entity = new AnnotationEntity();
				JSONObject jobj = jsonArray.getJSONObject(i);
				entity.setColor("fee087");
				entity.setCreatedDate("");
				entity.setId(jobj.getString("_id"));
				entity.setSectionId(jobj.getString("documentId"));
				entity.setSegments(jobj.getJSONArray("segments").toString());
				entity.setSelectedText(jobj.getString("selected-text"));
				if(jobj.has("post-text")){
					entity.setIsNote(true);
					entity.setPostText(jobj.getString("post-text"));
				}else {
					entity.setIsNote(false);
				}
				list.add(entity);
			}
			// Assigned only after every entry has parsed, and it replaces the list outright,
			// including entries appended by saves that finished earlier.
			mHighlightList = list;
		}
	}

}
