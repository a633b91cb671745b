/*
 * Shows a discussion feed in a RecyclerView. Position 0 is a header with the user's avatar, a row
 * of filter tabs and an entry for starting a post, and each later position shows one
 * DiscussionEntity from mDataList at index position minus one. The header's tabs live in
 * mGroupList, which the inner GroupsAdapter fills either from the server (on the "All" feed) or
 * with four fixed entries (on any other feed); tapping a tab empties the feed, resets the
 * fragment's skip to zero and asks the fragment to load with that tab's filter. Binding the last
 * post asks the fragment for the next batch with the same filter, guarded by the static isLoading
 * flag. A post's overflow menu starts a background delete or report task; both tasks share one
 * progress dialog and pass their outcome to the main thread as a result string.
 */
package com.galridex.reader.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Posts in display order; index i is drawn at adapter position i + 1 because position 0 is the
     * header. updateEntries appends to it, while clearAdapterData and tab clicks empty it.
     */
    private ArrayList<DiscussionEntity> mDataList = new ArrayList<>();

    /**
     * Filter tabs, shared by the header's GroupsAdapter, the tab click handler, activeFilter,
     * refreshAllGroupData and getUserGroups. Both ways of building it put the "All" tab first and
     * mark only that entry active.
     */
    private ArrayList<GroupEntity> mGroupList = new ArrayList<>();

    private DiscussionFragment mItemParent;

    /**
     * Feed mode. "All" (compared ignoring case) selects server-loaded group tabs, the owner check
     * on the overflow menu and a visible post entry; any other value gives the fixed
     * Started/Commented/Tagged tabs and hides the post entry.
     */
    private String mType = "All";

    private String mCourseID;

    private String mItemId;

    private boolean isFromCourse = false;

    private boolean isCoursePlatform = false;

    private boolean isCourseDownloaded = false;

    private String discussionCircleId;

    /**
     * Compared, ignoring case, with each post's owner id to decide whether the first overflow-menu
     * entry stays visible on the "All" feed.
     */
    private String userId = "";

    /**
     * One dialog shared by the delete and report tasks; built in onPreExecute when null and set
     * back to null after it is dismissed.
     */
    private ProgressDialog progressDialog;

    private ApplicationLevel mApp;

    private ImageLoader mImageLoader;

    private static final int TYPE_HEADER = 0;

    private static final int TYPE_ITEM = 1;

    /**
     * Static, so one flag serves every instance of this adapter. It is set to true just before the
     * fragment is asked for more posts, and while it is true, binding the last post requests
     * nothing.
     */
    public static boolean isLoading;

    private DeleteDiscussionTask mDeleteDiscussionTask;

    private ReportDiscussionTask mReportDiscussionTask;

    public DiscussionAdapter(DiscussionFragment context, String title, boolean isFromCourse, String dCircleId, String courseID, String itemId, boolean isCourseDownloaded) {
        discussionCircleId = dCircleId;
        mType = title;
        mCourseID = courseID;
        mItemId = itemId;
        mItemParent = context;
        this.isFromCourse = isFromCourse;
        this.isCourseDownloaded = isCourseDownloaded;
        mApp = ApplicationLevel.getInstance();
        // The user id read here is used for the owner check; image URLs read the id again from the
        // application object at bind time.
        userId = mApp.getUserId_2();
        mImageLoader = mApp.getImageLoader();
        // On the course platform the header hides its tabs on the "All" feed, and the
        // start-discussion screen gets an IS_COURSE flag instead of the group list.
        if (SessionUtility.getInstance(mItemParent.getActivity()).isCoursePlatform()) {
            isCoursePlatform = true;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        Context context = parent.getContext();
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discussion_feed_item_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(context).inflate(R.layout.discussion_feed_item, parent, false);
            return new ItemViewHolder(view);
        }
        // Reached only for view types other than the two that getItemViewType returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ItemViewHolder) {
            // Shifts past the header: adapter position 3 reads mDataList index 2.
            final int pos = position - 1;

            // Paging trigger: with 12 posts, binding position 12 (index 11) calls loadMoreData
            // unless a load is already marked as running.
            if (closeToEnd(pos)) {
                if (!isLoading) {
                    loadMoreData();
                }
            }

            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final DiscussionEntity item = mDataList.get(pos);

            itemHolder.otherOptionsIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(mItemParent.getActivity(), v);
                    popupMenu.getMenuInflater().inflate(R.menu.discussion_overflow_menu, popupMenu.getMenu());
                    // On the "All" feed the first menu entry is hidden unless the post's owner id
                    // matches the signed-in user; on other feeds it is always shown.
                    MenuItem item1 = popupMenu.getMenu().getItem(0);
                    if (mType.equalsIgnoreCase("All")) {
                        if (!item.getOwnerId().equalsIgnoreCase(userId)) {
                            item1.setVisible(false);
                        }
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem2) {
                            if (menuItem2.getItemId() == R.id.delete_post) {
                                // pos was captured when this row was bound; the delete task
                                // removes that index from mDataList when the server reports
                                // success.
                                deletePostInBackground(pos, item.getFeedId());
                            } else if (menuItem2.getItemId() == R.id.report_post) {
                                // Reporting needs a logged-in session; without one only a short
                                // toast is shown.
                                if (SessionUtility.getInstance(mItemParent.getActivity()).isLoggedIn()) {
                                    reportPostInBackground(item.getFeedId());
                                } else {
                                    Toast.makeText(mItemParent.getActivity(), mItemParent.getString(R.string.default_login_alert), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // The click is reported as not consumed.
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            });

            if (item.isPinned()) {
                itemHolder.pinIcon.setVisibility(View.VISIBLE);
            } else {
                itemHolder.pinIcon.setVisibility(View.GONE);
            }

            // The current user id and session id are appended as query parameters to the post's
            // image URL; Volley's shared ImageLoader fetches it, and the avatar drawable is shown
            // if the load fails.
            itemHolder.mProfileImageView.setImageUrl(item.getProfileImageUrl() + "?userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId(), mImageLoader);
            itemHolder.mProfileImageView.setErrorImageResId(R.drawable.avatar);
            itemHolder.mProfileName.setText(item.getName());
            // Admin authors get a trailing verified badge; the else branch clears it because
            // recycled holders may still carry one from another post.
            if (item.isAdmin()) {
                itemHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
            } else {
                itemHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // LinkMovementMethod makes links inside the HTML body respond to taps.
            itemHolder.mQuestionTextView.setMovementMethod(LinkMovementMethod.getInstance());
            itemHolder.mQuestionTextView.setText(Html.fromHtml(item.getPostHtml()));
            itemHolder.mTimeStamp.setText(item.getCreatedDate());

            if (item.getComments() != null && item.getComments().size() > 0) {
                // The empty-string prefix turns the count into text; TextView.setText(int) would
                // treat the number as a string resource id.
                itemHolder.mCommentCount.setText("" + item.getComments().size());
                itemHolder.mCommentCount.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the count's space, so rows with and without comments keep the
                // same layout.
                itemHolder.mCommentCount.setVisibility(View.INVISIBLE);
            }

            // The whole row and the answer button open the same comment screen, passing the post
            // as the "comments_data" extra and the course extras only when the adapter was built
            // for a course.
            itemHolder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mItemParent.getActivity(), CommentDetailActivity.class);
                    intent.putExtra("comments_data", item);
                    if (isFromCourse) {
                        intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                        intent.putExtra("COURSE_ID", mCourseID);
                        intent.putExtra("ITEM_ID", mItemId);
                    }
                    mItemParent.getActivity().startActivity(intent);
                }
            });
            itemHolder.mAnswerTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mItemParent.getActivity(), CommentDetailActivity.class);
                    intent.putExtra("comments_data", item);
                    if (isFromCourse) {
                        intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                        intent.putExtra("COURSE_ID", mCourseID);
                        intent.putExtra("ITEM_ID", mItemId);
                    }
                    mItemParent.getActivity().startActivity(intent);
                }
            });
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // Tabs are hidden for course feeds and for the "All" feed on the course platform;
            // otherwise setData builds or refreshes them.
            if (isFromCourse || (isCoursePlatform && mType.equalsIgnoreCase("All"))) {
                headerHolder.tagsViewList.setVisibility(View.GONE);
            } else {
                headerHolder.tagsAdapter.setData();
                headerHolder.tagsViewList.setVisibility(View.VISIBLE);
            }
            // The header avatar is built from the current user's id and session, not from a post;
            // the same URL goes to the start-discussion screen as "profile_url".
            final String url = "https://portal.example/readerapi/profile/" + mApp.getUserId_2() + "/pic?userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId();
            headerHolder.mProfileImageView.setImageUrl(url, mImageLoader);
            headerHolder.mProfileImageView.setErrorImageResId(R.drawable.avatar);
            headerHolder.mPostQuestionConatiner.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside a course, posting needs at least one real group besides the "All"
                    // tab: size 1 means only "All" is present, size 0 means the group load
                    // produced nothing.
                    if (!isFromCourse && !isCoursePlatform && (mGroupList == null || mGroupList.size() <= 1)) {
                        Toast.makeText(mItemParent.getActivity(), mItemParent.getString(R.string.user_not_part_of_any_group_alert), Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(mItemParent.getActivity(), StartDiscussionActivity.class);
                        intent.putExtra("profile_url", url);
                        if (isFromCourse) {
                            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                            intent.putExtra("IS_FROM_COURSE", true);
                            intent.putExtra("CIRCLE_ID", discussionCircleId);
                            intent.putExtra("COURSE_ID", mCourseID);
                            intent.putExtra("ITEM_ID", mItemId);
                        }
                        // The course platform sends the IS_COURSE flag; elsewhere the whole tab
                        // list, "All" entry included, travels as "groups_data".
                        if (isCoursePlatform) {
                            intent.putExtra("IS_COURSE", true);
                        } else {
                            intent.putExtra("groups_data", mGroupList);
                        }
                        mItemParent.getActivity().startActivity(intent);
                    }
                }
            });
            // Non-"All" feeds hide the post entry and both dividers; mType is only set in the
            // constructor, so the choice holds for the adapter's life.
            if (!mType.equalsIgnoreCase("All")) {
                headerHolder.mPostQuestionConatiner.setVisibility(View.GONE);
                headerHolder.devider1.setVisibility(View.GONE);
                headerHolder.devider2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return mDataList.size() + 1; // One extra for header
    }

    public void clearAdapterData() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends instead of replacing, so each loaded batch lands after the existing posts; a new
     * filter relies on the list being cleared first.
     */
    public void updateEntries(ArrayList<DiscussionEntity> list) {
        mDataList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * True only for the last post's index, for example index 11 when 12 posts are held.
     */
    private boolean closeToEnd(int position) {
        return (((mDataList.size() - 1) == position));
    }

    private void loadMoreData() {
        // With skip 12, holding 24 posts passes (24 < 24 is false) and a load starts, while
        // holding 20 returns without loading.
        if (mDataList.size() < mItemParent.getSkip() + 12) {
            return;
        }
        isLoading = true;
        // The flag is raised before the call, so rows bound while the load runs do not request the
        // same batch again.
        mItemParent.loadFeedTask(activeFilter());
    }

    /**
     * The filter of the selected tab, as a tab click sends it: the group id on the "All" feed, the
     * tab's name on the other feeds, and nothing for the "All" tab. The next page keeps the filter.
     */
    private String activeFilter() {
        // Example: on the "All" feed with an active group whose id is "g7", the result is "g7"; on
        // another feed with "Tagged" active it is "Tagged". The "All" tab's padded name is trimmed
        // before comparing, so when it is active the loop finds nothing and returns an empty
        // filter.
        for (GroupEntity group : mGroupList) {
            if (group.isActive() && !group.getGroupName().trim().equalsIgnoreCase("All")) {
                return mType.equalsIgnoreCase("All") ? group.getGroupId() : group.getGroupName();
            }
        }
        return "";
    }

    private void reportPostInBackground(String postId) {
        // A cancelled AsyncTask skips onPostExecute, so an older report still pending shows no
        // toast and leaves the dialog to the new task.
        if (mReportDiscussionTask != null) {
            mReportDiscussionTask.cancel(true);
        }
        mReportDiscussionTask = new ReportDiscussionTask();
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing on
        // the default serial executor.
        mReportDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{postId});
    }

    private void deletePostInBackground(int pos, String postId) {
        if (mDeleteDiscussionTask != null) {
            mDeleteDiscussionTask.cancel(true);
        }
        // The position is passed to the task so a successful delete can remove the matching row.
        mDeleteDiscussionTask = new DeleteDiscussionTask(pos);
        mDeleteDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{postId});
    }

    /**
     * Returns the adapter's own list, so changes made by the caller show up in the tabs on the
     * next refresh.
     */
    public ArrayList<GroupEntity> getUserGroups() {
        return mGroupList;
    }

    /**
     * Marks only the first tab active (the "All" entry in both builds); nothing is notified here,
     * so tab backgrounds change on the next bind.
     */
    public void refreshAllGroupData() {
        if (mGroupList != null && mGroupList.size() > 0) {
            for (GroupEntity gEntity : mGroupList) {
                gEntity.setIsActive(false);
            }
            mGroupList.get(0).setIsActive(true);
        }
    }


    /**
     * Sets up the horizontal tab row once per header view, with its own GroupsAdapter over the
     * shared mGroupList.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private RecyclerView tagsViewList;

        private NetworkImageView mProfileImageView;

        private LinearLayout mPostQuestionConatiner;

        private View devider1, devider2;

        private GroupsAdapter tagsAdapter;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext();
            tagsViewList = (RecyclerView) itemView.findViewById(R.id.discussion_groups_recycler_view);
            mProfileImageView = (NetworkImageView) itemView.findViewById(R.id.profile_pic);
            mPostQuestionConatiner = (LinearLayout) itemView.findViewById(R.id.post_question_container);
            devider1 = itemView.findViewById(R.id.devider1);
            devider2 = itemView.findViewById(R.id.devider2);
            tagsViewList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // Nested scrolling is turned off so the horizontal tab row does not take part in the
            // feed's vertical scroll.
            tagsViewList.setNestedScrollingEnabled(false);
            tagsAdapter = new GroupsAdapter();
            tagsViewList.setAdapter(tagsAdapter);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private NetworkImageView mProfileImageView;

        private TextView mProfileName;

        private TextView mTimeStamp;

        private TextView mQuestionTextView;

        private TextView mAnswerTextView;

        private TextView mCommentCount;

        private ImageView otherOptionsIcon, pinIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mProfileImageView = (NetworkImageView) itemView.findViewById(R.id.profile_pic);
            otherOptionsIcon = (ImageView) itemView.findViewById(R.id.drop_down_icon);
            pinIcon = (ImageView) itemView.findViewById(R.id.pin_icon);
            mProfileName = (TextView) itemView.findViewById(R.id.profile_name);
            mTimeStamp = (TextView) itemView.findViewById(R.id.timestamp);
            mQuestionTextView = (TextView) itemView.findViewById(R.id.txt_question);
            mAnswerTextView = (TextView) itemView.findViewById(R.id.btn_answer);
            mCommentCount = (TextView) itemView.findViewById(R.id.txt_comments_count);
        }
    }

    /**
     * Draws and handles the filter tabs straight from the outer mGroupList, and receives
     * server-loaded groups through GroupDelegate.
     */
    private class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GroupDelegate {

        private LoadGroupDataTask mLoadGroups;

        @Override
        public void onTaskFinishGettingData(ArrayList<GroupEntity> list) {
            addData(list);
        }

        public void setData() {

            // An empty list on the "All" feed starts a server load whose result arrives later
            // through addData; each header bind made while the list is still empty cancels and
            // restarts that load.
            if (mGroupList.size() == 0) {
                if (mType.equalsIgnoreCase("All")) {
                    loadGroupData();
                } else {
                    // Fixed tabs: a padded "All" entry with id "All" that starts active, and three
                    // entries with empty ids, so tab clicks and activeFilter use their names as
                    // the filter.
                    GroupEntity allGroup = new GroupEntity();
                    allGroup.setGroupName("  All  ");
                    allGroup.setGroupId("All");
                    allGroup.setIsActive(true);
                    mGroupList.add(allGroup);

                    GroupEntity gEntity = new GroupEntity();
                    gEntity.setGroupName("Started");
                    gEntity.setGroupId("");
                    gEntity.setIsActive(false);
                    mGroupList.add(gEntity);

                    GroupEntity gEntity1 = new GroupEntity();
                    gEntity1.setGroupName("Commented");
                    gEntity1.setGroupId("");
                    gEntity1.setIsActive(false);
                    mGroupList.add(gEntity1);

                    GroupEntity gEntity2 = new GroupEntity();
                    gEntity2.setGroupName("Tagged");
                    gEntity2.setGroupId("");
                    gEntity2.setIsActive(false);
                    mGroupList.add(gEntity2);

                    notifyDataSetChanged();
                }
            } else {
                notifyDataSetChanged();
            }
        }

        public void addData(ArrayList<GroupEntity> list) {
            // A null list adds nothing, but the tabs are still redrawn.
            if (list != null) {
                mGroupList.addAll(list);
            }
            notifyDataSetChanged();
        }

        private class GroupViewHolder extends RecyclerView.ViewHolder {

            private final TextView tag;

            public GroupViewHolder(View itemView) {
                super(itemView);
                tag = (TextView) itemView.findViewById(R.id.tag_textview);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.textview_with_rounded_end_gray, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            // This list has no header, so position indexes mGroupList directly.
            final GroupEntity groupEntity = mGroupList.get(position);
            groupHolder.tag.setText(groupEntity.getGroupName());
            // The active tab takes the rounded-ends background and the others the gray one,
            // redrawn on each bind since holders are reused.
            if (!groupEntity.isActive()) {
                groupHolder.tag.setBackgroundResource(R.drawable.bg_rounded_end_gray);
            } else {
                groupHolder.tag.setBackgroundResource(R.drawable.bg_rounded_left_right);
            }
            groupHolder.tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the tab that is already active does nothing; any other tap makes
                    // this the only active tab, empties the feed, resets the fragment's skip to 0
                    // and reloads.
                    if (!groupEntity.isActive()) {
                        for (GroupEntity gEntity : mGroupList) {
                            gEntity.setIsActive(false);
                        }
                        mGroupList.get(position).setIsActive(true);
                        mDataList.clear();
                        // The outer adapter is notified so the old posts disappear before the new
                        // batch arrives.
                        DiscussionAdapter.this.notifyDataSetChanged();
                        mItemParent.setSkip(0);
                        // Filter choice: on the "All" feed a group tab sends its id, on other
                        // feeds a tab sends its name, and the "All" tab (name trimmed) sends an
                        // empty filter in both modes.
                        if (mType.equalsIgnoreCase("All")) {
                            if (groupEntity.getGroupName().trim().equalsIgnoreCase("All")) {
                                mItemParent.loadFeedTask("");
                            } else {
                                mItemParent.loadFeedTask(groupEntity.getGroupId());
                            }
                        } else {
                            if (groupEntity.getGroupName().trim().equalsIgnoreCase("All")) {
                                mItemParent.loadFeedTask("");
                            } else {
                                mItemParent.loadFeedTask(groupEntity.getGroupName());
                            }
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mGroupList.size();
        }

        private void loadGroupData() {
            // Only the newest load may deliver: cancelling the older task stops its onPostExecute,
            // so groups are not added twice.
            if (mLoadGroups != null) {
                mLoadGroups.cancel(true);
            }
            mLoadGroups = new LoadGroupDataTask();
            mLoadGroups.setDelegate(this);
            // From Honeycomb on, the thread pool lets this load run beside the delete and report
            // tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mLoadGroups.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
            } else {
                mLoadGroups.execute(new String[]{""});
            }
        }
    }

    private class LoadGroupDataTask extends AsyncTask<String, String, ArrayList<GroupEntity>> {

        GroupDelegate delegate;

        private void setDelegate(GroupDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        protected ArrayList<GroupEntity> doInBackground(String... params) {

            // Starting from NULL_STATUS_CODE means a request that throws leaves a non-200 status,
            // so the method returns an empty list.
            ServiceResponse res = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> params1 = new HashMap<String, String>();
            try {
                res = ApiClient.doGetRequest("/circles/discussions/enabled/get", params1);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ArrayList<GroupEntity> list = new ArrayList<>();
            // Only a 200 response is parsed; any other status returns an empty list, which addData
            // adds as nothing, leaving the tab list empty.
            if (res.getStatusCode() == 200) {
                JSONObject json;
                JSONArray array;
                try {
                    json = new JSONObject(res.getResponse());
                    array = json.getJSONArray("data");
                    // The "All" tab is put first and marked active; each server group from "data"
                    // follows, inactive, with its "_id" and "name".
                    GroupEntity allGroup = new GroupEntity();
                    allGroup.setGroupId("All");
                    allGroup.setGroupName("  All  ");
                    allGroup.setIsActive(true);
                    list.add(allGroup);
                    for (int i = 0; i < array.length(); ++i) {
                        GroupEntity group = new GroupEntity();
                        JSONObject obj = array.getJSONObject(i);
                        group.setGroupId(obj.getString("_id"));
                        group.setGroupName(obj.getString("name"));
                        group.setIsActive(false);
                        list.add(group);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupEntity> list) {
            // onPostExecute runs on the main thread, which is where the tab list and its adapter
            // may be changed.
            if (delegate != null) {
                delegate.onTaskFinishGettingData(list);
            }
        }
    }

    private interface GroupDelegate {
        void onTaskFinishGettingData(ArrayList<GroupEntity> list);
    }

    public class DeleteDiscussionTask extends AsyncTask<String, Void, String> {

        /**
         * Index into mDataList saved when the row was bound.
         */
        int pos;

        DeleteDiscussionTask(int position) {
            pos = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built only while none exists and is reused otherwise; both tasks
            // assign the shared field.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mItemParent.getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mItemParent.getString(R.string.deleting_post));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // The result is one of "true", "false", "no_internet" or the auth-mismatch text, and
            // onPostExecute branches on exactly these strings.
            String key = "false";
            if (Utility.isInternetConnected(mItemParent.getActivity())) {
                ServiceResponse res = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> params1 = new HashMap<String, String>();
                try {
                    res = ApiClient.doPostRequest("/activities/" + params[0] + "/delete", params1);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return key;
                } catch (IOException e) {
                    e.printStackTrace();
                    return key;
                }
                // The auth-mismatch body is checked by exact text before the status code, so it
                // wins even on a 200 response.
                if (res.getResponse().equals("Auth token do not match")) {
                    key = "Auth token do not match";
                } else if (res.getStatusCode() == 200) {
                    key = "true";
                } else {
                    key = "false";
                }
            } else {
                key = "no_internet";
            }
            return key;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismissing and clearing the field makes the next task build a fresh dialog with its
            // own message.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            // A mismatched token sends the user to login and finishes the hosting activity.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mItemParent.getActivity());
                mItemParent.getActivity().finish();
            } else if (result.equals("true")) {
                // On the "All" feed success sets the fragment's static mRefreshMyFeed flag, on
                // other feeds mRefreshFeed.
                if (mType.equalsIgnoreCase("All")) {
                    DiscussionFragment.mRefreshMyFeed = true;
                } else {
                    DiscussionFragment.mRefreshFeed = true;
                }
                // The saved index is removed and the list fully redrawn; when that was the last
                // post, the fragment shows its empty view.
                mDataList.remove(pos);
                notifyDataSetChanged();
                if (mDataList.size() == 0) {
                    mItemParent.showNoContentView();
                }
            } else if (result.equals("no_internet")) {
                Toast.makeText(mItemParent.getActivity(), mItemParent.getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mItemParent.getActivity(), mItemParent.getActivity().getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Follows the same flow as DeleteDiscussionTask against the report endpoint, but success only
     * shows a toast and the feed is left unchanged.
     */
    public class ReportDiscussionTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mItemParent.getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mItemParent.getString(R.string.reporting_post));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String key = "false";
            if (Utility.isInternetConnected(mItemParent.getActivity())) {
                ServiceResponse res = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> params1 = new HashMap<String, String>();
                try {
                    // The post's feed id is placed in the path; the body is an empty parameter
                    // map.
                    res = ApiClient.doPostRequest("/feeds/" + params[0] + "/reportabuse", params1);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return key;
                } catch (IOException e) {
                    e.printStackTrace();
                    return key;
                }
                if (res.getResponse().equals("Auth token do not match")) {
                    key = "Auth token do not match";
                } else if (res.getStatusCode() == 200) {
                    key = "true";
                } else {
                    key = "false";
                }
            } else {
                key = "no_internet";
            }
            return key;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mItemParent.getActivity());
                mItemParent.getActivity().finish();
            } else if (result.equals("true")) {
                Toast.makeText(mItemParent.getActivity(), mItemParent.getString(R.string.post_reported), Toast.LENGTH_SHORT).show();
            } else if (result.equals("no_internet")) {
                Toast.makeText(mItemParent.getActivity(), mItemParent.getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mItemParent.getActivity(), mItemParent.getActivity().getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only adapter position 0 is the header; every other position maps to a post.
     */
    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a post's id changes whenever an earlier post is removed.
        return position;
    }
}
