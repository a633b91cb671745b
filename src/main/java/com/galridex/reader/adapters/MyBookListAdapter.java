/*
 * Lists the user's library books in a RecyclerView and drives each row's read, download/remove and
 * home-shortcut buttons. A download is queued with the system DownloadManager, and its id, book id
 * and book JSON are saved in session preferences so that a rebuilt screen can pick it up again
 * through initDownloadVariables. When a download finishes, one of the two broadcast receivers or
 * refreshList/refreshList2 passes the file to onDownloadSuccess. A background task then unpacks
 * the archive, reports the download to the server and records the book in preferences and the
 * local library table. Removal runs the same path in reverse. The static
 * LibraryFragment.mDownloading flag allows one download at a time across adapters, and
 * registerReceiver must be paired with unRegisterRecivers.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.home.fragments.LibraryFragment;
import com.galridex.reader.fragments.MyBooksFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.ImageLoaderUtility;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

public class MyBookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public static final String TAG = "MyBookListAdapter";
	/**
	 * The caller's list object itself is stored, not a copy, so the appends in updateEntries also
	 * change the list the fragment passed in.
	 */
	private ArrayList<BookEntity> libraryBookList;
	private Context context;
	private SessionUtility prefs;
	private ImageLoaderUtility imageLoader;
	private ApplicationLevel mApp;
	private DownloadManager mDownloadManager;
	/**
	 * When false, a fixed-format book that this device may not download cannot be read online
	 * either; see the read button handler.
	 */
	private boolean mReadOnlineOnApp = true;
	private String mSupportEmail = "";
	private BroadcastReceiver mDownloadCompleteReciever;

	private MyBooksFragment mFragment;

	private	BroadcastReceiver				mNotificationClickedReciever;
	/**
	 * Pending download restored from preferences by initDownloadVariables; "" and -1 mean none is
	 * known.
	 */
	String 									pendingBookId								= "";
	long 									pendingDownloadId							= -1;
	/**
	 * Book and download id queued by this instance's onDownLoadStart. downloadReferenceId stays -1
	 * when this adapter did not start the download, and the receivers use that to fall back to the
	 * persisted pending id.
	 */
	private	String 							downloadingBookIdExist;
	private String 							mDownloadingBookJson 						= "";
	/**
	 * Book whose post-download task is running, or "". onDownloadSuccess uses it to drop a repeat
	 * success report for the same book.
	 */
	private String 							updateInProgressBookId 						= "";
	private String 							mDownloadFileUrl 							= "";
	private long 							downloadReferenceId 						= -1;


	/**
	 * One dialog shared by the download-processing and removal tasks. Each task creates it only
	 * when it is null and sets it back to null after dismissing it.
	 */
	ProgressDialog progressDialog;

	private final OnItemClickListener mListener;

	/**
	 * Static, so it is shared by every adapter instance. loadMoreData sets it before asking the
	 * fragment for the next page, and while it is true no further page request starts.
	 */
	public static boolean isLoading;
	
	/**
	 * Reads the organization settings once, so any change to them takes effect only in a new
	 * adapter.
	 */
	public MyBookListAdapter(Context context,  ArrayList<BookEntity> entries, MyBooksFragment frag, final OnItemClickListener listener) {
		this.libraryBookList = entries;
		this.context = context;
		this.mFragment = frag;
		this.mListener = listener;
		prefs = SessionUtility.getInstance(context);
		mReadOnlineOnApp = prefs.getBooleanFromOrgByTag("readOnlineOnApp");
		mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
		// An empty setting falls back to a built-in support address used in the alert texts.
		if (mSupportEmail.length() == 0) {
			mSupportEmail = "care@reader-support.example";
		}
		imageLoader = new ImageLoaderUtility(this.context, TAG);
		mApp = ApplicationLevel.getInstance();
		mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_book_list_row_view, parent, false);
		BookViewHolder holder = new BookViewHolder(row);
		return holder;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((BookViewHolder)holder).bind(libraryBookList.get(position), position, mListener);
	}

	@Override
	public int getItemCount() {
		return libraryBookList.size();
	}

	private class BookViewHolder extends RecyclerView.ViewHolder {
		TextView 		title;
		ImageView 		thumbnail;
		TextView 		author;
		Button 			readBookButton;
		Button 			downloadButton;
		ImageButton 	moreButton;

		BookViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.library_book_title);
			thumbnail = (ImageView) view.findViewById(R.id.library_book_thumbnail);
			author = (TextView) view.findViewById(R.id.library_book_author);
			readBookButton = (Button) view.findViewById(R.id.library_button_read);
			downloadButton = (Button) view.findViewById(R.id.library_button_download);
			moreButton = (ImageButton) view.findViewById(R.id.library_book_more);
		}

		public void bind(final BookEntity book, final int position, final OnItemClickListener listener) {
			// Paging runs only on the all-books tab and only when the last row is bound, for
			// example position 29 in a 30-item list.
			if (mFragment.mCurrentTab.equalsIgnoreCase("All eBooks")) {
				if (closeToEnd(position)) {
					if (!isLoading) {
						loadMoreData();
					}
				} // close to end
			}

			title.setText(book.getTitle());
			thumbnail.setImageResource(R.drawable.book_background);
			// The author line is filled only for a non-null, non-empty value other than the
			// literal "{}".
			if (null != book.getAuthor() && !"{}".equals(book.getAuthor()) && book.getAuthor().length() > 0) {
				author.setText(book.getAuthor());
			}

			// Each button carries its row position as a tag, and the click handlers read the book
			// back from libraryBookList through it.
			readBookButton.setTag(position);
			moreButton.setTag(position);
			downloadButton.setTag(position);

			// The label doubles as state: the click handler below compares the button text with
			// "Download" or "Remove", and any other text, such as "Downloading", makes a click do
			// nothing beyond the progress check.
			downloadButton.setText(book.getDonloadStatus());

			if (book.getDonloadStatus().equals("Remove")) {
				downloadButton.setAlpha(0.75f);
				moreButton.setVisibility(View.VISIBLE);
			} else {
				downloadButton.setAlpha(0.99f);
				moreButton.setVisibility(View.GONE);
			}

			// Fixed and PDF books show a read button only once downloaded, while reflowable books
			// always show one.
			if ((book.getBookType().equalsIgnoreCase("fixed") || book.getBookType().equalsIgnoreCase("pdf"))
					&& !book.getDonloadStatus().equals("Remove"))
				readBookButton.setVisibility(View.GONE);
			else
				readBookButton.setVisibility(View.VISIBLE);

			String thumbnailUrl = book.getThumbnailUrl();
			if (thumbnailUrl != null && thumbnailUrl.length() != 0) {
				// The URL is stored on the view as a tag before loading begins.
				thumbnail.setTag(thumbnailUrl);
				imageLoader.showImage(thumbnailUrl, thumbnail);
			}
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onItemClick(book);
				}
			});
			moreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Integer pos = (Integer)v.getTag();
					// A shortcut is added only for a book listed as downloaded in preferences.
					if (isBookdownloaded(libraryBookList.get(pos).getBookIdExist())) {
						createReadShortcut(pos);
					}
					else
						Toast.makeText(context, "Shortcuts are allowed for Downloaded books only.",Toast.LENGTH_LONG).show();

				}
			});
			readBookButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Integer pos = (Integer)v.getTag();
					// Guards against a stale tag left from a longer list.
					if (pos <  libraryBookList.size() && pos >= 0) {
						if (libraryBookList.get(pos).getBookType().equalsIgnoreCase("fixed")){
							if (isBookdownloaded(libraryBookList.get(pos).getBookIdExist())) {
								mFragment.openFixedFormatReader(libraryBookList.get(pos), true);
							} else {
								// For an undownloaded fixed book: if the device is over its limit
								// and online reading is off, show the one-device alert; otherwise
								// open it online when connected.
								if (!isBookdownloadable(libraryBookList.get(pos).getBookIdExist()) && !mReadOnlineOnApp) {
									String alertMessage = "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: "+mSupportEmail;
									Utility.alertdialog(context, "", alertMessage);
								} else {
									if (Utility.isInternetConnected(context))
										mFragment.openFixedFormatReader(libraryBookList.get(pos), false);
									else {
										String message = "No internet connection.This book is not yet downloaded. Please connect to internet to read the book.";
										Utility.alertdialog(context, "Error", message);
									}
								}								
							}
						}
						else if (libraryBookList.get(pos).getBookType().equalsIgnoreCase("pdf")) {
							if (isBookdownloaded(libraryBookList.get(pos).getBookIdExist())) {
								mFragment.openPdfReader(libraryBookList.get(pos));
							} else {
								// An undownloaded PDF that is over the device limit gets the
								// alert. A downloadable one gets no action here.
								if (!isBookdownloadable(libraryBookList.get(pos).getBookIdExist())) {
									String alertMessage = "You can read the book on one device. Please remove the book "
											+ "from another device to read here. If you have any doubt, write to us on: "+mSupportEmail;
									Utility.alertdialog(context, "", alertMessage);
								}
							}
						} else {
							//Reflowebook
							if (isBookdownloaded(libraryBookList.get(pos).getBookIdExist())) {
								GalridexLogger.info("Reflowreader", "Read Reflow book offline");
								mFragment.openBook(libraryBookList.get(pos), true);
							} else {
								if (Utility.isInternetConnected(context)) {
									GalridexLogger.info("Reflowreader", "Read Reflow book onLine");
									mFragment.openBook(libraryBookList.get(pos), false);
								} else {
									String message = "No internet connection.This book is not yet downloaded. Please connect to internet to read the book.";
									Utility.alertdialog(context, "Error", message);
								}
							}
						}			
					}
				}
			});

			downloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final int pos = (Integer) v.getTag();
					// Checked first, so no other download or removal starts while any download is
					// marked as running.
					if (checkForCurrentDownLoadProgress()) {
						String progress_message = context.getString(R.string.download_in_progress_alert);					
						Toast.makeText(context, progress_message,Toast.LENGTH_SHORT).show();
					} else if (downloadButton.getText().equals("Download")) {
						if (isBookdownloadable(libraryBookList.get(pos).getBookIdExist())) {
							// Update the text to Downloading
							if (Utility.isInternetConnected(context)) {
								// The button, the entity and then the queue are updated in that
								// order, so the row shows "Downloading" even if it is rebound
								// before the download is queued.
								downloadButton.setPressed(true);
								downloadButton.setText("Downloading");
								libraryBookList.get(pos).setDonloadStatus("Downloading");
								GalridexLogger.info(TAG, "onDownLoadButtonclicked");
								onDownLoadButtonclicked(libraryBookList.get(pos));
							} else
								Toast.makeText(context, "No internet connection.", Toast.LENGTH_LONG).show();
						} else {
							// The organization's downloadsPerBook setting must be an integer
							// string; otherwise parseInt throws here and in isBookdownloadable.
							int bookDownloadCount = Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerBook"));
							String alertMessage = " You have exceeded device limit for this book. You can download this book on " +  bookDownloadCount +
									" device only. If you have any doubt, write to us on: " + mSupportEmail;
							String title = "Download failed";
							Utility.alertdialog(context,title, alertMessage);
						}
					} else if (downloadButton.getText().equals("Remove")) {						
						// Removal needs the network because deleteBookInBackground tells the
						// server before it deletes local data.
						if (Utility.isInternetConnected(context)) {
							new AlertDialog.Builder(context)
							.setTitle("Delete Book")
							.setMessage( "Do you really want to remove this eBook from this device ?")
							.setCancelable(true)
							.setNeutralButton("Ok",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// pos was captured when the dialog opened, so the book removed
									// is whichever entry is at that index when Ok is pressed.
									if (libraryBookList != null && libraryBookList.size() > 0) {
										deleteBookInBackground(libraryBookList.get(pos).getBookIdExist());
									}
								}
							})
							.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
						} else {
							Toast.makeText(
									context,
									"No internet connection. You need internet connection to remove book from the device.",
									Toast.LENGTH_LONG).show();
						}
					}
				}
			});    
		}

		/**
		 * Builds a launcher shortcut whose intent opens the splash screen with the book's id,
		 * title, web URL and type. Fixed and reflowable books also carry a downloaded flag, and
		 * PDF books do not. The icon is the cached cover cropped to a circle, or a drawn title
		 * badge when no cover bitmap is available, both sized to the platform app-icon dimension.
		 */
		private void createReadShortcut(int position) {
			Intent shortcutIntent = new Intent(context, SplashScreenActivity.class);
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.putExtra("BOOK_ID_EXIST", libraryBookList.get(position).getBookIdExist());
			shortcutIntent.putExtra("BOOK_TITLE", libraryBookList.get(position).getTitle());
			shortcutIntent.putExtra("BOOK_WEB_URL", libraryBookList.get(position).getWebUrlId());
			if(libraryBookList.get(position).getBookType().equalsIgnoreCase("fixed")){
				shortcutIntent.putExtra("BOOK_TYPE", libraryBookList.get(position).getBookType());
				shortcutIntent.putExtra("BOOK_DOWNLOAD_FLAG", isBookdownloaded(libraryBookList.get(position).getBookIdExist()));
			}
			else if (libraryBookList.get(position).getBookType().equalsIgnoreCase("pdf")) {
				shortcutIntent.putExtra("BOOK_TYPE", libraryBookList.get(position).getBookType());
			}
			else
			{
				shortcutIntent.putExtra("BOOK_TYPE", libraryBookList.get(position).getBookType());
				shortcutIntent.putExtra("BOOK_DOWNLOAD_FLAG",isBookdownloaded(libraryBookList.get(position).getBookIdExist()));
			}

			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, libraryBookList.get(position).getTitle());

			Bitmap thumb = imageLoader.getBitmap(libraryBookList.get(position).getThumbnailUrl());
			int appIconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);

			// createScaledBitmap resizes the circular crop to the square app-icon size, for
			// example 120x120 to 144x144.
			if (thumb != null) {
				Bitmap mIcon=Bitmap.createScaledBitmap(getCircularBitmap(thumb), appIconSize, appIconSize, false);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mIcon);
			} else {
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, drawBitmap(libraryBookList.get(position).getTitle(),appIconSize,appIconSize));
			}

			// The uninstall broadcast is sent before the install one with the same extras, so a
			// launcher that honours it drops an earlier shortcut for this book before the new one
			// is added.
			intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
			context.sendBroadcast(intent);

			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			context.sendBroadcast(intent);

			Toast.makeText(context, "Shortcut Added", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * True only for the last row, for example position 29 of 30 items.
	 */
	private boolean closeToEnd(int position) {
		return libraryBookList.size() - 1 == position;
	}

	/**
	 * Adds 12 to the fragment's skip count and requests more only when the list holds at least
	 * that many. With a skip count of 24, a list of 30 gives 30 < 36 and returns, and a list of 36
	 * sets isLoading and loads the next page.
	 */
	private void loadMoreData() {
		int val = mFragment.getSkipCount();
		val = val + 12;
		if (libraryBookList.size() < val) {
			return;
		}
		isLoading = true;
		mFragment.loadBookListTask(true);
	}

	public void clearData() {
		if (libraryBookList != null) {
			libraryBookList.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * On the all-books tab, new pages are appended, and a null list is replaced by a new one
	 * first. Other tabs replace the list with the given one outright.
	 */
	public void updateEntries(ArrayList<BookEntity> bookList) {
		if (mFragment.mCurrentTab.equalsIgnoreCase("All eBooks")) {
			if (libraryBookList != null)
				libraryBookList.addAll(bookList);
			else {
				libraryBookList = new ArrayList<BookEntity>();
				libraryBookList.addAll(bookList);
			}
		} else {
			libraryBookList = bookList;
		}

		// When no page load is running, the all-books tab goes through refreshList so that a
		// pending download's state is reconciled; otherwise it only redraws.
		if (mFragment.mCurrentTab.equalsIgnoreCase("All eBooks") && !isLoading) {
			refreshList();
		} else {
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends only on the all-books tab and does nothing on the others.
	 */
	public void updateEntries2(ArrayList<BookEntity> bookList) {
		if (mFragment.mCurrentTab.equalsIgnoreCase("All eBooks")) {
			libraryBookList.addAll(bookList);
			notifyDataSetChanged();
		}
	}

	/**
	 * downloadReferenceId is left unchanged here, so the completion receiver still compares
	 * against it.
	 */
	private void resetDownLoadVariables() {
		pendingBookId = "";
		pendingDownloadId = -1;
		downloadingBookIdExist = "";
		mDownloadingBookJson = "";
	}

	/**
	 * Reconciles the persisted pending download and is called by the receivers when this instance
	 * did not start the download. Unlike refreshList, a failure here only resets the row label and
	 * leaves the stored JSON and files in place.
	 */
	private void refreshList2() {
		GalridexLogger.info(TAG, "within refreshList2");
		initDownloadVariables();
		int downloadStatus = getStatus(pendingDownloadId);
		if (DownloadManager.STATUS_SUCCESSFUL == downloadStatus) {
			GalridexLogger.info(TAG, "within refreshList2 STATUS_SUCCESSFUL & starting onDownloadSuccess(), pendingBookId"+pendingBookId);
			LibraryFragment.mDownloading = false;
			// Returns before notifyDataSetChanged because onDownloadSuccess starts a task that
			// redraws the list when it finishes.
			onDownloadSuccess(pendingBookId, getSavedFilePath(pendingDownloadId));
			prefs.savePendingDownloadId("");
			return;
		} else if (DownloadManager.STATUS_FAILED == downloadStatus) {
			GalridexLogger.info(TAG, "within refreshList2 STATUS_FAILED "+mFragment.mCurrentTab);
			LibraryFragment.mDownloading = false;
			// The saved pending id is cleared on failure, so a later refresh does not report the
			// same failed download again.
			updateBookDownloadStatusInListItem(pendingBookId, "Download");
			prefs.savePendingDownloadId("");
		} else if (DownloadManager.STATUS_RUNNING == downloadStatus || DownloadManager.STATUS_PENDING == downloadStatus) {
			// A running or pending download only sets the shared flag and the row label, and the
			// saved id is kept for a later check.
			GalridexLogger.info(TAG, "within refreshList2 STATUS_RUNNING || STATUS_PENDING "+mFragment.mCurrentTab);
			LibraryFragment.mDownloading = true;
			updateBookDownloadStatusInListItem(pendingBookId, "Downloading");
		}
		notifyDataSetChanged();		
	}

	/**
	 * Sets the label for every book from the given id list. It does not call notifyDataSetChanged,
	 * so the caller must redraw.
	 */
	public void updateListForDownLoadStatus(List<String> downLoadedBooks){
		for (BookEntity obj: libraryBookList) {
			if (downLoadedBooks.contains(obj.getBookIdExist())) {
				obj.setDonloadStatus("Remove");
			} else {
				obj.setDonloadStatus("Download");				
			}
		}

	}
	/**
	 * Used when the screen is rebuilt. A download that finished while the app was away gets full
	 * post-processing here, as in refreshList2: extraction and server registration.
	 */
	public void refreshList() {
		GalridexLogger.info(TAG, "within refreshList "+mFragment.mCurrentTab);
		initDownloadVariables();
		int downloadStatus = getStatus(pendingDownloadId);
		if (DownloadManager.STATUS_SUCCESSFUL == downloadStatus) {
			GalridexLogger.info(TAG, "within refreshList STATUS_SUCCESSFUL"+mFragment.mCurrentTab);
			// Book Downloaded.																
			LibraryFragment.mDownloading = false;
			String bookSavedLocation = getSavedFilePath(pendingDownloadId);
			onDownloadSuccess(pendingBookId,bookSavedLocation);
			prefs.savePendingDownloadId("");
			return;
		} else if (DownloadManager.STATUS_FAILED == downloadStatus) {
			GalridexLogger.info(TAG, "within refreshList STATUS_FAILED"+mFragment.mCurrentTab);
			LibraryFragment.mDownloading = false;
			// failed to download
			onDownloadFailed(pendingBookId);
			resetDownLoadVariables();
			prefs.savePendingDownloadId("");
		} else if (DownloadManager.STATUS_RUNNING == downloadStatus || DownloadManager.STATUS_PENDING == downloadStatus) {
			GalridexLogger.info(TAG, "within refreshList STATUS_RUNNING || STATUS_PENDING");
			LibraryFragment.mDownloading = true;
			updateBookDownloadStatusInListItem(pendingBookId, "Downloading");
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns true while a download is marked running. When the flag is clear, the persisted
	 * pending download is reloaded if needed and checked with DownloadManager. A failed download,
	 * or a pending or running one whose reason is one of the errors getErrorMessage reports, has
	 * its file deleted and its saved state cleared, and the flag is left false.
	 */
	private boolean checkForCurrentDownLoadProgress() {
		if (LibraryFragment.mDownloading) {
			return LibraryFragment.mDownloading;
		}
		// Reload the pending download info when it is not held in memory.
		if (pendingDownloadId == -1 || pendingBookId.equals("")) {
			initDownloadVariables();
		}
		if (pendingDownloadId > 0 && pendingBookId.length() > 0) {
			int downloadStatus = getStatus(pendingDownloadId);
			if (DownloadManager.STATUS_FAILED == downloadStatus) {
				LibraryFragment.mDownloading = false;
				deleteBookOnFileSystem(pendingBookId);
				prefs.savePendingDownloadId("");
				pendingDownloadId = -1;
				pendingBookId = "";
			} else if ((DownloadManager.STATUS_PENDING == downloadStatus || DownloadManager.STATUS_RUNNING == downloadStatus)
					&& getErrorMessage(pendingDownloadId).equals("error")) {
				LibraryFragment.mDownloading = false;
				deleteBookOnFileSystem(pendingBookId);
				prefs.savePendingDownloadId("");
				pendingDownloadId = -1;
				pendingBookId = "";
			}
		}
		return LibraryFragment.mDownloading;
	}

	/**
	 * Reads the organization limit and this book's count of devices holding it. With a limit of 2,
	 * a count of 1 allows the download. A count of 2 allows it only when preferences list this
	 * device id for the book.
	 */
	private boolean isBookdownloadable(String bookId) {
		// Check Platform rule
		boolean downloadFlag = false;

		String downLoadCount = prefs.getOrganizationInfoByString("downloadsPerBook");
		int lowestDownloadCount = Integer.parseInt(downLoadCount);
		int bookDownloadCount = prefs.getBookDownloadCountByBookId(bookId);
		if (bookDownloadCount < lowestDownloadCount) {
			downloadFlag = true;
		} else {
			/**
			 * Book is alredy downloaded on this device and trying to download
			 * again.
			 **/
			if (prefs.isBookDownloadableByDeviceId(bookId, Utility.getDeviceId(context))) {
				downloadFlag = true;
			} else {
				downloadFlag = false;
			}
		}
		return downloadFlag;
	}

	/**
	 * Splits the comma-separated downloaded list, trimming spaces around commas, so "b1, b2 ,b3"
	 * becomes [b1, b2, b3], and looks for an exact match.
	 */
	public boolean isBookdownloaded(String bookId) {
		List<String> items = new ArrayList<String>();
		GalridexLogger.info("Reflowreader prefs.getDownloadedBookList()", prefs.getDownloadedBookList());
		items = Arrays.asList(prefs.getDownloadedBookList().split("\\s*,\\s*"));
		boolean flag = false;
		if (items.contains(bookId)) {
			flag = true;
			return flag;
		}
		return flag;
	}

	/**
	 * Sets the refresh flag for the all-books fragment before checking the network.
	 */
	public void onDownLoadButtonclicked(BookEntity bookInfoObj) {
		LibraryFragment.sRefreshAllBooksFragment = true;
		if (Utility.isInternetConnected(context)) {
			mDownloadingBookJson = bookInfoObj.getBookJsonObject();
			GalridexLogger.info(TAG, "onDownLoadStart");
			onDownLoadStart(bookInfoObj);
		} else {
			Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called once per completed download by a receiver or a refresh. A second call for a book
	 * already being processed clears the marker and returns without starting another task.
	 */
	public void onDownloadSuccess(String book_id_exist,String savedFilePath) {						
		if (updateInProgressBookId.equals(book_id_exist)) {
			updateInProgressBookId = "";
			return;
		}
		updateInProgressBookId = book_id_exist;
		// Strips two path segments to get the downloads base, for example "/s/Download/u1/b7.spk"
		// to "/s/Download/u1" and then to "/s/Download". deleteBookOnFileSystem adds the user id
		// and the book id back onto this base.
		String basePath = savedFilePath.substring(0,savedFilePath.lastIndexOf('/'));
		basePath = basePath.substring(0,basePath.lastIndexOf('/'));
		prefs.setDownloadedBooksBasePath(basePath,"");
		GalridexLogger.info(TAG, "within onDownloadSuccess, init updateBookDowloadStatusInBackground"+mFragment.mCurrentTab);
		updateBookDowloadStatusInBackground(book_id_exist,savedFilePath);											
	}

	/**
	 * Removes every trace of the book in order: the stored JSON, then the file or extracted
	 * folder, then the row label.
	 */
	public void onDownloadFailed(String book_id_exist) {
		GalridexLogger.info(TAG, "within onDownloadFailed >> removeBookJsonFromDb"+mFragment.mCurrentTab);
		removeBookJsonFromDb(book_id_exist);
		GalridexLogger.info(TAG, "within onDownloadFailed >> deleteBookOnFileSystem"+mFragment.mCurrentTab);
		deleteBookOnFileSystem(book_id_exist);
		GalridexLogger.info(TAG, "within onDownloadFailed >> updateBookDownloadStatusInListItem"+mFragment.mCurrentTab);
		updateBookDownloadStatusInListItem(book_id_exist, "Download");
		notifyDataSetChanged();
	}

	/**
	 * Marks the download fragment for refresh and the row as removable, and clears the pending
	 * fields.
	 */
	public void onDownloadcompleted(String bookId) {
		// Book Downloaded.
		GalridexLogger.info(TAG, "Within onDownloadcompleted "+ mFragment.mCurrentTab);
		LibraryFragment.sRefreshDownloadFragment = true;
		updateBookDownloadStatusInListItem(bookId,"Remove");
		resetDownLoadVariables();
		notifyDataSetChanged();
	}

	/**
	 * Runs after a successful removal. The Downloaded tab drops the row and shows the empty view
	 * once the list is empty. The Recent and all-books tabs keep the row with a "Download" label
	 * and mark the other fragments for refresh.
	 */
	private void onCheckIncompleted(String bookId) {
		GalridexLogger.info(TAG, "Within onCheckIncompleted "+ mFragment.mCurrentTab);
		if (mFragment.mCurrentTab.equals("Downloaded")) {
			LibraryFragment.sRefreshAllBooksFragment = true;
			removeBookFromAdapter(bookId);
		} else if (mFragment.mCurrentTab.equals("Recent")) {
			LibraryFragment.sRefreshDownloadFragment = true;
			LibraryFragment.sRefreshAllBooksFragment = true;
			updateBookDownloadStatusInListItem(bookId, "Download");
		} else if (mFragment.mCurrentTab.equals("All eBooks")) {
			LibraryFragment.sRefreshDownloadFragment = true;
			updateBookDownloadStatusInListItem(bookId, "Download");
		}		
		resetDownLoadVariables();
		notifyDataSetChanged();
		if (mFragment.mCurrentTab.equals("Downloaded") && libraryBookList.size() == 0) {
			mFragment.showNoContentView();
		}
	}

	/**
	 * Changes only the first entry with a matching id.
	 */
	private void updateBookDownloadStatusInListItem(String bookId, String downloadStatus) {
		// updating list no IO, can be done on Main thread.
		GalridexLogger.info(TAG, "Within updateBookDownloadStatusInListItem" + downloadStatus);
		for (BookEntity entity: libraryBookList) {
			String bookIdExist = entity.getBookIdExist();
			if (bookIdExist.equals(bookId)) {
				entity.setDonloadStatus(downloadStatus.trim());
				break;
			}
		}
	}

	/**
	 * Rewrites the stored library JSON without any entry whose "galridex:resource" id matches. The
	 * table is written only after the whole array has been read, so a JSON error leaves the stored
	 * data unchanged.
	 */
	public void removeBookJsonFromDb(String bookIdExist) {
		JSONObject userObj = new JSONObject();
		JSONArray dataArray = new JSONArray();
		String dbString = ApplicationLevel.getInstance().getUserId_2();
		String existInJson = GalridexDbUtility.getLibraryBooksDataFromDb(dbString, context).trim();
		if (null != existInJson) {
			if (existInJson.length() > 0) {
				JSONArray existInArray = new JSONArray();
				try {
					JSONObject object = new JSONObject(existInJson);
					// get JSONArray
					existInArray = object.getJSONArray("data");
					for (int j = 0; j < existInArray.length(); j++) {
						JSONObject book = existInArray.getJSONObject(j);
						// getJSONObject throws for an entry without a resource object, which also
						// stops the whole rewrite.
						JSONObject spResource = book.getJSONObject("galridex:resource");
						JSONObject topLevelObj = new JSONObject(book.toString());
						if (!spResource.getString("id").equals(bookIdExist))
							dataArray.put(topLevelObj);
					}
					userObj.put("data", dataArray);
					GalridexDbUtility.insertUpdateLibraryBooksTable(dbString,context, userObj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Appends the book JSON to the stored library array, starting a new array when nothing is
	 * stored. It returns the table helper's result, or -1 when either JSON string fails to parse;
	 * callers treat a negative value as failure.
	 */
	public long addBookJsonToDb(String bookObjectJson) {
		GalridexLogger.info(TAG, "Within addBookJsonToDb ");
		JSONObject userObj = new JSONObject();

		String dbString = ApplicationLevel.getInstance().getUserId_2();
		String existInJson = GalridexDbUtility.getLibraryBooksDataFromDb(dbString, context).trim();

		try {
			JSONArray existInArray = null;
			if (null != existInJson && existInJson.length() > 0) {
				JSONObject object = new JSONObject(existInJson);
				// get JSONArray
				existInArray = object.getJSONArray("data");
			} else {
				// new arrayList
				existInArray = new JSONArray();
			}
			existInArray.put(new JSONObject(bookObjectJson));
			userObj.put("data", existInArray);
			return GalridexDbUtility.insertUpdateLibraryBooksTable(dbString,context, userObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Runs from the download task's background thread after the server accepts the download. The
	 * held book JSON is cleared once it is stored, so a later download does not reuse it.
	 */
	private void addBookJsonToOfflineBookList(final String bookIdExist) {
		GalridexLogger.info(TAG, "Within addBookJsonToOfflineBookList ");
		boolean alreadyExist = checkOfflineBookById(bookIdExist);
		if (alreadyExist)
			return;
		// fall back to the list entry when no book json is held.
		if (mDownloadingBookJson.equals("")) {
			for (BookEntity obj: libraryBookList) {
				if (obj.getBookIdExist().equals(bookIdExist)) {
					mDownloadingBookJson = obj.getBookJsonObject();
					break;
				}
			}
		}
		if (mDownloadingBookJson.length() > 0) {
			// A failed write is tried a second time before the book is removed again.
			if (addBookJsonToDb(mDownloadingBookJson) < 0) {
				if (addBookJsonToDb(mDownloadingBookJson) < 0) {
					// Called from a background task: the toast and the removal task start on the
					// main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, context.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
							deleteBookInBackground(bookIdExist);
						}
					});
				} else
					mDownloadingBookJson = "";
			} else {
				mDownloadingBookJson = "";
			}
		}
	}

	/**
	 * Compares the "galridex:resource" id of each stored entry.
	 */
	private boolean checkOfflineBookById(String bookIdExist) {
		String dbString = ApplicationLevel.getInstance().getUserId_2();
		String existInJson = GalridexDbUtility.getLibraryBooksDataFromDb(dbString, context).trim();
		if (null != existInJson) {
			if (existInJson.length() > 0) {
				try {
					JSONArray existInArray = new JSONObject(existInJson).getJSONArray("data");
					for (int i = 0; i < existInArray.length(); i++) {
						// optJSONObject skips entries without a resource object instead of
						// throwing, unlike the loop in removeBookJsonFromDb.
						JSONObject resource = existInArray.getJSONObject(i).optJSONObject("galridex:resource");
						if (resource != null && bookIdExist.equals(resource.optString("id"))) {
							return true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Only books present in the current list can be detected as PDF, so any other id is treated as
	 * non-PDF and its archive is processed.
	 */
	private boolean isPdfBook(String bookId) {
		boolean bookIsPDF = false;

		for (BookEntity obj: libraryBookList) {
			if (obj.getBookIdExist().equals(bookId) && obj.getBookType().equalsIgnoreCase("pdf")) {
				bookIsPDF = true;
				break;
			}
		}

		return bookIsPDF;
	}

	/**
	 * After DownloadManager finishes, this extracts non-PDF archives, then reports the download to
	 * the server. The report is retried once if the device is still online. The result is the
	 * server's "downloadedBooks" array as text. "false" means the archive did not unpack (then
	 * nothing is reported) or the retry failed. An empty string
	 * means no usable response. onPostExecute treats both of the last two as failure.
	 */
	private void updateBookDowloadStatusInBackground(final String bookIdExist, final String savedFilePath) {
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
					// PDF downloads are used as they are. Any other download is unpacked by
					// processFiles, and an IOException there ends the task with "false" before the
					// server is contacted.
					if (!isPdfBook(bookIdExist)) {
						processFiles(savedFilePath);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return "false";
				}

				String downloadedBooks = "";
				// Starts with the placeholder status, so the status check below fails when both
				// request calls throw.
				ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("deviceId", Utility.getDeviceId(context));
				paramsMap.put("model", mApp.getDeviceName());
				try {
					resp = ApiClient.doPostRequest("/offline/bookId/" + bookIdExist + "/downloaded", paramsMap);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// addBookJsonToOfflineBookList runs only after a 200 reply whose "downloadedBooks"
				// array parses. A malformed body leaves downloadedBooks empty, which onPostExecute
				// treats as failure.
				if (resp.getStatusCode() == 200) {
					GalridexLogger.info(TAG, "updateBookDowloadStatusInBackground response 200"+mFragment.mCurrentTab);
					JSONObject result;
					try {
						result = new JSONObject(resp.getResponse());
						downloadedBooks = result.getJSONArray("downloadedBooks").toString();
						addBookJsonToOfflineBookList(bookIdExist);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (Utility.isInternetConnected(context)) {
					// The retry happens only while connected. Offline, the empty downloadedBooks
					// is returned, which also ends as a failure.
					GalridexLogger.info(TAG, "Retry updateBookDowloadStatusInBackground" + mFragment.mCurrentTab);
					try {
						resp = ApiClient.doPostRequest("/offline/bookId/" + bookIdExist + "/downloaded", paramsMap);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (resp.getStatusCode() == 200) {
						GalridexLogger.info(TAG, "Retry updateBookDowloadStatusInBackground response 200");
						JSONObject result;
						try {
							result = new JSONObject(resp.getResponse());
							downloadedBooks = result.getJSONArray("downloadedBooks").toString();
							addBookJsonToOfflineBookList(bookIdExist);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						return "false";
					}
				}
				return downloadedBooks;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (null != progressDialog) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				// On success, the book is added to the downloaded list and the server's per-book
				// counts are saved before the row changes to "Remove".
				if (!result.equals("false") && result.length() > 0) {
					GalridexLogger.info(TAG, "updateBookDowloadStatusInBackground onPostExecute success");
					prefs.updateBookDownLoadList(bookIdExist);
					prefs.saveBookDownloadCountJson(result);
					onDownloadcompleted(bookIdExist);
				}
				else {
					GalridexLogger.info(TAG, "updateBookDowloadStatusInBackground onPostExecute Failure");
					String message = context.getResources().getString(R.string.error_message);
					String title = "Download Error";
					onDownloadFailed(bookIdExist);
					Utility.alertdialog(context,title, message);
				}
				// Cleared on both paths, so a later download of the same book goes through
				// onDownloadSuccess again.
				updateInProgressBookId = "";
			}
		}.execute(null, null, null);
	}

	/**
	 * Tells the server that this device no longer holds the book, retrying once while connected.
	 * It then deletes the local data through removeBookData. The result is the server's
	 * "downloadedBooks" text on success, and "false" or "" otherwise. Only a non-empty result
	 * other than "false" updates preferences and the list.
	 */
	private void deleteBookInBackground(final String bookId) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				GalridexLogger.info("delete book Task", "Task onPreExecute ");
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

				String downloadedBooks = "";
				ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("deviceId", Utility.getDeviceId(context));
				try {
					GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground remove call 1");
					resp = ApiClient.doPostRequest("/offline/bookId/" + bookId + "/remove", paramsMap);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The local data is deleted only after the server accepts the removal, so a
				// rejected request leaves the book readable on the device.
				if (resp.getStatusCode() == 200) {
					GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground status 200 ");
					JSONObject result;
					try {
						result = new JSONObject(resp.getResponse());
						downloadedBooks = result.getJSONArray("downloadedBooks").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}													
					//clean book data from device.
					if (removeBookData(bookId))  {
						GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground status 200 removeBookData(bookId) returned true");
						return downloadedBooks;
					}
					GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground status 200 removeBookData(bookId) returned false ");
					return "false";
				} else if (Utility.isInternetConnected(context)) {
					try {
						resp = ApiClient.doPostRequest("/offline/bookId/" +bookId+ "/remove", paramsMap);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (resp.getStatusCode() == 200) {
						JSONObject result;
						try {
							result = new JSONObject(resp.getResponse());
							downloadedBooks = result.getJSONArray("downloadedBooks").toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}

						//clean book data from device.
						if (removeBookData(bookId))
							return downloadedBooks;
						else
							return "false";
					} else {
						return "false";
					}
				}
				// Reached only when the first call failed while offline, returning an empty
				// string, which onPostExecute reports as an error.
				return downloadedBooks;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (null != progressDialog) {
					// The dialog is dismissed only while the hosting activity is alive, which
					// requires context to be an Activity.
					if (progressDialog.isShowing() && !((Activity) context).isDestroyed()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				if (!result.equals("false") && result.length() > 0) {
					prefs.removeBookFromDownloadedBookList(bookId);
					prefs.saveBookDownloadCountJson(result);
					onCheckIncompleted(bookId);
					Toast.makeText(context,"Book removed from the device.",Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context,context.getResources().getString(R.string.error_message),Toast.LENGTH_LONG).show();
				}
			}

			// The current storage is tried first: the downloaded file or folder. Otherwise the
			// book is looked up in the older in-database storage, whose table-of-contents JSON
			// lists chapter ids. The TOC, CSS and every chapter row are deleted. Returns false
			// when neither form is found or the TOC cannot be read.
			private boolean removeBookData(String bookid) {
				removeBookJsonFromDb(bookid);
				boolean bookFound = deleteBookOnFileSystem(bookid);
				if (bookFound) {
					GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) book found and deleted on file system");
					return true;
				}
				// An empty string here means no in-database copy exists for the book.
				String oldBookToc = GalridexDbUtility.loadBookTocFromDb(bookid, context);
				if (oldBookToc.length() > 0) {
					GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) old download code deleting file from database");
					// old download so delete files from the database
					JSONArray chapterIds;
					try {
						final JSONObject tocObj = new JSONObject(oldBookToc);
						chapterIds = tocObj.getJSONArray("chapterIds");
					} catch (JSONException e) {
						e.printStackTrace();
						return false;
					}
					GalridexDbUtility.deleteBookDataRow(bookid + "_toc", context);
					GalridexDbUtility.deleteBookDataRow(bookid + "_css", context);
					for (int j = 0; j < chapterIds.length(); j++) {
						String chapterId;
						try {
							chapterId = chapterIds.getString(j);
						} catch (JSONException e) {
							e.printStackTrace();
							return false;
						}
						GalridexDbUtility.deleteBookDataRow(chapterId, context);
					}
					return true;
				}
				return false;
			}
		}.execute(null, null, null);
	}




	/**
	 * Removes only the first entry with the id. The caller redraws.
	 */
	private void removeBookFromAdapter(String bookId) {
		for (int i = 0; i < libraryBookList.size(); i++) {
			if (libraryBookList.get(i).getBookIdExist().equals(bookId)) {
				libraryBookList.remove(i);
				break;
			}
		}
	}

	/**
	 * Rebuilds the path from the saved base, for example "/s/Download" to "/s/Download/u1/b7.spk".
	 * If that file is absent, the ".spk" suffix is dropped and the extracted folder
	 * "/s/Download/u1/b7" is deleted along with its contents. Returns false when the base is unset
	 * or neither exists.
	 */
	private boolean deleteBookOnFileSystem(String bookIdExist) {
		String filePath = prefs.getDownloadedBooksBasePath("");
		if (filePath.length() > 0) {
			filePath = filePath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + bookIdExist + ".spk";
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
				return true;
			} else {
				filePath = filePath.substring(0, filePath.length() - 4);
				file = new File(filePath);
				if (file.exists()) {
					org.apache.commons.io.FileUtils.deleteQuietly(file);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Loads the pending download saved by savePendingDownloadId. An empty value means none is
	 * pending and clears the shared flag; a parse error leaves the fields as they were.
	 */
	private void initDownloadVariables() {
		String jsonStr = prefs.getPendingDownloadId();
		if (jsonStr.length() > 0) {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				// The download id is stored as a string, so it is parsed back to a long here.
				pendingDownloadId = Long.parseLong(obj.getString("download_id"));
				pendingBookId = obj.getString("book_id_exist");
				mDownloadingBookJson = obj.getString("book_json");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			LibraryFragment.mDownloading = false;
		}
	}

	

	/**
	 * Saves the book id, the download id as text and the book JSON as one JSON string. When no
	 * JSON is held, the book's entry in the list is used.
	 */
	private void savePendingDownloadId(String bookId, long download_id) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("book_id_exist", bookId);
			obj.put("download_id", download_id + "");
			if (mDownloadingBookJson.equals("")) {
				for (BookEntity entity: libraryBookList) {
					if (entity.getBookIdExist().equals(bookId)) {
						mDownloadingBookJson = entity.getBookJsonObject();
						break;
					}
				}
			}
			obj.put("book_json", mDownloadingBookJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		prefs.savePendingDownloadId(obj.toString());
	}

	/**
	 * Queues the book archive with DownloadManager into the app's external Downloads folder under
	 * the user id, named with the book id and ".spk". The request URL carries the device,
	 * organization, user and session ids as query parameters.
	 */
	private void onDownLoadStart(BookEntity bookInfo) {
		downloadingBookIdExist = bookInfo.getBookIdExist();

		mDownloadFileUrl = "https://courses.reader-host.example/readerapi/v3/offline/book/" + downloadingBookIdExist + "/download?"
						+ "deviceId=" + Utility.getDeviceId(context) + "&orgId=" + mApp.getOrgId()
						+ "&userId=" + mApp.getUserId_2() + "&authToken="
						+ mApp.getSessionId();

		Uri source = Uri.parse(mDownloadFileUrl);
		DownloadManager.Request request = new DownloadManager.Request(source);
		request.setDescription("").setTitle(bookInfo.getTitle());

		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		// Clears a leftover file from an earlier attempt at the destination path before the new
		// request is queued.
		File deleteFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/"
				+ mApp.getUserId_2().trim()), downloadingBookIdExist+ ".spk");
		if (deleteFile.exists()) {
			deleteFile.delete();
		}
		request.setDestinationInExternalFilesDir(context,Environment.DIRECTORY_DOWNLOADS + "/"+ mApp.getUserId_2().trim(), downloadingBookIdExist + ".spk");


		// The shared flag is set before the pending id is persisted, so both this adapter and a
		// rebuilt one see the download as running.
		downloadReferenceId = mDownloadManager.enqueue(request);
		LibraryFragment.mDownloading = true;
		GalridexLogger.info(TAG,"mDownloadManager Starting download Id>>"+ downloadReferenceId);
		Toast.makeText(context, "Starting download...", Toast.LENGTH_SHORT).show();
		GalridexLogger.info(TAG, "savePendingDownloadId>>");
		// Persisted last, after enqueue returns the id that the receivers and refreshes will look
		// up.
		savePendingDownloadId(downloadingBookIdExist, downloadReferenceId);
	}

	/**
	 * Registers two receivers on the adapter's context: one for download-notification clicks and
	 * one for completed downloads. Each call creates new receivers and overwrites the fields, so
	 * unRegisterRecivers releases only the last pair.
	 */
	@SuppressLint("InlinedApi")
	public void registerReceiver() {
		IntentFilter filter1 = new IntentFilter( DownloadManager.ACTION_NOTIFICATION_CLICKED);
		mNotificationClickedReciever = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
				// A click is handled only when this instance started no download itself, by
				// reconciling the persisted one.
				if (downloadReferenceId == -1) {
					refreshList2();
				}

			}
		};
		context.registerReceiver(mNotificationClickedReciever, filter1);

		// Download Complete reciever.
		IntentFilter filter2 = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

		mDownloadCompleteReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long dlId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// if old background receiver fired need to clean up data.
				if (downloadReferenceId == -1) {
					// No download was started by this instance, so the persisted pending download
					// is reconciled instead and the download fragment is marked for refresh.
					GalridexLogger.info(TAG, "within mDownloadCompleteReciever -1"+ mFragment.mCurrentTab);
					LibraryFragment.sRefreshDownloadFragment = true;
					refreshList2();
					return;
				}
				// Broadcasts for other download ids are ignored once this instance has its own.
				if (downloadReferenceId == dlId) {
					GalridexLogger.info(TAG, "within mDownloadCompleteReciever"+mFragment.mCurrentTab);
					LibraryFragment.mDownloading = false;
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(dlId);
					Cursor cursor = mDownloadManager.query(query);
					cursor.moveToFirst();
					// A download that DownloadManager no longer knows is removed and its row reset
					// to "Download".
					if (cursor.getCount() == 0) {
						mDownloadManager.remove(downloadReferenceId);
						updateBookDownloadStatusInListItem(downloadingBookIdExist, "Download");
						prefs.savePendingDownloadId("");
						notifyDataSetChanged();
						cursor.close();
					} else {
						int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int status = cursor.getInt(statusIndex);
						String filepath = null;
						int filenameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
						String savedFilePath = cursor.getString(filenameIndex);
						// The local URI is converted to a file path. On API levels below 24, the
						// path falls back to COLUMN_LOCAL_FILENAME, which is deprecated from level
						// 24.
						if (savedFilePath != null) {
							filepath = Uri.parse(savedFilePath).getPath();
						} else {
							if (Build.VERSION.SDK_INT < 24) {
								filenameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
								savedFilePath = cursor.getString(filenameIndex);
								filepath = savedFilePath;
							}
						}
						// Without a path, the download counts as failed even when its status is
						// successful.
						if (filepath == null) {
							onDownloadFailed(downloadingBookIdExist);
							prefs.savePendingDownloadId("");
							cursor.close();
							return;
						}
						// Paused, pending and running downloads keep their saved pending id, so a
						// later refresh can still finish them.
						switch (status) {
							case DownloadManager.STATUS_SUCCESSFUL:
								GalridexLogger.info(TAG, "within mDownloadCompleteReciever active tab >> STATUS_SUCCESSFUL"+mFragment.mCurrentTab);
								// Book has downloaded.																
								onDownloadSuccess(downloadingBookIdExist,filepath);
								prefs.savePendingDownloadId("");
								break;
							case DownloadManager.STATUS_FAILED:
								GalridexLogger.info(TAG, "within mDownloadCompleteReciever active tab >> STATUS_FAILED"+mFragment.mCurrentTab);
								onDownloadFailed(downloadingBookIdExist);
								prefs.savePendingDownloadId("");
								break;
							case DownloadManager.STATUS_PAUSED:
							case DownloadManager.STATUS_PENDING:
							case DownloadManager.STATUS_RUNNING:
							default:
								break;
						}
						cursor.close();
					}
				}			
			}
		};
		context.registerReceiver(mDownloadCompleteReciever, filter2);
	}

	/**
	 * Any exception is swallowed, including the one thrown for a receiver that was never
	 * registered. If the first call throws, the second receiver stays registered.
	 */
	public void unRegisterRecivers() {
		try{
			context.unregisterReceiver(mDownloadCompleteReciever);
			context.unregisterReceiver(mNotificationClickedReciever);
		}catch(Exception e){};
	}

	/** Ends the cover loader's thread, when the list's view is destroyed. */
	public void stopImageLoader() {
		imageLoader.stopThread();
	}

	/**
	 * Returns "" for id -1 or an unknown download; otherwise returns the file path taken from the
	 * local URI column.
	 */
	@SuppressLint("InlinedApi")
	public String getSavedFilePath(long downloadId) {
		String path = "";
		if (downloadId == -1) {
			return path;
		}
		DownloadManager.Query query = new DownloadManager.Query()
				.setFilterById(downloadId);
		Cursor c = null;
		try {
			c = mDownloadManager.query(query);
			if (c != null && c.moveToFirst()) {
				int filenameIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				path = c.getString(filenameIndex);
				Uri file = Uri.parse(path);
				path = file.getPath();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return path;
	}

	/**
	 * Returns "error" when the download's reason column holds one of four DownloadManager error
	 * codes, and "" for any other reason or an unknown id.
	 */
	private String getErrorMessage(long downloadId) {
		String error = "";
		DownloadManager.Query query = new DownloadManager.Query()
				.setFilterById(downloadId);
		Cursor c = mDownloadManager.query(query);
		if (c != null && c.moveToFirst()) {
			int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
			switch (c.getInt(columnReason)) {
			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
				GalridexLogger.error("DOWNLOAD_ERROR", "ERROR_FILE_ALREADY_EXISTS");
				error = "error";
				break;
			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
				GalridexLogger
				.error("DOWNLOAD_ERROR", "ERROR_INSUFFICIENT_SPACE");
				error = "error";
				break;
			case DownloadManager.ERROR_CANNOT_RESUME:
				GalridexLogger.error("DOWNLOAD_ERROR", "ERROR_CANNOT_RESUME");
				error = "error";
				break;
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				GalridexLogger.error("DOWNLOAD_ERROR", "ERROR_DEVICE_NOT_FOUND");
				error = "error";
				break;
			default:
				error = "";
			}
		}
		if (c != null) {
			c.close();
		}
		return error;
	}

	/**
	 * Returns -1 for id -1, 0 when DownloadManager has no row for the id, and otherwise a
	 * DownloadManager STATUS_ constant, which callers compare directly.
	 */
	public int getStatus(long downloadId) {
		if (downloadId == -1) {
			return -1;
		}
		// 0 when the download is not found.
		int downloadStatus = 0;
		DownloadManager.Query query = new DownloadManager.Query()
				.setFilterById(downloadId);
		Cursor c = null;
		try {
			c = mDownloadManager.query(query);
			if (c != null && c.moveToFirst()) {
				int columnStatus = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				downloadStatus = c.getInt(columnStatus);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return downloadStatus;
	}
	
	/**
	 * Implemented by the caller and invoked when a whole row is tapped.
	 */
	public interface OnItemClickListener {
		void onItemClick(BookEntity book);
	}
	
	
	/**
	 * Center-crops the bitmap to a square of its shorter side, for example 200x120 to 120x120. It
	 * fills an oval on a transparent canvas of that size, then draws the image in SRC_IN mode so
	 * that only pixels inside the oval remain.
	 */
	public Bitmap getCircularBitmap(Bitmap bitmap) {
		int dimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, dimension, dimension);
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		canvas.drawARGB(0, 0, 0, 0);

		paint.setColor(Color.RED);
		canvas.drawOval(rectF, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Draws a white circle filling a w x h transparent bitmap, then writes the text centred over
	 * it in 18px type, wrapped to w-8 pixels.
	 */
	public Bitmap drawBitmap(String text, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		canvas.drawARGB(0, 0, 0, 0);

		paint.setColor(Color.WHITE);
		canvas.drawOval(rectF, paint);

		canvas.drawBitmap(b, 0, 0, null);
		TextPaint textPain = new TextPaint();
		textPain.setAntiAlias(true);
		textPain.setTextSize(18);
		StaticLayout textLayout = new StaticLayout(text, textPain, b.getWidth()-8, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

		// Shifts the text 6 pixels right and 40 down, so with a width of w-8 it sits 6px from the
		// left edge and 2px from the right edge.
		canvas.translate(6, 40);
		textLayout.draw(canvas);
		return b;
	}

	/**
	 * Only paths ending in ".spk" are unpacked; others return unchanged. Each entry is extracted
	 * into a folder named after the file without the suffix, then the archive is deleted. An entry
	 * that fails is logged and skipped, so a partial folder can still count as success.
	 */
	private void processFiles(String filePath) throws IOException {
		String ext = ".spk";
		if(!filePath.endsWith(ext))
		{
			return;
		}
		File file = new File(filePath);
		ZipFile zip = new ZipFile(file);
		// replace removes every ".spk" in the path, for example "/s/Download/u1/b7.spk" becomes
		// "/s/Download/u1/b7".
		filePath = filePath.replace(ext, "");
		File destinationDir = new File(filePath);
		Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
		//Process each entry
		while (zipFileEntries.hasMoreElements())
		{
			ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
			try {
				unzipEntry(zip, entry, destinationDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		zip.close();
		if(file.exists())
			file.delete();
	}

	/**
	 * Creates the directory and any missing parents. Failure throws an unchecked exception, which
	 * processFiles does not catch.
	 */
	private void createDir(File dir)
	{
		if(dir.exists())
		{
			return;
		}
		if(!dir.mkdirs())
		{
			throw new RuntimeException("Can not create dir " + dir);
		}
	}

	private void unzipEntry(ZipFile zipfile, ZipEntry entry, File outputDir) throws IOException {
		// Reject entries that would resolve outside the destination directory.
		String basePath = outputDir.getCanonicalPath();
		// An entry named "../x" resolves one level above the destination and is rejected.
		// processFiles then skips it and continues with the rest.
		String entryPath = new File(outputDir, entry.getName()).getCanonicalPath();
		if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
			throw new IOException("Entry is outside of the target dir: " + entry.getName());
		}
		if(entry.isDirectory())
		{
			createDir(new File(outputDir, entry.getName()));
			return;
		}
		File outputFile = new File(outputDir, entry.getName());
		if(!outputFile.getParentFile().exists()){
			createDir(outputFile.getParentFile());
		}
		BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
		BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
		// Both streams are closed even when the copy fails, with the output stream closed first.
		try
		{
			Utility.CopyStream(inputStream, outputStream);
		}
		finally
		{
			outputStream.close();
			inputStream.close();
		}
	}
}
