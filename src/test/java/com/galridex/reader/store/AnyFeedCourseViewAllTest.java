/*
 * Opens the "view all" course list with a category entity passed through
 * IntentExtras.categoryKey(), then waits until the stub server's answer has filled both the course
 * list and the category chips. It checks the title, the two courses and the three chips. It then
 * lays the chip list out by hand so a chip row exists, taps the third chip, and checks that the
 * list drops to that chip's single course with the subcategory row hidden.
 */
package com.galridex.reader.store;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.home.anyfeed.AnyFeedCourseViewAllActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import utils.IntentExtras;

/** The store's "view all" list: a category's courses from the server, narrowed by a category chip. */
@RunWith(RobolectricTestRunner.class)
public class AnyFeedCourseViewAllTest {

    @Test
    public void listsTheCategoryAndFiltersByAChip() throws Exception {
        StoreTestSupport.server();
        StoreCategoryEntity courses = new StoreCategoryEntity();
        courses.setTitle("Courses");
        AnyFeedCourseViewAllActivity activity = Robolectric.buildActivity(AnyFeedCourseViewAllActivity.class,
                new Intent().putExtra(IntentExtras.categoryKey(), courses)).setup().get();
        RecyclerView chips = activity.getBinding().categoriesRecycler;
        // The wait covers both conditions because the assertions below read the book list and the
        // chip adapter, and either may still be unset when the other is ready.
        StoreTestSupport.waitFor(() -> activity.getTotalCount() == 2 && chips.getAdapter() != null);
        assertEquals("Courses", activity.getBinding().titleText.getText().toString());
        assertEquals(2, activity.getBookAdapter().getBooks().size());
        assertEquals(3, chips.getAdapter().getItemCount()); // All, Science, Chemistry

        // A RecyclerView has no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null without these two calls; an exact
        // 1080 by 200 pixel size gives it a fixed area to bind rows into.
        chips.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chips.layout(0, 0, 1080, 200);
        // Adapter position 2 is the third chip, which the count comment above lists as Chemistry.
        chips.findViewHolderForAdapterPosition(2).itemView.performClick();
        StoreTestSupport.waitFor(() -> activity.getTotalCount() == 1);
        assertEquals(1, activity.getBookAdapter().getBooks().size());
        assertEquals("Free Chemistry Intro", activity.getBookAdapter().getBooks().get(0).getTitle());
        // After a chip is chosen, the subcategory row stays hidden even though the list has
        // reloaded.
        assertEquals(View.GONE, activity.getBinding().subCategoriesLayout.getVisibility());
    }
}
