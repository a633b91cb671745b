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
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.CommunityApi;

@RunWith(RobolectricTestRunner.class)
public class DiscussionFeedTest {

    @Test
    public void communityTabShowsTheFeedOfTheUsersGroups() throws Exception {
        signIn("user1");
        HomeActivity activity = openCommunityTab();
        assertEquals(3, ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        DiscussionFragment all = feed(activity, "All");
        await(() -> rowTexts(list(all), R.id.txt_question).size() == 2);
        List<String> posts = rowTexts(list(all), R.id.txt_question);
        // The pinned welcome post first, then the Physics group's post; not the Maths group's.
        assertTrue(posts.get(0), posts.get(0).startsWith("Welcome!"));
        assertEquals("Which book is best for #optics revision?", posts.get(1));
        assertEquals(List.of("All", "Physics"), rowTexts(list(all).getChildAt(0).findViewById(R.id.discussion_groups_recycler_view), R.id.tag_textview));
    }
}
