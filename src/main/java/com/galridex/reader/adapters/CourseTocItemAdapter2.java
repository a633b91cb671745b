/*
 * Shows a course's table of contents as an expandable list and runs each item's offline download
 * through the system DownloadManager. Each row's icon, lock, title colour and download control
 * come from the item's type, lock, completion and download-status fields. A download click
 * enqueues a request and stores the download id and item id as JSON in preferences, so later calls
 * and the two broadcast receivers can find it. On completion the zip is unpacked in the
 * background, the server is told, and both the course's local coursetoc.json and the in-memory row
 * are set to "downloaded". Deleting or failing removes the item's files, and when no item folders
 * remain it asks the server to remove the course. The static CourseTocFragment2.mDownloading flag
 * and the stored pending JSON together mean "a download is in flight"; registerReceiver and
 * unRegisterRecivers must be called as a pair by the host.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.multilevelview.MultiLevelAdapter;
import com.multilevelview.MultiLevelRecyclerView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.fragments.CourseTocFragment2;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MultiLevelAdapter so the MultiLevelRecyclerView can expand and collapse groups. mItems
 * starts as the same list handed to super.
 */
public class CourseTocItemAdapter2 extends MultiLevelAdapter {

    /**
     * Rows as currently shown. updateItemDownloadStatusInListItem replaces it with the base
     * adapter's item list before a full refresh.
     */
    private List<CourseTocEntity> mItems;
    private Context mContext;
    /**
     * Assigned in onBindViewHolder just before bind, so inside bind it points at the holder being
     * bound.
     */
    private CourseTocItemViewHolder mViewHolder;
    private CourseTocEntity mItem;
    private MultiLevelRecyclerView mMultiLevelRecyclerView;
    private final OnItemClickListener listener;
    /**
     * isControlledFlow turns on completion-based title colours, isSample switches lock logic to
     * the sample id list, and isItemsDownloadable hides every download control when false.
     */
    private boolean isControlledFlow, isSample = false, isItemsDownloadable = false;
    /**
     * Only the sample constructor sets this, so it is read only when isSample is true.
     */
    private ArrayList<String> mSampleSectionIds;
    private SessionUtility prefs;
    private ApplicationLevel mApp;
    /**
     * updateInProgressItemId keeps onDownloadComplete from handling the same item twice.
     * pendingItemId is restored from preferences. downloadingItemId is the item started through
     * this adapter. downloadingItemTitle is kept for the second stage of a PDF download.
     */
    private String updateInProgressItemId = "", pendingItemId = "", mCourseId, downloadingItemId = "", downloadingItemTitle = "";
    private DownloadManager mDownloadManager;
    /**
     * -1 means no download is known. Any other value is the id returned by DownloadManager.enqueue
     * or read back from preferences.
     */
    private long pendingDownloadId = -1;
    private BroadcastReceiver mNotificationClickedReciever, mDownloadCompleteReciever;
    /**
     * COURSE_TOC_JSON is the per-course file that maps item ids to download status. ITEM_ID is a
     * key in the stored pending-download JSON.
     */
    public static final String COURSE_TOC_JSON = "coursetoc.json", ITEM_ID = "item_id";
    private static final String PENDING_DOWNLOAD_ID = "pending_download_id";
    private String mDownloadFileUrl;
    private TypedValue outValue;
    /**
     * Filled into the not-downloadable alert. It falls back to a fixed address when the
     * organization setting is empty.
     */
    private String mSupportEmail = "";
    /**
     * Keeps refreshList from re-entering. processItemInBackground also clears it once processing
     * ends.
     */
    private boolean isRefreshing = false;

    /**
     * Constructor for the full course. isSample stays false and mSampleSectionIds stays null, so
     * lock state comes from each item's isLocked.
     */
    public CourseTocItemAdapter2(Context context, String courseId, List<CourseTocEntity> items, final OnItemClickListener listener, boolean isControlledFlow,
                                 MultiLevelRecyclerView multiLevelRecyclerView, boolean isDownloadable) {
        super(items);
        this.mItems = items;
        this.mContext = context;
        this.mMultiLevelRecyclerView = multiLevelRecyclerView;
        this.listener = listener;
        this.isControlledFlow = isControlledFlow;
        this.isItemsDownloadable = isDownloadable;
        this.mCourseId = courseId;
        prefs = SessionUtility.getInstance(context);
        mApp = ApplicationLevel.getInstance();
        mDownloadManager = (DownloadManager) mContext
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // Expects a non-null string from preferences, because isEmpty is called on it directly.
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        if (mSupportEmail.isEmpty()) {
            mSupportEmail = "support@mail.example";
        }
        outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    }

    /**
     * Constructor for a course sample. Downloads are always off, and every row whose id is not in
     * sampleSectionIds shows a lock.
     */
    public CourseTocItemAdapter2(Context context, String courseId, List<CourseTocEntity> items, final OnItemClickListener listener, boolean isControlledFlow,
                                 ArrayList<String> sampleSectionIds, MultiLevelRecyclerView multiLevelRecyclerView) {
        super(items);
        this.mItems = items;
        this.mContext = context;
        this.mMultiLevelRecyclerView = multiLevelRecyclerView;
        this.listener = listener;
        this.isControlledFlow = isControlledFlow;
        this.mSampleSectionIds = sampleSectionIds;
        this.mCourseId = courseId;
        isSample = true;
        isItemsDownloadable = false;
        prefs = SessionUtility.getInstance(context);
        mApp = ApplicationLevel.getInstance();
        mDownloadManager = (DownloadManager) mContext
                .getSystemService(Context.DOWNLOAD_SERVICE);
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        if (mSupportEmail.isEmpty()) {
            mSupportEmail = "support@mail.example";
        }
        outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    }

    /**
     * Shows the down arrow for an expanded group and the up arrow for a collapsed one. The click
     * handler in bind then animates the rotation.
     */
    private void setExpandButton(AppCompatImageView expandIcon, boolean isExpanded) {
        int drawableId;
        if (isExpanded) {
            drawableId = R.drawable.ic_keyboard_arrow_down_black_24dp;
        } else {
            drawableId = R.drawable.ic_keyboard_arrow_up_black_24dp;
        }
        expandIcon.setImageResource(drawableId);

    }

    /**
     * Every view type uses the same course_toc_item layout, so there is only one kind of row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.course_toc_item, parent, false);
        return new CourseTocItemViewHolder(view);
    }

    /**
     * Takes the item at the adapter position from mItems, so mItems must stay in step with what
     * the base adapter shows.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        mViewHolder = (CourseTocItemViewHolder) holder;
        mItem = mItems.get(position);

        mViewHolder.bind(mItem, listener);

    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list instead of throwing.
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Matches ids case-sensitively, unlike the equalsIgnoreCase comparisons used elsewhere in this
     * adapter.
     */
    public boolean isSampleItemId(String itemId) {
        return mSampleSectionIds.size() >= 0 && mSampleSectionIds.contains(itemId);
    }

    /**
     * Holds the views of one course_toc_item row. bind resets every per-item view on each call,
     * because holders are recycled between items.
     */
    private class CourseTocItemViewHolder extends RecyclerView.ViewHolder {

        TextView itemTitleView;
        ImageView itemIconView, lockIconView;
        View alterNateView;
        AppCompatImageView mExpandIcon;
        LinearLayout mExpandButton;
        private FrameLayout downloadIconParent;
        ImageView downloadIcon;
        ProgressBar mProgressBar;

        private CourseTocItemViewHolder(View view) {
            super(view);
            this.itemTitleView = (TextView) view.findViewById(R.id.course_toc_title);
            this.itemIconView = (ImageView) view.findViewById(R.id.course_toc_icon);
            this.lockIconView = (ImageView) view.findViewById(R.id.toc_lock_icon);
            this.alterNateView = view.findViewById(R.id.alternate_view);
            this.mExpandIcon = (AppCompatImageView) view.findViewById(R.id.image_view);
            this.mExpandButton = (LinearLayout) view.findViewById(R.id.expand_field);
            this.downloadIconParent = (FrameLayout) view.findViewById(R.id.download_icon_container);
            this.downloadIcon = (ImageView) view.findViewById(R.id.download_course_imageview);
            this.mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        }

        /**
         * Applies the item's fields to the row in a fixed order, so later steps can override
         * earlier ones. Type sets the icon and first download visibility, then lock state can hide
         * the download, then download status, then the isItemsDownloadable switch. The three click
         * listeners are set again on each bind.
         */
        public void bind(final CourseTocEntity item, final OnItemClickListener listener) {

            // A non-null test status adds a red label after the title. "live" (any case) gets the
            // live-now text, and every other non-null value gets the upcoming text.
            if (item.getTestStatus() != null) {
                if (item.getTestStatus().equalsIgnoreCase("live")) {
                    String live = mContext.getString(R.string.live_now);
                    String liveAndTitle = item.getTitle() + " " + "<font color='red';>" + live + "</font>";
                    itemTitleView.setText(Html.fromHtml(liveAndTitle), TextView.BufferType.SPANNABLE);
                } else {
                    String upCase = mContext.getString(R.string.upcoming);
                    String upcomingAndTitle = item.getTitle() + " " + "<font color='red';>" + upCase + "</font>";
                    itemTitleView.setText(Html.fromHtml(upcomingAndTitle), TextView.BufferType.SPANNABLE);
                }
            } else {
                itemTitleView.setText(item.getTitle());
            }


            // Resets the background to white on every bind. Without it, a recycled holder that
            // last showed a label row would keep the grey set below.
            itemView.setBackgroundColor(Color.parseColor("#ffffff"));

            // "video" and "assessment" must match exactly, while the later types match by
            // substring and are tested in order. For example, "pdf" gives the PDF icon with the
            // download control visible. Only uploaded videos, pdf and audio types show the
            // download control. Video rows need a non-null video type.
            if (item.getType().equals("video")) {
                itemIconView.setImageResource(R.drawable.ic_video);
                if(!item.getVideoType().equalsIgnoreCase("upload")) {
                    downloadIconParent.setVisibility(View.GONE);
                } else {
                    downloadIconParent.setVisibility(View.VISIBLE);
                }
            } else if (item.getType().equals("assessment")) {
                itemIconView.setImageResource(R.drawable.ic_test);
                downloadIconParent.setVisibility(View.GONE);
            } else if (item.getType().contains("discussion")) {
                itemIconView.setImageResource(R.drawable.ic_discussion);
                downloadIconParent.setVisibility(View.GONE);
            } else if (item.getType().contains("pdf")) {
                itemIconView.setImageResource(R.drawable.ic_pdf);
                downloadIconParent.setVisibility(View.VISIBLE);
            } else if (item.getType().contains("label")) {
                itemIconView.setImageResource(R.drawable.ic_label);
                itemView.setBackgroundColor(Color.parseColor("#E8E8E8"));
                downloadIconParent.setVisibility(View.GONE);
            } else if (item.getType().contains("audio")) {
                itemIconView.setImageResource(R.drawable.ic_audio);
                downloadIconParent.setVisibility(View.VISIBLE);
            } else if (item.getType().contains("livetest")) {
                itemIconView.setImageResource(R.drawable.ic_live_test);
                downloadIconParent.setVisibility(View.GONE);
            } else if (item.getType().contains("scorm")) {
                itemIconView.setImageResource(R.drawable.ic_scorm);
                downloadIconParent.setVisibility(View.GONE);
            } else {
                itemIconView.setImageResource(R.drawable.ic_article);
                downloadIconParent.setVisibility(View.GONE);
            }


            // The expand control appears only when the item reports children and the list is not
            // empty.
            if (item.hasChildren() && item.getChildren().size() > 0) {
                setExpandButton(mViewHolder.mExpandIcon, item.isExpanded());
                mViewHolder.mExpandButton.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.mExpandButton.setVisibility(View.GONE);
            }

            // The alternate view is shown only for sub-items and hidden for top-level rows.
            if (item.isSubItem()) {
                alterNateView.setVisibility(View.VISIBLE);
            } else {
                alterNateView.setVisibility(View.GONE);
            }


            // In sample mode, membership in the sample list decides the lock and isLocked is
            // ignored. Outside sample mode, a locked item also loses its download control.
            if (isSample) {
                if (!isSampleItemId(item.getId())) {
                    lockIconView.setVisibility(View.VISIBLE);
                } else {
                    lockIconView.setVisibility(View.INVISIBLE);
                }
            } else if (item.isLocked()) {
                lockIconView.setVisibility(View.VISIBLE);
                downloadIconParent.setVisibility(View.GONE);
            } else {
                lockIconView.setVisibility(View.GONE);
            }

            // In controlled flow the checks run in order: completed gives green, enabled but not
            // completed gives blue, anything else gives normal. Without controlled flow every
            // title is normal.
            if (isControlledFlow) {
                if (item.isCompleted()) {
                    itemTitleView.setTextColor(mContext.getResources().getColor(R.color.galridex_green_light));
                } else if (item.isEnabled()) {
                    itemTitleView.setTextColor(mContext.getResources().getColor(R.color.galridex_blue_light));
                } else {
                    itemTitleView.setTextColor(mContext.getResources().getColor(R.color.text_color_normal));
                }
            } else {
                itemTitleView.setTextColor(mContext.getResources().getColor(R.color.text_color_normal));
            }


            // Status strings are compared ignoring case: "download" shows the cloud icon,
            // "downloading" the spinner, "downloaded" the delete icon. Any other value hides the
            // whole container. These branches never make the container visible, so a type that hid
            // it stays hidden. The status must be non-null.
            if (item.getDonloadStatus().equalsIgnoreCase("download")) {
                downloadIcon.setBackgroundResource(R.drawable.ic_cloud_download);
                mProgressBar.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.VISIBLE);
            } else if (item.getDonloadStatus().equalsIgnoreCase("downloading")) {
                mProgressBar.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.GONE);
            } else if (item.getDonloadStatus().equalsIgnoreCase("downloaded")) {
                downloadIcon.setBackgroundResource(R.drawable.ic_delete);
                mProgressBar.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.VISIBLE);
            } else {
                downloadIconParent.setVisibility(View.GONE);
            }

            // Applied last, so no earlier branch can leave a download control showing on a list
            // that does not allow downloads.
            if (!isItemsDownloadable) {
                downloadIconParent.setVisibility(View.GONE);
            }

            // Reads the position when clicked rather than the bound item, then asks the toggled
            // item whether it is now expanded to choose -180 or 0 degrees.
            mExpandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMultiLevelRecyclerView.toggleItemsGroup(getAdapterPosition());
                    mExpandIcon.animate().rotation(mItems.get(getAdapterPosition()).isExpanded() ? -180 : 0).start();
                }
            });

            // Tells the listener whether the item is the first or last entry of mItems by id. For
            // a one-item list the first check wins, so it reports "first".
            itemTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mItems.get(0).getId().equalsIgnoreCase(item.getId())) {
                        listener.onItemClick(item, "first");
                    } else if (mItems.get(mItems.size() - 1).getId().equalsIgnoreCase(item.getId())) {

                        listener.onItemClick(item, "last");
                    } else {
                        listener.onItemClick(item, "");
                    }
                }
            });

            // All download and delete decisions are made in handleDownloadItemClick, using the
            // item captured at bind time.
            downloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleDownloadItemClick(item);
                }
            });
        }

    }

    /**
     * The message is filled with the organization's allowed downloads per course and the support
     * email.
     */
    public void showCourseNotDownloadableAlert() {
        String alertTitle = mContext.getString(R.string.download_error);
        String alertMessage = mContext.getString(R.string.course_not_downloadable_alert, prefs.getOrganizationInfoByString("downloadsPerCourse"), mSupportEmail);
        Utility.alertdialog(mContext, alertTitle, alertMessage);
    }

    /**
     * Reports whether a download is still in flight. When the static flag is clear, it restores
     * the stored pending download if none is held in memory and asks DownloadManager for its
     * state. A failed download, or a running or pending one with an unrecoverable reason, has its
     * partial files, stored JSON and in-memory ids cleared, so a new download is not blocked by a
     * stale one.
     */
    private boolean checkForCurrentDownLoadProgress() {
        if (CourseTocFragment2.mDownloading) {
            return true;
        } else {
            // if it is in-activity
            if (pendingDownloadId == -1) {
                initDownloadVariables();
            }
            // Both a real download id and an item id are needed. A pending JSON whose parse failed
            // earlier leaves these at their previous values.
            if (pendingDownloadId > 0 && pendingItemId.length() > 0) {
                int lDownloadStatus = getStatus(pendingDownloadId);
                switch (lDownloadStatus) {
                    case DownloadManager.STATUS_FAILED:
                        CourseTocFragment2.mDownloading = false;
                        deleteItemOnFileSystem(pendingItemId);
                        prefs.savePendingItemDownloadJson("");
                        pendingDownloadId = -1;
                        pendingItemId = "";
                        break;

                    case DownloadManager.STATUS_RUNNING:
                    case DownloadManager.STATUS_PENDING:
                        // getErrorMessage returns "error" only for the four unrecoverable reasons
                        // it lists. Any other reason leaves the download alone.
                        String errorMessage = getErrorMessage(pendingDownloadId);
                        if (errorMessage.equals("error")) {
                            CourseTocFragment2.mDownloading = false;
                            deleteItemOnFileSystem(pendingItemId);
                            prefs.savePendingItemDownloadJson("");
                            pendingDownloadId = -1;
                            pendingItemId = "";
                        }
                        break;

                }
            }
            return CourseTocFragment2.mDownloading;
        }
    }

    /**
     * Runs in order: refuse with a toast while a download is in flight, refuse with an alert when
     * the course's device entitlement is used up, and otherwise start or delete depending on the
     * row's status. Only the exact status "download" starts a download. Every other status leads
     * to a delete confirmation.
     */
    public void handleDownloadItemClick(final CourseTocEntity item) {
        /* Check for current download in progress */
        if (checkForCurrentDownLoadProgress()) {
            Toast.makeText(mContext, mContext.getString(R.string.download_in_progress_alert), Toast.LENGTH_SHORT).show();
        } else {
            if (!isCourseDownloadable(mCourseId)) {
                showCourseNotDownloadableAlert();
            } else {
                if (item.getDonloadStatus().equals("download")) {
                    if (Utility.isInternetConnected(mContext)) {
                        // PDFs are fetched in two stages. First a .spk package is downloaded, and
                        // the URL read from it starts the real book.pdf download.
                        if (item.getType().equalsIgnoreCase("pdf")) {
                            try {
                                downloadPdfJson(item.getTitle(), item.getId());
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            onDownLoadStart(item.getId(), item.getTitle(), item.getType(), "");
                        }
                        // Marks the row as downloading right away, before DownloadManager reports
                        // any progress.
                        updateItemDownloadStatusInListItem(item.getId(), "downloading");
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Deleting needs a connection because an emptied course folder leads to a
                    // server remove call in deleteCourseInBackground.
                    if (Utility.isInternetConnected(mContext)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(mContext.getString(R.string.delete_item_label));
                        builder.setMessage(mContext.getString(R.string.delete_course_item_alert));
                        builder.setCancelable(true);
                        builder.setNeutralButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Once the item's files are gone, a course folder with no item
                                // directories left is removed locally and on the server. Otherwise
                                // only the item's status is reset to "download".
                                deleteItemOnFileSystem(item.getId());
                                if (isEmptyCourseFolder()) {
                                    deleteCourseInBackground(item.getId());
                                } else {
                                    onItemDeleted(item.getId());
                                }
                            }
                        });
                        builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.delete_course_network_alert), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Allows the download while this course's recorded count is below the organization limit. At
     * or above the limit it is allowed only if this device is already registered for the course.
     * Example: limit 2 and count 1 gives true; count 2 depends on the device check. A non-numeric
     * setting makes parseInt throw NumberFormatException.
     */
    private boolean isCourseDownloadable(String pCourseId) {
        // find organization level download entitlements
        boolean lResult = false;
        int lAllowedCourseDownloads = Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerCourse"));
        // check if download count for current course is less than the allowed
        // downloadsPerCourse
        if (prefs.getCourseDownloadCountByCourseId(pCourseId) < lAllowedCourseDownloads) {
            lResult = true;
        } else {
            // if it is greater the allowed downloadsPercourse then check if it
            // is already downloaded in current device
            if (prefs.isCourseDownloadableByDeviceId(pCourseId, Utility.getDeviceId(mContext))) {
                lResult = true;
            }
        }
        return lResult;
    }

    /**
     * Brings the list in line with the stored pending download, for example after the screen
     * returns. With no stored id it does nothing. Otherwise the DownloadManager status decides:
     * finished downloads are processed (or an offline retry dialog is shown), failed or missing
     * ones are cleaned up, and running or pending ones mark the row as downloading. A paused
     * status matches no case and changes nothing.
     */
    public void refreshList() {
        if (isRefreshing) {
            return;
        }
        isRefreshing = true;
        initDownloadVariables();
        if (pendingDownloadId == -1) {
            isRefreshing = false;
            return;
        } else {
            int lDownloadStatus = getStatus(pendingDownloadId);
            switch (lDownloadStatus) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    // Returns "" when the download has no row, so processing only starts when a
                    // local path exists.
                    String savedFilePath = getSavedFilePath(pendingDownloadId);

                    if (!savedFilePath.isEmpty()) {
                        if (Utility.isInternetConnected(mContext)) {
                            onDownloadComplete(pendingItemId, savedFilePath);
                        } else {
                            showProcessingError(savedFilePath);
                        }
                    }
                    break;

                case DownloadManager.STATUS_FAILED:
                    onDownloadFailed(pendingItemId, pendingDownloadId);
                    isRefreshing = false;
                    break;

                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PENDING:
                    CourseTocFragment2.mDownloading = true;
                    isRefreshing = false;
                    updateItemDownloadStatusInListItem(pendingItemId, "downloading");
                    break;

                // getStatus returns 0 when DownloadManager has no row for the id, for example
                // after the download was removed.
                case 0:
                    // no matching entry found in the download manager
                    onDownloadFailed(pendingItemId, pendingDownloadId);
                    isRefreshing = false;
                    break;
            }
            // Cleared on every path out of the switch, so the guard only blocks calls made while
            // this method is still running.
            isRefreshing = false;
        }
    }

    /**
     * Not cancelable, so the user must choose. Cancel treats the download as failed, which deletes
     * the files and removes the DownloadManager entry. Retry processes the file only if a
     * connection is back and fails it otherwise.
     */
    private void showProcessingError(final String savedFilePath) {
        String alertMessage = mContext.getString(R.string.course_processing_alert);
        new AlertDialog.Builder(mContext)
                .setMessage(alertMessage)
                .setCancelable(false)
                .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        onDownloadFailed(pendingItemId, pendingDownloadId);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(mContext.getString(R.string.retry), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        if (Utility.isInternetConnected(mContext)) {
                            onDownloadComplete(pendingItemId, savedFilePath);
                            dialog.dismiss();
                        } else {
                            onDownloadFailed(pendingItemId, pendingDownloadId);
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * Restores the pending item and download id from the JSON written by
     * savePendingItemDownloadJson. The id is stored as a number, and getString returns it as text
     * for Long.parseLong. When parsing fails the fields keep their old values. An empty string
     * means nothing is pending and clears the static flag.
     */
    private void initDownloadVariables() {
        String lPendingItemDownloadJson = prefs.getPendingItemDownloadJson();
        if (lPendingItemDownloadJson.length() > 0) {
            try {
                JSONObject lJsonObject = new JSONObject(lPendingItemDownloadJson);
                pendingDownloadId = Long.parseLong(lJsonObject.getString(PENDING_DOWNLOAD_ID));
                pendingItemId = lJsonObject.getString(ITEM_ID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            CourseTocFragment2.mDownloading = false;
            pendingDownloadId = -1;
            pendingItemId = "";
        }
    }

    /**
     * Finds the item among the top-level entries and their direct children only, stopping at the
     * first id match, ignoring case. Deeper levels are not searched. The whole list is then
     * rebound with notifyDataSetChanged.
     */
    private void updateItemDownloadStatusInListItem(String pItemId, String pDownloadStatus) {
        List<CourseTocEntity> lTableOfContents = getRecyclerViewItemList();

        for (CourseTocEntity i : lTableOfContents) {
            boolean lResult = false;
            if (i.getId().equalsIgnoreCase(pItemId)) {
                i.setDonloadStatus(pDownloadStatus);
                lResult = true;
            } else if (i.hasChildren()) {
                for (CourseTocEntity j : i.getChildren()) {
                    if (j.getId().equalsIgnoreCase(pItemId)) {
                        j.setDonloadStatus(pDownloadStatus);
                        lResult = true;
                        break;
                    }
                }
            }
            if (lResult) {
                break;
            }
        }

        mItems = lTableOfContents;
        notifyDataSetChanged();

    }

    /**
     * Works in base/userId/courseId. It removes the subfolder whose name equals the item id and
     * any other entry whose name contains the id, such as the id's .zip or .spk file. It does
     * nothing when the base path, course id or item id is empty.
     */
    private void deleteItemOnFileSystem(String pItemId) {
        if (mCourseId == null || mCourseId.isEmpty()) {
            return;
        }
        if (pItemId == null || pItemId.isEmpty()) {
            return;
        }
        String lBaseUrl = prefs.getDownloadedBooksBasePath("");
        if (lBaseUrl.length() > 0) {
            String lPath = lBaseUrl + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + mCourseId;
            File lDirectory = new File(lPath);

            if (lDirectory.isDirectory()) {
                // listFiles is only called after the isDirectory check, which keeps a missing
                // folder from producing a null array here.
                for (File lEntry : lDirectory.listFiles()) {
                    if (lEntry.isDirectory() && lEntry.getName().equals(pItemId)) {
                        try {
                            FileUtils.deleteDirectory(lEntry);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (lEntry.getName().contains(pItemId)) {
                        lEntry.delete();
                    }
                }
            }
        }
    }

    /**
     * Puts the item back in the downloadable state: status "download" in coursetoc.json, in-memory
     * ids cleared, static flag cleared, id dropped from the downloaded-video list, and the row
     * redrawn. File errors while updating the JSON are logged and the remaining steps still run.
     */
    private void onItemDeleted(String pItemId) {
        if (pItemId == null || pItemId.isEmpty()) {
            return;
        }
        try {
            updateCourseTocJson(pItemId, "download");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        resetDownLoadVariables();
        CourseTocFragment2.mDownloading = false;
        prefs.removeVideoFromDownloadedVideoIdList(pItemId);
        updateItemDownloadStatusInListItem(pItemId, "download");
    }

    /**
     * Looks for coursetoc.json by name, ignoring case, directly inside the current course folder.
     * It returns false when no base path is stored or the folder does not exist.
     */
    private boolean hasCourseTocJson() {
        boolean lResult = false;
        String lBaseUrl = prefs.getDownloadedBooksBasePath("");
        if (lBaseUrl.length() > 0) {
            String lPath = lBaseUrl + "/" + mApp.getUserId_2() + "/" + mCourseId;
            File locCheckFolder = new File(lPath);
            if (locCheckFolder.isDirectory()) {
                File[] files = locCheckFolder.listFiles();
                for (File file : files) {
                    String name = file.getName();
                    if (name.equalsIgnoreCase(COURSE_TOC_JSON)) {
                        lResult = true;
                        break;
                    }
                }
            }
        }
        return lResult;
    }

    /**
     * Judges the folder by subdirectories only, so loose files such as coursetoc.json do not
     * count. It returns true when no base path is stored or the folder is missing, and false for a
     * null or empty course id.
     */
    private boolean isEmptyCourseFolder() {
        boolean lResult = false;
        if (mCourseId == null || mCourseId.isEmpty()) {
            return lResult;
        }
        String lBaseUrl = prefs.getDownloadedBooksBasePath("");
        if (lBaseUrl.length() > 0) {
            String lPath = lBaseUrl + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + mCourseId;
            File locCheckFolder = new File(lPath);
            if (locCheckFolder.isDirectory()) {
                File[] files = locCheckFolder.listFiles();
                for (File file : files) {
                    if (file.isDirectory()) {
                        return lResult;
                    }
                }
            }
        }
        lResult = true;
        return lResult;
    }

    /**
     * Reads the whole course file as UTF-8, sets the entry for the item id to the given status,
     * and writes the JSON back. With no stored base path the path stays empty, the file does not
     * exist, and nothing happens. Read and parse errors reach the caller, while write errors are
     * only logged.
     */
    private void updateCourseTocJson(String pId, String pStatus) throws JSONException, FileNotFoundException, IOException {
        String lPath = prefs.getDownloadedBooksBasePath("");
        if (lPath.length() > 0) {
            lPath = lPath + File.separator
                    + ApplicationLevel.getInstance().getUserId_2()
                    + File.separator + mCourseId + File.separator + COURSE_TOC_JSON;
        }
        File locFile = new File(lPath);
        if (locFile.exists()) {
            InputStream lInputStream = new FileInputStream(locFile);
            byte lJson[];
            try {
                lJson = IOUtils.toByteArray(lInputStream);
            } finally {
                lInputStream.close();
            }
            JSONObject jsonObject = new JSONObject(new String(lJson, "UTF-8"));
            jsonObject.put(pId, pStatus);
            try {
                FileUtils.writeStringToFile(locFile, jsonObject.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears only in-memory ids. Callers clear the stored JSON and the static flag themselves
     * where needed.
     */
    private void resetDownLoadVariables() {
        pendingItemId = "";
        pendingDownloadId = -1;
        downloadingItemId = "";
    }

    /**
     * First PDF stage. It enqueues the server's zip package for the item as <id>.spk under
     * Downloads/<userId>/<courseId> in the app's external files folder. The .spk suffix is what
     * onDownloadComplete uses to send the finished file to processPdfMetaInBackground. The device
     * id is URL-encoded here.
     */
    private void downloadPdfJson(String pTitle, String pId) throws UnsupportedEncodingException {
        downloadingItemId = pId;
        downloadingItemTitle = pTitle;
        String lUrl = "https://courses.portal.example/readerapi/courses/" + mCourseId
                + "/pdfs/" + pId + "/download/zip" + "?deviceId="
                + URLEncoder.encode(Utility.getDeviceId(mContext), "UTF-8") + "&orgId=" + mApp.getOrgId()
                + "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId() + "&mobile=mobile";
        Toast.makeText(mContext, mContext.getString(R.string.starting_download), Toast.LENGTH_LONG).show();
        Uri lDownloadUrl = Uri.parse(lUrl);
        DownloadManager.Request lRequestObj = new DownloadManager.Request(lDownloadUrl);
        lRequestObj.setDescription("").setTitle(pTitle);
        lRequestObj.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        lRequestObj.setMimeType("application/zip");
        lRequestObj.setDestinationInExternalFilesDir(mContext,
                Environment.DIRECTORY_DOWNLOADS + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + mCourseId, pId + ".spk");
        mDownloadManager = (DownloadManager) mContext
                .getSystemService(Context.DOWNLOAD_SERVICE);
        pendingDownloadId = mDownloadManager.enqueue(lRequestObj);
    }

    /**
     * Starts a download and records it. An empty pUrl means a zip from the course server, saved as
     * <id>.zip. A non-empty pUrl is the direct PDF address from the first PDF stage, saved as
     * <id>/book.pdf. The item is marked "downloading" in coursetoc.json first, and afterwards the
     * id is stored in preferences and the static flag is set.
     */
    private void onDownLoadStart(String pId, String pTitle, String pType, String pUrl) {
        String lUrl = "";
        boolean isPdf = false;
        String mimeType = "";
        try {
            updateCourseTocJson(pId, "downloading");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        downloadingItemId = pId;
        // Clears the completion guard. The second PDF stage reuses the item id that
        // onDownloadComplete stored for the .spk file, and without this its completion would be
        // dropped.
        updateInProgressItemId = "";
        if (pUrl.isEmpty()) {
            mimeType = "application/zip";
            // Video and audio use the versioned endpoint and are added to the downloaded-video
            // list. The path segment is the type plus "s", so type "video" gives
            // .../courses/<courseId>/videos/<id>/download/v1?deviceId=...
            if (pType.equalsIgnoreCase("video") || pType.equalsIgnoreCase("audio")) {
                prefs.addDownloadedVideoIdList(pId);
                lUrl = "https://courses.portal.example/readerapi/courses" + File.separator + mCourseId + File.separator
                        + (pType + "s") + File.separator + pId + "/download/v1?deviceId="
                        + (Utility.getDeviceId(mContext) + "&orgId=" + mApp.getOrgId() + "&userId=")
                        + (mApp.getUserId_2() + "&authToken="
                        + mApp.getSessionId() + "&mobile=mobile");
            } else {
                lUrl = "https://courses.portal.example/readerapi/courses" + File.separator
                        + mCourseId + File.separator
                        + (pType + "s") + File.separator
                        + pId
                        + "/download?deviceId=" + Utility.getDeviceId(mContext)
                        + "&orgId=" + mApp.getOrgId() + "&userId="
                        + mApp.getUserId_2() + "&authToken="
                        + mApp.getSessionId() + "&mobile=mobile";
            }
        } else {
            lUrl = pUrl;
            mimeType = "application/pdf";
            isPdf = true;
        }
        Uri lDownloadUrl = Uri.parse(lUrl);
        mDownloadFileUrl = lUrl;
        DownloadManager.Request lRequestObj = new DownloadManager.Request(lDownloadUrl);
        // The metadata from the host is saved per item id. The notification-click receiver later
        // reads it back as JSON to open the course screen.
        String lDownloadData = listener.getCourseMetaData(pId, pTitle, pType);
        prefs.saveDownloadMetaData(pId, lDownloadData);
        lRequestObj.setDescription("").setTitle(pTitle);
        lRequestObj.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        // A direct PDF download shows its notification while running. Zip downloads only notify
        // once complete.
        if (isPdf) {
            lRequestObj.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        } else {
            lRequestObj.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        // Delete existing file for the item
        String lBaseUrl = prefs.getDownloadedBooksBasePath("");
        String lPath = lBaseUrl + "/" + mApp.getUserId_2().trim() + "/"
                + mCourseId + "/" + pId;
        File lFile = new File(lPath);
        if (lFile.exists()) {
            lFile.delete();
        }
        lRequestObj.setMimeType(mimeType);
        if (pUrl.isEmpty()) {
            lRequestObj.setDestinationInExternalFilesDir(mContext,
                    Environment.DIRECTORY_DOWNLOADS + "/" + mApp.getUserId_2().trim() + "/" + mCourseId, pId + ".zip");
        } else {
            lRequestObj.setDestinationInExternalFilesDir(mContext,
                    Environment.DIRECTORY_DOWNLOADS + "/" + mApp.getUserId_2().trim() + "/" + mCourseId, pId + "/book.pdf");
        }
        // Stores the new id in memory, sets the flag, and then persists both ids. Later receivers
        // and refreshList rely on this, even after the adapter is rebuilt.
        pendingDownloadId = mDownloadManager.enqueue(lRequestObj);
        CourseTocFragment2.mDownloading = true;
        Toast.makeText(mContext, mContext.getString(R.string.starting_download), Toast.LENGTH_SHORT).show();
        savePendingItemDownloadJson();
    }

    /**
     * Dispatches a finished file by its path. For a .spk, the PDF address is read from it. For
     * .../<id>/book.pdf, the item folder is kept and its parent becomes the course path. For
     * .../<courseId>/<id>.zip, the parent folder becomes the course path. A second call for the id
     * already in progress clears the guard and returns without processing. An empty id is replaced
     * by the stored pending item id.
     */
    private void onDownloadComplete(String pId, String pSavedFilePath) {
        if (updateInProgressItemId.equals(pId)) {
            updateInProgressItemId = "";
            return;
        }
        updateInProgressItemId = pId;
        boolean lIsPdfFlag = false;
        if (pId.isEmpty()) {
            initDownloadVariables();
            pId = pendingItemId;
        }
        String lCoursePath;
        if (pSavedFilePath.contains(".spk")) {
            processPdfMetaInBackground(pId, pSavedFilePath);
            return;
        } else if (pSavedFilePath.contains("book.pdf")) {
            pSavedFilePath = pSavedFilePath.replace("/book.pdf", "");
            lIsPdfFlag = true;
            lCoursePath = pSavedFilePath.substring(0, pSavedFilePath.lastIndexOf('/'));
        } else {
            lCoursePath = pSavedFilePath.substring(0, pSavedFilePath.lastIndexOf('/'));
        }
        listener.refreshCoursePath(lCoursePath);

        // Creates the course folder (one level only) and asks the host to write coursetoc.json
        // when the folder has none, so updateCourseTocJson has a file to edit.
        if (!hasCourseTocJson()) {
            try {
                File locFile = new File(lCoursePath);
                if (!locFile.exists()) {
                    boolean locResult = locFile.mkdir();
                    if (locResult) {
                        listener.createCourseTocJson(locFile, COURSE_TOC_JSON);
                    }
                } else {
                    listener.createCourseTocJson(locFile, COURSE_TOC_JSON);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Walks two folders up from the course path. For example, .../Downloads/u1/c9 gives
        // .../Downloads/u1 and then base .../Downloads, which is stored so later
        // base/userId/courseId paths resolve.
        String userIdCourseTocJsonPath = lCoursePath.substring(0, lCoursePath.lastIndexOf('/'));
        String basePath = userIdCourseTocJsonPath.substring(0, userIdCourseTocJsonPath.lastIndexOf('/'));

        prefs.setDownloadedBooksBasePath(basePath, "");
        processItemInBackground(pId, pSavedFilePath, lIsPdfFlag);
    }

    /**
     * Called after the server accepted the download. It clears the stored pending JSON, the static
     * flag and the in-memory ids, then marks the item "downloaded" in coursetoc.json and in the
     * row.
     */
    private void onDownloadSuccess(String pId) {
        prefs.savePendingItemDownloadJson("");
        CourseTocFragment2.mDownloading = false;
        resetDownLoadVariables();
        try {
            updateCourseTocJson(pId, "downloaded");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateItemDownloadStatusInListItem(pId, "downloaded");
    }

    /**
     * Clears the stored pending JSON and deletes the item's files. It removes the DownloadManager
     * entry when an id is known, which also deletes that download's file. It then either removes
     * the now-empty course (including the server call) or just resets the item to "download".
     */
    private void onDownloadFailed(String pId, long pDownloadId) {
        prefs.savePendingItemDownloadJson("");
        deleteItemOnFileSystem(pId);
        if (mDownloadManager == null) {
            mDownloadManager = (DownloadManager) mContext
                    .getSystemService(Context.DOWNLOAD_SERVICE);
        }
        if (pDownloadId != -1) {
            mDownloadManager.remove(pDownloadId);
        }
        if (isEmptyCourseFolder()) {
            deleteCourseInBackground(pId);
        } else {
            onItemDeleted(pId);
        }
    }

    /**
     * Writes {"item_id": downloadingItemId, "pending_download_id": pendingDownloadId}.
     * initDownloadVariables reads this back.
     */
    private void savePendingItemDownloadJson() {
        JSONObject lSavePendingItemDownloadJson = new JSONObject();
        try {
            lSavePendingItemDownloadJson.put(ITEM_ID, downloadingItemId);
            lSavePendingItemDownloadJson.put(PENDING_DOWNLOAD_ID, pendingDownloadId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.savePendingItemDownloadJson(lSavePendingItemDownloadJson.toString());
    }

    /**
     * Registers two receivers on mContext. One handles taps on a download notification and opens
     * the course screen. The other handles completion broadcasts and sends them to processing or
     * cleanup. DownloadManager must already be set, which both constructors ensure.
     */
    @SuppressLint("InlinedApi")
    public void registerReceiver() {
        IntentFilter lNotificationClickedFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        mNotificationClickedReciever = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (listener == null) {
                    return;
                }
                // Looks up the tapped download by its id. The cursor is closed at the end of
                // onReceive.
                long lReference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager.Query lQuery = new DownloadManager.Query();
                lQuery.setFilterById(lReference);
                Cursor lCursor = mDownloadManager.query(lQuery);
                lCursor.moveToFirst();
                String lSavedFilePath = getSavedFilePath(lCursor);
                if (lSavedFilePath != null) {
                    String lCourseDownloadPath;
                    if (lSavedFilePath.contains("book.pdf")) {
                        lCourseDownloadPath = lSavedFilePath.replace("/book.pdf", "");
                    } else {
                        // A path not ending in book.pdf loses its last four characters, the .zip
                        // or .spk suffix. For example, .../u1/c9/42.zip becomes .../u1/c9/42,
                        // giving item "42" and course "c9".
                        lCourseDownloadPath = lSavedFilePath.substring(0, lSavedFilePath.length() - 4);
                    }

                    String lItemId = lCourseDownloadPath.substring(lCourseDownloadPath.lastIndexOf('/') + 1,
                            lCourseDownloadPath.length());
                    String lPath = lCourseDownloadPath.substring(0, lCourseDownloadPath.lastIndexOf('/'));
                    // Overwrites the adapter's course id with the folder name from the path, so
                    // later path building in this adapter uses the tapped download's course.
                    mCourseId = lPath.substring(lPath.lastIndexOf('/') + 1,
                            lPath.length());
                    try {
                        JSONObject jsonObject = new JSONObject(prefs.getDownLoadMetaDataByItemId(lItemId));
                        String lPendingItemDownloadJson = prefs.getPendingItemDownloadJson();

                        // Opens the course only while a download is still recorded as pending.
                        // Every extra comes from the saved metadata, except the course type, which
                        // two package-name substrings fix in advance.
                        if (lPendingItemDownloadJson.length() > 0) {
                            // start course toc activity
                            String lPackageName = context.getResources().getString(R.string.packageName);
                            Intent intent1 = new Intent(context, CourseTocActivity.class);
                            intent1.putExtra("IS_DOWNLOADED",
                                    jsonObject.optBoolean("is_downloaded", false));
                            intent1.putExtra("IS_ITEM_DOWNLOADABLE",
                                    jsonObject.optBoolean("item_downloadable", false));
                            intent1.putExtra("TITLE", "");
                            intent1.putExtra("COURSE_ID",
                                    jsonObject.optString("course_id", ""));
                            if (lPackageName.contains("suraasa")) {
                                intent1.putExtra("COURSE_TYPE", "gamified");
                            } else if (lPackageName.contains("idams")) {
                                intent1.putExtra("COURSE_TYPE", "sdcard");
                            } else {
                                intent1.putExtra("COURSE_TYPE",
                                        jsonObject.optString("course_type", ""));
                            }
                            intent1.putExtra("IS_SAMPLE", false);

                            mContext.startActivity(intent1);
                        }
                    } catch (JSONException jsone) {

                    }
                }
                lCursor.close();
            }
        };
        mContext.registerReceiver(mNotificationClickedReciever, lNotificationClickedFilter);
        IntentFilter lDownloadCompleteFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Reads the finished download's status and path. It drops the broadcast when there is no
        // listener or the host fragment is not visible, in which case refreshList can still pick
        // the download up from the stored pending state. Missing rows and missing paths count as
        // failures.
        mDownloadCompleteReciever = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                long lReference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager.Query lQuery = new DownloadManager.Query();
                lQuery.setFilterById(lReference);
                Cursor lCursor = mDownloadManager.query(lQuery);
                lCursor.moveToFirst();
                if (listener == null) {
                    lCursor.close();
                    return;
                } else if (!listener.isFragmentVisible()) {
                    lCursor.close();
                    return;
                }
                // Restores ids from preferences when the adapter was created after the download
                // started.
                if (pendingDownloadId == -1) {
                    initDownloadVariables();
                }
                if (lCursor.getCount() == 0) {
                    onDownloadFailed(downloadingItemId, pendingDownloadId);
                    lCursor.close();
                    return;
                }
                int columnIndex = lCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int lDownloadStatus = lCursor.getInt(columnIndex);
                String savedFilePath = getSavedFilePath(lCursor);
                if (savedFilePath == null) {
                    onDownloadFailed(downloadingItemId, pendingDownloadId);
                    lCursor.close();
                    return;
                }
                // STATUS_SUCCESSFUL goes on to processing and STATUS_FAILED to cleanup. Paused and
                // pending are ignored, and running is not listed, so it falls through as well.
                switch (lDownloadStatus) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        onDownloadComplete(downloadingItemId, savedFilePath);
                        break;
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                        break;
                    case DownloadManager.STATUS_FAILED:
                        onDownloadFailed(downloadingItemId, pendingDownloadId);
                        break;
                }
                lCursor.close();
            }
        };
        mContext.registerReceiver(mDownloadCompleteReciever, lDownloadCompleteFilter);
    }

    /**
     * Prefers the path from the local URI column. The local-filename column is read only below API
     * 24, because it cannot be read from Android N on. Returns null when neither is available.
     */
    private String getSavedFilePath(Cursor lCursor) {
        String savedFilePath = null;
        String localuri = lCursor.getString(lCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        if (localuri != null) {
            savedFilePath = Uri.parse(localuri).getPath();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                savedFilePath = lCursor.getString(lCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            }
        }
        return savedFilePath;
    }

    /**
     * Exceptions are swallowed, for example the IllegalArgumentException thrown when a receiver
     * was never registered.
     */
    public void unRegisterRecivers() {
        try {
            mContext.unregisterReceiver(mDownloadCompleteReciever);
            mContext.unregisterReceiver(mNotificationClickedReciever);
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 for no id, 0 when DownloadManager has no row for the id, and otherwise one of the
     * DownloadManager STATUS_ constants. refreshList relies on 0 meaning "not found".
     */
    private int getStatus(long id) {
        if (id == -1) {
            return -1;
        }

        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(id);
        Cursor c = null;
        int status = 0;
        try {
            c = mDownloadManager.query(q);

            if (c != null && c.moveToFirst()) {
                status = c.getInt(c
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return status;
    }

    /**
     * Returns "error" for cannot-resume, device-not-found, file-already-exists and
     * insufficient-space reasons. It returns "" for any other reason or when there is no row.
     */
    private String getErrorMessage(long id) {
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
        Cursor c = mDownloadManager.query(q);
        String message = "";
        if (c != null && c.moveToFirst()) {
            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
            switch (reason) {
                case DownloadManager.ERROR_CANNOT_RESUME:
                    message = "error";
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    message = "error";
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    message = "error";
                    break;
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    message = "error";
                    break;
            }
        }
        if (c != null) {
            c.close();
        }
        return message;
    }

    /**
     * Returns "" when the id is -1 or DownloadManager has no row, which refreshList treats as
     * nothing to process.
     */
    @SuppressLint("InlinedApi")
    private String getSavedFilePath(long id) {
        String lSavedFilePath = "";
        String localuri = "";
        if (id == -1) {
            return localuri;
        }

        DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
        Cursor c = null;
        try {
            c = mDownloadManager.query(q);

            if (c != null && c.moveToFirst()) {

                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Uri uri = Uri.parse(uriString);
                lSavedFilePath = uri.getPath();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lSavedFilePath;
    }

    /**
     * Second PDF stage, off the main thread. It unzips the .spk into its folder, asks
     * CourseDecryptManager for the item's JSON in that folder, and reads its "url". On the main
     * thread it then starts the direct book.pdf download with the stored title. Any exception
     * gives null, and then only the progress overlay is hidden.
     */
    private void processPdfMetaInBackground(final String pItemId, final String pSavedFilePath) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.showProgressContainer(mContext.getString(R.string.downloading_please_wait));
            }

            @Override
            protected String doInBackground(Void... params) {
                String lResult = null;
                try {
                    processFiles(pSavedFilePath);
                    String lCourseDownloadPath = pSavedFilePath.substring(0, pSavedFilePath.lastIndexOf('/'));

                    CourseDecryptManager lCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId,
                            lCourseDownloadPath);
                    String lJson = lCourseDecryptManager.getJsonById(pItemId);
                    JSONObject lPdfJson = new JSONObject(lJson);
                    lResult = lPdfJson.getString("url");
                } catch (Exception e) {
                    lResult = null;
                    e.printStackTrace();
                }
                return lResult;
            }

            @Override
            protected void onPostExecute(String pResult) {
                super.onPostExecute(pResult);
                listener.hideProgressContainer();
                if (pResult != null) {
                    onDownLoadStart(pItemId, downloadingItemTitle, "pdf", pResult);
                }
            }

        }.execute(null, null, null);
    }

    /**
     * Finishes a download in the background. A non-PDF zip is unpacked first. Then the course
     * report is fetched and saved, and the server is told which device downloaded which item. The
     * reply's downloadedCourses array, as a string, means success. Null means failure, which
     * deletes the item and shows an error. Either way the refresh and completion guards are
     * cleared at the end.
     */
    private void processItemInBackground(final String pId, final String pSavedFilePath, final boolean isPdfFlag) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.showProgressContainer(mContext.getString(R.string.processing_please_wait));
            }

            @Override
            protected String doInBackground(Void... params) {
                String lStatus = null;

                String lZipPath = "";
                try {
                    if (!isPdfFlag) {

                        lZipPath = pSavedFilePath;
                        String lBaseUrl = prefs.getDownloadedBooksBasePath("");

                        // When a base path is stored and is not a content URI, the zip path is
                        // rebuilt from it. For example, base .../Downloads, user u1, course c9 and
                        // item 42 give .../Downloads/u1/c9/42.zip.
                        if ((lBaseUrl != null) && (lBaseUrl.length() > 0)
                                && !lBaseUrl.startsWith("content")) {
                            lZipPath = lBaseUrl + File.separator + mApp.getUserId_2() + File.separator +
                                    mCourseId + File.separator + pId + ".zip";
                        }
                        processFiles(lZipPath);
                    }
                    // Starts with a null status code, so a GET that throws IllegalStateException
                    // or IOException still reaches the non-200 check and gives up.
                    ServiceResponse lServiceResponse = new ServiceResponse("",
                            Utility.NULL_STATUS_CODE);
                    Map<String, String> lInputMap = new HashMap<String, String>();
                    try {
                        lServiceResponse = ApiClient.doGetRequest(
                                "courses" + '/' + mCourseId + '/'
                                        + "report/get", lInputMap);
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // Without a readable course report the download is not registered with the
                    // server, and onPostExecute treats it as failed.
                    if (lServiceResponse.getStatusCode() != 200) {
                        lStatus = null;
                        return lStatus;
                    }

                    try {
                        JSONObject lCourseReport = new JSONObject();
                        lCourseReport.put("course_id", mCourseId);
                        lCourseReport.put("report", new JSONObject(lServiceResponse.getResponse()));
                        prefs.saveCourseReportJsonArray(mCourseId, lCourseReport);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // The map sent empty with the GET is reused as the POST body with device id,
                    // device model and item id.
                    lInputMap.put("deviceId", Utility.getDeviceId(mContext));
                    lInputMap.put("model", mApp.getDeviceName());
                    lInputMap.put("courseItemId", pId);
                    lServiceResponse = ApiClient.doPostRequest(
                            "/offline/courses/" + mCourseId
                                    + "/downloaded", lInputMap);
                    if (lServiceResponse.getStatusCode() == 200) {
                        try {
                            JSONObject lServiceResponseJson = new JSONObject(
                                    lServiceResponse.getResponse());
                            lStatus = lServiceResponseJson.getJSONArray("downloadedCourses").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return lStatus;
            }

            @Override
            protected void onPostExecute(String pStatus) {
                super.onPostExecute(pStatus);
                listener.hideProgressContainer();
                isRefreshing = false;
                if (pStatus != null) {
                    prefs.updateCourseDownLoadList(mCourseId);
                    prefs.saveCourseDownloadCountJson(pStatus);
                    onDownloadSuccess(pId);
                } else {
                    onDownloadFailed(pId, pendingDownloadId);
                    String lApiCallerrorMsg = mContext.getResources().getString(R.string.error_message);
                    Utility.alertdialog(mContext,
                            mContext.getString(R.string.download_error), lApiCallerrorMsg);
                }
                updateInProgressItemId = "";
            }
        }.execute(null, null, null);
    }

    /**
     * Unpacks every entry into the zip's own folder and then deletes the zip. A failed entry,
     * including one rejected by the path check, is logged and skipped. An archive that cannot be
     * opened throws to the caller before anything is extracted.
     */
    private void processFiles(String aFilePath) throws IOException {
        File lFile = new File(aFilePath);
        ZipFile lZippedFile = new ZipFile(lFile);
        File lTargetDir = new File(aFilePath.substring(0, aFilePath.lastIndexOf('/')));
        Enumeration<? extends ZipEntry> entries = lZippedFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            try {
                unzipEntry(lZippedFile, entry, lTargetDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        lZippedFile.close();
        lFile.delete();
    }

    /**
     * Does nothing if the folder exists. It throws RuntimeException when mkdirs fails, which the
     * per-entry IOException catch in processFiles does not catch.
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
     * Writes one entry below targetDir. The canonical path must start with the target folder plus
     * a separator. For example, "../x" under /a/c9 resolves to /a/x and is rejected with
     * IOException. Parent folders are created as needed, and both streams are closed in nested
     * finally blocks.
     */
    private void unzipEntry(ZipFile zipfile, ZipEntry entry, File targetDir)
            throws IOException {
        // reject entries that would resolve outside the target directory
        File lEntryFile = new File(targetDir, entry.getName());
        if (!lEntryFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
            throw new IOException("Zip entry outside target dir: " + entry.getName());
        }

        if (entry.isDirectory()) {
            createDir(new File(targetDir, entry.getName()));
            return;
        }

        File outputFile = new File(targetDir, entry.getName());
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        InputStream in = zipfile.getInputStream(entry);
        BufferedInputStream inputStream = new BufferedInputStream(in);
        try {
            BufferedOutputStream outStream = new BufferedOutputStream(
                    new FileOutputStream(outputFile));
            try {
                Utility.CopyStream(inputStream, outStream);
            } finally {
                outStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Removes the whole course from this device. In the background it tells the server with the
     * device and student ids. On a 200 reply it keeps the returned downloadedCourses array and
     * deletes the course folder. Afterwards the count JSON is saved only on full success, while
     * the course is always dropped from the downloaded list and the item reset.
     */
    private void deleteCourseInBackground(final String pItemId) {
        new AsyncTask<Void, Void, String>() {

            // Set in doInBackground and read in onPostExecute. It stays empty when the call or the
            // JSON parse fails.
            String UserDownloadedCourseJsonArray = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.showProgressContainer(mContext.getString(R.string.removing_item_please_wait));
            }

            @Override
            protected String doInBackground(Void... params) {
                // "true" only when the server replied 200 and the course folder existed locally.
                // Any other outcome leaves "false".
                String lStatus = "false";
                ServiceResponse lServiceResponse = new ServiceResponse("",
                        Utility.NULL_STATUS_CODE);
                Map<String, String> lInputMap = new HashMap<String, String>();
                lInputMap.put("deviceId", Utility.getDeviceId(mContext));
                lInputMap.put("studentUserId", mApp.getUserId_2());
                try {
                    lServiceResponse = ApiClient.doPostRequest("/offline/courses/"
                            + mCourseId + "/remove", lInputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (lServiceResponse.getStatusCode() == 200) {
                    try {
                        JSONObject lJsonResponseObj = new JSONObject(lServiceResponse.getResponse());
                        UserDownloadedCourseJsonArray = lJsonResponseObj.getJSONArray("downloadedCourses").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (removeCourseData(mCourseId)) {
                        lStatus = "true";
                    }
                }
                return lStatus;
            }

            @Override
            protected void onPostExecute(String pStatus) {
                super.onPostExecute(pStatus);
                listener.hideProgressContainer();
                if (pStatus.equals("true") && !UserDownloadedCourseJsonArray.isEmpty()) {
                    prefs.saveCourseDownloadCountJson(UserDownloadedCourseJsonArray);
                }
                prefs.removeCourseFromDownloadedCourseList(mCourseId);
                onItemDeleted(pItemId);
            }

            private boolean removeCourseData(String pCourseId) {
                if (deleteCourseOnFileSystem(pCourseId)) {
                    return true;
                }
                return false;
            }

            // Reports true whenever the folder existed and a delete was attempted. The result of
            // File.delete is not checked.
            private boolean deleteCourseOnFileSystem(String pCourseId) {
                String lBaseUrl = prefs.getDownloadedBooksBasePath("");
                if (lBaseUrl.length() > 0) {
                    String lPath = lBaseUrl
                            + "/"
                            + ApplicationLevel.getInstance().getUserId_2()
                            + "/" + pCourseId;
                    File lFolder = new File(lPath);
                    if (lFolder.exists()) {
                        lFolder.delete();
                        return true;
                    }
                }
                return false;
            }
        }.execute(null, null, null);
    }

    /**
     * Callbacks the hosting screen supplies: row navigation, course-path and coursetoc.json setup,
     * the progress overlay, a visibility check for broadcasts, and per-item metadata for
     * notification taps.
     */
    public interface OnItemClickListener {
        /**
         * position is "first", "last" or "" depending on where the item sits in the adapter's
         * list.
         */
        void onItemClick(CourseTocEntity item, String position);

        boolean isItemPdf(String pPdf);

        void updateItemDownloadStatusInListItem(String pItemId, String pStaus);

        /**
         * Called from onDownloadComplete with the course folder and the coursetoc.json file name
         * when the folder has no such file yet.
         */
        void createCourseTocJson(File aLocFile, String aString) throws JSONException;

        void refreshCoursePath(String pCourseDownloadPath);

        void showProgressContainer(String message);

        void hideProgressContainer();

        /**
         * The completion receiver ignores broadcasts while this returns false.
         */
        boolean isFragmentVisible();

        /**
         * The returned string is stored per item and later parsed as JSON for is_downloaded,
         * item_downloadable, course_id and course_type.
         */
        String getCourseMetaData(String pId, String pTitle, String pType);
    }

}
