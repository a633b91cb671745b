/*
 * Converts between dp and pixels using the display density of the given context's resources;
 * roundToInt rounds halves up through Math.round.
 */
package utils;

import android.content.Context;

/** Screen sizes in pixels. */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static float dpToPx(Context context, float dp) {
        // For example, 8 dp at density 2.0 gives 16.0 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int roundToInt(float px) {
        return Math.round(px);
    }
}
