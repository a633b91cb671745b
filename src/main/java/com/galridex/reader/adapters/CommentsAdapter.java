/*
 * Shows a discussion post and its comments in one RecyclerView, where adapter position 0 is always
 * the post header and positions 1..n show comment index position minus one. The constructor copies
 * the post's fields from the DiscussionEntity once and keeps its comment list, which addComment
 * appends to and a successful delete removes from. Each comment row's overflow menu starts either
 * a delete or a report AsyncTask. Both tasks follow the same path: show the shared progress
 * dialog, POST to a comments endpoint with the activity id, turn the outcome into a status string,
 * then on the main thread dismiss the dialog and redirect to login, update the list or show a
 * toast.
 */
package com.galridex.reader.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType returns TYPE_HEADER only for position 0, so exactly one header row is bound
     * and every other row is TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item
    private static final int TYPE_ITEM = 1;

    /**
     * Can be null when the post has no comments; getItemCount treats null and empty alike, and
     * addComment creates the list on first use.
     */
    private ArrayList<CommentsEntity> mDataList;
    private CommentDetailActivity mContext;
    private String mQuestionText;
    private String mTimeStamp;
    private String mUserName;
    private ApplicationLevel mApp;
    private String mProfilePic;
    private ImageLoader mImageLoader;
    /**
     * Compared case-insensitively with each comment's owner id to decide whether that row's menu
     * offers delete.
     */
    private String userId = "";
    /**
     * Sent as the "activityId" form field with every delete and report request.
     */
    private String activityId = "";
    private boolean isAdmin = false;
    private boolean isPinned = false;
    /**
     * Shared by both tasks: whichever task starts first creates it with its own message, and it is
     * set back to null after dismissal so the next task builds a fresh dialog with its own
     * message.
     */
    private ProgressDialog progressDialog;
    /**
     * The latest task of each kind is kept so that starting another one of the same kind cancels
     * it first.
     */
    private DeleteCommentTask mDeleteCommentTask;
    private ReportCommentTask mReportCommentTask;


    public CommentsAdapter(CommentDetailActivity context, DiscussionEntity discussionEntity) {

        mContext = context;
        mDataList = discussionEntity.getComments();
        mQuestionText = discussionEntity.getPostHtml();
        mTimeStamp = discussionEntity.getCreatedDate();
        mUserName = discussionEntity.getName();
        isAdmin = discussionEntity.isAdmin();
        isPinned = discussionEntity.isPinned();
        activityId = discussionEntity.getFeedId();
        mApp = ApplicationLevel.getInstance();
        userId = mApp.getUserId_2();
        // The header image URL carries the user id and session token as query parameters, e.g.
        // "pic" becomes "pic?userId=42&authToken=abc".
        mProfilePic = discussionEntity.getProfileImageUrl() + "?userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId();
        mImageLoader = mApp.getImageLoader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v ;

        Context context = parent.getContext();
        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_header, parent, false);  ///Inflating the layout
            HeaderViewHolder hvh = new HeaderViewHolder(v); //Creating ViewHolder and passing the object of type view

            return hvh; // Returning the created object

        } else if (viewType == TYPE_ITEM) {
            //inflate your layout and pass it to view holder
            v = LayoutInflater.from(context).inflate(R.layout.comment_item_view, parent, false);
            ItemViewHolder ivh = new ItemViewHolder(v);

            return ivh;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            // Shifts past the header, e.g. adapter position 3 shows mDataList.get(2); this index
            // is also what the delete task later removes.
            final int pos = position - 1;
            final ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            final CommentsEntity item = mDataList.get(pos);

            // Reset on every bind because holders are recycled between rows.
            itemViewHolder.otherOptionsIcon.setVisibility(View.VISIBLE);
            itemViewHolder.otherOptionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(mContext, view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.comments_overflow_menu, popup.getMenu());

                    // The entry at index 0 of the inflated menu is treated as delete, and it is
                    // hidden unless the comment's user id matches the current user ignoring case;
                    // the report entry stays visible for everyone.
                    MenuItem menuItemDelete = popup.getMenu().getItem(0);
                    if(!item.getUserId().equalsIgnoreCase(userId)) {
                        menuItemDelete.setVisible(false);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item1) {
                            if(item1.getItemId() == R.id.delete_comment){
                                // pos is captured at bind time, so the task removes whatever sits
                                // at that list index when the request succeeds.
                                deleteCommentInBackground(pos, item.getCommentId());
                            }else if(item1.getItemId() == R.id.report_comment){
                                // Reporting needs a logged-in session; without one only a toast is
                                // shown and no request is made, while delete has no such check.
                                if (SessionUtility.getInstance(mContext).isLoggedIn()) {
                                    reportCommentInBackground(item.getCommentId());
                                } else {
                                    Toast.makeText(mContext, mContext.getString(R.string.default_login_alert),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });


            ((ItemViewHolder) holder).mProfileImageView.setImageUrl(item.getProfileUrl() + "&authToken=" + mApp.getSessionId(), mImageLoader);
            ((ItemViewHolder) holder).mProfileImageView.setErrorImageResId(R.drawable.avatar);
            ((ItemViewHolder) holder).mProfileName.setText(item.getName());
            // Both branches set the end drawable so a recycled row that showed the verified badge
            // loses it for a non-admin comment.
            if(item.isAdmin()) {
                ((ItemViewHolder) holder).mProfileName.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_verified_account,0);
            }else {
                ((ItemViewHolder) holder).mProfileName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }
            ((ItemViewHolder) holder).mCommentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            ((ItemViewHolder) holder).mCommentTextView.setText(Html.fromHtml(item.getCommentHtml()));
            ((ItemViewHolder) holder).mTimetampTextView.setText(item.getTime());
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).mProfileImageView.setImageUrl(mProfilePic, mImageLoader);
            ((HeaderViewHolder) holder).mProfileImageView.setErrorImageResId(R.drawable.avatar);
            ((HeaderViewHolder) holder).mProfileName.setText(mUserName);
            // Same badge rule as comment rows, driven by the post author's admin flag copied in
            // the constructor.
            if(isAdmin){
                ((HeaderViewHolder) holder).mProfileName.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_verified_account,0);
            }else {
                ((HeaderViewHolder) holder).mProfileName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }

            // GONE rather than INVISIBLE, so an unpinned post takes no space for the icon.
            if (isPinned){
                ((HeaderViewHolder) holder).pinIcon.setVisibility(View.VISIBLE);
            }else {
                ((HeaderViewHolder) holder).pinIcon.setVisibility(View.GONE);
            }
            ((HeaderViewHolder) holder).mCommentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            ((HeaderViewHolder) holder).mCommentTextView.setText(Html.fromHtml(mQuestionText));
            ((HeaderViewHolder) holder).mTimetampTextView.setText(mTimeStamp);
        }
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader (position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // The header is always counted, e.g. 4 comments give 5 rows, and a null or empty list
        // gives 1 row.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size() + 1;
        }
        return 1; //showing just header
    }

    @Override
    public long getItemId(int position) {
        // Item ids are adapter positions, so after a removal the rows below take new ids.
        return position;
    }

    /**
     * Caches the header views; txt_question shows the post HTML and pin_icon the pinned state.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private NetworkImageView mProfileImageView;
        private TextView mProfileName;
        private TextView mTimetampTextView;
        private TextView mCommentTextView;
        private ImageView pinIcon;

        public HeaderViewHolder(View view) {
            super(view);
            mProfileImageView = view.findViewById(R.id.profile_pic);
            pinIcon = view.findViewById(R.id.pin_icon);
            mProfileName = view.findViewById(R.id.profile_name);
            mTimetampTextView = view.findViewById(R.id.timestamp);
            mCommentTextView = view.findViewById(R.id.txt_question);
        }
    }

    /**
     * Caches one comment row's views; drop_down_icon opens the overflow menu.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private NetworkImageView mProfileImageView;
        private TextView mProfileName;
        private TextView mTimetampTextView;
        private TextView mCommentTextView;
        private ImageView otherOptionsIcon;

        public ItemViewHolder(View view) {
            super(view);
            mProfileImageView = view.findViewById(R.id.profile_pic);
            otherOptionsIcon = view.findViewById(R.id.drop_down_icon);
            mProfileName = view.findViewById(R.id.profile_name);
            mTimetampTextView = view.findViewById(R.id.timestamp);
            mCommentTextView = view.findViewById(R.id.txt_comment);
        }
    }

    /**
     * The new comment goes to the end, so it appears in the last row; notifyDataSetChanged rebinds
     * every row, header included.
     */
    public void addComment(CommentsEntity commentsEntity) {
        if(mDataList == null){
            mDataList = new ArrayList<>();
        }

        mDataList.add(commentsEntity);
        notifyDataSetChanged();
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR so the request runs in parallel with other AsyncTasks instead
     * of queuing on the default serial executor.
     */
    private void reportCommentInBackground(String commentId){
        if(mReportCommentTask != null){
            mReportCommentTask.cancel(true);
        }
        mReportCommentTask = new ReportCommentTask();
        mReportCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,commentId);
    }

    /**
     * doInBackground returns one of "true", "false", "no_internet" or the auth-mismatch text, and
     * onPostExecute picks the UI reaction from that string.
     */
    public class ReportCommentTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable by back press or outside touch, so it stays up until onPostExecute
            // dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mContext.getString(R.string.reporting_comment));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Without connectivity no request is sent and "no_internet" is returned.
            boolean isInternetAvailable = Utility.isInternetConnected(mContext);
            if (isInternetAvailable) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> kvPairs = new HashMap<>();
                kvPairs.put("activityId", activityId);
                try {
                    // The comment id goes into the path, e.g. id "c7" posts to
                    // "comments/c7/reportabuse", with activityId as the only form field.
                    serviceResponse = ApiClient.doPostRequest("comments/" + params[0] + "/reportabuse", kvPairs);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                // This exact body text is checked before the status code, so it wins whatever code
                // came back.
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else {
                    // Only HTTP 200 counts as success; any other code becomes "false".
                    return serviceResponse.getStatusCode() == 200 ? "true" : "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Dismisses only while the activity is alive, because dismissing a dialog whose
            // activity window is gone can throw.
            if (progressDialog != null && progressDialog.isShowing() && !mContext.isDestroyed()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // A session mismatch opens the login screen and finishes the detail activity instead
            // of showing a toast.
            if (response.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mContext);
                mContext.finish();
            } else {
                if (response.equals("true")) {
                    Toast.makeText(mContext, mContext.getString(R.string.comment_reported), Toast.LENGTH_SHORT).show();
                } else if (response.equals("no_internet")) {
                    Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Same start pattern as reporting, but the task also carries the comment's list index for
     * removal on success.
     */
    private void deleteCommentInBackground(int position, String id){
        if(mDeleteCommentTask != null){
            mDeleteCommentTask.cancel(true);
        }
        mDeleteCommentTask = new DeleteCommentTask(position);
        mDeleteCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,id);
    }

    public class DeleteCommentTask extends AsyncTask<String, Void, String> {
        /**
         * Index into mDataList (adapter position minus one), not an adapter position.
         */
        int pos;
        DeleteCommentTask(int position){
            pos = position;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mContext.getString(R.string.deleting_comment));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            boolean isInternetAvailable = Utility.isInternetConnected(mContext);
            if (isInternetAvailable) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> kvPairs = new HashMap<>();
                kvPairs.put("activityId", activityId);
                try {
                    // Same request shape as reporting, e.g. id "c7" posts to "comments/c7/delete".
                    serviceResponse = ApiClient.doPostRequest("comments/" + params[0] + "/delete", kvPairs);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else {
                    return serviceResponse.getStatusCode() == 200 ? "true" : "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (progressDialog != null && progressDialog.isShowing() && !mContext.isDestroyed()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (response.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mContext);
                mContext.finish();
            } else {
                if (response.equals("true")) {

                    // Sets DiscussionFragment's static refresh flags for both feeds; this list
                    // itself is updated locally below without a refetch.
                    DiscussionFragment.mRefreshFeed = true;
                    DiscussionFragment.mRefreshMyFeed = true;

                    // Removes by the index captured at bind, e.g. deleting the comment in adapter
                    // row 3 removes list index 2, and the rows below move up by one.
                    mDataList.remove(pos);
                    notifyDataSetChanged();

                } else if (response.equals("no_internet")) {
                    Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
