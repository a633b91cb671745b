/*
 * Shows a course's table of contents in a multi-level list and opens whichever item the user
 * picks. The hierarchical list from the arguments goes to the adapter. A flattened copy, with each
 * top-level entry followed by its direct children, drives next/previous navigation and the
 * first/last position marks. A tap first passes through gates: labels are ignored, then come the
 * sample preview list, the controlled-flow lock and the content-scheduling lock. It is then routed
 * by item type to a PDF, video, assessment, discussion or web-content launcher, most of which
 * resolve URLs or local files in a background AsyncTask first. PDFs not yet on disk are queued
 * with DownloadManager, and a receiver registered in onAttach opens the player when that download
 * finishes. The fields pass, filePath, allowDownload, currentItem and currentIndex carry state
 * between those tasks, the receiver and the launch methods.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.fragment.app.Fragment;
import androidx.documentfile.provider.DocumentFile;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.multilevelview.MultiLevelRecyclerView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseDiscussionItemActivity;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.adapters.CourseTocItemAdapter2;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives row taps from the adapter and navigation and download callbacks from the host activity,
 * which onAttach requires to be a CourseTocActivity.
 */
public class CourseTocFragment2 extends Fragment implements CourseTocItemAdapter2.OnItemClickListener, CourseTocActivity.CourseListener {

	/**
	 * Argument keys read in onActivityCreated; COURSE_PATH holds either a content tree URI or a
	 * plain filesystem path.
	 */
	private static final String COURSE_ID = "COURSE_ID";
	private static final String COURSE_TYPE = "COURSE_TYPE";
        private static final String COURSE_PATH_ROOT = "COURSE_PATH";
        /**
         * Path segments used to build the pdfs and videos API paths and the index.m3u8 stream
         * URLs.
         */
        private static final String VIDEOS = "videos";
        private static final String PDFS = "pdfs";
        private static final String INDEX = "index";

	/**
	 * Set by casting the attaching context, so attaching to any other activity type throws
	 * ClassCastException.
	 */
	private CourseTocActivity mActivity;
	private Context mContext;
	private MultiLevelRecyclerView mCourseTocRecyclerView;
	private CourseTocItemAdapter2 mAdapter;
	/**
	 * Captured in onCreateView and only read in onActivityCreated, which depends on that lifecycle
	 * order.
	 */
	Bundle args;
        /**
         * Course storage root; a value starting with "content" is treated as a storage-access tree
         * URI by initDecryptManager, anything else as a directory path. It is replaced by
         * refreshCoursePath and also copied into the download metadata JSON.
         */
        private String mCoursePath = "";

	private CardView mProgressBar;
	private TextView mProgressDialogText;

        /**
         * Ids parsed from the SAMPLE_SECTIONS argument; in sample mode only items whose id is in
         * this list can be opened.
         */
        private ArrayList<String > mSampleSectionIds = new ArrayList<>();
        /**
         * Flattened one level deep: top-level entries [A(a1, a2), B] become [A, a1, a2, B].
         * Grandchildren are not included, and positions in this list decide the "first"/"last"
         * marks and next/previous order.
         */
        public List<CourseTocEntity> mTocItems;
        /**
         * The hierarchy exactly as received in the TOC_ITEMS argument; the adapter is built from
         * this list, not the flattened one.
         */
        public List<CourseTocEntity> mTocItemsOriginal;
	private String mCourseID;
	private String mCourseType;
        private SessionUtility mPrefs;
        public boolean isSample = false;
        /**
         * True when the whole course is already on local storage; it makes launches read local
         * files through the decrypt manager instead of the network. Sample mode forces it false.
         */
        private boolean isDownloaded;
        /**
         * Created lazily by initDecryptManager, either at startup for downloaded courses or on
         * first local PDF or video access.
         */
        private CourseDecryptManager mDecryptManager;
        private DownloadManager mDownloadManager;
        /**
         * Holds -1 until downloadFile enqueues something. Each enqueue overwrites it, so the
         * receiver only reacts to the most recent PDF download.
         */
        long downloadReferenceId = -1;
        private BroadcastReceiver mDownloadCompleteReciever;
        /**
         * pass, filePath and allowDownload describe the PDF currently being opened. openPdf's
         * background step and the download receiver write them, and startCoursePdfPlayerActivity
         * and getCourseMetaData read them, so whichever item wrote last wins.
         */
        String pass = "";
        String filePath = "";
        boolean allowDownload = false;
        private LoadAssessmentTask mLoadAssessmentTask;
        /**
         * Comes from IS_ITEM_DOWNLOADABLE; it enables per-item PDF downloads through the adapter
         * and is passed to the video player.
         */
        private boolean isItemDownloadable;
        public static boolean mDownloading = false;
        /**
         * When true, items unlock in order and a disabled item shows the locked message. Sample
         * mode forces it false.
         */
        private boolean isControlledFlow;
        /**
         * The PDF row and position mark waiting for a download to finish; openPdf sets them before
         * enqueueing, and the receiver reads them to launch the player.
         */
        String currentIndex;
        CourseTocEntity currentItem;

        /**
         * Decides whether an assessment opens directly, opens its report, or shows a dialog first.
         * The background step optionally reads allowed attempts from the meta endpoint for normal
         * courses and then reads the attempt count from the isAttempted endpoint.
         */
        private class CheckForAttemptedTestTask extends AsyncTask<Void, Void, Boolean> {

            CourseTocEntity item;
            String itemIndex;

            /**
             * totalAttempts stays -1 when no limit is known, which skips the remaining-attempts
             * dialogs; attemptedCount stays 0 when the response lacks "attempts".
             */
            int attemptedCount = 0;
            int totalAttempts = -1;
            String title;

            public CheckForAttemptedTestTask(CourseTocEntity it, String index){
                item = it;
                itemIndex = index;
            }

            /**
             * Returns true only when the isAttempted call answers 200, whatever its body holds;
             * the meta call's outcome does not affect the return value.
             */
            @Override
            protected Boolean doInBackground(Void... voids) {

                // The NULL_STATUS_CODE placeholder means that if the request below throws, the 200
                // check fails and the task returns false.
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> urlParameters = new HashMap<>();

                if (Utility.isNormalCourse(mCourseType)) {
                    try {
                        // Any failure here, including a parse error or missing keys, is caught,
                        // leaving title unset and totalAttempts at -1.
                        String path = "assessments/" + item.getId() + "/meta";
                        serviceResponse = ApiClient.doGetRequest(path, urlParameters, true);
                        JSONObject object = new JSONObject(serviceResponse.getResponse()).getJSONArray("data").getJSONObject(0);
                        JSONObject res = object.getJSONObject("galridex:resource");

                        title = res.getString("galridex:title");
                        if (res.has("galridex:allowedAttempts")) {
                            // An empty allowedAttempts string keeps the -1 "no limit" value; a
                            // non-numeric one throws NumberFormatException, which the same catch
                            // absorbs.
                            String ss = res.getString("galridex:allowedAttempts");
                            if (!ss.isEmpty()) {
                                totalAttempts = Integer.parseInt(ss);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Requested for every course type, unlike the meta call above.
                String path = "courses/" + mCourseID + "/assessments/" + item.getId() + "/isAttempted";

                try {
                    serviceResponse = ApiClient.doGetRequest(path, urlParameters, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A 200 with an unparseable body still returns true with attemptedCount 0.
                if (serviceResponse.getStatusCode() == 200) {
                    try {
                        JSONObject object = new JSONObject(serviceResponse.getResponse());
                        if(object.has("attempts")) {
                            attemptedCount = object.getInt("attempts");
                        }
                    } catch (JSONException e) {

                    }

                    return true;
                } else {

                    // A false result only blocks the controlled-flow shortcut below; the other
                    // branches still use whatever counts were read.
                    return false;
                }

            }

            /**
             * Picks one of five outcomes from isControlledFlow, the course type, totalAttempts and
             * attemptedCount; the branches are checked in order and only the first match runs.
             */
            @Override
            protected void onPostExecute(Boolean isAttempted) {
                super.onPostExecute(isAttempted);

                // Stops dialogs from being built on an activity that is already finishing.
                if (((Activity)mContext).isFinishing()) {
                    return;
                }

                // In controlled flow a successful check with at least one attempt goes straight to
                // the report.
                if (isControlledFlow && isAttempted && attemptedCount > 0) {
                    startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex);
                } else if(Utility.isNormalCourse(mCourseType) && totalAttempts > 0) {
                    // Example: totalAttempts 3 with 0 used gives left 3, which equals the total,
                    // so only Cancel/Start is offered. With 1 used, left 2 offers Start/Report.
                    // With 3 or more used, left is 0 or negative, and the limit dialog offers
                    // Cancel/Report.
                    int left = totalAttempts - attemptedCount;
                    // No attempts have been made yet, so there is no report to offer.
                    if (totalAttempts == left) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(title)
                                .setMessage(getString(R.string.remaining_attempts_alert, left))
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setPositiveButton(getString(R.string.start_test), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        loadTest(item.getTitle(), item.getId(), itemIndex);
                                    }
                                })
                                .show();
                    } else if (left > 0) {
                        // Here Start test sits on the negative button and View report on the
                        // positive one.
                        new AlertDialog.Builder(mContext)
                                .setTitle(title)
                                .setMessage(getString(R.string.remaining_attempts_alert, left))
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.start_test), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        loadTest(item.getTitle(), item.getId(), itemIndex);
                                    }
                                })
                                .setPositiveButton(getString(R.string.view_report), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex);
                                    }
                                })
                                .show();
                    } else {
                        // Reached when left is 0 or below, so the test can no longer start from
                        // here and only the report is offered.
                        new AlertDialog.Builder(mContext)
                                .setTitle(title)
                                .setMessage(getString(R.string.test_max_attempt_limit))
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setPositiveButton(getString(R.string.view_report), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex);
                                    }
                                })
                                .show();
                    }
                } else if (attemptedCount > 0) {
                    // Reached when no limit applies (not a normal course, or no allowedAttempts)
                    // but the user has attempted the test; the dialog message is left empty.
                    new AlertDialog.Builder(mContext)
                            .setTitle(title)
                            .setMessage("")
                            .setCancelable(true)
                            .setNegativeButton(getString(R.string.start_test), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    loadTest(item.getTitle(), item.getId(), itemIndex);
                                }
                            })
                            .setPositiveButton(getString(R.string.view_report), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex);
                                }
                            })
                            .show();
                } else {
                    // No attempts recorded and no limit to announce, so the test loads without a
                    // dialog.
                    loadTest(item.getTitle(), item.getId(), itemIndex);
                }
            }
        }

	public CourseTocFragment2() {
		// Required empty public constructor
	}

        /**
         * At most one attempt check runs at a time; checkForAttemptedTest cancels the previous
         * one, and a cancelled AsyncTask skips onPostExecute.
         */
        private CheckForAttemptedTestTask mTestLoader;

	/**
	 * Registers the PDF download-complete receiver as soon as the fragment attaches, so it keeps
	 * listening while stopped; only onDestroy unregisters it.
	 */
	@Override
        public void onAttach(Context context) {
            super.onAttach(context);
            this.mContext = context;
            mActivity = (CourseTocActivity)context;

            registerReceiver();
        }

	/**
	 * Starts with the progress card hidden and a vertical linear layout on the list; arguments are
	 * stored for onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.course_toc_fragment2, container,
				false);

		mCourseTocRecyclerView = (MultiLevelRecyclerView) v.findViewById(R.id.course_item_list);

		mProgressBar = (CardView) v.findViewById(R.id.progress_bar_container);
		mProgressDialogText = (TextView) v.findViewById(R.id.progress_label);
		mProgressBar.setVisibility(View.GONE);

		mCourseTocRecyclerView.setVisibility(View.VISIBLE);
		mCourseTocRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
		args = getArguments();
		return v;
	}

	/**
	 * Reads the mode flags and TOC from the arguments, builds the flattened list and the adapter,
	 * registers this fragment as the activity's listener, and then replays a pending OPEN_ITEM
	 * once.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (args != null) {
			mCourseID = args.getString(COURSE_ID);
			mCourseType = args.getString(COURSE_TYPE);
			isItemDownloadable = args.getBoolean("IS_ITEM_DOWNLOADABLE");
                        isSample = args.getBoolean("IS_SAMPLE",false);
                        // Sample mode ignores IS_CONTROLLED_FLOW and IS_DOWNLOADED from the
                        // arguments, so previews always stream and never lock.
                        if (isSample) {
                            isControlledFlow = false;
                            isDownloaded = false;
                            try {
                                // If the sample sections JSON is malformed, the exception is
                                // caught and the list stays empty, so every sample item then shows
                                // the no-preview message.
                                JSONArray array = new JSONArray(args.getString("SAMPLE_SECTIONS"));
                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        mSampleSectionIds.add(array.getString(i));
                                    }
                                }
                            }catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            isControlledFlow = args.getBoolean("IS_CONTROLLED_FLOW",false);
                            isDownloaded = args.getBoolean("IS_DOWNLOADED",false);
                        }
                        // Must be set before initDecryptManager runs on the next lines, because
                        // that method reads mCoursePath.
                        mCoursePath = args.getString(COURSE_PATH_ROOT);
                        if (isDownloaded) {
                            initDecryptManager();
                        }
			// Only the cast and the loop below depend on TOC_ITEMS being present; without it the
			// loop would fail on a null list.
			mTocItemsOriginal = (ArrayList<CourseTocEntity>) args.getSerializable("TOC_ITEMS");
                        
                        mTocItems = new ArrayList<CourseTocEntity>();
                        // Direct children are appended right after their parent, giving the [A,
                        // a1, a2, B] ordering that openCourseItem walks.
                        for(int loop = 0; loop < mTocItemsOriginal.size(); loop++){
                            CourseTocEntity entity = mTocItemsOriginal.get(loop);
                            mTocItems.add(entity);
                            if(entity.hasChildren()){
                                List<CourseTocEntity> childList = entity.getChildren();
                                for(int def = 0; def < childList.size(); def++){
                                    mTocItems.add(childList.get(def));
                                }
                            }
                        }
		}
                
                mPrefs = SessionUtility.getInstance(mContext);

		// From here on the activity can call openCourseItem, createCourseTocJson and the progress
		// methods on this fragment.
		mActivity.setListener(this);
                
                // Sample mode passes the preview id list to the adapter. Otherwise the last
                // adapter argument is true when per-item download is allowed and the course type
                // supports individual downloads, or when the packageName resource contains a fixed
                // substring; in every other case it is false.
                if (isSample) {
                    mAdapter = new CourseTocItemAdapter2(mContext,mCourseID,mTocItemsOriginal,this,isControlledFlow,mSampleSectionIds,mCourseTocRecyclerView);
                } else if ((isItemDownloadable && Utility.isIndivisualItemDownload(mCourseType)) || getResources().getString(R.string.packageName).contains("suraasa")) {
                    mAdapter = new CourseTocItemAdapter2(mContext,mCourseID,mTocItemsOriginal,this, isControlledFlow,mCourseTocRecyclerView,true);
                } else {
                    mAdapter = new CourseTocItemAdapter2(mContext,mCourseID,mTocItemsOriginal,this, isControlledFlow,mCourseTocRecyclerView,false);
                }
                
                // The expansion settings are applied after setAdapter and before the first
                // refreshList.
                mCourseTocRecyclerView.setAdapter(mAdapter);
                mCourseTocRecyclerView.setToggleItemOnClick(false);
                mCourseTocRecyclerView.setAccordion(false);
                mCourseTocRecyclerView.openTill(0);
                mAdapter.refreshList();

                // OPEN_ITEM (a pending item after login, a chapter found by the library search)
                // opens that item once, as a tap on its row would, gates included.
                String openItem = mActivity.getIntent().getStringExtra("OPEN_ITEM");
                // Removing the extra means a recreated fragment, for example after rotation, does
                // not reopen the same item.
                mActivity.getIntent().removeExtra("OPEN_ITEM");
                // The mark is computed from the flattened position; with 5 items, a match at 0
                // gives "first", at 4 gives "last", and anything else gives "". A missing extra
                // matches nothing.
                for (int x = 0; x < mTocItems.size(); x++) {
                    if (mTocItems.get(x).getId().equals(openItem)) {
                        onItemClick(mTocItems.get(x), x == 0 ? "first" : (x == mTocItems.size() - 1 ? "last" : ""));
                        break;
                    }
                }

	}
        
	/**
	 * Refreshes rows on each return to the screen so download and completion states changed
	 * elsewhere show up.
	 */
	@Override
	public void onResume() {
		super.onResume();
                if (mAdapter != null) {
                    mAdapter.refreshList();
                }
	}

        /**
         * Paired with onStop, so the adapter listens for its own broadcasts only while the
         * fragment is started. mAdapter is already set because onActivityCreated runs before
         * onStart.
         */
        @Override
        public void onStart(){
            mAdapter.registerReceiver();
            super.onStart();
        }
        
        @Override
        public void onStop(){
            //unregister receiver
            mAdapter.unRegisterRecivers();
            super.onStop();
        }
        
        /**
         * Cancels a pending assessment load so its result is not delivered after the view is gone.
         */
        @Override
        public void onDestroyView() {
                if (mLoadAssessmentTask != null) {
                        mLoadAssessmentTask.cancel(true);
                }

                super.onDestroyView();
        }

	/**
	 * Undoes the registration made in onAttach.
	 */
	@Override
	public void onDestroy() {
                unRegisterRecivers();
		super.onDestroy();
	}

        private void showLockedItemMessage() {
		Toast.makeText(mContext, getString(R.string.locked_item_msg), Toast.LENGTH_LONG).show();
	}

	private void showNoPreviewMessage() {
		Toast.makeText(mContext, getString(R.string.no_preview_msg), Toast.LENGTH_SHORT).show();
	}
        
        /**
         * Host callback for moving to another item after one finishes. In controlled flow, a
         * completed item is marked done and the next non-label item is enabled. Then action "next"
         * opens the following non-label item, and any other action opens the previous one.
         */
        @Override
        public void openCourseItem(String id, String action, boolean isCompleted){
            
            if (mTocItems == null) {
                return;
            }
            
            if (isControlledFlow && isCompleted) {
                // Example: [label, v1, label, p1] with v1 at index 1 completed: i moves to 2 (a
                // label) and then 3 (p1), so p1 is enabled. If v1 were last, i would stay on v1
                // itself.
                for (int loop = 0; loop < mTocItems.size(); loop++) {
                    CourseTocEntity item = mTocItems.get(loop);
                    if (item.getId().equals(id)) {
                        item.setCompleted(true);
                        item.setEnabled(true);
                        int i = loop;
                        while (i < mTocItems.size() - 1) {
                            i++;
                            CourseTocEntity nextItem = mTocItems.get(i);
                            if (!nextItem.getType().equalsIgnoreCase("label")) {
                                break;
                            }
                        }
                        mTocItems.get(i).setEnabled(true);
                        break;
                    }
                }
            }

            CourseTocEntity item = null;
            String title = "";
            // item is reassigned on every pass, so when no id matches it ends up holding the
            // list's last element for the fallback below.
            for (int x = 0; x < mTocItems.size(); x++) {
                CourseTocEntity tocItem = mTocItems.get(x);
                item = tocItem;
                title = tocItem.getId();
                if(title.equals(id)){
                    if (action.equals("next")) {
                        int index = x;
                        // Already on the last row, so "next" does nothing.
                        if (index == mTocItems.size() - 1) {
                            return;
                        }
                        // Skips labels forward. If only labels remain, index stops on the final
                        // label, and onItemClick then ignores it.
                        while (index < mTocItems.size() - 1) {
                            index++;
                            CourseTocEntity nextItem = mTocItems.get(index);
                            if (!nextItem.getType().equalsIgnoreCase("label")) {
                                break;
                            }
                        }
                        String mark = "";
                        // The mark lets the opened screen know it holds the final row.
                        if (index == mTocItems.size() - 1) {
                            mark = "last";
                        }
                        onItemClick(mTocItems.get(index), mark);
                        return;
                    } else {
                        int index = x;
                        // Already on the first row, so "previous" does nothing.
                        if (index == 0) {
                            return;
                        }
                        // Skips labels backward. If only labels precede, index stops at 0, which
                        // is marked "first".
                        while (index > 0) {
                            index--;
                            CourseTocEntity priorItem = mTocItems.get(index);
                            if (!priorItem.getType().equalsIgnoreCase("label")) {
                                break;
                            }
                        }
                        String mark = "";
                        if (index == 0) {
                            mark = "first";
                        }
                        onItemClick(mTocItems.get(index), mark);
                        return;
                    }
                }
            }
            
            // no matching id: falls through with the last item of the list
            if(item != null){
                // The item is opened with an empty position mark.
                onItemClick(item, "");
            }
        }
        
        /**
         * Central tap handler, shared by the adapter, the OPEN_ITEM replay and openCourseItem.
         * Labels are ignored, then the sample, controlled-flow and scheduling gates run in that
         * order, and then the item type picks the launcher. The index argument is the
         * "first"/"last"/"" mark forwarded as the INDEX extra.
         */
        @Override
        public void onItemClick(CourseTocEntity tocItem, String index) {
            if (tocItem.getType().equalsIgnoreCase("label")) {
                return;
            }
            
            String id = tocItem.getId();

            // Preview access is checked by exact item id against the SAMPLE_SECTIONS list.
            if (isSample && !mSampleSectionIds.contains(tocItem.getId())) {
                showNoPreviewMessage();
                return;
            }

            if (isControlledFlow && !tocItem.isEnabled()) {
		showLockedItemMessage();
		return;
            }
            
            // Scheduling locks are checked after the controlled-flow lock, so a disabled item
            // shows the locked message first.
            if (mActivity.isContentScheduling() && tocItem.isLocked()) {
                mActivity.showContentSchedulingToast(tocItem);
                return;
            }
            // Supplies the session id, user id and org id appended to the web-content URLs below.
            ApplicationLevel appLevel = ApplicationLevel.getInstance();
            
            // Example: a downloadable item in a non-downloaded course whose status is "none" is
            // handed to the adapter's download handling. A status of "downloading" or
            // "downloaded", or a downloaded course, goes to openPdf instead.
            if (tocItem.getType().equals("pdf")) {
                if ((isItemDownloadable) && (!isDownloaded) && !(tocItem.getDonloadStatus().equalsIgnoreCase("downloaded") || tocItem.getDonloadStatus().equalsIgnoreCase("downloading"))) {
        
                    mAdapter.handleDownloadItemClick(tocItem);
                } else {
                    openPdf(tocItem, index);
                }
            } else if (tocItem.getType().equals("video")
                    || tocItem.getType().equals("audio")) {
                // An uncompleted item counts as completed when the next flattened row is already
                // enabled or when it is the last row. For [v1, p1] with p1 enabled, v1 gets true.
                // The value is passed to the player as IS_COMPLETED.
                boolean isCompleted = false;
                if (!tocItem.isCompleted()) {
                    for (int i = 0; i < mTocItems.size(); i++) {
                        CourseTocEntity tmpTocItem = mTocItems.get(i);
                        if (tmpTocItem.getId().equals(id)) {
                            if (i + 1 < mTocItems.size()) {
                                isCompleted = mTocItems.get(i + 1).isEnabled();
                            } else {
                                isCompleted = true;
                            }
                            break;
                        }
                    }
                } else {
                    isCompleted = true;
                }

		startCourseVideo(tocItem.getId(), tocItem.getDonloadStatus(), tocItem.getVideoType(), tocItem.getTitle(),
                    tocItem.getVideoSeekPosition(),isCompleted);
            } else if (tocItem.getType().equals("assessment")
                    || tocItem.getType().equals("livetest")) {

                        // Assessments are never previewable, even when their id is in the sample
                        // list.
                        if (isSample) {
                            showNoPreviewMessage();
                            return;
                        }

                        // A completed controlled-flow assessment goes straight to its report;
                        // startCourseAssessmentAnalyticsActivity does its own connectivity check.
                        if (isControlledFlow && tocItem.isCompleted()) {
                            startCourseAssessmentAnalyticsActivity(tocItem.getId(), tocItem.getTitle(), index);
                        } else {
                            if (Utility.isInternetConnected(mContext)) {
                                // Live tests skip the attempt check and load directly.
                                if (tocItem.getType().equals("livetest")) {
                                    loadTest(tocItem.getTitle(), tocItem.getId(), index);
                                } else {
                                    checkForAttemptedTest(tocItem, index);
                                }

                            } else {
                                Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                            }
                        }

            } else if (tocItem.getType().equalsIgnoreCase("startdiscussion")
                    || tocItem.getType().equalsIgnoreCase("replydiscussion")) {
                    // Discussions need the network; when offline, the toast appears only for
                    // downloaded courses, and otherwise the tap has no visible effect.
                    if (isSample) {
                        showNoPreviewMessage();
                        return;
                    }
                    if (Utility.isInternetConnected(mContext)) {
                            Intent intent = new Intent(mContext,
                                            CourseDiscussionItemActivity.class);
                            intent.putExtra("IS_DOWNLOADED",isDownloaded);
                            intent.putExtra("COURSE_ID", mCourseID);
                            intent.putExtra("ITEM", tocItem);
                            intent.putExtra("INDEX",index);
                            startActivity(intent);
                    } else if (isDownloaded) {
                            // Only shown when the course is downloaded and no connection is
                            // available.
                            Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT)
                                            .show();
                    }
            } else if (tocItem.getType().equalsIgnoreCase("article") || tocItem.getType().equalsIgnoreCase("activity") || tocItem.getType().equalsIgnoreCase("form") || tocItem.getType().equalsIgnoreCase("scorm")) {

                    // Downloaded courses get an empty URL and rely on IS_DOWNLOADED. Online
                    // courses get an API URL carrying the session token, user id and org id as
                    // query parameters. SCORM uses the scorms render path with an extra mobile
                    // flag, and the other types use the articles path.
                    Intent intent = new Intent(mContext, WebviewActivity.class);
                    intent.putExtra("TITLE", tocItem.getTitle());
                    intent.putExtra("IS_DOWNLOADED",isDownloaded);
                    if (isDownloaded) {
                        intent.putExtra("URL","");
                    } else {
                        if (tocItem.getType().equalsIgnoreCase("scorm")) {
                            intent.putExtra("URL", "https://app.example/readerapi//courses/" + mCourseID + "/scorms/" + tocItem.getId() + "/render/index.html?" + "authToken=" + appLevel.getSessionId() + "&userId=" + appLevel.getUserId_2() + "&orgId=" + appLevel.getOrgId() + "&mobile=mobile");
                        } else {
                            intent.putExtra("URL", "https://app.example/readerapi//courses/" + mCourseID + "/articles/" + tocItem.getId() + "/get?" + "authToken=" + appLevel.getSessionId() + "&userId=" + appLevel.getUserId_2() + "&orgId=" + appLevel.getOrgId());
                        }
                    }
                    intent.putExtra("ITEM_ID", tocItem.getId());
                    intent.putExtra("ITEM_TYPE", tocItem.getType());
                    // Only activity items carry their JSON payload.
                    if (tocItem.getType().equalsIgnoreCase("activity")) {
                        intent.putExtra("ACTIVITY_DATA",tocItem.getActivityDataJson());
                    }
                    intent.putExtra("COURSE_ID", mCourseID);
                    intent.putExtra("COURSE_TYPE",mCourseType);
                    intent.putExtra("INDEX",index);
                    intent.putExtra("IS_SAMPLE", isSample);
                    startActivity(intent);
            
            }
        }

        /**
         * Writes a JSON object mapping each item id to "download" into courseFile/filepath, then
         * starts fetching the full course response in the background. Children are visited both in
         * mTocItems and through getChildren, but put with the same key overwrites, so each id
         * appears once. A write failure is only logged, and the background fetch still starts.
         */
        @Override
        public void createCourseTocJson(File courseFile, String filepath) throws JSONException{
            
            JSONObject jObject = new JSONObject();
            
            for (CourseTocEntity entity : mTocItems) {
                jObject.put(entity.getId(), "download");
                if (entity.hasChildren()) {
                    for (CourseTocEntity child : entity.getChildren()) {
                        jObject.put(child.getId(), "download");
                    }
                }
            }
            
            try {
                FileUtils.writeStringToFile(new File(courseFile,filepath), jObject.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            saveCourseTocResponseJsonInBackground(courseFile);
            
        }
	
        /**
         * Host callback that labels and shows the progress card inflated in onCreateView.
         */
        @Override
	public void showProgressContainer(String label) {
		mProgressDialogText.setText(label);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgressContainer() {
		mProgressBar.setVisibility(View.GONE);
	}

        /**
         * Only later initDecryptManager calls see the new path; an existing decrypt manager is not
         * rebuilt here.
         */
        @Override
        public void refreshCoursePath(String path) {
            mCoursePath = path;
        }

        /**
         * Builds the JSON saved with each PDF download. The pdf-only keys copy the current
         * allowDownload and pass fields, which hold whatever the last openPdf resolved. A
         * JSONException is logged and the partly filled object is still returned.
         */
        @Override
        public String getCourseMetaData(String itemId, String itemTitle, String itemType){
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("course_id", mCourseID);
                jObject.put("course_type", mCourseType);
                jObject.put("course_path", mCoursePath);
                jObject.put("path", filePath);
                jObject.put("item_title",itemTitle);
                jObject.put("item_id",itemId);
                jObject.put("item_type",itemType);
                jObject.put("item_downloadable",isItemDownloadable);
                jObject.put("is_downloaded",isDownloaded);
                if(itemType.equalsIgnoreCase("pdf")){
                    jObject.put("allow_download", allowDownload);
                    jObject.put("pass", pass);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return jObject.toString();
        }

        /**
         * Delegates to Fragment.isVisible, which is true only while the fragment is added, not
         * hidden and its view is attached and visible.
         */
        @Override
        public boolean isFragmentVisible(){
            return this.isVisible();
        }

        /**
         * Case-insensitive search by id over the flattened list and each entry's children. It
         * stops at the first matching id, and returns false both for a non-PDF match and for no
         * match.
         */
        @Override
        public boolean isItemPdf(String itemId){
            boolean isPdf = false;
            boolean itemMatched = false;
            for (CourseTocEntity entity: mTocItems) {
                if(entity.getId().equalsIgnoreCase(itemId)){
                    itemMatched = true;
                    if(entity.getType().equalsIgnoreCase("pdf")) {
                        isPdf = true;
                    }
                }
                if(entity.hasChildren()){
                    for (CourseTocEntity child : entity.getChildren()) {
                        if(child.getId().equalsIgnoreCase(itemId)){
                            itemMatched = true;
                            if(child.getType().equalsIgnoreCase("pdf")) {
                                isPdf = true;
                            }
                            break;
                        }
                    }
                }
                if(itemMatched) break;
            }
            return isPdf;
        }
        
        /**
         * Fetches the course's full response on the thread pool and saves the raw body as
         * course_toc.json in courseFile. It writes only on status 200 and returns without writing
         * when the body is the auth-mismatch text.
         */
        private void saveCourseTocResponseJsonInBackground(final File courseFile){
            new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// With the placeholder status, a request that throws leaves the status check
				// false, so nothing is written.
				ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                                HashMap<String, String> urlParameters = new HashMap<>();

				try {
                                    String path = "courses/" + mCourseID + "/get";
                                    serviceResponse = ApiClient.doGetRequest(path, urlParameters, true);
                                    
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (serviceResponse.getResponse().equals("Auth token do not match")) {

					return null;

				} else {

					if (serviceResponse.getStatusCode() == 200) {
						
						try {
                                                    FileUtils.writeStringToFile(new File(courseFile,"course_toc.json"), serviceResponse.getResponse());
                                                    
						} catch (IOException e) {
							e.printStackTrace();
						}
					} 

				}

				return null;
			}
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
 
        /**
         * Saves the item's metadata under its id, then queues the PDF into the app's external
         * files dir at Downloads/<userId>/<itemId>.pdf. The returned id replaces
         * downloadReferenceId, so only this download will open the player. mDownloadManager is
         * assigned here before the receiver can need it, because the receiver returns while the id
         * is still -1.
         */
        private void downloadFile(String url, String title, String itemId){
            Uri url1 = Uri.parse(url);

            DownloadManager.Request request = new DownloadManager.Request(url1);

            request.setDescription("").setTitle(title);

            mPrefs.saveDownloadMetaData(itemId, getCourseMetaData(itemId, title, "pdf"));

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            request.setMimeType("application/" + "pdf");

            // Putting the user id folder directly under the base directory is what lets the
            // receiver later derive the base path by stripping two path segments.
            request.setDestinationInExternalFilesDir(
                    mContext,
                    Environment.DIRECTORY_DOWNLOADS + "/" + ApplicationLevel.getInstance().getUserId_2(),
                    itemId + "." + "pdf");


            mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

            downloadReferenceId = mDownloadManager.enqueue(request);

        }

        /**
         * Resolves where the PDF comes from and reports it as a result string. "download" means
         * enqueue it, and the progress card stays visible until the receiver opens the file.
         * "online" means open filePath now. "no_internet" gives a toast, and any other value,
         * including the auth-mismatch text and "false", gives the error toast.
         */
        private void openPdf(final CourseTocEntity item, final String itemIndex) {
            final String itemId = item.getId();
            new AsyncTask<Void, Void, String>() {
                String url = null;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected String doInBackground(Void... params) {

                    String ret = "";
                    // The network path runs only when neither the course nor this item is on disk;
                    // otherwise the decrypt manager supplies local details.
                    if (!isDownloaded && !item.getDonloadStatus().equalsIgnoreCase("downloaded")) {
                        if (Utility.isInternetConnected(mContext)) {

                            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                            HashMap<String, String> urlParameters = new HashMap<>();
                            
                            String path = "";
                            boolean isAuthTokenOptional = false;
                            // Sample items use the preview path and pass false as the third
                            // request argument; full items use the regular path and pass true.
                            if(isSample){
                                isAuthTokenOptional = false;
                                path = "preview/" + "courses/" + mCourseID + "/" + PDFS + "/" + itemId + "/get";
                            } else {
                                isAuthTokenOptional = true;
                                path = "courses/" + mCourseID + "/" + PDFS + "/" + itemId + "/get";
                            }
                            
                            try {
                                serviceResponse = ApiClient.doGetRequest(path, urlParameters, isAuthTokenOptional);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (serviceResponse.getResponse().equals("Auth token do not match")) {
                                return "Auth token do not match";
                            }

                            // Any non-200 status, including the placeholder after a failed
                            // request, becomes "false".
                            if (serviceResponse.getStatusCode() == 200) {
                                try {
                                    JSONObject resp = new JSONObject(serviceResponse.getResponse());
                                    url = resp.getString("url");
                                    if (resp.has("allowDownload")) {
                                        allowDownload = resp.getBoolean("allowDownload");
                                    }
                                    if (resp.has("p")) {
                                        pass = resp.getString("p");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                
                                // With a known base path, the file <base>/<userId>/<itemId>.pdf is
                                // checked. If present it opens locally as "online"; if missing it
                                // is downloaded. filePath is set in both cases, and a download
                                // later overwrites it with the real path.
                                if (mPrefs.getDownloadedBooksBasePath(mCourseType).length() > 0) {
                                    
                                    File pdfFile = new File(mPrefs.getDownloadedBooksBasePath(mCourseType) + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + itemId + "." + "pdf");
                                    filePath = pdfFile.getAbsolutePath();
                                    if (!pdfFile.exists()) {
                                        ret = "download";
                                    } else {
                                        ret = "online";
                                    }

                                } else {
                                    // No base path is stored until the first successful download,
                                    // so the very first PDF is always downloaded.
                                    ret = "download";
                                }

                            } else {
                                ret = "false";
                            }
                        } else {
                            ret = "no_internet";
                        }
                    } else {
                        // Local branch, used for downloaded courses or downloaded items. It reads
                        // the password, download flag and file path for this id from the decrypt
                        // manager.
                        if (mDecryptManager == null) {
                            initDecryptManager();
                        }
                        pass = mDecryptManager.getPdfPasswordById(itemId);
                        allowDownload = mDecryptManager.isAllowDownLoad(itemId);
                        filePath = mDecryptManager.getPdfFilePathById(itemId);
                        ret = "online";
                    }
                    return ret;
                }

                // Skips all UI work when the fragment was detached while the task ran.
                @Override
                protected void onPostExecute(String result) {
                        if(!isAdded()){
                                return;
                        }

                        else if (result.equals("download")) {
                            // Must be set before enqueueing, because the receiver may fire and
                            // read them as soon as the download finishes.
                            currentItem = item;
                            currentIndex = itemIndex;
                            downloadFile(url, item.getTitle(), itemId);
                        } else if (result.equals("online")) {
                            mProgressBar.setVisibility(View.GONE);
                            startCoursePdfPlayerActivity(item, itemIndex);

                        } else if (result.equals("offline")) {
                            mProgressBar.setVisibility(View.GONE);

                        } else if (result.equals("no_internet")) {
                            mProgressBar.setVisibility(View.GONE);
                            Toast.makeText(mContext, getString(R.string.no_internet_connection),
                                    Toast.LENGTH_SHORT).show();

                        } else {
                            mProgressBar.setVisibility(View.GONE);
                            Toast.makeText(mContext,
                                    getResources().getString(R.string.error_message), Toast.LENGTH_SHORT)
                                    .show();
                        }
                }

            }.execute(null, null, null);
        }

        /**
         * Opens an assessment's report only when online and still attached; otherwise it shows the
         * matching toast.
         */
        private void startCourseAssessmentAnalyticsActivity(String assessmentId, String assessmentTitle, String index) {
                if (Utility.isInternetConnected(mContext)) {
                    if (isAdded() && getActivity() != null) {
                        Intent intent = new Intent(mContext, CourseAssessmentAnalyticsActivity.class);
                        intent.putExtra("ASSESSMENT_id", assessmentId);
                        intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
                        intent.putExtra("IS_COURSE_DOWNLOADED", isDownloaded);
                        intent.putExtra("IS_CONTROLLED_FLOW",isControlledFlow);
                        intent.putExtra("COURSE_ID", mCourseID);
                        intent.putExtra("COURSE_TYPE",mCourseType);
                        intent.putExtra("INDEX",index);
                            startActivity(intent);
                    } else {
                            Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
        }

        /**
         * Cancels any previous check so that only the latest tap can show a dialog or open a test.
         */
        private void checkForAttemptedTest(CourseTocEntity tocItem, String index) {
                if (mTestLoader != null) {
                        mTestLoader.cancel(true);
                }
                mTestLoader = new CheckForAttemptedTestTask(tocItem, index);
                mTestLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Replaces any running assessment load with a new one for this item, unless the activity
         * is finishing. The task receives the course identity, the download and controlled-flow
         * flags, and the position mark.
         */
        private void loadTest(String itemTitle, String itemId, String index) {
                if (mLoadAssessmentTask != null) {
                        mLoadAssessmentTask.cancel(true);
                        mLoadAssessmentTask = null;
                }
                if (!((Activity) mContext).isFinishing()) {
                    mLoadAssessmentTask = new LoadAssessmentTask(mContext, itemTitle, itemId, mCourseID, mCourseType,false,isDownloaded,false,isControlledFlow,index);
                    mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }

        }

        /**
         * Reads allowDownload, pass and filePath from the fields, so it must run after openPdf's
         * background step or the download receiver has set them for this item.
         */
        private void startCoursePdfPlayerActivity(CourseTocEntity item, String index) {
                Intent intent = new Intent(mContext, CoursePdfPlayerActivity.class);
                intent.putExtra("TITLE", item.getTitle());
                intent.putExtra("ITEM_ID", item.getId());
                intent.putExtra("IS_DOWNLOADED",isDownloaded);
                intent.putExtra("ALLOW_DOWNLOAD",allowDownload);
                intent.putExtra("PASS",pass);
                intent.putExtra("PATH",filePath);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE",mCourseType);
                intent.putExtra("INDEX",index);
                startActivity(intent);
        }

        /**
         * Resolves how to play a video or audio item. The background step returns "upload" for
         * local playback, the server's resource type, or the YouTube link itself, plus error
         * strings; it may also set videoUrl and vimeoHlsFlag. onPostExecute then chooses the local
         * player, an HLS stream, the Vimeo player or the web view.
         */
        private void startCourseVideo(final String videoId, final String downloadStatus, final String videoType, final String title, final long seekToPosition, final boolean isCompleted) {
                new AsyncTask<Void, Void, String>() {
                        String videoUrl = "";
                        boolean vimeoHlsFlag = false;

                        @Override
                        protected String doInBackground(Void... params) {

                                String ret = "";
                                // Local playback needs both a downloaded course or item and a
                                // videoType of "upload"; every other type, or a null one, always
                                // goes to the network.
                                if (((isDownloaded) || (downloadStatus.equalsIgnoreCase("downloaded"))) && (videoType != null && videoType.equals("upload"))) {
                                        ret = "upload";
                                } else {
                                        if (Utility.isInternetConnected(mContext)) {
                                        ServiceResponse serviceResponse = new ServiceResponse("",
                                                Utility.NULL_STATUS_CODE);
                                        HashMap<String, String> urlParameters = new HashMap<>();

                                        try {
                                            // Preview requests use the two-argument call;
                                            // full-course requests pass true as a third argument.
                                            if(isSample){
                                                serviceResponse = ApiClient.doGetRequest(
                                                        "preview/" + "courses/" + mCourseID + "/" + VIDEOS + "/" + videoId
                                                                + "/get", urlParameters);
                                            } else {
                                                serviceResponse = ApiClient.doGetRequest(
                                                        "courses/" + mCourseID + "/" + VIDEOS + "/" + videoId
                                                                + "/get", urlParameters,
                                                        true);
                                            }
                                        } catch (IllegalStateException e) {
                                                e.printStackTrace();
                                                ret = "false";
                                        } catch (IOException e) {
                                                e.printStackTrace();
                                                ret = "false";
                                        }

                                        // The auth-mismatch text is checked before the status, so
                                        // onPostExecute can send the user to login.
                                        if (serviceResponse.getResponse().equals("Auth token do not match")) {
                                            return "Auth token do not match";
                                        }

                                        else if (serviceResponse.getStatusCode() == 200) {
                                            
                                            // Parse errors are logged and leave ret as set so far.
                                            try {

                                                JSONObject videoObject = new JSONObject(serviceResponse.getResponse()).getJSONObject("galridex:resource");
                                                ret = videoObject.getString("galridex:type");

                                                // An upload with an online link keeps that link in
                                                // videoUrl; without one videoUrl stays empty, and
                                                // onPostExecute builds the HLS index URL instead.
                                                if (ret.equalsIgnoreCase("upload") && videoObject.has("galridex:uploadVideoOnlineLink")) {
                                                    videoUrl = videoObject.getString("galridex:uploadVideoOnlineLink");
                                                } else if (ret.equals("audio")) {
                                                    ret = "audio";
                                                } else if (ret.equals("vimeo")) {
                                                    // An HLS value is run through the decrypt manager's
                                                    // getVimeoTocken and played natively. Otherwise the
                                                    // Vimeo link is reduced to its last path segment for
                                                    // the iframe player, with any trailing slash removed
                                                    // first: "/videos/987/" becomes "987".
                                                    if (videoObject.has("galridex:hlsUrl")) {

                                                        String token = videoObject.getString("galridex:hlsUrl");
                                                        CourseDecryptManager decryptManager = new CourseDecryptManager();
                                                        videoUrl = decryptManager.getVimeoTocken(token);
                                                        vimeoHlsFlag = true;
                                                    } else if (videoObject.has("galridex:vimeoLink")) {
                                                        videoUrl = videoObject.getString("galridex:vimeoLink");

                                                        if (videoUrl.charAt(videoUrl.length() - 1) == '/') {
                                                            videoUrl = videoUrl.substring(0, videoUrl.length() - 1);
                                                        }

                                                        videoUrl = videoUrl.substring(videoUrl.lastIndexOf('/') + 1, videoUrl.length());
                                                        vimeoHlsFlag = false;
                                                    }
                                                } else if (ret.equals("youtube")) {
                                                    // For YouTube items the returned string is the link
                                                    // itself, which onPostExecute recognises by
                                                    // substring.
                                                    JSONObject jObject = new JSONObject(serviceResponse.getResponse());
                                                    videoObject = jObject.getJSONObject("galridex:resource");
                                                    ret = videoObject.getString("galridex:youtubeLink");
                                                }
					} catch (JSONException e) {
						e.printStackTrace();
					}

                                        } else {
                                            ret = "false";
                                        }

                                } else {
					ret = "no_internet";
				}

                                        }
                                return ret;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            // No activity is started once the fragment has been detached.
                            if (!isAdded() || (getActivity() == null)) {
                                return;
                            }
                            
                            // An auth mismatch sends the user to login and finishes the host
                            // activity.
                            if (result.equals("Auth token do not match")) {
                                cancel(true);
                                Utility.startLoginActivity(mContext);
                                getActivity().finish();
                            } else if (result.equals("false")) {
                                Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                            } else if (result.equals("no_internet")) {
                                Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                            } else {

                                // For downloaded courses, audio plays from the decrypt manager's
                                // local index URI. Otherwise it plays from an index.m3u8 URL built
                                // here, which has no query string for previews and carries the
                                // session, user and org ids for full courses.
                                if (result.equals("audio")) {
                                    ApplicationLevel appLevel = null;
                                    Intent intent = new Intent(mContext, VideoPlayerActivity2.class);
                                    if(isDownloaded){
                                        if(mDecryptManager == null){
                                            initDecryptManager();
                                        }
                                        Uri indexFileUri = mDecryptManager.getVideoIndexFilePath(videoId);
                                        intent.setData(indexFileUri);
                                        intent.putExtra("IS_DOWNLOADED", isDownloaded);
                                        intent.putExtra("IS_COMPLETED",isCompleted);
                                        intent.putExtra("COURSE_ID", mCourseID);
                                        intent.putExtra("COURSE_TYPE",mCourseType);
                                        intent.putExtra("SEEK_TO",seekToPosition);
                                        intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                                        intent.putExtra("ITEM_ID", videoId).setAction("com.google.android.exoplayer.demo.action.VIEW");
                                        startActivity(intent);
                                    } else if (videoUrl.isEmpty()) {
                                        appLevel = ApplicationLevel.getInstance();
                                        Uri url = null;
                                        if(isSample){
                                            url = Uri.parse("https://app.example/readerapi//" + "preview/" + "courses/" + mCourseID + "/" + VIDEOS + "/" + videoId
                                                            + "/" + INDEX + ".m3u8");
                                        } else {
                                            url = Uri.parse("https://app.example/readerapi//" + "courses/" + mCourseID + "/" + VIDEOS + "/" + videoId
                                                            + "/" + INDEX + ".m3u8?" + "authToken=" + appLevel.getSessionId() + "&userId=" + appLevel.getUserId_2() + "&orgId=" + appLevel.getOrgId());
                                        }
                                        intent.setData(url);
                                        intent.putExtra("IS_SAMPLE",isSample);
                                        intent.putExtra("IS_DOWNLOADED", isDownloaded);
                                        intent.putExtra("IS_COMPLETED",isCompleted);
                                        intent.putExtra("COURSE_ID", mCourseID);
                                        intent.putExtra("COURSE_TYPE",mCourseType);
                                        intent.putExtra("SEEK_TO",seekToPosition);
                                        intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                                        intent.putExtra("ITEM_ID", videoId).setAction("com.google.android.exoplayer.demo.action.VIEW");
                                        startActivity(intent);
                                    }
                                } else if (result.equals("vimeo")) {
                                    // The flag set in the background step picks native HLS
                                    // playback or the iframe page.
                                    if(vimeoHlsFlag){
                                        playVimeoVideo(videoUrl);
                                    } else {
                                        playVimeoVideoInIframe(videoUrl);
                                    }
                                }

                                // Local playback when the course or the item is downloaded;
                                // IS_ITEM_DOWNLOADED reflects only this item's own status. When
                                // online, an empty videoUrl leads to the HLS index URL with the
                                // mobile flag, and a YouTube-like online link goes to the web
                                // view.
                                if (result.equals("upload")) {
                                    ApplicationLevel appLevel = null;
                                    Intent intent = new Intent(mContext, VideoPlayerActivity2.class);
                                    if((isDownloaded) || (downloadStatus.equalsIgnoreCase("downloaded"))){
                                        if(mDecryptManager == null){
                                            initDecryptManager();
                                        }
                                        if(downloadStatus.equalsIgnoreCase("downloaded")) {
                                            intent.putExtra("IS_ITEM_DOWNLOADED",true);
                                        } else {
                                            intent.putExtra("IS_ITEM_DOWNLOADED",false);
                                        }
                                        Uri indexFileUri = mDecryptManager.getVideoIndexFilePath(videoId);
                                        intent.setData(indexFileUri);
                                        intent.putExtra("IS_DOWNLOADED",isDownloaded);
                                        intent.putExtra("IS_COMPLETED", isCompleted);
                                        intent.putExtra("COURSE_ID", mCourseID);
                                        intent.putExtra("COURSE_TYPE",mCourseType);
                                        intent.putExtra("SEEK_TO",seekToPosition);
                                        intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                                        intent.putExtra("ITEM_ID",videoId).setAction("com.google.android.exoplayer.demo.action.VIEW");
                                        startActivity(intent);
                                    } else if (videoUrl.isEmpty()) {
                                        appLevel = ApplicationLevel.getInstance();
                                            
                                        Uri url = null;
                                            
                                        if(isSample){
                                            url = Uri.parse("https://app.example/readerapi/v1/" + "preview/" + "courses/" + mCourseID + "/" + VIDEOS + "/" + videoId
                                                            + "/" + INDEX + ".m3u8");
                                        } else {
                                            url = Uri.parse("https://app.example/readerapi/v1/" + "courses/" + mCourseID + "/" + VIDEOS + "/" + videoId
                                                            + "/" + INDEX + ".m3u8?" + "authToken=" + appLevel.getSessionId() + "&userId=" + appLevel.getUserId_2()
                                                            + "&orgId=" + appLevel.getOrgId() + "&mobile=mobile");
                                        }
                                            
                                        intent.setData(url);
                                        intent.putExtra("IS_SAMPLE",isSample);
                                        intent.putExtra("IS_DOWNLOADED",isDownloaded);
                                        intent.putExtra("IS_COMPLETED", isCompleted);
                                        intent.putExtra("COURSE_ID", mCourseID);
                                        intent.putExtra("COURSE_TYPE",mCourseType);
                                        intent.putExtra("SEEK_TO",seekToPosition);
                                        intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                                        intent.putExtra("ITEM_ID", videoId).setAction("com.google.android.exoplayer.demo.action.VIEW");
                                        startActivity(intent);
                                    } else if (videoUrl.contains("youtube") || videoUrl.contains("youtu")) {
                                        playYoutubeVideo(videoUrl);
                                    }
                                } else if (result.contains("youtube") || result.contains("youtu")) {
                                    // YouTube items arrive here because their result string is the
                                    // link, not a type name.
                                    playYoutubeVideo(result);
                                }
                            }
                        }

                        // Plays a resolved HLS URL in the native player, with the same course and
                        // progress extras as the other video launches except IS_ITEM_DOWNLOADABLE.
                        void playVimeoVideo(String vimeoUrl){
                                Intent intent = new Intent(mContext, VideoPlayerActivity2.class);
                                Uri url = Uri.parse(vimeoUrl);
                                intent.setData(url);
                                intent.putExtra("IS_DOWNLOADED",isDownloaded);
                                intent.putExtra("IS_COMPLETED", isCompleted);
                                intent.putExtra("COURSE_ID", mCourseID);
                                intent.putExtra("COURSE_TYPE",mCourseType);
                                intent.putExtra("SEEK_TO",seekToPosition);
                                intent.putExtra("ITEM_ID", videoId).setAction("com.google.android.exoplayer.demo.action.VIEW");
                                startActivity(intent);
                        }

                        // Opens the Vimeo id in the secondary web view; here ITEM_ID carries the
                        // Vimeo id, not the TOC id.
                        void playVimeoVideoInIframe(String vimeoVideoId){
                            Intent vimeoIntent = new Intent(mContext, SecondaryWebViewActivity.class);
                            vimeoIntent.putExtra("IS_VIMEO", true);
                            vimeoIntent.putExtra("COURSE_ID", mCourseID);
                            vimeoIntent.putExtra("COURSE_TYPE", mCourseType);
                            vimeoIntent.putExtra("ITEM_ID", vimeoVideoId);
                            vimeoIntent.putExtra("IS_DOWNLOADED",isDownloaded);
                            vimeoIntent.putExtra("IS_COMPLETED", isCompleted);
                            startActivity(vimeoIntent);
                        }

                        // Passes the link as url_extra, while ITEM_ID keeps the TOC video id for
                        // progress tracking.
                        void playYoutubeVideo(String youtubeStr){
                                Intent intent = new Intent(mContext, SecondaryWebViewActivity.class);
                                intent.putExtra("url_extra", youtubeStr);
                                intent.putExtra("COURSE_ID",mCourseID);
                                intent.putExtra("COURSE_TYPE",mCourseType);
                                intent.putExtra("ITEM_ID", videoId);
                                intent.putExtra("IS_DOWNLOADED",isDownloaded);
                                intent.putExtra("IS_COMPLETED", isCompleted);
                                startActivity(intent);
                        }

                }.execute(null, null, null);
        }

        /**
         * Builds the decrypt manager from mCoursePath. A content tree URI is searched for a child
         * named exactly after the course id, and failing that for the first child whose name
         * contains the id. Any other value is handed over as a plain path. If nothing matches,
         * rootFile stays null and is passed on as is.
         */
        private void initDecryptManager(){
            if (mCoursePath.startsWith("content")) {

                Uri treeUri = Uri.parse(mCoursePath);
                DocumentFile root = DocumentFile.fromTreeUri(mContext, treeUri);
                DocumentFile rootFile = root.findFile(mCourseID);
                if(rootFile == null){
                    DocumentFile[] files = root.listFiles();
                    if(files != null){
                        for (DocumentFile file : files){
                            if(file.getName().contains(mCourseID)){
                                 rootFile = root.findFile(file.getName());
                                 break;
                            }
                        }
                    }
                }
                mDecryptManager = CourseDecryptManager.getInstance(mContext, mCourseID, rootFile);

            } else {
                mDecryptManager = CourseDecryptManager.getInstance(mCourseID,mCoursePath);
            }
        }

        /**
         * Download status changes reported by the activity are not applied in this fragment.
         */
        @Override
	public void updateItemDownloadStatusInListItem(String id, String status) {
	}
        
        /**
         * Listens for DownloadManager completions; only the id stored in downloadReferenceId is
         * acted on, and on success the PDF player opens for currentItem.
         */
        public void registerReceiver() {
        
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

            // create reciever object to listen for item download complete notification
            mDownloadCompleteReciever = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                        // get the id of download which is completed
                        long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                        // No download was started from this fragment, so the broadcast is ignored.
                        if (downloadReferenceId == -1L) {
                                return;
                        }

                        // check if the broadcast message is for our enqueued download
                        if (downloadReferenceId == referenceId) {

                            DownloadManager.Query downloadQuery = new DownloadManager.Query();
                            downloadQuery.setFilterById(referenceId);
                            // The cursor is checked for an empty result after moveToFirst; an
                            // empty result removes the download entry and stops.
                            Cursor cursor = mDownloadManager.query(downloadQuery);
                            cursor.moveToFirst();

                            if (cursor.getCount() == 0) {
                                cursor.close();
                                mDownloadManager.remove(downloadReferenceId);
                                return;
                            }

                            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int status = cursor.getInt(columnIndex);
                            String mediaFilepath = null;

                            // The local URI column is preferred. Below API 24 the older
                            // local-filename column serves as a fallback, and if no path is found
                            // the broadcast is dropped.
                            int fileUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            String mediaFileUri = cursor.getString(fileUriIdx);
                            if (mediaFileUri != null) {
                                mediaFilepath = Uri.parse(mediaFileUri).getPath();
                            } else {
                                if(Build.VERSION.SDK_INT < 24){
                                    int fileNameIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                                    mediaFilepath = cursor.getString(fileNameIdx);
                                }
                            }

                            
                            // filePath is assigned before the status is examined.
                            filePath = mediaFilepath;
                            if(filePath == null){
                                cursor.close();
                                return;
                            }
                            switch(status){

                                // Non-success statuses take no action, leaving the progress card
                                // as it was.
                                case DownloadManager.STATUS_FAILED:
                                    break;
                                case DownloadManager.STATUS_PAUSED:
                                    break;
                                case DownloadManager.STATUS_PENDING:
                                    break;
                                case DownloadManager.STATUS_RUNNING:
                                    break;
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    // The first successful download stores the base path by
                                    // stripping the file name and the user folder. For example
                                    // ".../Download/42/p7.pdf" becomes ".../Download/42" and then
                                    // ".../Download". This matches openPdf's
                                    // <base>/<userId>/<itemId>.pdf lookup.
                                    String savePath = mPrefs.getDownloadedBooksBasePath(mCourseType);
                                    if(savePath.isEmpty()){
                                        String s1 = mediaFilepath.substring(0, mediaFilepath.lastIndexOf('/'));
                                        String s2 = s1.substring(0, s1.lastIndexOf('/'));
                                        mPrefs.setDownloadedBooksBasePath(s2, mCourseType);
                                    }
                                    
                                    mProgressBar.setVisibility(View.GONE);
                                    // Opens the PDF that was waiting, using the filePath just set
                                    // from the download.
                                    startCoursePdfPlayerActivity(currentItem, currentIndex);
                                    
                                    break;
                            }
                            cursor.close();
                        }

                }
            };

            // register for the download complete notification
            mContext.registerReceiver(mDownloadCompleteReciever, filter);

        }

        /**
         * Called from onDestroy; exceptions such as unregistering a receiver that is not
         * registered are swallowed.
         */
        public void unRegisterRecivers() {
        
            try {
                mContext.unregisterReceiver(mDownloadCompleteReciever);
            } catch (Exception e) {

            }

        }

}
