package com.galridex.reader.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.CourseItemTracker;

/**
 * The previous / done-and-next buttons at the bottom of a course item screen (layout
 * course_item_navigation). INDEX "first" hides previous, "last" turns next into done. A screen
 * opened without COURSE_ID hides them, and so does a Vimeo page (IS_VIMEO), whose ITEM_ID is the
 * Vimeo video's id, not a course item's.
 */
final class CourseItemNavigation {

    private CourseItemNavigation() {
    }

    static void attach(final Activity activity, final boolean track) {
        final String courseId = activity.getIntent().getStringExtra("COURSE_ID");
        final String itemId = activity.getIntent().getStringExtra("ITEM_ID");
        String index = activity.getIntent().getStringExtra("INDEX");
        Button previous = (Button) activity.findViewById(R.id.item_previous_button);
        Button next = (Button) activity.findViewById(R.id.item_next_button);
        if (previous == null || next == null) {
            return;
        }
        if (courseId == null || activity.getIntent().getBooleanExtra("IS_VIMEO", false)) {
            ((View) next.getParent()).setVisibility(View.GONE);
            return;
        }
        previous.setVisibility("first".equals(index) ? View.INVISIBLE : View.VISIBLE);
        previous.setOnClickListener(v -> CourseItemTracker.openNeighbour(activity, itemId, "previous", false));
        next.setText("last".equals(index) ? R.string.item_done : R.string.item_next);
        next.setOnClickListener(v -> {
            if (track) {
                CourseItemTracker.complete(activity, courseId, itemId, 0);
            }
            if ("last".equals(activity.getIntent().getStringExtra("INDEX"))) {
                activity.finish();
            } else {
                CourseItemTracker.openNeighbour(activity, itemId, "next", true);
            }
        });
    }
}
