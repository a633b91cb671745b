/*
 * Shows the user's courses in a RecyclerView and manages each course's offline copy: download
 * through the system DownloadManager, import from a folder the user picks, and removal from the
 * device. A tap on a row's download icon branches on the item's download status string
 * ("download", "downloading" or "remove") and on its course type. Each started download's id,
 * course id and course JSON are saved in session prefs, so refreshList and the two broadcast
 * receivers can pick the job up again after the adapter is recreated. On success the ".spk"
 * archive is unpacked beside itself, the server is called for the course report and told the
 * course was downloaded, and the returned downloaded-courses JSON is stored. Shared state includes
 * the static MyCoursesFragment.mDownloading flag, the pending and in-memory download ids, and one
 * ProgressDialog reused by every background task; registerReceiver and unRegisterRecivers are
 * meant to be called as a pair.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.ImageLoaderUtility;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter whose rows all use VideoViewHolder; besides binding rows it holds the download, import
 * and delete logic, because each row's icon starts those flows and the list items carry the status
 * that drives the icon.
 */
public class MyCourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list. upDateEntries replaces it, and the download flows change the BookEntity
     * objects in place by setting their download status, then call notifyDataSetChanged.
     */
    private ArrayList<BookEntity> courseList;
    private final OnItemClickListener listener;
    private Context mContext;
    private SessionUtility prefs;
    private ImageLoaderUtility imageLoader;
    private ApplicationLevel mApp;
    private DownloadManager mDownloadManager;
    private BroadcastReceiver mNotificationClickedReciever;
    private BroadcastReceiver mDownloadCompleteReciever;
    /**
     * Course id of the download restored from prefs by initDownloadVariables; "" means no pending
     * download is known.
     */
    private String pendingCourseId = "";
    /**
     * DownloadManager id restored from prefs; -1 means none, and getStatus maps -1 to -1 so no
     * status branch runs.
     */
    long pendingDownloadId = -1;
    private String mDownloadFileUrl = "";
    /**
     * Course id of the download enqueued by this adapter instance in onDownLoadStart; the
     * completion receiver reports results against this id.
     */
    private String downloadingCourseId;
    /**
     * Id returned by enqueue in this instance. While it is -1 no download was started here, so
     * both receivers fall back to refreshList2, which works from the record persisted in prefs.
     */
    private long downloadReferenceId = -1;
    /**
     * JSON of the course being downloaded or imported; savePendingDownloadId stores it in the
     * pending record and initDownloadVariables reads it back.
     */
    private String mDownloadingCourseJson = "";
    public static final String TAG = "MyCourseListAdapter";
    /**
     * Guard used by onDownloadSuccess so the same course is not unpacked twice when two paths both
     * report success for it.
     */
    private String updateInProgressCourseId = "";
    private String mSupportEmail = "";
    /**
     * Shared by the import, update and delete tasks: each creates it only when null and sets it
     * back to null after dismissing, so tasks that overlap reuse one dialog.
     */
    ProgressDialog progressDialog;


    /**
     * Callbacks to the host screen. onItemClick opens a course; onStartCourseImport hands over a
     * course so the host can let the user pick a folder, whose tree Uri processImportedCourse2
     * then accepts for that course.
     */
    public interface OnItemClickListener {
        void onItemClick(BookEntity item);

        void onStartCourseImport(BookEntity be);
    }

    /**
     * Reads session prefs and organisation settings once. The support address used in the
     * not-downloadable alert comes from the organisation's settings and falls back to a fixed
     * address when that setting is empty.
     */
    public MyCourseListAdapter(OnItemClickListener listener, Context mContext, ArrayList<BookEntity> courseList) {
        this.courseList = courseList;
        this.listener = listener;
        this.mContext = mContext;
        this.prefs = SessionUtility.getInstance(mContext);
        this.imageLoader = new ImageLoaderUtility(mContext, TAG);
        mApp = ApplicationLevel.getInstance();
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        if (mSupportEmail.length() == 0) {
            mSupportEmail = "help@vendor.example";
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_course_list_item, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns VideoViewHolder instances.
        VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
        videoViewHolder.bind(courseList.get(position), listener);
    }

    @Override
    public int getItemCount() {
        if (courseList != null)
            return courseList.size();
        return -1;
    }

    /**
     * Non-static inner class, so bind can reach the adapter's context, image loader and download
     * helpers directly.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView instructor;
        TextView validity;
        ImageView downloadIcon;
        ImageView mLiveTestImage;
        private TextView mUserCount;
        private TextView mDiscussionCount;
        private TextView mLiveTestCount;
        private TextView mUpcomingTestCount;
        private TextView mPackageLabelTextView;
        private LinearLayout mCountsContainer;
        private FrameLayout downloadIconParent;


        /**
         * All views are looked up once per holder; the holder is then reused for whichever course
         * bind receives.
         */
        public VideoViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.course_item_title);
            instructor = (TextView) view.findViewById(R.id.course_item_author);
            validity = (TextView) view.findViewById(R.id.course_item_subject);
            downloadIcon = (ImageView) view.findViewById(R.id.download_course_imageview);
            mLiveTestImage = (ImageView) view.findViewById(R.id.live_test_image);
            mUserCount = (TextView) view.findViewById(R.id.user_count);
            mDiscussionCount = (TextView) view.findViewById(R.id.discussion_count);
            mLiveTestCount = (TextView) view.findViewById(R.id.live_test_count);
            mUpcomingTestCount = (TextView) view.findViewById(R.id.upcoming_test_count);
            mPackageLabelTextView = (TextView) view.findViewById(R.id.package_label);
            mCountsContainer = (LinearLayout) view.findViewById(R.id.user_count_container);
            downloadIconParent = (FrameLayout) view.findViewById(R.id.download_icon_container);
            thumbnail = (ImageView) view.findViewById(R.id.course_item_thumnail);
        }

        /**
         * Every visibility and colour is set in both branches because holders are recycled; a
         * branch that set nothing would leave the previous course's state on the row.
         */
        public void bind(final BookEntity item, final OnItemClickListener listener) {
            title.setText(item.getTitle());
            instructor.setText(item.getPublisher());
            validity.setText(item.getSubject());
            // Only the exact subject text "Expired" turns red; any other value resets to the
            // normal colour.
            if (item.getSubject().equals("Expired")) {
                validity.setTextColor(mContext.getResources().getColor(R.color.red));
            }else {
                validity.setTextColor(mContext.getResources().getColor(R.color.text_color_normal));
            }

            if(item.getLiveTestCount() > 0) {
                mLiveTestCount.setText(mContext.getString(R.string.live_test_count,
                        item.getLiveTestCount()));
                mLiveTestCount.setVisibility(View.VISIBLE);
                mLiveTestImage.setVisibility(View.VISIBLE);
                // The live-test image's background must be an AnimationDrawable for this cast; the
                // animation is started each time a row with live tests is bound.
                AnimationDrawable animationDrawable = (AnimationDrawable) mLiveTestImage.getBackground();
                animationDrawable.start();
            } else {
                mLiveTestCount.setVisibility(View.GONE);
                mLiveTestImage.setVisibility(View.GONE);
            }

            if(item.getUpcomingTestCount() > 0) {
                mUpcomingTestCount.setText(mContext.getString(R.string.upcoming_test_count,
                        item.getUpcomingTestCount()));
                mUpcomingTestCount.setVisibility(View.VISIBLE);
            } else {
                mUpcomingTestCount.setVisibility(View.GONE);
            }

            // The discussion count is shown only together with the user count: when the user count
            // is 0 the whole container is hidden, whatever the discussion count is.
            if (item.getUserCount() > 0) {
                mUserCount.setText("" + item.getUserCount());
                mDiscussionCount.setText("" + item.getDiscussionCount());
                mCountsContainer.setVisibility(View.VISIBLE);
            } else {
                mCountsContainer.setVisibility(View.GONE);
            }
            thumbnail.setTag(item.getThumbnailUrl());
            imageLoader.showImage(item.getThumbnailUrl(), thumbnail);

            // The download icon shows only when the course type is not an individual-item download
            // and the build's packageName string lacks a fixed marker. INVISIBLE rather than GONE
            // keeps the icon's space in the row.
            if (!Utility.isIndivisualItemDownload(item.getCourseType())&&!mContext.getResources().getString(R.string.packageName).contains("suraasa")) {
                downloadIconParent.setVisibility(View.VISIBLE);
            }
            else {
                downloadIconParent.setVisibility(View.INVISIBLE);
            }
            if(item.getCourseType().equalsIgnoreCase("package")) {
                mPackageLabelTextView.setVisibility(View.VISIBLE);
            } else {
                mPackageLabelTextView.setVisibility(View.GONE);
            }
            // Statuses are compared ignoring case, so "Downloading" set by refreshList2 also
            // animates. A status matching none of the three leaves whatever background the
            // recycled icon had.
            if (item.getDonloadStatus().equalsIgnoreCase("download")) {

                downloadIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
            } else if (item.getDonloadStatus().equalsIgnoreCase("downloading")) {

                downloadIcon.setBackgroundResource(android.R.drawable.stat_sys_download);
                AnimationDrawable animationDrawable = (AnimationDrawable) downloadIcon.getBackground();
                animationDrawable.start();

            } else if (item.getDonloadStatus().equalsIgnoreCase("remove")) {

                downloadIcon.setBackgroundResource(R.drawable.ic_stat_download_complete);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
            // The checks run in order: an active download blocks everything, then the item's
            // status chooses download versus delete.
            downloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Besides reading the flag, this call can clear a stale failed download from
                    // prefs, letting a new one start on the same tap.
                    if (checkForCurrentDownLoadProgress(item.getCourseType())) {
                        Toast.makeText(mContext, mContext.getString(R.string.download_in_progress_alert), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Compared case-sensitively here, so only the exact lowercase "download"
                    // starts a download; any other status goes to the delete prompt.
                    if (item.getDonloadStatus().equals("download")) {
                        // The per-course download limit is checked before the course type, so
                        // courses over the limit get the limit alert on both paths.
                        if (isCourseDownloadable(item.getBookId())) {
                            String pName = mContext.getResources().getString(R.string.packageName);
                            // Regular courses download from the server. Courses of type "sdcard",
                            // and every course in builds whose package name holds a second fixed
                            // marker, go through the folder import. Both paths need a connection,
                            // because import also reports to the server.
                            if ((!item.getCourseType().equalsIgnoreCase("sdcard") && !pName.contains("idams"))) {
                                if (Utility.isInternetConnected(mContext))
                                    onDownLoadButtonclicked(item);
                                else {
                                    Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (Utility.isInternetConnected(mContext))
                                    handleSdCardTypeCoursesOnClickEvent(item);
                                else
                                    showCourseActivationAlertMessage();
                            }
                        } else {
                            showCourseNotDownloadableAlert();
                        }
                    } else {
                        // Removal needs a connection because the server is told first; local files
                        // are deleted only after it answers 200.
                        if (Utility.isInternetConnected(mContext)) {
                            new AlertDialog.Builder(mContext)
                                    .setTitle(mContext.getString(R.string.delete_course_label))
                                    .setMessage(mContext.getString(R.string.delete_course_alert))
                                    .setCancelable(true)
                                    .setNeutralButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteCourseInBackground(item.getBookId(), item.getCourseType());
                                        }
                                    }).setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            }).show();
                        } else {
                            Toast.makeText(mContext, mContext.getString(R.string.delete_course_network_alert), Toast.LENGTH_LONG).show();
                        }
                    }

                }
            });
        }
    }

    /**
     * The message is formatted with the organisation's per-course download limit and the support
     * address chosen in the constructor.
     */
    public void showCourseNotDownloadableAlert() {
        Utility.alertdialog(mContext, mContext.getString(R.string.download_error),
                mContext.getString(R.string.course_not_downloadable_alert, prefs.getOrganizationInfoByString("downloadsPerCourse"),
                        mSupportEmail));
    }

    /**
     * Not cancelable, so the user has to press OK to close it.
     */
    public void showCourseActivationAlertMessage() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setMessage(mContext.getString(R.string.show_course_activation_alert_message))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        dialog.show();
    }

    /**
     * After the list is replaced, refreshList reapplies the pending download's status to the
     * matching new item, so the row keeps showing the download.
     */
    public void upDateEntries(ArrayList<BookEntity> list) {
        courseList = list;
        refreshList();

    }

    /**
     * Clears only the in-memory pending and downloading fields; downloadReferenceId and the record
     * saved in prefs are left as they are.
     */
    private void resetDownLoadVariables() {
        pendingCourseId = "";
        pendingDownloadId = -1;
        downloadingCourseId = "";
        mDownloadingCourseJson = "";
    }

    /**
     * As in refreshList, success unpacks and registers the download.
     * "Downloading" matches in bind because the comparison there ignores case.
     */
    private void refreshList2() {
        // Reloads the pending record from prefs first, because this runs from a receiver when the
        // download was not started by this instance.
        initDownloadVariables();
        int downLoadStatus = getStatus(pendingDownloadId);
        if (downLoadStatus == DownloadManager.STATUS_SUCCESSFUL) {
            MyCoursesFragment.mDownloading = false;
            onDownloadSuccess(pendingCourseId, getSavedFilePath(pendingDownloadId));
            prefs.savePendingCourseDownloadId("");
        } else if (downLoadStatus == DownloadManager.STATUS_FAILED) {
            MyCoursesFragment.mDownloading = false;
            updateCourseDownloadStatusInListItem(pendingCourseId, "download");
            prefs.savePendingCourseDownloadId("");
        } else if (downLoadStatus == DownloadManager.STATUS_RUNNING || downLoadStatus == DownloadManager.STATUS_PENDING) {
            MyCoursesFragment.mDownloading = true;
            updateCourseDownloadStatusInListItem(pendingCourseId, "Downloading");

        } else if (downLoadStatus == 0) {
            MyCoursesFragment.mDownloading = false;
            prefs.savePendingCourseDownloadId("");
        }
        notifyDataSetChanged();
    }


    /**
     * Reconciles the list with the download saved in prefs. For example, if the app closed while a
     * download ran and DownloadManager now reports STATUS_SUCCESSFUL, the archive is unpacked and
     * registered; if prefs hold no record, pendingDownloadId keeps its earlier value, and at its
     * initial -1 getStatus returns -1 and only the refresh runs.
     */
    public void refreshList() {
        initDownloadVariables();
        int downLoadStatus = getStatus(pendingDownloadId);
        if (downLoadStatus == DownloadManager.STATUS_SUCCESSFUL) {
            MyCoursesFragment.mDownloading = false;
            String filePath = getSavedFilePath(pendingDownloadId);
            onDownloadSuccess(pendingCourseId, filePath);
            prefs.savePendingCourseDownloadId("");
        } else if (downLoadStatus == DownloadManager.STATUS_FAILED||downLoadStatus==DownloadManager.STATUS_PAUSED) {
            onDownloadFailed(pendingCourseId, getCourseTypeByCourseId(pendingCourseId));

        } else if (downLoadStatus == DownloadManager.STATUS_RUNNING || downLoadStatus == DownloadManager.STATUS_PENDING) {
            MyCoursesFragment.mDownloading = true;
            updateCourseDownloadStatusInListItem(pendingCourseId, "downloading");

        } else if (downLoadStatus == 0) {
            MyCoursesFragment.mDownloading = false;
            prefs.savePendingCourseDownloadId("");
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the shared download flag. When it is not set, loads the saved record if needed and,
     * when DownloadManager reports failure, or a running or pending job whose reason matches
     * getErrorMessage's list, deletes that course's files and forgets the record, so the caller
     * sees false and may start a new download.
     */
    private boolean checkForCurrentDownLoadProgress(String cType) {
        if (MyCoursesFragment.mDownloading)
            return MyCoursesFragment.mDownloading;
        if (pendingDownloadId == -1 || pendingCourseId.equals(""))
            initDownloadVariables();
        // Requires a positive id, so both -1 and 0 skip the DownloadManager query.
        if (pendingDownloadId > 0 && pendingCourseId.length() > 0) {
            int downLoadStatus = getStatus(pendingDownloadId);
            if (downLoadStatus == DownloadManager.STATUS_FAILED) {
                MyCoursesFragment.mDownloading = false;
                // The course type passed here is the clicked item's, which
                // deleteCourseOnFileSystem only uses to skip "sdcard" courses.
                deleteCourseOnFileSystem(pendingCourseId, cType);
                prefs.savePendingCourseDownloadId("");
                pendingDownloadId = -1;
                pendingCourseId = "";
            } else if (downLoadStatus == DownloadManager.STATUS_RUNNING || downLoadStatus == DownloadManager.STATUS_PENDING) {
                String erroType = getErrorMessage(pendingDownloadId);
                if (erroType.equals("error")) {
                    MyCoursesFragment.mDownloading = false;
                    deleteCourseOnFileSystem(pendingCourseId, cType);
                    prefs.savePendingCourseDownloadId("");
                    pendingDownloadId = -1;
                    pendingCourseId = "";
                }
            }
        }
        return MyCoursesFragment.mDownloading;
    }

    /**
     * The organisation's downloadsPerCourse setting must parse as an int. Example: with limit "2"
     * and one download recorded, this returns true; with two, the answer comes from the per-device
     * allowance stored in prefs for this device id.
     */
    public boolean isCourseDownloadable(String cId) {
        int download_limit = Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerCourse"));
        if (prefs.getCourseDownloadCountByCourseId(cId) < download_limit)
            return true;
        else {
            return prefs.isCourseDownloadableByDeviceId(cId, Utility.getDeviceId(mContext));

        }
    }

    /**
     * The stored list is comma-separated and whitespace around commas is dropped, so "12, 34 ,56"
     * yields 12, 34 and 56; the id must then match one entry exactly.
     */
    public boolean isCourseDownloaded(String cId) {
        String downLoadedIds = prefs.getDownloadedCoursesIdList();
        List<String> dArray = Arrays.asList(downLoadedIds.split("\\s*,\\s*"));
        return dArray.contains(cId);
    }


    /**
     * Only the positive button continues to the folder picker; cancel just closes the dialog.
     */
    public void handleSdCardTypeCoursesOnClickEvent(final BookEntity be) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setMessage(mContext.getString(R.string.import_sdcard_course_msg))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.import_course),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                browseCourseFolder(be);
                            }
                        }).setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();

    }

    /**
     * The status is set to "downloading" and the course JSON captured before onDownLoadStart, so
     * the saved pending record holds that JSON and the row animates on the refresh.
     */
    public void onDownLoadButtonclicked(BookEntity be) {
        if (Utility.isInternetConnected(mContext)) {
            mDownloadingCourseJson = be.getBookJsonObject();
            be.setDonloadStatus("downloading");
            onDownLoadStart(be);
            notifyDataSetChanged();
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * "remove" is the status of a course on the device; bind then shows the completed icon and a
     * tap offers deletion.
     */
    public void onDownloadcompleted(final String cId) {
        MyCoursesFragment.mDownloading = false;
        updateCourseDownloadStatusInListItem(cId, "remove");
        resetDownLoadVariables();
        notifyDataSetChanged();
    }

    /**
     * When the same course id arrives twice in a row, the first call records it and starts
     * processing and the second clears the record and does nothing. On the first success the base
     * path is the file path with its last two segments removed, e.g.
     * "/storage/x/files/Download/u42/c7.spk" gives "/storage/x/files/Download"; the unpack step
     * later rebuilds "<base>/<user>/<id>.spk" from it.
     */
    public void onDownloadSuccess(final String cId, String filePath) {
        if (updateInProgressCourseId.equals(cId)) {
            updateInProgressCourseId = "";
        } else {
            updateInProgressCourseId = cId;
            if (prefs.getDownloadedBooksBasePath("").isEmpty()) {
                filePath = filePath.substring(0, filePath.lastIndexOf('/'));
                filePath = filePath.substring(0, filePath.lastIndexOf('/'));
                prefs.setDownloadedBooksBasePath(filePath, "");
            }
            updateCourseDowloadStatusInBackground(cId, getCourseTypeByCourseId(cId));
        }
    }

    /**
     * Deletes the course's unpacked folder (skipped for "sdcard" courses), then clears the shared
     * flag, the in-memory fields and the saved record before resetting the row.
     */
    public void onDownloadFailed(String cId, String courseType) {
        deleteCourseOnFileSystem(cId, courseType);
        MyCoursesFragment.mDownloading = false;
        resetDownLoadVariables();
        prefs.savePendingCourseDownloadId("");
        updateCourseDownloadStatusInListItem(cId, "download");
        notifyDataSetChanged();
    }

    /**
     * Runs after a course is removed from the device: its row returns to "download" so it can be
     * fetched again.
     */
    private void onCheckIncompleted(String courseId) {
        updateCourseDownloadStatusInListItem(courseId, "download");
        resetDownLoadVariables();
        notifyDataSetChanged();
    }

    /**
     * Only the first item with the id is changed, and the status is trimmed; an id not in the list
     * changes nothing.
     */
    private void updateCourseDownloadStatusInListItem(String courseId, String downloadStatus) {
        for (BookEntity be : courseList) {
            if (be.getBookId().equals(courseId)) {
                be.setDonloadStatus(downloadStatus.trim());
                break;
            }
        }
    }

    /**
     * Same as updateCourseDownloadStatusInListItem, but also captures the matched course's JSON
     * for the import flow.
     */
    private void updateCourseDownloadStatusInListItem2(String courseId, String downloadStatus) {
        for (BookEntity be : courseList) {
            if (be.getBookId().equals(courseId)) {
                mDownloadingCourseJson = be.getBookJsonObject();
                be.setDonloadStatus(downloadStatus.trim());
                break;
            }
        }
    }

    /**
     * Marks the row as downloading and refreshes before the background check, so the animation
     * shows while the folder is searched and the server is called.
     */
    public void processImportedCourse2(Uri uri, String courseId) {
        updateCourseDownloadStatusInListItem2(courseId, "downloading");
        notifyDataSetChanged();
        importCourseInBackground2(courseId, uri);
    }


    /**
     * Looks for the course in the chosen folder and, if found, reports it to the server;
     * onPostExecute maps the result to failure alerts or to recording the course as downloaded.
     */
    private void importCourseInBackground2(final String courseId, final Uri sourcePath) {
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);
                    progressDialog.setMessage(mContext.getString(R.string.processing));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                // fromTreeUri expects a tree Uri from the folder picker. Only the folder's direct
                // children are searched, and the first whose name contains the course id is taken.
                DocumentFile docFiles = DocumentFile.fromTreeUri(mContext, sourcePath);
                DocumentFile f = null;
                DocumentFile[] files = docFiles.listFiles();
                if (files != null) {
                    for (DocumentFile df : files) {
                        if (df.getName().contains(courseId)) {
                            f = df;
                            break;
                        }
                    }
                }

                // Only the file's presence is checked; its content is not read before the server
                // is told the course is downloaded.
                if (f != null && f.exists()) {
                    return getCourseReportAndUpdateDownloadStatus(courseId);
                }
                return "no_data";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // "no_data" means the course was not found in the folder; "false" or "" come from
                // failed server calls. Each failure resets the row and the download state.
                if (result.equals("no_data")) {
                    onDownloadFailed(courseId, "sdcard");
                    Utility.alertdialog(mContext, mContext.getString(R.string.import_course_error), mContext.getString(R.string.import_path_error));
                } else if (result.equals("false") || result.length() <= 0) {
                    onDownloadFailed(courseId, "sdcard");
                    String message = mContext.getResources().getString(R.string.error_message);
                    Utility.alertdialog(mContext, mContext.getString(R.string.import_course_error), message);
                } else {
                    // The first successful import fixes the tree URI as the base path for "sdcard"
                    // courses (a folder that did not hold the course does not). Later imports keep it.
                    if (prefs.getDownloadedBooksBasePath("sdcard").isEmpty()) {
                        prefs.setDownloadedBooksBasePath(sourcePath.toString(), "sdcard");
                    }
                    prefs.updateCourseDownLoadList(courseId);
                    prefs.saveCourseDownloadCountJson(result);
                    onDownloadcompleted(courseId);
                    Utility.alertdialog(mContext, mContext.getString(R.string.import_successful), mContext.getString(R.string.course_import_success_msg));
                }
            }
        }.execute(null, null, null);


    }


    /**
     * Unpacks "<name>.spk" into a sibling folder "<name>" (the last four characters removed), e.g.
     * ".../u42/c7.spk" into ".../u42/c7", then deletes the archive. An entry that fails with an
     * IOException is logged and skipped; only failing to open the archive reaches the caller.
     */
    private void processFiles(String path) throws IOException {
        File zipFile = new File(path);
        //create a ZipFile object to be able to iterate over its contents
        ZipFile zip = new ZipFile(zipFile);

        File dir = new File(path.substring(0, path.length() - 4));

        try {
        Enumeration entries = zip.entries();
        while (entries.hasMoreElements()) {
            //get the next zip file entry
            ZipEntry entry = (ZipEntry) entries.nextElement();
            //extract the entry into the target folder
            try {
                unzipEntry(zip, entry, dir);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        } finally {
            // Closing in finally releases the archive handle even if an unchecked exception leaves
            // the loop.
            zip.close();
        }
        //delete the zip file
        zipFile.delete();
    }

    /**
     * Does nothing when the folder exists. The RuntimeException it throws when mkdirs fails is
     * unchecked, so the per-entry IOException catch in processFiles lets it pass.
     */
    private void createDir(File dir) {
        if (dir.exists()) {
            return;
        }
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Each entry is resolved against the target folder and compared by canonical path; a name such
     * as "../x" resolves outside it and raises an IOException, which processFiles logs before
     * going on to the next entry.
     */
    private void unzipEntry(ZipFile zip, ZipEntry entry, File dir)
            throws IOException {
        File output = new File(dir, entry.getName());
        String dirPath = dir.getCanonicalPath();
        String outputPath = output.getCanonicalPath();
        if (!outputPath.equals(dirPath) && !outputPath.startsWith(dirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }
        // Directory entries only create their folder; nothing is copied for them.
        if (entry.isDirectory()) {
            createDir(output);
            return;
        }
        //if the entry contains a file, copy it into the dest. folder
        if (!output.getParentFile().exists()) {
            createDir(output.getParentFile());
        }

        //open a stream for the zip entry
        InputStream in = zip.getInputStream(entry);
        BufferedInputStream bufIn = new BufferedInputStream(in);
        // Nested finally blocks close the output stream first and the input stream always, even if
        // the copy throws.
        try {
            BufferedOutputStream bufOut = new BufferedOutputStream(
                    new FileOutputStream(output));
            try {
                Utility.CopyStream(bufIn, bufOut);
            } finally {
                bufOut.close();
            }
        } finally {
            bufIn.close();
        }
    }

    /**
     * Blocking network calls, so it runs only inside doInBackground. It fetches the course report
     * and stores it as {course_id, report}, then posts the device id and model to the "downloaded"
     * endpoint and returns its downloadedCourses array as a string. A failed post is retried once
     * when online; the result is "false" when the report or the retry fails and "" when offline,
     * and callers treat both as failure.
     */
    private String getCourseReportAndUpdateDownloadStatus(final String courseId) {
        // Starts with NULL_STATUS_CODE so an exception in the request leaves a status other than
        // 200.
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        // The same map is reused: the report request goes out with it empty, and the device fields
        // are added only for the post.
        Map<String, String> params = new HashMap();
        String downloadCourseJson = "";
        try {
            response = ApiClient.doGetRequest("courses/" + courseId + "/report/get", params);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A JSON parse error in either 200 response is only logged, so a 200 with an unreadable
        // body returns "" and callers treat it as failure.
        if (response.getStatusCode() == 200) {
            try {
                JSONObject j = new JSONObject();
                j.put("course_id", courseId);
                j.put("report", new JSONObject(response.getResponse()));
                prefs.saveCourseReportJsonArray(courseId, j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("deviceId", Utility.getDeviceId(mContext));
            params.put("model", mApp.getDeviceName());
            try {
                response = ApiClient.doPostRequest("/offline/courses/" + courseId + "/downloaded", params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject json = new JSONObject(response
                            .getResponse());
                    JSONArray jarray = json.getJSONArray("downloadedCourses");
                    downloadCourseJson = jarray.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return downloadCourseJson;
            } else {
                // One retry, only while a connection exists; no connection gives "" rather than
                // "false", but both lead to the same failure handling.
                if (Utility.isInternetConnected(mContext)) {
                    try {
                        response = ApiClient.doPostRequest("/offline/courses/" + courseId + "/downloaded", params);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (response.getStatusCode() == 200) {
                        try {
                            JSONObject json = new JSONObject(response
                                    .getResponse());
                            JSONArray jarray = json.getJSONArray("downloadedCourses");
                            downloadCourseJson = jarray.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return downloadCourseJson;
                    } else {
                        return "false";
                    }
                } else {
                    return "";
                }
            }
        } else {
            return "false";
        }

    }


    /**
     * Runs once a DownloadManager download has succeeded: unpacks the archive, then reports to the
     * server. On success the course joins the downloaded list and the server's list is saved; on
     * failure the course is rolled back by onDownloadFailed.
     */
    private void updateCourseDowloadStatusInBackground(final String courseId, final String courseType) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mContext.getString(R.string.processing));

                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                String spkFilePath;
                try {
                    // The archive is unpacked before the report step. If unpacking throws an
                    // IOException, the report and server update are skipped and it is a failure.
                    spkFilePath = prefs.getDownloadedBooksBasePath(courseType) + File.separator + mApp.getUserId_2() + File.separator + courseId + ".spk";
                    processFiles(spkFilePath);

                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                return getCourseReportAndUpdateDownloadStatus(courseId);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // "false" covers an unpack or server failure and "" an offline retry; both delete
                // the unpacked folder and return the row to "download".
                if (result.equals("false") || result.length() <= 0) {
                    onDownloadFailed(courseId, courseType);
                    String message = mContext.getResources().getString(R.string.error_message);
                    Utility.alertdialog(mContext, mContext.getString(R.string.download_error), message);
                } else {
                    prefs.updateCourseDownLoadList(courseId);
                    prefs.saveCourseDownloadCountJson(result);
                    onDownloadcompleted(courseId);
                }

            }
        }.execute(null, null, null);
    }

    /**
     * Asks the server to remove the course for this device and student, retrying once if online,
     * and deletes local files only after a 200. On success the course leaves the downloaded list
     * and the row returns to "download".
     */
    private void deleteCourseInBackground(final String courseId, final String courseType) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mContext.getString(R.string.removing_course_from_device));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

            }

            @Override
            protected String doInBackground(Void... voids) {
                String downloadedCourseJson = "";
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params = new HashMap();
                params.put("deviceId", Utility.getDeviceId(mContext));
                params.put("studentUserId", mApp.getUserId_2());
                try {
                    response = ApiClient.doPostRequest("/offline/courses/" + courseId + "/remove", params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject json = new JSONObject(response.getResponse());
                        JSONArray jarray = json.getJSONArray("downloadedCourses");
                        downloadedCourseJson = jarray.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // removeCourseData returns false when the course folder does not exist, and
                    // then the result is "false" even though the server already answered 200.
                    if (removeCourseData(courseId, courseType))
                        return downloadedCourseJson;
                    else {
                        return "false";
                    }
                } else {
                    if (Utility.isInternetConnected(mContext)) {
                        try {
                            response = ApiClient.doPostRequest("/offline/courses/" + courseId + "/remove", params);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (response.getStatusCode() == 200) {
                            try {
                                JSONObject json = new JSONObject(response.getResponse());
                                JSONArray jarray = json.getJSONArray("downloadedCourses");
                                downloadedCourseJson = jarray.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (removeCourseData(courseId, courseType))
                                return downloadedCourseJson;
                            else {
                                return "false";
                            }
                        } else {
                            return "false";
                        }
                    } else {
                        return "";
                    }
                }

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // On failure the downloaded list, the saved counts and the row are left as they
                // were; only a toast is shown.
                if (result.equals("false") || result.length() <= 0) {
                    String message = mContext.getResources().getString(R.string.error_message);
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                } else {
                    prefs.removeCourseFromDownloadedCourseList(courseId);
                    prefs.saveCourseDownloadCountJson(result);
                    onCheckIncompleted(courseId);
                    Toast.makeText(mContext, mContext.getString(R.string.course_removed_from_device), Toast.LENGTH_LONG).show();
                }

            }

            // "sdcard" courses stay in the folder the user imported them from, so there is nothing
            // local to delete and the answer is true.
            private boolean removeCourseData(final String courseId, final String courseType) {
                if (courseType.equalsIgnoreCase("sdcard")) {
                    return true;
                } else {
                    if (deleteCourseOnFileSystem(courseId, courseType))
                        return true;
                    else {
                        return false;
                    }

                }
            }
        }.execute(null, null, null);

    }

    /**
     * Deletes "<base>/<user>/<courseId>", the folder processFiles unpacks into, under the base
     * path saved for the "" type. Returns true for "sdcard" courses and when the folder existed
     * (deleteQuietly reports no errors); false when no base path is stored or the folder is
     * absent.
     */
    private boolean deleteCourseOnFileSystem(String courseId, String cType) {
        if (cType.equalsIgnoreCase("sdcard"))
            return true;
        String path = prefs.getDownloadedBooksBasePath("");
        if (path.length() > 0) {
            path = path + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + courseId;
            File file = new File(path);
            if (file.exists()) {
                org.apache.commons.io.FileUtils.deleteQuietly(file);
                return true;
            } else
                return false;
        } else
            return false;
    }

    /**
     * Reads the record written by savePendingDownloadId. An empty record clears the shared flag
     * but leaves the pending fields at their earlier values, and a JSON error is logged with those
     * fields possibly set only in part.
     */
    private void initDownloadVariables() {
        String temp = prefs.getPendingCourseDownloadId();
        if (temp.length() > 0) {
            try {
                JSONObject obj = new JSONObject(temp);
                pendingDownloadId = Long.parseLong(obj.getString("download_id"));
                pendingCourseId = obj.getString("course_id");
                mDownloadingCourseJson = obj.getString("course_json");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            MyCoursesFragment.mDownloading = false;
        }

    }

    /**
     * download_id is stored as a string, matching the Long.parseLong in initDownloadVariables.
     * When no course JSON was captured yet, it is taken from the first list item with the course
     * id.
     */
    private void savePendingDownloadId(String courseId, long downloadId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("course_id", courseId);
            obj.put("download_id", downloadId + "");
            if (mDownloadingCourseJson.equals(""))
                for (BookEntity be : courseList)
                    if (be.getBookId().equals(courseId)) {
                        mDownloadingCourseJson = be.getBookJsonObject();
                        break;
                    }
            obj.put("course_json", mDownloadingCourseJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.savePendingCourseDownloadId(obj.toString());
    }

    /**
     * Import starts in the host, which chooses the folder.
     */
    private void browseCourseFolder(BookEntity be) {
        listener.onStartCourseImport(be);
    }

    /**
     * Builds the download address from the course id, device id, organisation id, user id and
     * session token as query parameters, and enqueues it for Wi-Fi or mobile networks with a
     * notification that stays after completion. The file goes to the app's external files Download
     * folder under the user id as "<courseId>.spk"; the enqueue id is kept in memory and in prefs.
     */
    private void onDownLoadStart(final BookEntity be) {
        downloadingCourseId = be.getBookId();
        mDownloadFileUrl = "https://learning.example/readerapi/offline/course/" + downloadingCourseId
                + "/download?deviceId=" + Utility.getDeviceId(mContext) + "&orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId();

        Uri uri = Uri.parse(mDownloadFileUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("")
                .setTitle(be.getTitle());
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Removes an older archive at the path built from the base path stored for this course
        // type before enqueueing.
        File file = new File(prefs.getDownloadedBooksBasePath(be.getCourseType()) + "/" + mApp.getUserId_2().trim() + "/" + downloadingCourseId + ".spk");
        if (file.exists()) {
            file.delete();
        }
        request.setMimeType("application/course");
        request.setDestinationInExternalFilesDir(mContext,
                Environment.DIRECTORY_DOWNLOADS + "/" + mApp.getUserId_2().trim(), downloadingCourseId + ".spk");
        downloadReferenceId = mDownloadManager.enqueue(request);
        Toast.makeText(mContext, mContext.getString(R.string.starting_download), Toast.LENGTH_SHORT).show();
        // The shared flag is set at enqueue time, so other rows refuse to start a download until a
        // completion or refresh clears it.
        MyCoursesFragment.mDownloading = true;
        savePendingDownloadId(downloadingCourseId, downloadReferenceId);
    }

    /**
     * Returns null for an empty id and "" when no item matches. Ids are compared ignoring case and
     * the loop does not stop at a match, so the last matching item's type wins.
     */
    private String getCourseTypeByCourseId(String courseId) {
        if (courseId.isEmpty())
            return null;
        String cType = "";
        if (courseList.size() > 0)
            for (BookEntity be : courseList) {
                if (be.getBookId().equalsIgnoreCase(courseId)) {
                    cType = be.getCourseType();
                }
            }


        return cType;
    }

    /**
     * Registers two receivers on the context: one for download notification clicks and one for
     * download completion. Until this instance enqueues a download, both refresh from the record
     * saved in prefs; after that, the completion receiver handles only its own download id.
     */
    @SuppressLint("InlinedApi")
    public void registerReceiver() {
        IntentFilter notivicationIntentFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        mNotificationClickedReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The clicked download ids are read but not used; the refresh depends only on
                // whether this instance started a download.
                intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                if(downloadReferenceId==-1) {
                    refreshList2();
                }

            }
        };

        mContext.registerReceiver(mNotificationClickedReciever, notivicationIntentFilter);

        IntentFilter downLoadCompletedIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mDownloadCompleteReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if(downloadReferenceId==-1) {
                    refreshList2();
                }
                else if (downloadReferenceId == downloadId) {

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = mDownloadManager.query(query);
                    // The cursor is moved first and the row count checked after, so an empty
                    // result is caught before any column is read.
                    c.moveToFirst();
                    // No row means DownloadManager no longer has the download: the id is removed,
                    // the row reset and the saved id cleared.
                    if (c.getCount() == 0) {
                        mDownloadManager.remove(downloadReferenceId);
                        updateCourseDownloadStatusInListItem(downloadingCourseId, "download");
                        prefs.savePendingDownloadId("");
                        notifyDataSetChanged();
                        c.close();
                        return;
                    }
                    String path = null;
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String s = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    // The local URI column is preferred; below API 24 the "local_filename" column
                    // is the fallback. Without either path the download is treated as failed.
                    if (s != null) {
                        Uri uri = Uri.parse(s);
                        path = uri.getPath();
                    } else if (Build.VERSION.SDK_INT < 24)
                        path = c.getString(c.getColumnIndex("local_filename"));

                    if (path == null) {
                        String cType = getCourseTypeByCourseId(downloadingCourseId);
                        onDownloadFailed(downloadingCourseId, cType);
                        c.close();
                        return;
                    }
                    // Paused and pending statuses change nothing here; a later broadcast or
                    // refreshList handles those downloads.
                    switch (status) {
                        case DownloadManager.STATUS_PAUSED:
                            break;
                        case DownloadManager.STATUS_PENDING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // Success clears the saved record only after handing the path to
                            // onDownloadSuccess, which starts the unpack in the background.
                            onDownloadSuccess(downloadingCourseId, path);
                            prefs.savePendingCourseDownloadId("");
                            break;
                        case DownloadManager.STATUS_FAILED:
                            String cType = getCourseTypeByCourseId(downloadingCourseId);
                            onDownloadFailed(downloadingCourseId, cType);
                            break;
                        default:
                            break;
                    }

                    c.close();
                }
            }
        };

        mContext.registerReceiver(mDownloadCompleteReciever, downLoadCompletedIntentFilter);
    }

    /**
     * Any exception from unregistering, such as for receivers that were never registered, is
     * swallowed.
     */
    public void unRegisterRecivers()
    {         try{
        mContext.unregisterReceiver(mDownloadCompleteReciever);
        mContext.unregisterReceiver(mNotificationClickedReciever);
    } catch (Exception e) {

    }

    }

    /** Ends the cover loader's thread, when the list's view is destroyed. */
    public void stopImageLoader() {
        imageLoader.stopThread();
    }

    /**
     * Returns -1 for the id -1, the DownloadManager status for a known download, and 0 when no row
     * exists. The status constants are positive bit values (pending 1, running 2, paused 4,
     * successful 8, failed 16), so neither -1 nor 0 can be confused with a real status.
     */
    public int getStatus(long downloadId) {
        if (downloadId == -1)
            return -1;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = mDownloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns the file path from the download's local URI column, or "" for the id -1 or when no
     * row exists.
     */
    @SuppressLint("InlinedApi")
    public String getSavedFilePath(long downloadId) {
        if (downloadId == -1)
            return "";
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = mDownloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                String uriS = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Uri uri = Uri.parse(uriS);
                return uri.getPath();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Maps four reason codes (insufficient space, device not found, cannot resume, file already
     * exists) to "error" and every other reason, or no row, to "".
     */
    private String getErrorMessage(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        cursor = mDownloadManager.query(query);
        try {
        if (cursor != null && cursor.moveToFirst()) {
            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            switch (reason) {
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    return "error";
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    return "error";
                case DownloadManager.ERROR_CANNOT_RESUME:
                    return "error";
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    return "error";

            }
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";


    }


    /**
     * Ids are adapter positions, so an id follows the row position rather than the course.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
