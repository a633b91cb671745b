/*
 * Hosts each library search tab in a bare FragmentActivity, feeds it a query through the
 * activity-scoped LibrarySearchViewModel, and taps a result in the tab's Compose content. Each
 * test then checks which screen opens and with which extras. search stores the activity and
 * fragment in fields that tap and opened read later, so it must run first in every test. tap draws
 * frames until a clickable semantics node with exactly the given text appears, then invokes its
 * click action. One test adds courses to the stub library's state before searching, to get more
 * matches than the tab first shows.
 */
package com.galridex.reader.library;

import static com.galridex.reader.library.LibraryTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.fragments.AllFragment;
import com.galridex.reader.fragments.ChaptersFragment;
import com.galridex.reader.fragments.CourseSearchFragment;
import com.galridex.reader.fragments.PackagesFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import kotlin.jvm.functions.Function0;
import stubserver.LibraryApi;
import viewmodels.LibrarySearchViewModel;

/** The library search's tabs, each in a plain FragmentActivity, searching user1's library. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySearchTest {

    /**
     * Both fields are set by search and read by tap and opened.
     */
    private FragmentActivity activity;
    private Fragment fragment;

    /** Hosts the tab and searches for the query, as the search screen's field would. */
    private void search(Fragment tab, String query) {
        fragment = tab;
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        // The provider on the activity returns the activity-scoped instance; the tab must read
        // that same instance for this query to reach it.
        new ViewModelProvider(activity).get(LibrarySearchViewModel.class).search(query);
    }

    /**
     * Waits for a tappable row (or button) showing the text in the tab's composable, and taps it.
     * Robolectric draws no frames, and Compose lays out new content when a frame is drawn: each
     * round draws one onto a bitmap.
     */
    private void tap(String text) throws InterruptedException {
        // 200 rounds, each idling 20 ms of looper time and sleeping 20 ms of real time, give the
        // result about four real seconds to appear.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The tab's root is taken to be a ViewGroup whose first child is the Compose view;
            // casting that child to RootForTest gives access to its semantics tree.
            View compose = ((ViewGroup) fragment.requireView()).getChildAt(0);
            // The bitmap matches the view's current size; createBitmap throws if the width or
            // height is zero.
            compose.draw(new Canvas(Bitmap.createBitmap(compose.getWidth(), compose.getHeight(), Bitmap.Config.ARGB_8888)));
            SemanticsNode node = find(((RootForTest) compose).getSemanticsOwner().getRootSemanticsNode(), text);
            if (node != null) {
                // find returns only nodes that carry an OnClick action, so this lookup is not
                // null.
                AccessibilityAction<Function0<Boolean>> click =
                        SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsActions.INSTANCE.getOnClick());
                click.getAction().invoke();
                // Idling the looper after the click lets the activity start it triggers be
                // recorded before the caller checks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(20);
        }
        // If the text never appears in all 200 rounds, the test fails and the message names the
        // text it was looking for.
        throw new AssertionError("no \"" + text + "\" shown");
    }

    /**
     * Depth-first search: a node matches only if it has both a text list and a click action and
     * one of its texts equals the target exactly. Otherwise its children are searched in order,
     * and the first match wins, so a clickable parent with that text is preferred over its
     * children.
     */
    private static SemanticsNode find(SemanticsNode node, String text) {
        List<AnnotatedString> texts = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
        if (texts != null && node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) {
            for (AnnotatedString shown : texts) {
                if (shown.getText().equals(text)) {
                    return node;
                }
            }
        }
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = find(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Pops the next intent the host activity started, checks its target class and returns it for
     * the extra checks.
     */
    private Intent opened(Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void allTabOpensAFoundCoursesContents() throws Exception {
        signIn("user1", "{}");
        // A lower-case query is expected to find the course titled "Algebra Basics", which opens
        // with course type "normal".
        search(new AllFragment(), "algebra");
        tap("Algebra Basics");
        Intent toc = opened(CourseTocActivity.class);
        assertEquals("c1", toc.getStringExtra("COURSE_ID"));
        assertEquals("normal", toc.getStringExtra("COURSE_TYPE"));
    }

    @Test
    public void allTabOpensAFoundPackage() throws Exception {
        signIn("user1", "{}");
        search(new AllFragment(), "science");
        tap("Science Pack");
        assertEquals("p1", opened(MyPackageCoursesActivity.class).getStringExtra("PACKAGE_ID"));
    }

    @Test
    public void allTabOpensAFoundChapterInItsCourse() throws Exception {
        signIn("user1", "{}");
        // The partial query "equa" should find the chapter Equations, which opens the course
        // contents at item i2.
        search(new AllFragment(), "equa");
        tap("Equations");
        Intent toc = opened(CourseTocActivity.class);
        assertEquals("c1", toc.getStringExtra("COURSE_ID"));
        assertEquals("i2", toc.getStringExtra("OPEN_ITEM"));
    }

    @Test
    public void allTabViewAllShowsTheHiddenMatches() throws Exception {
        signIn("user1", "{}");
        // These edits rely on state() returning the objects the stub serves from, so the loop
        // below adds four owned courses, g1 to g4, titled Geometry 1 to Geometry 4.
        JSONObject courses = LibraryApi.state().getJSONObject("courses");
        JSONArray owned = LibraryApi.state().getJSONObject("owned").getJSONArray("user1");
        for (int i = 1; i <= 4; i++) {
            courses.put("g" + i, new JSONObject().put("title", "Geometry " + i));
            owned.put("g" + i);
        }
        search(new AllFragment(), "geometry");
        // The first tap opens the full list of matches; the second waits for Geometry 4 there and
        // taps it.
        tap("View all");
        tap("Geometry 4");
        assertEquals("g4", opened(CourseTocActivity.class).getStringExtra("COURSE_ID"));
    }

    @Test
    public void courseResultsOpenTheCoursesContents() throws Exception {
        signIn("user1", "{}");
        search(new CourseSearchFragment(), "physics");
        tap("Physics 2019");
        assertEquals("c2", opened(CourseTocActivity.class).getStringExtra("COURSE_ID"));
    }

    @Test
    public void packagesTabOpensThePackagesCourses() throws Exception {
        signIn("user1", "{}");
        search(new PackagesFragment(), "pack");
        tap("Science Pack");
        // The package screen receives the package's title as well as its id, shown in the earlier
        // test.
        assertEquals("Science Pack", opened(MyPackageCoursesActivity.class).getStringExtra("PACKAGE_TITLE"));
    }

    @Test
    public void chaptersTabOpensTheChapterInItsCourse() throws Exception {
        signIn("user1", "{}");
        search(new ChaptersFragment(), "numbers");
        tap("Numbers");
        Intent toc = opened(CourseTocActivity.class);
        // A chapter result opens its course's contents, titled with the course name and opened at
        // the chapter's item.
        assertEquals("Algebra Basics", toc.getStringExtra("TITLE"));
        assertEquals("i1", toc.getStringExtra("OPEN_ITEM"));
    }
}
