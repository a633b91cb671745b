/*
 * Drives the news tabs, the blog screens, the notification list and the help, about and contact
 * pages under Robolectric, against a stub backend that signIn prepares with a user and org
 * settings. Each test signs in before it builds its screen, so the screen reads that session as it
 * starts. Fragments that no activity hosts are placed by hostWithTabs into a throwaway activity
 * that supplies the tab strip they fill. Lists are measured and laid out by hand before rows are
 * read, so that each RecyclerView has created the child views that getChildAt returns. Server work
 * runs off the main thread, so results are awaited with waitFor or by idling the main looper.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.fragments.AccountTestSupport.signIn;
import static com.galridex.reader.fragments.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.adapters.NotificationAdapter;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.home.activities.AboutUsActivity;
import com.galridex.reader.home.activities.BlogActivity;
import com.galridex.reader.home.fragments.MembershipSheets;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import gg.BlogStore;

@RunWith(RobolectricTestRunner.class)
public class NewsAndHelpTest {

    /**
     * Hosts a fragment as nothing in the program does (NewsFragment, HelpFragment): in an activity
     * whose tab strip (R.id.tabs) it fills.
     */
    private static AppCompatActivity hostWithTabs(Fragment fragment) {
        // The activity is already set up, so replacing its content view afterwards is what gives
        // the fragment a view with id R.id.tabs to look up.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabs = new TabLayout(activity);
        tabs.setId(R.id.tabs);
        FrameLayout page = new FrameLayout(activity);
        // A generated id cannot clash with any resource id in the fragment's own layout.
        page.setId(View.generateViewId());
        root.addView(tabs);
        root.addView(page);
        activity.setContentView(root);
        // commitNow runs the transaction at once, so the fragment's view and its tabs exist when
        // the caller reads them.
        activity.getSupportFragmentManager().beginTransaction().add(page.getId(), fragment).commitNow();
        return activity;
    }

    private static RecyclerView listOf(Fragment fragment) {
        // requireView throws if the fragment has no view yet, so callers reach the list only after
        // the fragment is shown.
        return fragment.requireView().findViewById(R.id.rss_item_list);
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole body as UTF-8, which lets a test check that an address a WebView loaded
        // really serves the expected page; try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void newsTabsListTheOrgsFeedsAndKeepSavedArticles() throws Exception {
        signIn("user1", "{}");
        AppCompatActivity activity = hostWithTabs(new NewsFragment());
        // Idling lets the fragment run the work it posted to build its tabs before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Position 0 holds the saved articles, as the end of this test checks, and position 1 is
        // the Campus feed.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Campus", tabs.getTabAt(1).getText().toString());
        ViewPager pager = activity.findViewById(R.id.organizationLibraryViewPager);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // instantiateItem is the way into the fragment that the pager holds at position 1.
        Fragment campus = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        // The feed arrives off the main thread, and the Campus feed is expected to hold two
        // articles.
        waitFor(() -> listOf(campus).getAdapter().getItemCount() == 2);
        // Measuring unspecified and laying out at 480 by 1600 gives the list room for both rows,
        // so child 0 is the first article.
        listOf(campus).measure(0, 0);
        listOf(campus).layout(0, 0, 480, 1600);
        View row = listOf(campus).getChildAt(0);
        assertEquals("Library opens late on Fridays", ((TextView) row.findViewById(R.id.news_title)).getText().toString());
        assertEquals("The library now stays open until 9 pm on Fridays.", ((TextView) row.findViewById(R.id.news_description)).getText().toString());

        // Marking the row favourite saves the article locally with an offline copy whose address
        // ends in .html.
        row.findViewById(R.id.news_add_to_fav).performClick();
        RSSItem saved = BlogStore.getSavedNews(activity).get(0);
        assertTrue(saved.getOfflineUri().endsWith(".html"));
        // A tap on the row itself, not on its favourite button, opens the article's detail screen.
        row.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());

        // The Saved Articles tab lists it once switched to.
        pager.setCurrentItem(0);
        Fragment savedTab = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        // One item: the article saved above.
        waitFor(() -> listOf(savedTab).getAdapter().getItemCount() == 1);
    }

    @Test
    public void blogListOpensAPostAndOffersMembershipForALockedOne() throws Exception {
        // With shareSessionWithBlog on, the blog's post links carry the session.
        signIn("user1", "{\"androidOptions\": {\"shareSessionWithBlog\": true}}");
        BlogActivity activity = Robolectric.buildActivity(BlogActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.blog_pager);
        // The pager gets its adapter only once the blog screen has loaded, so page 0 is reached
        // after waiting for it.
        waitFor(() -> pager.getAdapter() != null);
        Fragment posts = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = listOf(posts);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        assertEquals(2, list.getAdapter().getItemCount());

        // The second post is locked: tapping it shows the membership sheet under its tag instead
        // of opening the post.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("membership_sheet_tag") instanceof MembershipSheets);
        // The first post opens the detail screen, and its RSSItem is passed under "ITEM".
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // The post's address carries the session to the blog page.
        String link = ((RSSItem) detail.getSerializableExtra("ITEM")).getLink();
        // The link keeps the post's address and appends the auth token, then the user id, org id
        // and mobile flag as query parameters.
        assertTrue(link, link.startsWith("https://courses.example/blog/b1?authToken="));
        assertTrue(link, link.endsWith("&userId=user1&orgId=org1&mobile=mobile"));
    }

    @Test
    public void aPostMadeFavouriteIsListedUnderFavourites() throws Exception {
        signIn("user1", "{}");
        // Empty settings here, so the session is not shared with the blog.
        BlogActivity blogs = Robolectric.buildActivity(BlogActivity.class).setup().get();
        ViewPager pager = blogs.findViewById(R.id.blog_pager);
        waitFor(() -> pager.getAdapter() != null);
        // The favourites tab is page 1, and with nothing saved yet it shows its empty view.
        Fragment favouritesTab = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        View empty = favouritesTab.requireView().findViewById(R.id.ll_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        RecyclerView posts = listOf((Fragment) pager.getAdapter().instantiateItem(pager, 0));
        posts.measure(0, 0);
        posts.layout(0, 0, 480, 1600);
        posts.getChildAt(0).performClick();
        Intent detail = shadowOf(blogs).getNextStartedActivity();
        // The favourite is made on a detail screen built from the very intent the post list
        // started, as a user tapping the post would reach it.
        Robolectric.buildActivity(NewsDetailActivity.class, detail).setup().get().findViewById(R.id.blog_favorite).performClick();

        // Once page 1 is current, its list is expected to hold that one post and to hide the empty
        // view.
        pager.setCurrentItem(1);
        RecyclerView favourites = listOf(favouritesTab);
        waitFor(() -> favourites.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        favourites.measure(0, 0);
        favourites.layout(0, 0, 480, 1600);
        assertEquals("Five ways to revise for maths", ((TextView) favourites.getChildAt(0).findViewById(R.id.news_title)).getText().toString());
    }

    @Test
    public void notificationsOpenWhatTheirTypeNames() throws Exception {
        signIn("user1", "{}");
        // Nothing in the program lists notifications: the adapter is hosted directly.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArrayList<NotificationEntity> items = new ArrayList<>();
        // The first argument names the type; for an assessment result the fifth, "as1", is the id
        // sent to the report screen.
        items.add(new NotificationEntity("assessment-result", "https://courses.example/readerapi/assessments/as1/thumb",
                "Weekly quiz result declared", "2025-01-14", "as1", "c1"));
        // For a recommended book the sixth argument is the store address sent as BOOK_WEB_URL, and
        // the message may carry HTML markup.
        items.add(new NotificationEntity("recommended-book", "https://courses.example/readerapi/books/bk1/thumb",
                "<b>Algebra Basics</b> is recommended for you", "2025-01-13", "bk1", "https://courses.example/store/books/algebra-basics"));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new NotificationAdapter(activity, items));
        activity.setContentView(list);
        // Laying out creates both rows, so children 0 and 1 are the two notifications in list
        // order.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        list.getChildAt(0).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(AssessmentAnalyticsActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("as1", report.getStringExtra("ASSESSMENT_id"));
        // The expected title is the message up to the words "result declared", with its trailing
        // space kept.
        assertEquals("Weekly quiz ", report.getStringExtra("ASSESSMENT_TITLE"));
        list.getChildAt(1).performClick();
        assertEquals("https://courses.example/store/books/algebra-basics", shadowOf(activity).getNextStartedActivity().getStringExtra("BOOK_WEB_URL"));
    }

    @Test
    public void helpPagesLoadTheOrgsPages() throws Exception {
        signIn("user1", "{}");
        // HelpFragment is hosted like the news fragment and fills the three tabs.
        AppCompatActivity help = hostWithTabs(new HelpFragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((TabLayout) help.findViewById(R.id.tabs)).getTabCount());
        // The first tab's WebView is read through its Robolectric shadow, which records the last
        // address it loaded.
        String faq = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("https://s3-ap-southeast-1.amazonaws.com/spayeestatic/pages/example-academy/help-mobile.html", faq);
        assertTrue(fetch(faq).contains("<h1>Help</h1>"));

        // A course platform's pages are the ones its settings name.
        signIn("user1", "{\"defaultLibrary\": \"courses\"}");
        // Signing in again replaces the settings, so screens built after it read defaultLibrary
        // "courses" and load the pages named there.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://static-pages.example/org1/aboutus", shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
        com.galridex.reader.home.activities.ContactUsActivity contact =
                Robolectric.buildActivity(com.galridex.reader.home.activities.ContactUsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String contactUrl = shadowOf((WebView) contact.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("https://static-pages.example/org1/contactus", contactUrl);
        assertTrue(fetch(contactUrl).contains("support@courses.example"));

        // Without an address of its own, the contact page is the one on the org's site, by http://.
        signIn("user1", "{\"defaultLibrary\": \"courses\", \"contactus\": \"\"}");
        // With contactus set to an empty string, the contact screen loads the page on the org's
        // own site over plain http, with a mobile query flag.
        contact = Robolectric.buildActivity(com.galridex.reader.home.activities.ContactUsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        contactUrl = shadowOf((WebView) contact.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("http://courses.example/contactus?mobile", contactUrl);
        assertTrue(fetch(contactUrl).contains("support@courses.example"));
    }
}
