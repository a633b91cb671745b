/*
 * Robolectric tests of CourseReportFragment's certificate button, with the
 * course-completion-certificate org flag switched on through CourseTestSupport.login. show
 * attaches the fragment under the tag report to a bare themed AppCompatActivity, with a course id,
 * time spent, credits and a progress value. A progress of 100 opens the certificate with an
 * ACTION_VIEW Intent; a progress of 40 shows a locked notice as a child fragment and opens
 * nothing.
 */
package com.galridex.reader.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.CourseReportFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class CourseReportFragmentTest {

    private AppCompatActivity show(int progress) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(R.style.AppTheme);
        CourseReportFragment fragment = new CourseReportFragment();
        Bundle args = new Bundle();
        args.putString("COURSE_ID", "course1");
        args.putString("TOTAL_TIME_SPENT", "00:05:00");
        args.putString("COURSE_CREDITS", "1.5");
        args.putInt("COURSE_PROGRESS", progress);
        fragment.setArguments(args);
        // commitNow leaves the fragment's views in place when show returns, so the tests can find
        // the button at once.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "report").commitNow();
        return host;
    }

    @Test
    public void aCompletedCourseOpensItsCertificate() throws Exception {
        CourseTestSupport.login("user1", new JSONObject().put("course-completion-certificate", true));
        AppCompatActivity host = show(100);

        host.findViewById(R.id.download_certificate_button).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(View.VISIBLE, host.findViewById(R.id.course_complete_card).getVisibility());
        // the server keeps the certificate locked until every item is done
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getDataString()).openConnection();
        assertEquals(403, connection.getResponseCode());
    }

    @Test
    public void anUnfinishedCourseShowsTheCertificateLocked() throws Exception {
        CourseTestSupport.login("user1", new JSONObject().put("course-completion-certificate", true));
        AppCompatActivity host = show(40);

        host.findViewById(R.id.download_certificate_button).performClick();
        // Idling lets the locked notice's fragment commit finish before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        // The notice is a child fragment of the report fragment, so it is found through the report
        // fragment's child manager.
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("report")
                .getChildFragmentManager().findFragmentByTag("certificate_locked"));
    }
}
