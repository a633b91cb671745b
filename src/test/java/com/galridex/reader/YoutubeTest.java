/*
 * Starts the Youtube screen under Robolectric, runs the main looper's pending tasks, and checks
 * that its WebView's last loaded URL is the expected embed address with autoplay on.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

    @Test
    public void theScreenLoadsItsVideoInTheWebView() {
        Youtube activity = Robolectric.buildActivity(Youtube.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.youtube.com/embed/VjBWJZL_eso?autoplay=1",
                shadowOf(activity.webView).getLastLoadedUrl());
    }
}
