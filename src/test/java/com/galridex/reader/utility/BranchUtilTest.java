/*
 * Sharing a product through BranchUtil must start a chooser wrapping an ACTION_SEND intent whose
 * text is the built link.
 */
package com.galridex.reader.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BranchUtilTest {

    @Test
    public void productShareHandsTheLinkToTheShareIntent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new BranchUtil().shareProductLinkWithBranch(activity, "Algebra 1", "https://courses.example/algebra", "courses", "");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Worked example: "Algebra 1" becomes Algebra%201 in the path, og_title and item_title.
        // The URL's ":" and "/" become %3A and %2F, and the "$" before og_title becomes %24. The
        // channel is always BookShare.
        assertEquals("https://link.example/Algebra%201?~feature=sharing&~channel=BookShare&%24og_title=Algebra%201"
                        + "&item_title=Algebra%201&item_web_url=https%3A%2F%2Fcourses.example%2Falgebra&item_type=courses",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
