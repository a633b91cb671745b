/*
 * Keeps at most one indeterminate, non-cancelable progress dialog in a static field; show
 * dismisses any earlier dialog before opening another.
 */
package utils;

import android.app.ProgressDialog;
import android.content.Context;

/** The one blocking progress dialog of a screen's load. */
public final class ProgressHelper {

    private static ProgressDialog dialog;

    private ProgressHelper() {
    }

    public static void show(Context context) {
        hide();
        dialog = ProgressDialog.show(context, null, null, true, false);
    }

    public static void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when not showing, so the static field stops holding the dialog.
        dialog = null;
    }
}
