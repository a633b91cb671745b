/*
 * Inflates validity_expired_sheet and keeps its content view, title and message texts, and close
 * and open-course buttons, each found once by id. Callers set the texts and click handlers and
 * show getRoot.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;

/** The validity-expired sheet (validity_expired_sheet). */
public class ValidityExpiredSheetBinding implements ViewBinding {

    private final View root;
    public final View contentView;
    public final TextView titleText;
    public final TextView messageText;
    public final Button closeButton;
    public final Button openCourseButton;

    private ValidityExpiredSheetBinding(View root) {
        this.root = root;
        // contentView stays a plain View, so any view type may carry that id. The other fields are
        // cast, and a different widget type in the layout fails here with ClassCastException.
        contentView = root.findViewById(R.id.content_view);
        titleText = (TextView) root.findViewById(R.id.title_text);
        messageText = (TextView) root.findViewById(R.id.message_text);
        closeButton = (Button) root.findViewById(R.id.close_button);
        openCourseButton = (Button) root.findViewById(R.id.open_course_button);
    }

    public static ValidityExpiredSheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.validity_expired_sheet, parent, false);
        // A null parent is accepted. The attach request is then ignored and the view comes back
        // detached.
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return new ValidityExpiredSheetBinding(root);
    }

    @Override
    public View getRoot() {
        return root;
    }
}
