/*
 * Shows a list of course entries as cards and turns row actions into calls on a
 * CourseActionListener or into local work. Each bind fills one card with the title, instructor,
 * validity row, installment banner, live chip, membership label, thumbnail, progress or package
 * count, and a download-state icon. The overflow menu on each card either forwards the chosen
 * action to the listener or starts a device removal. SD-card import and device removal each run on
 * an AsyncTask. Both tasks share the one progressDialog field and report back by changing the
 * download status of the matching entry in courses and then refreshing the whole list. The
 * constructor used decides the mode: the three-argument form sets neither archiveMode nor
 * unarchiveMode, and the four-argument form sets exactly one of them.
 */
package mycourses;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.CourseFragment;
import com.galridex.reader.utility.AppConstants;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.SessionUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import documentfile.DocumentFile;
import res.ColorRes;
import res.DrawableRes;
import res.IdResources;
import res.LayoutIds;
import res.MenuRes;
import res.StringRes;
import network.ApiClient;
import network.ApiResponse;

public class MyCourseListAdapter extends RecyclerView.Adapter {
    private final ApplicationLevel appLevel;
    private final RequestManager requestManager;
    private final SessionUtility sessionUtility;
    private final CourseActionListener listener;
    private final Context context;
    /**
     * Set only by the four-argument constructor when archivedView is false. It switches the
     * overflow menu to its archive layout, hides the menu icon for items without a certificate,
     * and always hides the installment card.
     */
    private boolean archiveMode = false;
    /**
     * Set only by the four-argument constructor when archivedView is true. In this mode every menu
     * item other than details and certificate becomes an unarchive call.
     */
    private boolean unarchiveMode = false;
    /**
     * Shared by the import and removal tasks. It is created lazily in onPreExecute and set back to
     * null once it has been dismissed, so the next task builds a fresh one.
     */
    private ProgressDialog progressDialog;
    private String supportEmailBcc;
    /**
     * Raw list whose elements are cast to BookEntity wherever they are read. It may be null, and
     * getItemCount reports zero in that case.
     */
    private ArrayList courses;
    /**
     * Read from the session only by the three-argument constructor. The four-argument constructor
     * leaves it at true.
     */
    private boolean archiveCourseSupported = true;
    /**
     * The chip text differs by constructor: the three-argument form uses the "live" string and the
     * four-argument form uses "live_now".
     */
    private final String liveLabel;


    /**
     * Builds the adapter for the normal list, with no archive or unarchive mode.
     */
    public MyCourseListAdapter(CourseActionListener Listener, Context context, ArrayList courses) {

        this.courses = courses;
        this.listener = Listener;
        this.context = context;
        sessionUtility = SessionUtility.getInstance(context);
        requestManager = Glide.with(context);
        appLevel = ApplicationLevel.getInstance();

        archiveCourseSupported = sessionUtility.getBoolean("archiveCourseSupport", true);

        supportEmailBcc = sessionUtility.getString("supportEmailBCC");
        // When no BCC address is stored, the fixed support address is used in its place, for
        // example in showNotDownloadableAlert.
        if (supportEmailBcc.length() == 0) {
            supportEmailBcc = AppConstants.SUPPORT_EMAIL;
        }

        liveLabel = appLevel.getString(StringRes.live, "live");
    }

    /**
     * Builds the adapter for an archive-related view. For example, archivedView=true sets
     * unarchiveMode and archivedView=false sets archiveMode. archiveCourseSupported is not read
     * from the session here.
     */
    public MyCourseListAdapter(CourseActionListener Listener, Context context, ArrayList courses, boolean archivedView) {

        this.courses = courses;
        this.listener = Listener;
        this.context = context;
        if (archivedView) {
            unarchiveMode = true;
        } else {
            archiveMode = true;
        }

        sessionUtility = SessionUtility.getInstance(context);
        requestManager = Glide.with(context);
        appLevel = ApplicationLevel.getInstance();

        supportEmailBcc = sessionUtility.getString("supportEmailBCC");
        if (supportEmailBcc.length() == 0) {
            supportEmailBcc = AppConstants.SUPPORT_EMAIL;
        }

        liveLabel = appLevel.getString(StringRes.live_now, "live_now");
    }

    /**
     * Fetches the course report, stores it, and registers the course as downloaded on this device.
     *
     * @param courseId the course id which was just downloaded
     * @return JSON array string of downloaded courses; empty string if offline or unparsable; "false" on failure
     */
    private String loadDownloadedCourses(String courseId) {
        String downloadedCourses = "";
        // Starts from a placeholder response whose status is AppUtils.DEFAULT_VALUE. If the GET
        // throws, the status check below sees that placeholder instead of a null.
        ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_VALUE);
        Map<String, String> params = new HashMap<>();
        try {
            response = ApiClient.get("courses/" + courseId + "/report/get", params);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        // The report is saved and the course is registered only after the report fetch returns
        // 200. Any other status makes the whole call return "false".
        if (response.getStatusCode() == 200) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("course_id", courseId);
                // The stored report is wrapped as {course_id, report}. If the body fails to parse,
                // nothing is saved but registration still goes ahead.
                jsonObject.put("report", new JSONObject(response.getBody()));
                sessionUtility.saveCourseReport(courseId, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The same map that was sent empty with the GET is reused here, now carrying deviceId
            // and model for the POST.
            params.put("deviceId", AppUtils.getDeviceId(context));
            params.put("model", appLevel.getDeviceModel());
            try {
                response = ApiClient.post("/offline/courses/" + courseId + "/downloaded", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    // If the body lacks a downloadedCourses array, the result stays an empty
                    // string, which callers treat as a failure.
                    downloadedCourses = new JSONObject(response.getBody()).getJSONArray("downloadedCourses").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (AppUtils.isNetworkAvailable(context)) {
                try {
                    response = ApiClient.post("/offline/courses/" + courseId + "/downloaded", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    try {
                        downloadedCourses = new JSONObject(response.getBody()).getJSONArray("downloadedCourses").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    downloadedCourses = "false";
                }
            }
        } else {
            downloadedCourses = "false";
        }

        return downloadedCourses;
    }




    /**
     * Checks that the picked folder holds a file for the course, then registers the import with
     * the backend. No file contents are read or copied here.
     */
    private void importCourseFromSdcard(final String courseId, final Uri uri) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                boolean isFileFound = false;

                // Only the top level of the picked tree is scanned. A name matches if it contains
                // courseId anywhere, so id "12" matches "course_123".
                DocumentFile pickedDir = DocumentFile.fromTreeUri(context, uri);
                DocumentFile[] listTreeFiles = pickedDir.listFiles();
                if (listTreeFiles != null) {
                    for (DocumentFile file : listTreeFiles) {

                        String fileName = file.getName();
                        if (fileName.contains(courseId)) {
                            isFileFound = true;

                            break;
                        }
                    }
                }

                // The backend is contacted only when a matching file is present. Otherwise the
                // "no_data" marker sends onPostExecute to the path-error alert.
                if (isFileFound) {
                    return loadDownloadedCourses(courseId);
                } else {
                    return "no_data";
                }
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                // The dialog is dismissed only if it is showing. Clearing the field lets a later
                // task create its own dialog.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                String title = appLevel.getString(StringRes.import_course_error, "import_course_error");
                String message = appLevel.getString(StringRes.import_path_error, "import_path_error");
                // Three outcomes: the "no_data" marker gives a path error, a non-empty JSON list
                // gives success, and "false" or an empty string gives the generic error. Both
                // failure paths reset the row to downloadable.
                if (response.equals("no_data")) {
                    resetImportFailure(courseId, "sdcard");
                    AppUtils.showAlert(context, title, message);
                } else if (!response.equals("false") && response.length() > 0) {
                    // On success the course is recorded as imported, and the returned list
                    // replaces the stored downloaded-courses list.
                    sessionUtility.addImportedCourse(courseId);
                    sessionUtility.saveDownloadedCourses(response);
                    title = appLevel.getString(StringRes.import_successful, "import_successful");
                    message = appLevel.getString(StringRes.course_import_success_msg, "course_import_success_msg");
                    // Status "remove" marks the course as present on the device, so the row shows
                    // the remove icon and the menu offers deletion.
                    markAsRemoved(courseId);
                    AppUtils.showAlert(context, title, message);
                } else {
                    // With source "sdcard", deleteLocalCourseFile returns at once without touching
                    // any file, so this failure path only resets the row status.
                    resetImportFailure(courseId, "sdcard");
                    message = appLevel.getString(StringRes.somethingwentwrong, "somethingwentwrong");
                    AppUtils.showAlert(context, title, message);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // An existing dialog is reused if one is still set. The horizontal bar is capped
                // at 100 but its progress is never advanced by this task.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);
                    progressDialog.setMessage(appLevel.getString(StringRes.processing, "processing"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

            }
        }.execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * Not cancelable, so the OK button is the only way to close it.
     */
    public void showActivationAlert() {
        new AlertDialog.Builder(context)
                .setMessage(appLevel.getString(StringRes.show_course_activation_alert_message, "show_course_activation_alert_message"))
                .setCancelable(false)
                .setPositiveButton(appLevel.getString(StringRes.ok, "ok"), (dialog, which) -> onActivationAlertDismissed(dialog, which))
                .show();
    }


    /**
     * Confirming the SD-card import dialog hands the course to listener.onCourseDownload. The
     * adapter does not start an import itself here.
     */
    private void onImportConfirmed(BookEntity CourseItem, DialogInterface dialog, int which) {
        dialog.dismiss();
        requestCourseDownload(CourseItem);
    }

    private static void onImportCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Starts device removal using the item's id and course type. The course type decides whether a
     * local file is deleted.
     */
    private void onDeleteConfirmed(BookEntity CourseItem, DialogInterface dialog, int which) {
        removeCourseFromDevice(CourseItem.getBookId(), CourseItem.getCourseType());
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void onActivationAlertDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Status "download" makes the row show the import icon again. The full refresh redraws every
     * row.
     */
    private void markAsDownloadable(String courseId) {
        setDownloadStatus(courseId, "download");
        notifyDataSetChanged();
    }

    /**
     * Clears the static CourseFragment.reloadRequired flag before refreshing the list.
     */
    private void markAsRemoved(String courseId) {
        CourseFragment.reloadRequired = false;
        setDownloadStatus(courseId, "remove");
        notifyDataSetChanged();
    }

    /**
     * Deletes the local course file and marks the course as downloadable again.
     */
    private void resetImportFailure(String courseId, String source) {
        // The boolean result of the deletion is ignored. The row is reset whether or not a file
        // existed.
        deleteLocalCourseFile(courseId, source);
        CourseFragment.reloadRequired = false;
        setDownloadStatus(courseId, "download");
        notifyDataSetChanged();
    }


    /**
     * Shows confirmation dialog before deleting course from device.
     */
    private void confirmDeleteCourse(BookEntity courseItem) {

        // When offline, only a toast is shown and no dialog opens, because removal has to reach
        // the backend.
        if (AppUtils.isNetworkAvailable(context)) {
            String title = appLevel.getString(StringRes.delete_course_label, "delete_course_label");
            String msg = appLevel.getString(StringRes.delete_course_alert, "delete_course_alert");

            // The neutral button acts as the confirm action and the negative button cancels. The
            // dialog can also be dismissed by tapping outside it.
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(true)
                    .setNeutralButton(appLevel.getString(StringRes.ok, "ok"), (dialog, id) -> onDeleteConfirmed(courseItem, dialog, id))
                    .setNegativeButton(appLevel.getString(StringRes.cancel, "cancel"), (dialog, id) -> onDeleteCancelled(dialog, id))
                    .show();
        } else {
            String msg = appLevel.getString(StringRes.delete_course_network_alert, "delete_course_network_alert");
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates only the first entry whose id matches, and does nothing for an unknown id. The
     * status is trimmed before it is stored. Callers must call notifyDataSetChanged themselves.
     */
    private void setDownloadStatus(String bookId, String status) {
        for (BookEntity course : (ArrayList<BookEntity>) courses) {
            if (course.getBookId().equals(bookId)) {
                course.setDonloadStatus(status.trim());
                break;
            }
        }
    }

    /**
     * Downloading is left entirely to the listener. The adapter keeps no state for it.
     */
    private void requestCourseDownload(BookEntity course) {
        listener.onCourseDownload(course);
    }

    /**
     * Unregisters the course download on the backend in the background, then deletes the local copy.
     */
    private void removeCourseFromDevice(final String courseId, final String courseType) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                // Stays an empty string if the first POST fails while the device is offline.
                // onPostExecute then shows the generic error.
                String downloadedCourses = "";
                ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_VALUE);
                Map<String, String> params = new HashMap<>();
                // The backend identifies the removal by this device and the current student.
                params.put("deviceId", AppUtils.getDeviceId(context));
                params.put("studentUserId", appLevel.getStudentUserId());
                try {
                    response = ApiClient.post("/offline/courses/" + courseId + "/remove", params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Success needs both a 200 response and a successful local removal. If the list
                // fails to parse, the result stays an empty string and the error toast appears,
                // even though isRemoved has already run and may have deleted the file.
                if (response.getStatusCode() == 200) {
                    try {
                        downloadedCourses = new JSONObject(response.getBody()).getJSONArray("downloadedCourses").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!isRemoved(courseId, courseType)) {
                        downloadedCourses = "false";
                    }
                } else if (AppUtils.isNetworkAvailable(context)) {
                    try {
                        response = ApiClient.post("/offline/courses/" + courseId + "/remove", params);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (response.getStatusCode() == 200) {
                        try {
                            downloadedCourses = new JSONObject(response.getBody()).getJSONArray("downloadedCourses").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!isRemoved(courseId, courseType)) {
                            downloadedCourses = "false";
                        }
                    } else {
                        downloadedCourses = "false";
                    }
                }

                return downloadedCourses;
            }

            @Override
            protected void onPostExecute(String downloadedCourses) {
                super.onPostExecute(downloadedCourses);
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                // On success the course record is dropped from the session, the returned list is
                // stored, and the row goes back to downloadable.
                if (!downloadedCourses.equals("false") && downloadedCourses.length() > 0) {
                    sessionUtility.removeCourseRecord(courseId);
                    sessionUtility.saveDownloadedCourses(downloadedCourses);
                    markAsDownloadable(courseId);
                    String msg = appLevel.getString(StringRes.course_removed_from_device, "course_removed_from_device");
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                } else {
                    String error_message = appLevel.getString(StringRes.somethingwentwrong, "somethingwentwrong");
                    Toast.makeText(context, error_message, Toast.LENGTH_LONG).show();
                }
            }

            // SD-card courses count as removed without any file work. For other types the result
            // is true only when deleteLocalCourseFile found the file.
            private boolean isRemoved(String courseId, String courseType) {
                if (courseType.equalsIgnoreCase("sdcard")) {
                    return true;
                }
                if (deleteLocalCourseFile(courseId, courseType)) {
                    return true;
                }
                return false;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Uses the same lazy creation and reuse rule as the import task, but with a
                // spinner and a removal message.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    String processMsg = appLevel.getString(StringRes.removing_course_from_device, "removing_course_from_device");
                    progressDialog.setMessage(processMsg);
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

            }


        }.execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * Deletes local course file (non-SD) if present.
     *
     * @return true if the file existed or the course is on the SD card, false otherwise.
     */
    private boolean deleteLocalCourseFile(String courseId, String courseType) {
        boolean success = false;
        if (courseType.equalsIgnoreCase("sdcard")) {
            return true;
        }
        // An empty download directory means nothing is deleted and the method returns false.
        String downloadPath = sessionUtility.getDownloadDirectory("");
        if (downloadPath.length() > 0) {
            // The path has the form directory/studentUserId/courseId. For example, "/d" with user
            // "u7" and course "c42" gives "/d/u7/c42".
            String fullPath = downloadPath + "/" + ApplicationLevel.getInstance().getStudentUserId() + "/" + courseId;
            File file = new File(fullPath);
            if (file.exists()) {
                file.delete();
                success = true;
            }
        }

        return success;
    }

    /**
     * Shows SD card import confirmation dialog.
     */
    public void showImportDialog(BookEntity CourseItem) {
        // Not cancelable, so the user must pick either import or cancel.
        new AlertDialog.Builder(context)
                .setMessage(appLevel.getString(StringRes.import_sdcard_course_msg, "import_sdcard_course_msg"))
                .setCancelable(false)
                .setPositiveButton(appLevel.getString(StringRes.import_course, "import_course"), (dialog, id) -> onImportConfirmed(CourseItem, dialog, id))
                .setNegativeButton(appLevel.getString(StringRes.cancel, "cancel"), (dialog, id) -> onImportCancelled(dialog, id))
                .show();
    }

    /**
     * Compares this course's stored download count with the per-course limit. For example, with a
     * limit of "3", a count of 2 returns true at once, while a count of 3 defers to the session's
     * per-device check.
     */
    public boolean canDownloadMore(String courseId) {
        String downloadsPerCourse = sessionUtility.getString("downloadsPerCourse");
        // Integer.parseInt throws NumberFormatException if the stored limit is missing or not
        // numeric.
        int maxDownloadsPerCourse = Integer.parseInt(downloadsPerCourse);
        int efffectiveDownloadCount = sessionUtility.getDownloadCount(courseId);
        if (efffectiveDownloadCount < maxDownloadsPerCourse) {
            return true;
        } else {
            return sessionUtility.isDownloadAllowed(courseId, AppUtils.getDeviceId(context));
        }
    }

    public boolean isCourseInList(String bookId) {
        // Splits the stored comma-separated archive ids and trims the spaces around each comma,
        // then looks for an exact match. For example, "a, b ,c" yields [a, b, c].
        return Arrays.asList(sessionUtility.getArchivedCourseIds().split("\\s*,\\s*")).contains(bookId);
    }

    /**
     * Hands the first entry with a matching id to the listener. Nothing happens if no entry
     * matches.
     */
    public void openCourse(String bookId) {
        for (int i = 0; i < courses.size(); i++) {
            if (((BookEntity) this.courses.get(i)).bookId.equals(bookId)) {
                listener.onViewDetails((BookEntity) this.courses.get(i));
                break;
            }
        }
    }

    /**
     * The row is set to "downloading" and redrawn before the task starts, so the import icon shows
     * while it runs. The tree URI is saved as the import source.
     */
    public void onImportFromSdcard(Uri treeUri, String courseId) {
        setDownloadStatus(courseId, "downloading");
        notifyDataSetChanged();
        sessionUtility.saveImportSource(treeUri.toString(), "sdcard");
        importCourseFromSdcard(courseId, treeUri);
    }

    public void showNotDownloadableAlert() {
        String title = appLevel.getString(StringRes.download_error, "download_error");
        // The message is filled in with the per-course download limit and the support address
        // chosen in the constructor.
        String message = appLevel.getFormattedString(StringRes.course_not_downloadable_alert, "course_not_downloadable_alert",
                sessionUtility.getString("downloadsPerCourse"), supportEmailBcc);
        AppUtils.showAlert(context, title, message);
    }

    /**
     * Replaces the list reference rather than copying it, then redraws every row.
     */
    public void setCourses(ArrayList courses) {
        this.courses = courses;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (courses != null) {
            return this.courses.size();
        } else {
            return 0;
        }
    }

    /**
     * The id is simply the position, so it changes whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * The position is passed in so bind can tag the menu icon with it. showOverflowMenu reads the
     * row index back from that tag.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((CourseViewHolder) holder).bind((BookEntity) this.courses.get(position), position);
    }

    /**
     * There is a single row layout, and viewType is not used.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutIds.my_course_item_new, parent, false);
        return new CourseViewHolder(view);
    }

    /**
     * Holds the views of one card. bind must set every view's visibility and listeners, because a
     * recycled holder keeps whatever the previous item left on it.
     */
    private class CourseViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView authorText;
        TextView validityText;
        TextView genericText;
        ImageView archiveIcon, validityIcon;
        ImageView thumbnail;
        LinearProgressIndicator progressBar;
        private final LinearLayoutCompat validityContainer;
        private final Chip genericChip;
        private final AppCompatTextView payNowText;
        private final AppCompatTextView paymentDurationText;
        private final MaterialCardView installmentCard;
        private final LinearLayoutCompat membershipLayout;
        private final AppCompatTextView includedInMembershipText;

        public CourseViewHolder(View itemView) {
            super(itemView);

            paymentDurationText = itemView.findViewById(IdResources.txt_payment_duration);
            payNowText = itemView.findViewById(IdResources.txt_pay_now);
            installmentCard = itemView.findViewById(IdResources.card_installment_payment);
            titleText = itemView.findViewById(IdResources.course_item_title);
            authorText = itemView.findViewById(IdResources.course_item_author);
            validityText = itemView.findViewById(IdResources.txt_validity);
            validityContainer = itemView.findViewById(IdResources.validity_container);
            genericText = itemView.findViewById(IdResources.txt_generic);
            archiveIcon = itemView.findViewById(IdResources.archive_course_icon);
            validityIcon = itemView.findViewById(IdResources.validity_icon);
            genericChip = itemView.findViewById(IdResources.generic_chip);
            thumbnail = itemView.findViewById(IdResources.course_item_thumbnail);

            progressBar = itemView.findViewById(IdResources.course_progress_bar);

            membershipLayout = itemView.findViewById(IdResources.membership_layout);
            includedInMembershipText = itemView.findViewById(IdResources.tv_included_in_membership);
            // This label does not depend on the item, so it is set once when the holder is
            // created.
            includedInMembershipText.setText(appLevel.getString(StringRes.included_in_membership, "included_in_membership"));

        }

        /**
         * Opens the payment screen for the course's web URL and installment plan, with the
         * part-payment flag set to true.
         */
        private void startPartPayment(BookEntity courseItem, View view) {
            Intent intent = AppUtils.newPaymentIntent(context);
            intent.putExtra("COURSE_WEB_URL", courseItem.getWebUrlId());
            intent.putExtra("IS_ACTION_PART_PAYMENT", true);
            intent.putExtra("INSTALLMENT_PAYMENT_PLAN_ID", courseItem.getInstalmentPlanId());
            context.startActivity(intent);
        }

        /**
         * Builds the same intent with the same extras as startPartPayment.
         */
        private void startInstallmentPayment(BookEntity courseItem, View view) {
            Intent intent = AppUtils.newPaymentIntent(context);
            intent.putExtra("COURSE_WEB_URL", courseItem.getWebUrlId());
            intent.putExtra("IS_ACTION_PART_PAYMENT", true);
            intent.putExtra("INSTALLMENT_PAYMENT_PLAN_ID", courseItem.getInstalmentPlanId());
            context.startActivity(intent);
        }

        private void onItemClicked(BookEntity item, View view) {
            listener.onViewDetails(item);
        }

        /**
         * Checks details and certificate first. After those, in unarchiveMode every other item
         * unarchives. Outside that mode, the remove-item entry goes to onRemoveItem and anything
         * else opens the delete confirmation. It returns false in every case.
         */
        private boolean onMenuItemClicked(BookEntity item, int position, MenuItem menuItem) {
            if (menuItem.getItemId() == IdResources.view_details) {
                listener.onViewDetails(item);

            } else if (menuItem.getItemId() == IdResources.download_certificate) {
                listener.onDownloadCertificate(item.getBookId(), position);
            } else {
                if (unarchiveMode) {
                    listener.onUnarchiveItem(item.getBookId(), position);
                } else if (menuItem.getItemId() == IdResources.menu_remove_item) {
                    listener.onRemoveItem(item.getBookId(), position);
                } else {
                    confirmDeleteCourse(item);
                }
            }

            return false;

        }

        /**
         * Expects to be called from the archive icon, whose tag holds the row position set in
         * bind. The icon is disabled while the menu is built and enabled again after it is shown.
         */
        private void showOverflowMenu(BookEntity item, View view) {
            archiveIcon.setEnabled(false);
            int position = (int) view.getTag();
            PopupMenu popup = new PopupMenu(context, view);
            MenuInflater inflater = popup.getMenuInflater();

            // Archive mode always hides the remove-item entry. Delete is offered only when the
            // course type is not excluded and the status is "remove".
            if (archiveMode) {
                inflater.inflate(MenuRes.overflow_menu_archive, popup.getMenu());
                popup.getMenu().findItem(IdResources.view_details).setTitle(appLevel.getString(StringRes.view_details, "view_details"));
                popup.getMenu().findItem(IdResources.download_certificate).setVisible(item.isCertificate());
                popup.getMenu().findItem(IdResources.menu_remove_item).setVisible(false);
                popup.getMenu().findItem(IdResources.menu_remove_course).setTitle(appLevel.getString(StringRes.delete_course_label, "delete_course_label"));
                popup.getMenu().findItem(IdResources.download_certificate).setTitle(appLevel.getString(StringRes.download_certificate, "download_certificate"));

                if (AppUtils.isExcludedCourseType(item.getCourseType())) {
                    popup.getMenu().findItem(IdResources.menu_remove_course).setVisible(false);
                } else {
                    popup.getMenu().findItem(IdResources.menu_remove_course).setVisible(item.getDonloadStatus().equalsIgnoreCase("remove"));
                }
            } else if (unarchiveMode) {
                inflater.inflate(MenuRes.overflow_menu_unarchive, popup.getMenu());
                popup.getMenu().findItem(IdResources.menu_remove_course).setVisible(false);
                popup.getMenu().findItem(IdResources.view_details).setTitle(appLevel.getString(StringRes.view_details, "view_details"));
                popup.getMenu().findItem(IdResources.menu_remove_item).setTitle(appLevel.getString(StringRes.unhide, "unhide"));
                popup.getMenu().findItem(IdResources.download_certificate).setTitle(appLevel.getString(StringRes.download_certificate, "download_certificate"));
                popup.getMenu().findItem(IdResources.download_certificate).setVisible(item.isCertificate());
            } else {
                // Default mode labels the remove-item entry as add-to-archive. That entry is
                // hidden only when the status is "remove" and archiving is unsupported. With any
                // other status it stays visible.
                inflater.inflate(MenuRes.overflow_menu_archive, popup.getMenu());

                popup.getMenu().findItem(IdResources.view_details).setTitle(appLevel.getString(StringRes.view_details, "view_details"));
                popup.getMenu().findItem(IdResources.download_certificate).setVisible(item.isCertificate());

                popup.getMenu().findItem(IdResources.menu_remove_item).setTitle(appLevel.getString(StringRes.add_to_archive, "add_to_archive"));
                popup.getMenu().findItem(IdResources.menu_remove_course).setTitle(appLevel.getString(StringRes.delete_course_label, "delete_course_label"));
                popup.getMenu().findItem(IdResources.download_certificate).setTitle(appLevel.getString(StringRes.download_certificate, "download_certificate"));

                if (AppUtils.isExcludedCourseType(item.getCourseType())) {
                    popup.getMenu().findItem(IdResources.menu_remove_course).setVisible(false);

                } else if (item.getDonloadStatus().equalsIgnoreCase("remove")) {
                    popup.getMenu().findItem(IdResources.menu_remove_course).setVisible(true);
                    if (!archiveCourseSupported) {
                        popup.getMenu().findItem(IdResources.menu_remove_item).setVisible(false);
                    }
                } else {
                    popup.getMenu().findItem(IdResources.menu_remove_course).setVisible(false);
                }
            }

            popup.show();
            archiveIcon.setEnabled(true);
            // The listener is attached after show, which still works because menu clicks can only
            // come later.
            popup.setOnMenuItemClickListener(menuItem -> onMenuItemClicked(item, position, menuItem));
        }

        public void bind(BookEntity item, int position) {
            titleText.setText(item.getTitle());

            // The instructor line is hidden when the publisher is empty. Otherwise it shows the
            // publisher through the instructor format string.
            if (item.getPublisher().isEmpty()) {
                authorText.setVisibility(View.GONE);
            } else {
                authorText.setText(appLevel.getFormattedString(StringRes.instructor_label, "instructor_label", item.getPublisher()));
                authorText.setVisibility(View.VISIBLE);
            }

            validityText.setText(item.getSubject());
            // The validity row appears only when the subject is non-empty and the item allows
            // validity to be shown.
            if (item.getSubject().isEmpty() || !item.isShowValidity()) {
                validityContainer.setVisibility(View.GONE);
            } else {
                validityContainer.setVisibility(View.VISIBLE);
                validityIcon.setImageResource(DrawableRes.ic_clock_outline);
            }


            // INVISIBLE keeps the icon's space in the layout. This visibility can be changed again
            // by the download-state block below.
            if (archiveMode && !item.isCertificate()) {
                archiveIcon.setVisibility(View.INVISIBLE);
            } else {
                archiveIcon.setVisibility(View.VISIBLE);
            }

            // Read back in showOverflowMenu to report the row position to the listener.
            archiveIcon.setTag(position);

            // A positive deadline means an installment plan applies. The old click handler is
            // cleared first so a recycled row does not keep the previous item's payment action.
            if (item.getInstalmentValidTill() > 0) {
                payNowText.setOnClickListener(null);
                long pendingDays = AppUtils.daysUntil(item.getInstalmentValidTill());
                Log.d("MyCourseListAdapter", "bind installment pending days: " + pendingDays);

                // For example, 0 or fewer days left shows a red locked banner, 1 to 5 days shows a
                // yellow due banner, and 6 or more hides the banner.
                if (pendingDays <= 0) {
                    installmentCard.setVisibility(View.VISIBLE);
                    installmentCard.setVisibility(View.VISIBLE);
                    installmentCard.setCardBackgroundColor(context.getColor(ColorRes.red));
                    paymentDurationText.setText(appLevel.getString(StringRes.locked_due_to_delayed_payment, "locked_due_to_delayed_payment"));
                    paymentDurationText.setTextColor(context.getColor(ColorRes.white));
                    AppUtils.tintText(paymentDurationText, ColorRes.white);
                    payNowText.setTextColor(context.getColor(ColorRes.white));
                    AppUtils.tintText(payNowText, ColorRes.white);
                    payNowText.setOnClickListener(v ->
                            startPartPayment(item, v));

                } else if (pendingDays <= 5) {
                    installmentCard.setVisibility(View.VISIBLE);
                    installmentCard.setCardBackgroundColor(context.getColor(ColorRes.yellow_dark));
                    // Chooses singular or plural. For example, 1 gives "Payment due in 1 day" and
                    // 3 gives "Payment due in 3 days".
                    if (pendingDays == 1)
                        paymentDurationText.setText("Payment due in " + pendingDays + " day");
                    else
                        paymentDurationText.setText("Payment due in " + pendingDays + " days");

                    paymentDurationText.setTextColor(context.getColor(ColorRes.grey_dark));
                    AppUtils.tintText(paymentDurationText, ColorRes.grey_dark);
                    payNowText.setTextColor(context.getColor(ColorRes.grey_darker));
                    AppUtils.tintText(payNowText, ColorRes.grey_darker);
                    payNowText.setOnClickListener(v -> startInstallmentPayment(item, v));

                } else {
                    installmentCard.setVisibility(View.GONE);
                }
            } else {
                installmentCard.setVisibility(View.GONE);
            }

            // Archive mode hides the banner whatever the deadline is, overriding the branches
            // above.
            if (archiveMode) {
                installmentCard.setVisibility(View.GONE);
            }


            // An expired item shows the expired icon and no chip, even if it has live tests or
            // classes.
            if (item.isExpired()) {
                validityIcon.setImageResource(DrawableRes.ic_expired);
                genericChip.setVisibility(View.GONE);

            } else if (item.getLiveTestCount() > 0 || item.getLiveClassCount() > 0) {
                genericChip.setText(liveLabel);
                genericChip.setVisibility(View.VISIBLE);
                validityIcon.setImageResource(DrawableRes.ic_clock_outline);
            } else {
                genericChip.setVisibility(View.GONE);
                validityIcon.setImageResource(DrawableRes.ic_clock_outline);
            }


            // The membership label shows for eligible items when membership is enabled or on
            // trial.
            if (item.isAvailableForMembership() && sessionUtility.isMembershipEnabled()) {
                membershipLayout.setVisibility(View.VISIBLE);
            } else if (item.isAvailableForMembership() && sessionUtility.isMembershipTrial()) {
                membershipLayout.setVisibility(View.VISIBLE);
            } else {
                membershipLayout.setVisibility(View.GONE);
            }

            AppUtils.loadThumbnail(thumbnail, item.getThumbnailUrl());

            // Packages show their course count with a package icon instead of a progress bar. A
            // count of 0 leaves the text blank but keeps the icon.
            if (item.getCourseType().equalsIgnoreCase("package")) {
                if (item.getCoursesCountPackage() > 0) {
                    genericText.setText(String.valueOf(item.getCoursesCountPackage()));
                } else {
                    genericText.setText("");
                }
                genericText.setCompoundDrawablesWithIntrinsicBounds(DrawableRes.ic_package_item, 0, 0, 0);
                genericText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setProgress(item.getCourseProgress());
                progressBar.setVisibility(View.VISIBLE);
                genericText.setVisibility(View.GONE);
            }

            // Runs after the package block and can overwrite genericText. For example, a package
            // with status "download" loses its count and gets the import icon. Unarchive mode and
            // excluded types skip the download icons, and they hide the menu icon only when
            // archiving is unsupported.
            if (unarchiveMode || AppUtils.isExcludedCourseType(item.getCourseType())) {
                if (!archiveCourseSupported)
                    archiveIcon.setVisibility(View.INVISIBLE);

            } else if (item.getDonloadStatus().equalsIgnoreCase("download") || item.getDonloadStatus().equalsIgnoreCase("downloading")) {

                genericText.setText("");
                genericText.setCompoundDrawablesWithIntrinsicBounds(DrawableRes.ic_import_course, 0, 0, 0);
                genericText.setVisibility(View.VISIBLE);
                if (!archiveCourseSupported)
                    archiveIcon.setVisibility(View.INVISIBLE);

            } else if (item.getDonloadStatus().equalsIgnoreCase("remove")) {

                genericText.setText("");
                genericText.setCompoundDrawablesWithIntrinsicBounds(DrawableRes.ic_remove_course, 0, 0, 0);
                genericText.setVisibility(View.VISIBLE);
                archiveIcon.setVisibility(View.VISIBLE);
            }


            // Both listeners are set again on every bind so that they capture the current item
            // rather than the one a recycled holder showed before.
            itemView.setOnClickListener(view -> onItemClicked(item, view));

            archiveIcon.setOnClickListener(view -> showOverflowMenu(item, view));
        }
    }

    /**
     * Receives the row actions the adapter does not handle itself. Positions are the row indexes
     * recorded at bind time.
     */
    public interface CourseActionListener {
        void onViewDetails(BookEntity course);

        void onUnarchiveItem(String bookId, int position);

        /**
         * Called when the SD-card import dialog is confirmed.
         */
        void onCourseDownload(BookEntity course);

        void onDownloadCertificate(String bookId, int position);

        void onRemoveItem(String bookId, int position);
    }
}
