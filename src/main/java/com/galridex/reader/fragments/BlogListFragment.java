/*
 * Shows a list of blog posts in a vertical RecyclerView and opens a tapped post in
 * NewsDetailActivity. The arguments either supply a ready list, which is shown as given, or set a
 * favorites flag, in which case the list is fetched from BlogStore on a background task and pushed
 * into the adapter. The static needsRefresh flag lets other code ask a favorites list to reload
 * the next time it resumes or becomes visible to the user. Tapping a post first checks content
 * access and membership, then opens a copy of the post whose link may carry session parameters.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.utility.AnalyticsTracker;
import com.galridex.reader.utility.SessionUtility;

import gg.BlogStore;

import java.util.ArrayList;

import com.galridex.reader.home.fragments.MembershipSheets;

import uf.IdResources;
import uf.LayoutIds;
import uf.StringRes;

import mycourses.BlogListAdapter;

public class BlogListFragment extends Fragment implements BlogListAdapter.BlogClickListener {

    /**
     * Raw list of posts, replaced by the argument list in onActivityCreated and by the BlogStore
     * result in loadBlogs.
     */
    private ArrayList blogItems;
    private BlogListAdapter blogAdapter;
    private RecyclerView blogRecycler;
    private LinearLayoutCompat emptyLayout;
    private AppCompatTextView emptyText;
    private ProgressBar progressBar;
    private ProgressBar footerProgress;
    /**
     * When true, the list comes from BlogStore favorites instead of the arguments.
     */
    private boolean isFavorites;

    /**
     * Shared by every instance; the first favorites instance to resume or become visible while it
     * is set clears it and reloads.
     */
    public static boolean needsRefresh = false;

    /**
     * Starts with an empty list so the size check in onActivityCreated works when no arguments are
     * given.
     */
    public BlogListFragment() {
        blogItems = new ArrayList();
        isFavorites = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Views are bound in onCreateView, which runs before this callback, so the recycler
        // already exists here.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The caller must pass BLOG_ITEM_LIST whenever it passes arguments, since the size
            // check below reads this list directly.
            blogItems = (ArrayList) bundle.getSerializable("BLOG_ITEM_LIST");

            isFavorites = bundle.getBoolean("IS_FAV");
            blogAdapter = new BlogListAdapter(getActivity(), blogItems, this);

            blogRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            blogRecycler.setAdapter(blogAdapter);
        }

        // Favorites are always reloaded from storage; for a passed list the empty message is shown
        // only when it holds no posts.
        if (isFavorites) {
            loadBlogs();
        } else {
            if (blogItems.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyText.setText(StringRes.blogs_aren_t_available_yet);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rssLayout = inflater.inflate(LayoutIds.rss_item_list, container, false);
        blogRecycler = (RecyclerView) rssLayout.findViewById(IdResources.rss_item_list);
        emptyLayout = (LinearLayoutCompat) rssLayout.findViewById(IdResources.ll_empty);
        emptyText = (AppCompatTextView) emptyLayout.findViewById(IdResources.txt_error_message);
        footerProgress = (ProgressBar) rssLayout.findViewById(IdResources.news_feed_footer_progress_bar);
        progressBar = (ProgressBar) rssLayout.findViewById(IdResources.rss_progress_bar);

        return rssLayout;
    }

    /**
     * Runs the favorites query off the main thread; doInBackground reports "true", "no_data" or
     * "false" (no activity) and onPostExecute maps that result onto the empty-state view.
     */
    public void loadBlogs() {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
                // Only the full-screen spinner is shown for this reload; the footer spinner stays
                // hidden.
                footerProgress.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {

                if (getActivity() != null) {
                    // blogItems is assigned here on the background thread and read in
                    // onPostExecute on the main thread.
                    blogItems = BlogStore.getFavoriteBlogs(getActivity());
                    if (blogItems.size() > 0) {
                        return "true";
                    } else {
                        return "no_data";
                    }
                } else {
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(String result) {

                progressBar.setVisibility(View.GONE);
                footerProgress.setVisibility(View.GONE);

                // On a "false" result blogItems still holds the earlier list, so the adapter is
                // refreshed with the same posts.
                if (blogItems != null) {
                    blogAdapter.updateItems(blogItems);
                }

                // Only "no_data" and "true" change the empty view; for "false" it keeps its
                // previous state.
                if (result.equals("no_data")) {
                    emptyText.setText(StringRes.blogs_aren_t_available_yet);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else if (result.equals("true")) {
                    emptyLayout.setVisibility(View.GONE);
                }
            }
        };

        // The three null arguments are passed as varargs to doInBackground, which ignores them.
        task.execute((Void) null, (Void) null, (Void) null);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Clearing the shared flag before loading keeps a second favorites fragment from reloading
        // for the same request.
        if (isFavorites && needsRefresh) {
            needsRefresh = false;
            // A visible spinner means a load is already running, so another is not started.
            if (progressBar.getVisibility() != View.VISIBLE)
                loadBlogs();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Covers the fragment becoming visible to the user without resuming; unlike onResume it
        // does not check whether a load is already running.
        if (isVisibleToUser && isFavorites && needsRefresh) {
            needsRefresh = false;
            loadBlogs();
        }
    }

    /**
     * Called by the adapter for a tapped post; isDisabled marks a post that requires membership.
     */
    @Override
    public void openBlog(RSSItem item, boolean isDisabled) {
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        SessionUtility session = SessionUtility.getInstance(ApplicationLevel.getInstance());

        // Without content access the tap is ignored with no feedback.
        if (!session.isContentAccessible()) {
            return;
        }

        // Disabled posts show the membership sheet instead of opening; the analytics event is
        // recorded even when there is no activity to show the sheet on.
        if (isDisabled) {
            DialogFragment membershipDialog = MembershipSheets.Companion.newInstance("blog", null);

            // analytics event
            AnalyticsTracker.analytics.trackMembershipSheet("blog");

            if (getActivity() != null) {
                membershipDialog.show(getActivity().getSupportFragmentManager(), "membership_sheet_tag");
            }

            return;
        }

        String blogURL = item.getLink();

        // pass the session details to the blog page
        if (session.isLoggedIn() && session.shouldShareSessionWithBlog()) {
            // The separator depends on whether the link already has a query: "page" becomes
            // "page?authToken=…", while "page?a=1" becomes "page?a=1&authToken=…". Each value is
            // URI-encoded, and String.valueOf turns a null value into the text "null".
            blogURL += (blogURL.contains("?") ? "&" : "?") + "authToken=" + Uri.encode(String.valueOf(applicationLevel.getAuthToken())) + "&userId=" + Uri.encode(String.valueOf(applicationLevel.getUserId_2())) + "&orgId=" + Uri.encode(String.valueOf(applicationLevel.getOrgId())) + "&mobile=mobile";
        }

        // Logs the link as listed, without the session parameters.
        Log.d("mURL", "handleAppLinks: " + item.getLink());
        // The listed post keeps its own link; the page opens a copy that carries the session.
        RSSItem opened = new RSSItem();
        opened.setId(item.getId());
        opened.setTitle(item.getTitle());
        opened.setDescription(item.getDescription());
        opened.setPubdate(item.getPubdate());
        opened.setLink(blogURL);
        opened.setCleanRegex(item.getCleanRegex());
        opened.setOfflineUri(item.getOfflineUri());
        opened.setCover(item.isCover());
        opened.setDisabled(item.isDisabled());

        Intent intentNews = new Intent(getActivity(), NewsDetailActivity.class);
        // The copy carries the extended link while the listed post keeps its own; RSSItem must be
        // Serializable or Parcelable for putExtra to accept it.
        intentNews.putExtra("ITEM", opened);
        intentNews.putExtra("IS_FROM_BLOG", true);
        startActivity(intentNews);
    }
}
