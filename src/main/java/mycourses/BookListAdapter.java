/*
 * Shows the user's books as RecyclerView rows and manages their offline copies, using each row's
 * button label ("Download", "Downloading", "Remove") as its download state. A download is enqueued
 * with DownloadManager into a per-user folder and recorded in the session as download id, book id
 * and book JSON. That record lets refreshList, refreshDownloadStatus and the receivers from
 * registerDownloadReceivers finish a download even in a later adapter instance. On success the
 * .spk package is extracted unless the book is pdf, the server is told, the book JSON is appended
 * to the stored offline list and the row becomes "Remove"; removal tells the server first and then
 * deletes the stored entry and files. State is shared through the session, static flags on
 * OfflineTabFragment and the caller's book list, while server calls and extraction run in
 * AsyncTasks whose results are applied on the main thread.
 */
package mycourses;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.fragments.BookShelfFragment;
import com.galridex.reader.fragments.OfflineTabFragment;
import com.galridex.reader.utility.AppLog;
import com.galridex.reader.utility.AppConstants;
import com.galridex.reader.utility.UrlBuilder;
import com.galridex.reader.utility.AppConfig;
import com.galridex.reader.utility.ZipExtractor;
import storage.BookStorage;
import imageloading.GlideOptions;
import res.DrawableRes;
import res.IdResources;
import res.LayoutIds;
import res.StringRes;
import network.ApiClient;
import network.ApiResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the library book list; also handles downloading and removing offline copies of books.
 */
public class BookListAdapter extends RecyclerView.Adapter {

    /**
     * The list the rows are drawn from, holding BookEntity items. The constructor keeps the
     * caller's reference rather than copying it, so clearBooks, appendBooks and removeBookFromList
     * change the caller's list too. Positions stored in button tags index into it.
     */
    private ArrayList books;
    private Context context;
    /**
     * One spinner shared by removeBook and updateDownloadStatus. Each task creates it only when
     * null and nulls it after dismissing, so overlapping tasks reuse a single dialog and the first
     * one to finish dismisses it.
     */
    ProgressDialog progressDialog;
    private SessionUtility session;
    private RequestManager imageLoader;
    private ApplicationLevel appLevel;
    private DownloadManager downloadManager;
    private BookShelfFragment fragment;
    private BroadcastReceiver downloadClickReceiver;
    private BroadcastReceiver downloadCompleteReceiver;
    /**
     * Static, so it outlives the adapter. requestMoreBooks sets it to stop bind from paging again
     * each time the last row is rebound, and setBooks reads it to skip refreshList on pages after
     * the first.
     */
    public static boolean moreBooksRequested;
    /**
     * Overwritten in the constructor from the session flag "readOnlineOnApp". When true,
     * onReadClicked opens fixed-layout books online even after the per-book device limit is
     * reached.
     */
    private boolean readOnlineEnabled = true;
    /**
     * Filled in the constructor from "supportEmailBCC", falling back to AppConstants.SUPPORT_EMAIL
     * when that is empty, and appended to the device-limit alerts.
     */
    private String supportEmail = "";

    /**
     * In-memory copy of the pending download saved in the session, where "" and -1 mean none;
     * loadPendingDownload refills both from the session JSON.
     */
    String pendingBookId = "";
    long pendingDownloadId = -1;
    /**
     * Book JSON of the book being downloaded. savePendingDownload stores it in the session, and
     * addBookJsonToOfflineList appends it to the offline list, clearing it after a successful
     * save.
     */
    private String pendingBookJson = "";
    /**
     * Book whose success is being processed. onDownloadSuccess uses it to drop a second report for
     * the same book, and updateDownloadStatus clears it when its task ends.
     */
    private String processingBookId = "";
    /**
     * Set by startDownload. The completion receiver passes it to onDownloadSuccess and
     * onDownloadFailed because the broadcast itself only carries a download id.
     */
    private String currentBookId;	// it is required to track status of download

    private String downloadUrl = "";
    /**
     * Id returned by enqueue in this adapter instance, -1 until then. The receivers handle a
     * broadcast directly only when it matches this id; while it is -1 they re-read the pending
     * download from the session instead.
     */
    private long downloadId = -1;

    /**
     * Receives the bound book when a whole row is tapped; the Read and Download buttons have their
     * own handlers.
     */
    private final OnBookClickListener listener;

    public interface OnBookClickListener {
        void onBookClicked(BookEntity book);
    }

    /**
     * Runs on the worker thread of updateDownloadStatus after the server confirms the download. It
     * skips books already in the stored offline list and takes the book JSON from pendingBookJson,
     * or from the matching list entry when that is empty. It tries saveBookJson up to two times,
     * treating a negative id as failure. If both attempts fail, the toast and removeBook are
     * posted to the main looper, since both touch the UI and removeBook starts an AsyncTask.
     */
    private void addBookJsonToOfflineList(String bookIdExist) {
        AppLog.debug("MyBookListAdapter", "Within addBookJsonToOfflineBookList ");
        // The check compares the resource id of each stored entry.
        if (isBookInOfflineList(bookIdExist)) {
            return;
        }
        // Empty when the adapter was recreated without a saved pending download. If no list entry
        // matches either, it stays empty and nothing is saved.
        if (pendingBookJson.equals("")) {
            Iterator iterator = books.iterator();
            while (iterator.hasNext()) {
                BookEntity bookEntity2 = (BookEntity) iterator
                        .next();
                if (bookEntity2.getBookIdExist().equals(
                        bookIdExist)) {
                    pendingBookJson = bookEntity2
                            .getBookJsonObject();

                    break;
                }
            }
        }

        if (pendingBookJson.length() > 0) {
            if (saveBookJson(pendingBookJson) < 0) {
                if (saveBookJson(pendingBookJson) < 0) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(
                                context,
                                context.getResources().getString(
                                        StringRes.somethingwentwrong),
                                Toast.LENGTH_LONG).show();
                        removeBook(bookIdExist);
                    });
                } else {
                    pendingBookJson = "";
                }
            } else {
                pendingBookJson = "";
            }
        }
    }

    /**
     * Guards the Download button so only one download runs at a time. The static flag answers
     * first. Otherwise the pending download is reloaded from the session if needed and looked up
     * in DownloadManager. A failed download is wiped (files, session entry and in-memory ids), and
     * so is a running or pending one whose reason column holds an error getDownloadError
     * recognises. None of these steps set the flag, so with the flag false the result is false and
     * the method only cleans up.
     */
    private boolean isDownloadInProgress() {
        boolean inProgress = OfflineTabFragment.downloadInProgress;
        if (inProgress) {
            return inProgress;
        }
        // Either field missing means the in-memory state may be stale, such as after the adapter
        // was recreated, so it is rebuilt from the session.
        if (pendingDownloadId == -1 || pendingBookId.equals("")) {
            loadPendingDownload();
        }
        if (pendingDownloadId > 0 && pendingBookId.length() > 0) {
            int status = getDownloadStatus(pendingDownloadId);
            if (status == DownloadManager.STATUS_FAILED) {
                OfflineTabFragment.downloadInProgress = false;
                deleteBookFiles(pendingBookId);
                session.setPendingDownload("");
                pendingDownloadId = -1;
                pendingBookId = "";
            } else if ((status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING)
                    && getDownloadError(pendingDownloadId).equals("error")) {
                OfflineTabFragment.downloadInProgress = false;
                deleteBookFiles(pendingBookId);
                session.setPendingDownload("");
                pendingDownloadId = -1;
                pendingBookId = "";
            }
        }
        return OfflineTabFragment.downloadInProgress;
    }

    /**
     * Reads the user's stored offline list, shaped as an object whose "data" array holds book
     * entries, and reports whether any entry's resource object has an id equal to the given one.
     * An empty store, entries without a resource object and unparsable JSON all count as not
     * present.
     */
    private boolean isBookInOfflineList(String bookIdExist) {
        String bookModelJson = BookStorage.getBookList(appLevel
                .getUserId(), context)
                .trim();
        if (bookModelJson == null || bookModelJson.length() == 0) {
            return false;
        }
        try {
            JSONArray bookArray = new JSONObject(bookModelJson).getJSONArray("data");
            for (int i = 0; i < bookArray.length(); i++) {
                JSONObject resource = bookArray.getJSONObject(i).optJSONObject("galridex:resource");
                if (resource != null && bookIdExist.equals(resource.optString("id"))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only for the final row: with 12 books, position 11 matches. bind uses it to trigger
     * paging.
     */
    private boolean isLastPosition(int position) {
        return books.size() - 1 == position;
    }

    /**
     * Removes the book from this device. A spinner is shown, the server is told through POST
     * /offline/bookId/{id}/remove with the device id, and on HTTP 200 the local data is deleted.
     * doInBackground returns the server's downloadedBooks array as a string on success. It returns
     * "false" when the call or the local deletion fails, and "" when the first call failed and
     * there is no network.
     */
    private void removeBook(final String bookId) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
                AppLog.debug("delete book Task", "Task onPreExecute ");
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Removing book from device... ");
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String downloadedBooksJson = "";
                // The default response lets the status checks below run even when post throws,
                // since it is then never replaced.
                ApiResponse apiResponse = new ApiResponse("", AppUtils.DEFAULT_STATUS_CODE);
                Map paramMap = new HashMap();
                paramMap.put("deviceId", AppUtils.getDeviceId(context));

                try {
                    AppLog.debug("REMOVE_BOOK_CALL", "doInBackground remove call 1");
                    apiResponse = ApiClient.post("/offline/bookId/" + bookId + "/remove", paramMap);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // Local data is deleted only after the server accepts the removal. A response
                // without the downloadedBooks array leaves the string at "", so onPostExecute
                // takes its error branch.
                if (apiResponse.getStatusCode() == 200) {
                    AppLog.debug("REMOVE_BOOK_CALL", "doInBackground status 200 ");
                    try {
                        JSONObject jo = new JSONObject(apiResponse.getResponse());
                        downloadedBooksJson = jo.getJSONArray("downloadedBooks").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (removeBookData(bookId)) {
                        AppLog.debug("REMOVE_BOOK_CALL", "doInBackground status 200 removeBookData(bookId) returned true");
                        return downloadedBooksJson;
                    } else {
                        AppLog.debug("REMOVE_BOOK_CALL", "doInBackground status 200 removeBookData(bookId) returned false ");
                        return "false";
                    }
                } else if (AppUtils.isNetworkAvailable(context)) {
                    try {
                        apiResponse = ApiClient.post("/offline/bookId/" + bookId + "/remove", paramMap);
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (apiResponse.getStatusCode() == 200) {
                        try {
                            JSONObject jo = new JSONObject(apiResponse.getResponse());
                            downloadedBooksJson = jo.getJSONArray("downloadedBooks").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (removeBookData(bookId)) {
                            return downloadedBooksJson;
                        } else {
                            return "false";
                        }
                    } else {
                        return "false";
                    }
                } else {
                    return "";
                }
            }

            // Runs on the main thread. A result counts as success only when it is neither "false"
            // nor empty; an empty server array still arrives as "[]" and succeeds.
            protected void onPostExecute(String downloadedBooks) {
                super.onPostExecute(downloadedBooks);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (!downloadedBooks.equals("false") && downloadedBooks.length() > 0) {

                    // The session's downloaded ids and the server's list are updated first.
                    // updateAfterDownloadCheck then relabels or drops the row for the current tab
                    // and clears the in-memory pending download.
                    session.removeDownloadedBook(bookId);
                    session.setDownloadedBooks(downloadedBooks);
                    updateAfterDownloadCheck(bookId);

                    Toast.makeText(context,
                            "Book removed from the device.",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(
                            context,
                            context.getResources().getString(
                                    StringRes.somethingwentwrong),
                            Toast.LENGTH_LONG).show();
                }

            }

            ;
        }.execute(null, null, null);
    }

    /**
     * Deletes everything stored for a book and reports whether any local copy was found. The entry
     * in the stored offline list is removed first in every case. Then the package file or
     * extracted folder is tried. If neither exists, a book model kept in BookStorage is used
     * instead: its toc and css entries plus one entry per id in its "chapterIds" array are
     * deleted. A malformed model returns false, possibly after some entries are already deleted.
     */
    private boolean removeBookData(String bookId) {
        removeBookJsonFromDb(bookId);

        String oldBookModelJson = "";

        if (deleteBookFiles(bookId)) {
            AppLog.debug("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) book found and deleted on file system");
            return true;
        } else if ((oldBookModelJson = BookStorage.getBookModel(bookId, context)).length() > 0) {
            AppLog.debug("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) old download code deleting file from database");
            JSONArray chapterArray = null;
            try {
                chapterArray = new JSONObject(oldBookModelJson).getJSONArray("chapterIds");
            } catch (JSONException e1) {
                e1.printStackTrace();
                return false;
            }

            BookStorage.delete(bookId + "_toc", context);// toc

            BookStorage.delete(bookId + "_css", context);// css

            for (int i = 0; i < chapterArray.length(); i++) {
                String chapterId = "";
                try {
                    chapterId = chapterArray.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                BookStorage.delete(chapterId, context);
            }
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the download location from the root stored by onDownloadSuccess. It tries
     * root/userId/bookId.spk first, a package not yet extracted as pdf books keep it, and then the
     * extracted folder root/userId/bookId. Example: root /ext/Download, user u1 and book b9 give
     * /ext/Download/u1/b9.spk, then /ext/Download/u1/b9. Returns true when either exists, whatever
     * the delete result, and false when no root has been stored.
     */
    private boolean deleteBookFiles(String bookId) {

        String path = session.getDownloadPath("");
        if (path.length() > 0) {

            String filePath = path + "/" + ApplicationLevel.getInstance().getUserId()
                    + "/" + bookId + ".spk";

            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
                return true;
            } else {
                String extractedFolderPath = path + "/" + ApplicationLevel.getInstance()
                        .getUserId() + "/" + bookId;
                File extractedFolder = new File(extractedFolderPath);
                if (extractedFolder.exists()) {
                    deleteRecursively(extractedFolder);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Deletes depth-first because File.delete fails on a directory that still has entries.
     * listFiles returns null for a plain file, so recursion stops there. Only the top-level delete
     * result is returned.
     */
    private boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /**
     * Looks up the download's COLUMN_REASON and returns "error" for the four storage or resume
     * failures listed. It returns "" for any other reason or when DownloadManager has no row for
     * the id. The cursor is closed in finally on every path.
     */
    private String getDownloadError(long downloadId) {
        final DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        Cursor cur = downloadManager.query(query);
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    int columnIndex = cur
                            .getColumnIndex(DownloadManager.COLUMN_REASON);
                    switch (cur.getInt(columnIndex)) {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            AppLog.error("DOWNLOAD_ERROR", "ERROR_CANNOT_RESUME");
                            return "error";
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            AppLog.error("DOWNLOAD_ERROR", "ERROR_DEVICE_NOT_FOUND");
                            return "error";
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            AppLog.error("DOWNLOAD_ERROR",
                                    "ERROR_FILE_ALREADY_EXISTS");
                            return "error";
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            AppLog.error("DOWNLOAD_ERROR", "ERROR_INSUFFICIENT_SPACE");
                            return "error";
                        default:
                            return "";
                    }
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return "";
    }

    /**
     * Reads back the JSON written by savePendingDownload; download_id is stored as a string, hence
     * parseLong. An empty session entry clears the static in-progress flag but leaves the
     * in-memory fields as they were. A JSON error leaves any fields set before it.
     */
    private void loadPendingDownload() {
        String bookJson = session.getPendingDownload();
        if (bookJson.length() > 0) {
            try {
                JSONObject savedBook = new JSONObject(bookJson);
                pendingDownloadId = Long.parseLong(savedBook
                        .getString("download_id"));

                pendingBookId = savedBook.getString("book_id_exist");
                pendingBookJson = savedBook.getString("book_json");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            OfflineTabFragment.downloadInProgress = false;
        }
    }

    /**
     * Allows a download while the book's download count is below the session's "downloadsPerBook"
     * limit, or at any count when this device is already recorded as holding the book. Example:
     * with limit 2 and count 2, a third device is refused but either device already listed is
     * allowed.
     */
    private boolean canDownloadBook(String bookId) {
        boolean downloadRight = false;
        int maxAllowedDownloads = Integer.parseInt(session.getStringValue("downloadsPerBook"));
        int downloadLimit = session.getDownloadCount(bookId);
        if (downloadLimit < maxAllowedDownloads) {
            downloadRight = true;
        } else if (session.isBookDownloadedOnDevice(bookId, AppUtils.getDeviceId(context))) {
            downloadRight = true;
        }

        return downloadRight;
    }

    /**
     * Finds the list entry with this id and checks for type "pdf", ignoring case. An id not in the
     * list counts as not pdf, so its package gets extracted.
     */
    private boolean hasPdfBook(String bookIdExist) {
        boolean hasPdf = false;
        Iterator iterator = books.iterator();
        while (iterator.hasNext()) {
            BookEntity bookEntity2 = (BookEntity) iterator
                    .next();
            if (bookEntity2.getBookIdExist().equals(
                    bookIdExist)
                    && bookEntity2.getBookType().equalsIgnoreCase(
                    "pdf")) {
                hasPdf = true;
                break;
            }
        }
        return hasPdf;
    }

    /**
     * The code counts a page as 12 books, so a full list reaches offset + 12 entries. Example: at
     * offset 24, a list of 36 asks the fragment for more, while a list of 30 means the last page
     * came back short and nothing is requested.
     */
    private void requestMoreBooks() {
        int pageSize = fragment.getPageOffset() + 12;
        if (books.size() < pageSize) {
            //Total download book no longer available
        } else {
            moreBooksRequested = true;
            fragment.loadMoreBooks(true);
        }
    }

    /**
     * Applies a successful removal to the visible list. On the Downloaded tab the row is dropped;
     * on Recent and All eBooks it is relabelled "Download". The static flags tell the offline tab
     * which of its lists to reload. An emptied Downloaded tab then shows the fragment's empty
     * state.
     */
    private void updateAfterDownloadCheck(String bookIdExist) {
        AppLog.debug("MyBookListAdapter", "Within onCheckIncompleted " + fragment.selectedTab);
        if (fragment.selectedTab
                .equals("Downloaded")) {
            OfflineTabFragment.downloadedListChanged = true;
            removeBookFromList(bookIdExist);

        } else if (fragment.selectedTab
                .equals("Recent")) {
            OfflineTabFragment.allBooksListChanged = true;
            OfflineTabFragment.downloadedListChanged = true;
            setBookDownloadStatus(bookIdExist, "Download");
        } else if (fragment.selectedTab
                .equals("All eBooks")) {
            OfflineTabFragment.allBooksListChanged = true;
            setBookDownloadStatus(bookIdExist, "Download");
        }
        clearPendingDownload();
        notifyDataSetChanged();

        if (fragment.selectedTab
                .equals("Downloaded")
                && books.size() == 0) {
            fragment.showEmptyState();

        }
    }


    /**
     * Enqueues the package download with DownloadManager. The URL carries the book id plus device,
     * organisation, user and auth token as query parameters. The file goes to the app's external
     * Downloads/<userId>/<bookId>.spk, the layout deleteBookFiles and onDownloadSuccess rely on.
     * Right after enqueue, the static flag is set and the pending download is saved to the session
     * so refreshList and the receivers can pick it up later.
     */
    private void startDownload(BookEntity book) {
        currentBookId = book.getBookIdExist();
        downloadUrl = UrlBuilder.INSTANCE.getUrl(AppConfig.BASE_URL.name()) + "v3/offline/book/" + currentBookId + "/download?deviceId=" + AppUtils.getDeviceId(context) + "&orgId=" + appLevel.getOrgId() + "&userId=" + appLevel.getUserId() + "&authToken=" + appLevel.getAuthToken();
        Uri Download_Uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(
                Download_Uri);
        request.setDescription("").setTitle(book.getTitle());

        //Allow download over Wi-Fi and mobile networks
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(false);

        // Any earlier package at the target name is removed before enqueueing, so the name is free
        // for the new download.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/" + appLevel.getUserId().trim()), currentBookId + ".spk");
        if (file.exists()) {
            file.delete();
        }
        //Set Download Subpath
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS + "/" + appLevel.getUserId().trim(), currentBookId + ".spk");

        // enqueue returns the id that later broadcasts carry; storing it switches the completion
        // receiver to handling this download directly.
        downloadId = downloadManager.enqueue(request);
        OfflineTabFragment.downloadInProgress = true;
        AppLog.debug("MyBookListAdapter", "mDownloadManager Starting download Id>>" + downloadId);
        Toast.makeText(context, "Starting download...", Toast.LENGTH_SHORT).show();
        AppLog.debug("MyBookListAdapter", "savePendingDownloadId>>");

        savePendingDownload(currentBookId, downloadId);

    }

    /**
     * Unzips a .spk package into a sibling folder named without the extension, then deletes the
     * package, so only the folder remains for deleteBookFiles. Example: /ext/Download/u1/b9.spk
     * extracts into /ext/Download/u1/b9. Any other path is left alone. A failing entry is logged
     * and skipped, and the zip is closed in finally. An IOException from opening the zip reaches
     * the caller.
     */
    private void extractBookPackage(String path) throws IOException {

        if (!path.endsWith(".spk")) {
            return;
        }
        File zipFile = new File(path);
        ZipFile zf = new ZipFile(zipFile);
        String folderPath = path.replace(".spk", "");
        File folder = new File(folderPath);
        try {
            for (Enumeration entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                try {
                    ZipExtractor.extractEntry(zf, zipEntry, folder, folderPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            zf.close();
        }
        zipFile.delete();
    }

    private void refreshDownloadStatus() {
        AppLog.debug("MyBookListAdapter", "within refreshList2");
        // As in refreshList, a successful status extracts the package and reports the download
        // to the server before the book is marked downloaded.
        loadPendingDownload();
        // A missing pending id gives -1 and a missing row gives 0. Neither is a DownloadManager
        // status, so only the final notify runs.
        int status = getDownloadStatus(pendingDownloadId);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            AppLog.debug("MyBookListAdapter", "within refreshList2 STATUS_SUCCESSFUL & starting onDownloadSuccess(), pendingBookId" + pendingBookId);
            OfflineTabFragment.downloadInProgress = false;

            onDownloadSuccess(pendingBookId, getDownloadedFilePath(pendingDownloadId));
            session.setPendingDownload("");
            return;
        } else if (status == DownloadManager.STATUS_FAILED) {
            AppLog.debug("MyBookListAdapter", "within refreshList2 STATUS_FAILED " + fragment.selectedTab);
            OfflineTabFragment.downloadInProgress = false;
            setBookDownloadStatus(pendingBookId, "Download");

            session.setPendingDownload("");
        } else if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
            AppLog.debug("MyBookListAdapter", "within refreshList2 STATUS_RUNNING || STATUS_PENDING " + fragment.selectedTab);
            OfflineTabFragment.downloadInProgress = true;
            setBookDownloadStatus(pendingBookId, "Downloading");
        }

        notifyDataSetChanged();
    }

    /**
     * Removes only the first row with the id; the caller notifies the view.
     */
    private void removeBookFromList(String bookId) {
        for (int i = 0; i < books.size(); i++) {
            if ((((BookEntity) books.get(i)).getBookIdExist()).equals(bookId)) {
                books.remove(i);
                break;
            }
        }
    }

    /**
     * Resets only the in-memory ids and JSON. Callers clear the session's copy separately with
     * setPendingDownload("").
     */
    private void clearPendingDownload() {
        pendingBookId = "";
        pendingDownloadId = -1;
        currentBookId = "";
        pendingBookJson = "";
    }

    /**
     * Persists the running download so it can be resumed after the adapter is recreated. The keys
     * match loadPendingDownload, and the id is written as a string. The book JSON comes from
     * pendingBookJson or the matching list entry. On a JSON error the exception is logged and
     * whatever was put so far is still saved.
     */
    private void savePendingDownload(String bookId, long downloadId) {
        JSONObject ob = new JSONObject();

        try {
            ob.put("book_id_exist", bookId);
            ob.put("download_id", downloadId + "");

            if (pendingBookJson.equals("")) {
                Iterator iterator = books.iterator();
                while (iterator.hasNext()) {
                    BookEntity bookEntity2 = (BookEntity) iterator
                            .next();
                    if (bookEntity2.getBookIdExist().equals(
                            bookId)) {
                        pendingBookJson = bookEntity2
                                .getBookJsonObject();

                        break;
                    }
                }
            }
            ob.put("book_json", pendingBookJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        session.setPendingDownload(ob.toString());
    }

    /**
     * Finishes a successful download on a worker thread. The package is extracted unless the book
     * is pdf, and an IOException there is logged while the report still goes out. POST
     * /offline/bookId/{id}/downloaded then reports the device id and model, and on HTTP 200 the
     * book JSON is added to the stored offline list. The result string follows the same rule as
     * removeBook: the server's downloadedBooks array on success, "false" on failure, and "" when
     * offline after a failed first call.
     */
    private void updateDownloadStatus(final String bookId, final String filePath) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {

                super.onPreExecute();

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Processing... ");
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    if (!hasPdfBook(bookId)) {
                        // non-pdf book packages need to be extracted
                        extractBookPackage(filePath);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                String downloadedBooksJson = "";
                ApiResponse apiResponse = new ApiResponse("", AppUtils.DEFAULT_STATUS_CODE);
                Map paramMap = new HashMap();
                paramMap.put("deviceId", AppUtils.getDeviceId(context));
                paramMap.put("model", appLevel.getDeviceModel());
                try {
                    apiResponse = ApiClient.post("/offline/bookId/" + bookId + "/downloaded", paramMap);

                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                if (apiResponse.getStatusCode() == 200) {
                    AppLog.debug("MyBookListAdapter", "updateBookDowloadStatusInBackground response 200" + fragment.selectedTab);
                    // addBookJsonToOfflineList runs only when the array parsed. A response without
                    // the array returns "", which ends in onDownloadFailed.
                    try {
                        JSONObject jo = new JSONObject(apiResponse.getResponse());
                        downloadedBooksJson = jo.getJSONArray("downloadedBooks").toString();
                        addBookJsonToOfflineList(bookId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return downloadedBooksJson;
                } else if (AppUtils.isNetworkAvailable(context)) {
                    AppLog.debug("MyBookListAdapter", "Retry updateBookDowloadStatusInBackground" + fragment.selectedTab);
                    try {
                        apiResponse = ApiClient.post("/offline/bookId/" + bookId + "/downloaded", paramMap);

                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (apiResponse.getStatusCode() == 200) {
                        AppLog.debug("MyBookListAdapter", "Retry updateBookDowloadStatusInBackground response 200");
                        try {
                            JSONObject jo = new JSONObject(apiResponse.getResponse());
                            downloadedBooksJson = jo.getJSONArray("downloadedBooks").toString();
                            addBookJsonToOfflineList(bookId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return downloadedBooksJson;
                    } else {
                        return "false";
                    }
                } else {
                    return "";
                }
            }

            // processingBookId is cleared before the attached check, so a later success for the
            // same book is processed again even if the fragment is gone. On success the book is
            // marked downloaded in the session and relabelled "Remove"; on failure
            // onDownloadFailed runs and an alert is shown.
            protected void onPostExecute(String downloadedBooks) {
                super.onPostExecute(downloadedBooks);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                //Clear downloading flag
                processingBookId = "";
                // Results are applied only while the fragment is attached.
                if (fragment.isAdded()) {
                    if (!downloadedBooks.equals("false") && downloadedBooks.length() > 0) {
                        AppLog.debug("MyBookListAdapter", "updateBookDowloadStatusInBackground onPostExecute success");
                        session.addDownloadedBook(bookId);
                        session.setDownloadedBooks(downloadedBooks);
                        onDownloadCompleted(bookId);

                    } else {
                        AppLog.debug("MyBookListAdapter", "updateBookDowloadStatusInBackground onPostExecute Failure");
                        String msg = context.getResources().getString(StringRes.somethingwentwrong);
                        onDownloadFailed(bookId);
                        AppUtils.showAlert(context, "Download Error", msg);
                    }
                }

            }

            ;
        }.execute(null, null, null);
    }

    /**
     * Sets the label on the first matching entry only. It does not notify the view, so callers
     * follow with notifyDataSetChanged. The label also drives bind's alpha, the Read button's
     * visibility and the click handling.
     */
    private void setBookDownloadStatus(String bookId, String downloadStatus) {
        AppLog.debug("MyBookListAdapter", "Within updateBookDownloadStatusInListItem" + downloadStatus);
        Iterator iterator = books.iterator();
        while (iterator.hasNext()) {
            BookEntity bookEntity2 = (BookEntity) iterator
                    .next();
            if (bookEntity2.getBookIdExist().equals(bookId)) {
                bookEntity2.setDonloadStatus(downloadStatus.trim());
                break;
            }
        }
    }

    /**
     * Row views are looked up once per holder and reused across binds.
     */
    private class BookViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView thumbnailView;
        TextView authorView;
        Button readButton;
        Button downloadButton;


        BookViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(IdResources.library_book_title);
            thumbnailView = itemView.findViewById(IdResources.library_book_thumbnail);
            authorView = itemView.findViewById(IdResources.library_book_author);

            readButton = itemView.findViewById(IdResources.library_button_read);
            downloadButton = itemView.findViewById(IdResources.library_button_download);
        }

        /**
         * Fills a row and wires its handlers. When the last row of the All eBooks tab is bound and
         * no page is pending, the next page is requested. The Download button shows the entity's
         * status label, and its tag holds the position that the click handlers use to index the
         * list.
         */
        public void bind(BookEntity book, int position, OnBookClickListener listener) {

            if (fragment.selectedTab
                    .equalsIgnoreCase("All eBooks")
                    && isLastPosition(position) && !moreBooksRequested) {
                requestMoreBooks();
            }

            titleView.setText(book.getTitle());
            thumbnailView.setImageResource(DrawableRes.book_background); // default

            //author
            if (book.getAuthor() != null &&
                    !book.getAuthor().equals("{}") && book.getAuthor().length() > 0)
                authorView.setText(book.getAuthor());

            readButton.setTag(position);
            downloadButton.setTag(position);
            downloadButton.setText(book.getDonloadStatus());
            // "Remove" rows are drawn at 0.75 alpha, all others at 0.99.
            if (book.getDonloadStatus().equals("Remove")) {
                downloadButton.setAlpha(.75f);
            } else {
                downloadButton.setAlpha(.99f);
            }

            // Reflowable books always show Read; fixed and pdf books show it only once downloaded,
            // that is, when labelled "Remove". Example: a pdf labelled "Download" hides Read,
            // while a fixed book labelled "Remove" shows it.
            if (!(book.getBookType().equalsIgnoreCase("fixed") || book.getBookType().equalsIgnoreCase("pdf")) || book.getDonloadStatus().equals("Remove")) {
                readButton.setVisibility(View.VISIBLE);
            } else {
                readButton.setVisibility(View.GONE);
            }

            // The thumbnail starts as the default drawable and is then loaded from the book's URL
            // into the same view.
            imageLoader.load(book.getThumbnailUrl())
                    .l(DrawableRes.book_background)
                    .S0(GlideOptions.defaultTransition())
                    .into(thumbnailView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBookClicked(book);
                }
            });

            readButton.setOnClickListener(v -> onReadClicked(v));

            downloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The position comes from the tag set in bind, so it reflects the last bind of
                    // this row.
                    final int position = (Integer) v.getTag();

                    // A running download blocks both downloading and removing.
                    if (isDownloadInProgress()) {
                        Toast.makeText(context, context.getString(StringRes.download_in_progress_alert),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The choice goes by the button's current text. A row showing "Downloading"
                    // falls through both branches, and the tap does nothing.
                    if (downloadButton.getText().equals("Download")) {
                        if (canDownloadBook(((BookEntity) books.get(position)).getBookIdExist())) {
                            if (AppUtils.isNetworkAvailable(context)) {
                                downloadButton.setPressed(true);
                                // The row's text and the entity's status are both set to
                                // "Downloading" before downloadBook, so the label survives a
                                // rebind.
                                downloadButton.setText("Downloading");
                                ((BookEntity) books.get(position)).setDonloadStatus("Downloading");
                                AppLog.debug("MyBookListAdapter", "onDownLoadButtonclicked");
                                downloadBook((BookEntity) books.get(position));
                            } else {
                                Toast.makeText(context, "No internet connection.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // The message reads the same "downloadsPerBook" limit that
                            // canDownloadBook checked.
                            String message = " You have exceeded device limit for this book. You can download this book on "
                                    + Integer.parseInt(session.getStringValue("downloadsPerBook"))
                                    + " device only. If you have any doubt, write to us on: " + supportEmail;
                            AppUtils.showAlert(context, "Download failed", message);
                        }
                    } else if (downloadButton.getText().equals("Remove")) {
                        // Removal needs the network because removeBook must tell the server first.
                        if (AppUtils.isNetworkAvailable(context)) {
                            new AlertDialog.Builder(context).setTitle("Delete Book")
                                    .setMessage("Do you really want to remove this eBook from this device ?")
                                    .setCancelable(true).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The list is checked again because it may have changed while
                                    // the dialog was open.
                                    if (books != null && books.size() > 0) {
                                        removeBook(((BookEntity) books.get(position)).getBookIdExist());
                                    }
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        } else {
                            Toast.makeText(context,
                                    "No internet connection. You need internet connection to remove book from the device.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                ;
            });
        }

        /**
         * Opens the tapped book according to its type. Fixed books open offline when downloaded;
         * otherwise they open online if canDownloadBook or readOnlineEnabled allows it and the
         * device is online. Pdf books open only when downloaded: an undownloaded pdf that may be
         * downloaded does nothing, and one over the device limit shows an alert. All other types
         * read offline when downloaded, otherwise online when connected.
         */
        private void onReadClicked(View v) {

            Integer position = (Integer) v.getTag();
            // Guards against a stale tag once the list has shrunk.
            if (position >= 0 && position < books.size()) {
                if (((BookEntity) books.get(position)).getBookType().equalsIgnoreCase("fixed")) {

                    if (isBookDownloaded(((BookEntity) books.get(
                            position)).getBookIdExist())) {

                        fragment.openFixedBook((BookEntity) books
                                .get(position), true);

                    } else {

                        if (canDownloadBook(((BookEntity) books.get(
                                position)).getBookIdExist())
                                || readOnlineEnabled) {
                            //Internet on use online mode
                            if (AppUtils.isNetworkAvailable(context)) {
                                fragment.openFixedBook((BookEntity) books
                                                .get(position),
                                        false); //Not yet downloaded

                            } else {
                                AppUtils.showAlert(context, "Error",
                                        "No internet connection.This book is not yet downloaded. Please connect to internet to read the book.");
                            }
                        } else {
                            AppUtils.showAlert(context, "",
                                    "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: " + supportEmail);
                        }
                    }

                } else if (((BookEntity) books.get(position)).getBookType().equalsIgnoreCase("pdf")) {
                    if (isBookDownloaded(((BookEntity) books.get(
                            position)).getBookIdExist())) {

                        fragment.openPdfBook((BookEntity) books
                                .get(position));

                    } else {
                        if (canDownloadBook(((BookEntity) books.get(
                                position)).getBookIdExist())) {
                            //Not downloaded books disabled
                        } else {

                            AppUtils.showAlert(context, "",
                                    "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: " + supportEmail);
                        }
                    }
                } else {

                    if (isBookDownloaded(((BookEntity) books.get(
                            position)).getBookIdExist())) {
                        AppLog.debug("Reflowreader", "Read Reflow book offline");
                        fragment.openReflowBook((BookEntity) books
                                .get(position), true);

                    } else if (AppUtils
                            .isNetworkAvailable(context)) {
                        AppLog.debug("Reflowreader", "Read Reflow book onLine");
                        fragment.openReflowBook((BookEntity) books
                                .get(position), false);

                    } else {
                        AppUtils.showAlert(context, "Error",
                                "No internet connection.This book is not yet downloaded. Please connect to internet to read the book.");
                    }
                }
            }
        }
    }

    /**
     * Appends one book object to the "data" array of the user's stored offline list, starting a
     * new array when nothing is stored, and writes the whole list back. It does not check for
     * duplicates. It returns the id from BookStorage.saveBookList, which addBookJsonToOfflineList
     * treats as failed when negative. It returns -1 when the stored list or bookJson is not valid
     * JSON.
     */
    public long saveBookJson(String bookJson) {
        AppLog.debug("MyBookListAdapter", "Within addBookJsonToDb ");

        JSONObject bookListJsonObject = new JSONObject();

        String json = BookStorage.getBookList(appLevel.getUserId(), context).trim();

        try {
            JSONArray bookJsonArray = null;
            if (json != null
                    && json.length() > 0) {
                JSONObject bookListJson = new JSONObject(
                        json);
                bookJsonArray = bookListJson.getJSONArray("data");

            } else {
                bookJsonArray = new JSONArray();
            }
            bookJsonArray.put(new JSONObject(bookJson));
            bookListJsonObject.put("data", bookJsonArray);
            long id = BookStorage
                    .saveBookList(
                            appLevel.getUserId(),
                            context,
                            bookListJsonObject
                                    .toString());

            return id;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Clears the list in place, so the list object passed in by the caller empties too.
     */
    public void clearBooks() {
        if (books != null) {
            books.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Reads COLUMN_LOCAL_URI, a file URI, and returns its path part. An id of -1 or a missing row
     * gives "". The cursor is closed in finally.
     */
    public String getDownloadedFilePath(long downloadId) {
        if (downloadId == -1) {
            return "";
        }

        String filePath = "";
        Cursor cur = null;
        final DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        try {
            cur = downloadManager.query(query);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    int columnIndex = cur
                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    filePath = Uri.parse(cur.getString(columnIndex))
                            .getPath();
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return filePath;
    }

    /**
     * Returns a DownloadManager STATUS_ value, -1 when no id is given, or 0 when DownloadManager
     * has no row for the id. None of the callers' status branches match -1 or 0.
     */
    public int getDownloadStatus(long downloadId) {
        if (downloadId == -1) {
            return -1;
        }
        int status = 0;
        Cursor cur = null;
        final DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        try {
            cur = downloadManager.query(query);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    int columnIndex = cur
                            .getColumnIndex(DownloadManager.COLUMN_STATUS);
                    status = cur.getInt(columnIndex);

                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return status;
    }


    /**
     * Reads the read-online flag and the support address from the session once, and gets the image
     * loader and DownloadManager. Receivers are registered separately through
     * registerDownloadReceivers.
     */
    public BookListAdapter(Context context,
                           ArrayList books, BookShelfFragment fragment, final OnBookClickListener listener) {
        this.books = books;
        this.context = context;
        this.fragment = fragment;
        this.listener = listener;
        session = SessionUtility.getInstance(this.context);
        readOnlineEnabled = session.getBooleanValue("readOnlineOnApp");
        supportEmail = session.getStringValue("supportEmailBCC");
        if (supportEmail.length() == 0) {
            supportEmail = AppConstants.SUPPORT_EMAIL;
        }

        imageLoader = Glide.with(this.context);
        appLevel = ApplicationLevel.getInstance();
        downloadManager = (DownloadManager) this.context
                .getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Splits the session's comma-separated downloaded-book ids, dropping spaces around each comma,
     * and looks for an exact match. Example: "b1, b2 ,b3" yields b1, b2 and b3, so "b2" is true
     * and "b" is false.
     */
    public boolean isBookDownloaded(String id) {
        ArrayList<String> idList = new ArrayList<String>();
        AppLog.debug("Reflowreader prefs.getDownloadedBookList()",
                session.getDownloadedBookList());
        idList = new ArrayList<String>(Arrays.asList(session
                .getDownloadedBookList().split("\\s*,\\s*")));
        if (idList.contains(id)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps the book's JSON as pendingBookJson so savePendingDownload persists it with the
     * download id. downloadedListChanged is set even when the network check then fails.
     */
    public void downloadBook(BookEntity book) {
        OfflineTabFragment.downloadedListChanged = true;
        if (AppUtils.isNetworkAvailable(context)) {

            String bookJsonObject = book.getBookJsonObject();
            pendingBookJson = bookJsonObject;
            AppLog.debug("MyBookListAdapter", "onDownLoadStart");

            startDownload(book);
        } else {
            Toast.makeText(context, "No Internet Connection",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * Positions double as ids.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Undoes a partial download: the entry in the stored offline list, any package or extracted
     * folder, and the row label. The session's pending download is not touched here; callers clear
     * it.
     */
    public void onDownloadFailed(String bookIdExist) {
        AppLog.debug("MyBookListAdapter",
                "within onDownloadFailed >> removeBookJsonFromDb" + fragment.selectedTab);
        removeBookJsonFromDb(bookIdExist);

        AppLog.debug(
                "MyBookListAdapter",
                "within onDownloadFailed >> deleteBookOnFileSystem"
                        + fragment.selectedTab);
        deleteBookFiles(bookIdExist);
        AppLog.debug(
                "MyBookListAdapter",
                "within onDownloadFailed >> updateBookDownloadStatusInListItem"
                        + fragment.selectedTab);
        setBookDownloadStatus(bookIdExist, "Download");

        notifyDataSetChanged();
    }

    /**
     * Registers two receivers through AppUtils.registerReceiver and keeps them for
     * unregisterDownloadReceivers, which callers pair with this call.
     */
    public void registerDownloadReceivers() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        // A notification tap re-reads the pending download from the session only when this
        // instance has not enqueued one. The clicked ids are read but not used.
        downloadClickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long[] references = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                if (downloadId == -1) {
                    refreshDownloadStatus();
                }
            }
        };
        AppUtils.registerReceiver(
                context,
                downloadClickReceiver, filter, true);

        filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // register download complete
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // When this instance has started no download, any completion broadcast makes
                // refreshDownloadStatus resolve the session's pending download. Otherwise only a
                // broadcast whose id matches downloadId is handled, and others are ignored.
                long broadCastDownloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == -1) {
                    //Background receiver
                    AppLog.debug("MyBookListAdapter", "within mDownloadCompleteReciever -1" + fragment.selectedTab);

                    OfflineTabFragment.allBooksListChanged = true;
                    refreshDownloadStatus();
                } else if (downloadId == broadCastDownloadId) {
                    AppLog.debug("MyBookListAdapter", "within mDownloadCompleteReciever" + fragment.selectedTab);
                    OfflineTabFragment.downloadInProgress = false;
                    final DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(broadCastDownloadId);
                    Cursor c = downloadManager.query(query);
                    c.moveToFirst();

                    // No row means DownloadManager no longer holds the download. The notification
                    // is removed, the label reset and the session entry cleared, without touching
                    // files.
                    if (c.getCount() == 0) {
                        downloadManager.remove(downloadId);//Remove notification
                        setBookDownloadStatus(currentBookId, "Download");
                        session.setPendingDownload("");//Clear pending download id
                        notifyDataSetChanged();
                        c.close();
                        return;
                    }

                    // column for status
                    int columnIndex = c
                            .getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(columnIndex);

                    String uriString = c.getString(c
                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    final String filePath = uriString != null ? Uri
                            .parse(uriString).getPath() : null;
                    // Without a local URI there is no file to process, so the download is treated
                    // as failed whatever its status.
                    if (filePath == null) {
                        onDownloadFailed(currentBookId);
                        session.setPendingDownload("");//Clear pending download id
                        if (c != null) {
                            c.close();
                        }

                        return;
                    }

                    // Only failure and success act; paused, pending and running are left for a
                    // later broadcast or refresh.
                    switch (status) {
                        case DownloadManager.STATUS_FAILED:
                            AppLog.debug("MyBookListAdapter", "within mDownloadCompleteReciever active tab >> STATUS_FAILED" + fragment.selectedTab);
                            onDownloadFailed(currentBookId);
                            session.setPendingDownload("");
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            break;
                        case DownloadManager.STATUS_PENDING:
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            //Change book status and call service for file download availability
                            AppLog.debug("MyBookListAdapter", "within mDownloadCompleteReciever active tab >> STATUS_SUCCESSFUL" + fragment.selectedTab);
                            onDownloadSuccess(currentBookId, filePath);
                            session.setPendingDownload("");//Clear pending download id
                            break;
                        default:
                            break;
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            }
        };
        AppUtils.registerReceiver(
                context,
                downloadCompleteReceiver, filter, true);
    }

    /**
     * Entry point after DownloadManager reports success, called from the receiver, refreshList or
     * refreshDownloadStatus. processingBookId keeps two reports for the same book from starting
     * two tasks: the first sets it and starts updateDownloadStatus, and a second one arriving
     * before that task ends clears it and returns. The path must contain at least two slashes,
     * because its file name and user folder are cut off to get the download root saved for
     * deleteBookFiles. Example: /ext/Download/u1/b9.spk gives /ext/Download.
     */
    public void onDownloadSuccess(String bookIdExist, String filePath) {

        if (processingBookId.equals(bookIdExist)) {
            processingBookId = "";
            return;
        } else {
            processingBookId = bookIdExist;
        }

        String newPath = filePath.substring(0, filePath.lastIndexOf('/'));
        newPath = newPath.substring(0, newPath.lastIndexOf('/'));

        session.setDownloadPath(newPath, ""); // saving downloaded book file path

        AppLog.debug(
                "MyBookListAdapter",
                "within onDownloadSuccess, init updateBookDowloadStatusInBackground"
                        + fragment.selectedTab);
        updateDownloadStatus(bookIdExist, filePath);
    }

    /**
     * Marks the book downloaded in the list. It flags the offline tab's full list for reload,
     * relabels the row "Remove" and clears the in-memory pending download.
     */
    public void onDownloadCompleted(String BookIdExist) {
        AppLog.debug("MyBookListAdapter", "Within onDownloadcompleted " + fragment.selectedTab);

        OfflineTabFragment.allBooksListChanged = true;
        setBookDownloadStatus(BookIdExist, "Remove");
        clearPendingDownload();
        notifyDataSetChanged();
    }


    /**
     * Re-syncs the list with the download saved in the session. Success goes through
     * onDownloadSuccess and returns early; the view is then notified through onDownloadCompleted
     * or onDownloadFailed when updateDownloadStatus finishes. Failure undoes the download and
     * clears both the in-memory and the session pending state. Running or pending sets the static
     * flag and marks the row "Downloading".
     */
    public void refreshList() {
        AppLog.debug("MyBookListAdapter", "within refreshList " + fragment.selectedTab);
        loadPendingDownload();
        int status = getDownloadStatus(pendingDownloadId);

        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            AppLog.debug("MyBookListAdapter", "within refreshList STATUS_SUCCESSFUL" + fragment.selectedTab);
            OfflineTabFragment.downloadInProgress = false;
            String filePath = getDownloadedFilePath(pendingDownloadId);
            onDownloadSuccess(pendingBookId, filePath);
            session.setPendingDownload("");
            return;
        } else if (status == DownloadManager.STATUS_FAILED) {
            AppLog.debug("MyBookListAdapter", "within refreshList STATUS_FAILED" + fragment.selectedTab);
            OfflineTabFragment.downloadInProgress = false;
            onDownloadFailed(pendingBookId);
            clearPendingDownload();
            session.setPendingDownload("");
        } else if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
            AppLog.debug("MyBookListAdapter", "within refreshList STATUS_RUNNING || STATUS_PENDING");
            OfflineTabFragment.downloadInProgress = true;
            setBookDownloadStatus(pendingBookId, "Downloading");
        }

        notifyDataSetChanged();
    }

    /**
     * Unregisters both receivers. Context.unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered. Any exception is ignored, and one thrown for the first
     * receiver skips the second.
     */
    public void unregisterDownloadReceivers() {
        try {
            context.unregisterReceiver(downloadCompleteReceiver);
            context.unregisterReceiver(downloadClickReceiver);
        } catch (
                Exception e) {
        }
    }

    /**
     * Rewrites the user's stored offline list without the entries whose resource id matches;
     * nothing is written when the store is empty. Every entry must carry a resource object with an
     * id. Otherwise the exception abandons the rewrite and the stored list stays as it was.
     */
    public void removeBookJsonFromDb(String bookIdExist) {
        JSONObject bookListJsonObject = new JSONObject();
        JSONArray bookJsonArray = new JSONArray();
        String json = BookStorage.getBookList(appLevel.getUserId(), context).trim();
        if (json != null && json.length() > 0) {
            try {
                JSONObject bookListJson = new JSONObject(
                        json);
                JSONArray bookArray = bookListJson.getJSONArray("data");

                for (int i = 0; i < bookArray.length(); i++) {

                    JSONObject resourceObject = bookArray
                            .getJSONObject(i);
                    if (!resourceObject.getJSONObject("galridex:resource")
                            .getString("id").equals(bookIdExist)) {
                        bookJsonArray.put(resourceObject);
                    }
                }
                bookListJsonObject.put("data", bookJsonArray);
                BookStorage.saveBookList(appLevel.getUserId(),
                        context, bookListJsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * On All eBooks a page is appended to the existing list, or to a new one if none exists; on
     * other tabs the list reference is replaced. The first All eBooks load also runs refreshList
     * so a saved pending download shows on its row; later pages only notify.
     */
    public void setBooks(ArrayList books) {
        if (fragment.selectedTab.equalsIgnoreCase("All eBooks")) {

            if (this.books != null) {
                this.books.addAll(books);
            } else {
                this.books = new ArrayList<BookEntity>();
                this.books.addAll(books);
            }
        } else {
            this.books = books;
        }

        if (fragment.selectedTab.equalsIgnoreCase("All eBooks") && !moreBooksRequested) {
            refreshList();
        } else
            notifyDataSetChanged();
    }

    /**
     * Appends only on All eBooks; calls from other tabs are ignored.
     */
    public void appendBooks(ArrayList books) {
        if (fragment.selectedTab.equalsIgnoreCase("All eBooks")) {
            this.books.addAll(books);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BookViewHolder) holder).bind((BookEntity) books.get(position), position, listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated without attaching to the parent, since RecyclerView attaches them
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.library_book_list_row_view, parent, false);
        return new BookViewHolder(view);
    }

    /**
     * Sets each entry's label from the given id list: listed ids become "Remove" and the rest
     * "Download". The view is not notified here.
     */
    public void updateDownloadStatuses(List downloadIds) {
        Iterator it = books.iterator();
        while (it.hasNext()) {
            BookEntity entity = (BookEntity) it
                    .next();
            if (downloadIds.contains(entity.getBookIdExist())) {
                entity.setDonloadStatus("Remove");
            } else {
                entity.setDonloadStatus("Download");
            }
        }
    }
}
