/*
 * Checks that VideoPlayerActivity2, opened on a streamed HLS URL for course1's video v1, offers
 * the server's qualities in a bottom sheet tagged "quality". Picking the second quality must
 * switch the player's current media item to that quality's URL.
 */
package com.galridex.reader.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.fragments.VideoQualityBottomSheet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivity2Test {

    @Test
    public void theQualitySheetListsTheServersQualitiesAndSwitchesStream() throws Exception {
        CourseTestSupport.login("user1", new JSONObject());
        Intent intent = new Intent(ApplicationLevel.getInstance(), VideoPlayerActivity2.class)
                .setData(Uri.parse("https://app.example/readerapi/v1/courses/course1/videos/v1/index.m3u8"))
                .putExtra("COURSE_ID", "course1").putExtra("ITEM_ID", "v1");
        VideoPlayerActivity2 activity = Robolectric.buildActivity(VideoPlayerActivity2.class, intent).setup().get();

        activity.findViewById(R.id.quality_button).performClick();
        // The sheet is added under the tag "quality", and the test waits until the fragment
        // manager finds it.
        CourseTestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("quality") != null);
        VideoQualityBottomSheet sheet = (VideoQualityBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("quality");
        assertNotNull(sheet);
        RecyclerView list = sheet.getDialog().findViewById(R.id.course_items_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1000);
        // The server offers two qualities for this video.
        assertEquals(2, list.getAdapter().getItemCount());
        // The second row is chosen; the expected URL is the original one with "720/" inserted
        // before index.m3u8.
        list.getChildAt(1).performClick();
        CourseTestSupport.await(() -> true);
        assertEquals("https://app.example/readerapi/v1/courses/course1/videos/v1/720/index.m3u8",
                activity.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
    }
}
