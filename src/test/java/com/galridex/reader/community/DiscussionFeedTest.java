/*
 * Robolectric tests that drive the community tab of HomeActivity from a signed-in seed user
 * through the feed, the post box, a post's comments and each row's overflow menu. Each test signs
 * in through CommunityTestSupport, opens the tab, and polls with await until the feed's rows have
 * loaded. A screen launched by a click is caught with started and then built by hand from the
 * captured Intent, so its extras are the ones the click produced. Results are checked on screen
 * and in the JSON returned by CommunityApi.state(), whose activities array the tests expect to
 * hold three entries after signIn.
 */
package com.galridex.reader.community;

import static com.galridex.reader.community.CommunityTestSupport.await;
import static com.galridex.reader.community.CommunityTestSupport.feed;
import static com.galridex.reader.community.CommunityTestSupport.idle;
import static com.galridex.reader.community.CommunityTestSupport.list;
import static com.galridex.reader.community.CommunityTestSupport.openCommunityTab;
import static com.galridex.reader.community.CommunityTestSupport.rowTexts;
import static com.galridex.reader.community.CommunityTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.home.activities.HomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.CommunityApi;

@RunWith(RobolectricTestRunner.class)
public class DiscussionFeedTest {

    /** The last screen of this class that the activity started (home may also open its overlay). */
    static Intent started(android.app.Activity activity, Class<?> screen) {
        Intent found = null;
        // Drains the whole started-intent queue rather than taking the first entry, so an overlay
        // that home opens on the way does not hide the wanted screen; the last match wins and the
        // queue is left empty.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            // An implicit Intent has no component, so that case is skipped before the class name
            // is compared.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                found = next;
            }
        }
        assertTrue("no " + screen.getSimpleName() + " started", found != null);
        return found;
    }

    @Test
    public void communityTabShowsTheFeedOfTheUsersGroups() throws Exception {
        signIn("user1");
        HomeActivity activity = openCommunityTab();
        // The tab count is three; the other tests use index 0 as All and index 1 as Mine.
        assertEquals(3, ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        DiscussionFragment all = feed(activity, "All");
        // The feed loads in the background, so await polls until two question rows exist; rowTexts
        // counts only rows that have a txt_question view.
        await(() -> rowTexts(list(all), R.id.txt_question).size() == 2);
        List<String> posts = rowTexts(list(all), R.id.txt_question);
        // The pinned welcome post first, then the Physics group's post; not the Maths group's.
        assertTrue(posts.get(0), posts.get(0).startsWith("Welcome!"));
        assertEquals("Which book is best for #optics revision?", posts.get(1));
        // Child 0 of the list is the header with the post box and the group chips, and its chips
        // fill in separately, so they get their own wait.
        await(() -> rowTexts(list(all).getChildAt(0).findViewById(R.id.discussion_groups_recycler_view), R.id.tag_textview).size() == 2);
        assertEquals(List.of("All", "Physics"), rowTexts(list(all).getChildAt(0).findViewById(R.id.discussion_groups_recycler_view), R.id.tag_textview));
    }

    @Test
    public void postBoxStartsADiscussionInAGroup() throws Exception {
        signIn("user1");
        HomeActivity home = openCommunityTab();
        DiscussionFragment all = feed(home, "All");
        await(() -> rowTexts(list(all), R.id.txt_question).size() == 2);
        // The header's chips must have loaded before the click, since the post box takes its group
        // from them (circle-physics is expected below).
        await(() -> rowTexts(list(all).getChildAt(0).findViewById(R.id.discussion_groups_recycler_view), R.id.tag_textview).size() == 2);
        list(all).getChildAt(0).findViewById(R.id.post_question_container).performClick();
        // The click only queues an Intent, so the screen is built from that Intent on the next
        // line to carry the chosen group across.
        Intent intent = started(home, StartDiscussionActivity.class);

        StartDiscussionActivity start = Robolectric.buildActivity(StartDiscussionActivity.class, intent).setup().get();
        ((EditText) start.findViewById(R.id.discussion_edittext)).setText("Any tips for #optics lab reports?");
        start.findViewById(R.id.post_button).performClick();
        // Posting is asynchronous; the activity finishes only after the server call returns.
        await(start::isFinishing);
        JSONArray posts = CommunityApi.state().getJSONArray("activities");
        // A new post is appended, so the last element of activities is the one just written.
        JSONObject post = posts.getJSONObject(posts.length() - 1);
        assertEquals("user1", post.getString("ownerId"));
        assertEquals("circle-physics", post.getString("circleId"));
        // The stored text is the typed text wrapped in a paragraph tag.
        assertEquals("<p>Any tips for #optics lab reports?</p>", post.getString("post-html-text"));
        // A static flag on DiscussionFragment that the post flow sets so the feed reloads on its
        // next visit.
        assertTrue(DiscussionFragment.mRefreshFeed);
    }

    @Test
    public void anEmptyPostIsRefused() throws Exception {
        signIn("user1");
        // Built without an Intent; the refusal is checked before any group is needed.
        StartDiscussionActivity start = Robolectric.buildActivity(StartDiscussionActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.discussion_edittext)).setText("   ");
        start.findViewById(R.id.post_button).performClick();
        // The toast is posted on the main looper, so a single idle is enough and no polling is
        // needed.
        idle();
        assertEquals(start.getString(R.string.empty_post_alert), ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());
        // The count is still the three seeded activities, so nothing reached the server.
        assertEquals(3, CommunityApi.state().getJSONArray("activities").length());
    }

    @Test
    public void aPostOpensItsCommentsWhereACommentIsAdded() throws Exception {
        signIn("user1");
        HomeActivity home = openCommunityTab();
        DiscussionFragment all = feed(home, "All");
        await(() -> rowTexts(list(all), R.id.txt_question).size() == 2);
        // List child 0 is the header, so child 2 is the second post row.
        list(all).getChildAt(2).performClick();
        Intent intent = started(home, CommentDetailActivity.class);

        CommentDetailActivity comments = Robolectric.buildActivity(CommentDetailActivity.class, intent).setup().get();
        RecyclerView thread = comments.findViewById(R.id.comments_recycler_view);
        assertEquals(List.of("Try the course notes."), rowTexts(thread, R.id.txt_comment));
        ((EditText) comments.findViewById(R.id.comment_edittext)).setText("The library has two good ones.");
        comments.findViewById(R.id.send_comment_button).performClick();
        // The new comment is sent in the background and shows as a second row once it returns.
        await(() -> rowTexts(thread, R.id.txt_comment).size() == 2);
        assertEquals("The library has two good ones.", rowTexts(thread, R.id.txt_comment).get(1));
        // Comments live inside their activity object; index 1 is the comment added after the
        // existing one.
        JSONArray stored = CommunityApi.state().getJSONArray("activities").getJSONObject(0).getJSONArray("comments");
        assertEquals("user1", stored.getJSONObject(1).getString("userId"));
    }

    /**
     * Depth-first search for the first ListView under view, or null when there is none; the
     * popup's menu list sits somewhere inside its content view.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test is part of the loop condition, so a leaf view ends the loop without
        // a cast.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Opens a row's overflow menu and clicks its entry with this title; the entries shown. */
    private static List<String> chooseFromOverflow(View row, String title) {
        row.findViewById(R.id.drop_down_icon).performClick();
        idle();
        // The overflow is a popup window, so its list is taken from the application's latest popup
        // rather than from the activity's views.
        ListView menu = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The menu adapter's items are MenuItems; their titles make up the returned list, in
            // the order shown.
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        // Clicks by position only, found from the titles collected above.
        menu.performItemClick(null, titles.indexOf(title), 0);
        return titles;
    }

    @Test
    public void theAuthorDeletesAPostAndOthersReportIt() throws Exception {
        signIn("user1");
        HomeActivity home = openCommunityTab();
        DiscussionFragment all = feed(home, "All");
        await(() -> rowTexts(list(all), R.id.txt_question).size() == 2);
        // Someone else's post offers only a report.
        assertEquals(List.of("Report"), chooseFromOverflow(list(all).getChildAt(2), "Report"));
        // Reporting runs in the background; the toast shows that the server accepted it.
        await(() -> home.getString(R.string.post_reported).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject report = CommunityApi.state().getJSONArray("reports").getJSONObject(0);
        assertEquals("post-optics", report.getString("id"));
        assertEquals("user1", report.getString("reporterId"));

        // Row 1 is the signed-in user's own post, so Delete appears ahead of Report.
        assertEquals(List.of("Delete", "Report"), chooseFromOverflow(list(all).getChildAt(1), "Delete"));
        await(() -> rowTexts(list(all), R.id.txt_question).size() == 1);
        // Three seeded activities less the deleted one.
        assertEquals(2, CommunityApi.state().getJSONArray("activities").length());
    }
}
