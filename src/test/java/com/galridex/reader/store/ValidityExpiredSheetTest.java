/*
 * Shows the validity-expired sheet twice in a bare AppCompatActivity host and checks its
 * open-course button. Built with true and a URL, it starts StoreCourseDetailActivity carrying that
 * URL; built with false and an empty URL, it shows the generic error toast and starts nothing.
 */
package com.galridex.reader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.fragments.ValidityExpiredSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The validity-expired sheet (no screen of the tree shows it yet): it opens the item's store page. */
@RunWith(RobolectricTestRunner.class)
public class ValidityExpiredSheetTest {

    @Test
    public void expiredSheetOpensTheStorePageOrSaysItCannot() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ValidityExpiredSheet sheet = ValidityExpiredSheet.newInstance(true, "Physics Basics", "physics-basics");
        sheet.show(host.getSupportFragmentManager(), "expired");
        // show() only commits a fragment transaction, which runs on the main looper. Idling the
        // looper creates the dialog; without it, getDialog() would still be null here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.package_validity_expired), ((TextView) sheet.getDialog().findViewById(R.id.title_text)).getText().toString());
        sheet.getDialog().findViewById(R.id.open_course_button).performClick();
        // getNextStartedActivity removes the intent it returns, so the assertNull below sees only
        // what the second sheet started.
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(StoreCourseDetailActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("physics-basics", page.getStringExtra("COURSE_WEB_URL"));

        // Same title but no URL: the click must fail visibly instead of opening an empty page.
        ValidityExpiredSheet noPage = ValidityExpiredSheet.newInstance(false, "Physics Basics", "");
        noPage.show(host.getSupportFragmentManager(), "expired");
        shadowOf(Looper.getMainLooper()).idle();
        noPage.getDialog().findViewById(R.id.open_course_button).performClick();
        assertEquals(host.getString(R.string.somethingwentwrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
