/*
 * Looks up the icon, title, message and two buttons of dialog_report_block once, from a root the
 * caller inflated. bind is the only way to build it, and the root goes to StaticViewDataBinding
 * first.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galridex.learn.reader.R;

/** The views of layout dialog_report_block that ReportBlockDialog reads. */
public final class ReportBlockDialogBinding extends StaticViewDataBinding {

    public final ImageView icon;
    public final TextView titleText;
    public final TextView messageText;
    public final Button primaryButton;
    public final Button cancelButton;

    /**
     * A missing id leaves its field null; a view of another class throws ClassCastException at its
     * assignment.
     */
    private ReportBlockDialogBinding(View root) {
        super(root);
        icon = root.findViewById(R.id.icon);
        titleText = root.findViewById(R.id.title_text);
        messageText = root.findViewById(R.id.message_text);
        primaryButton = root.findViewById(R.id.primary_button);
        cancelButton = root.findViewById(R.id.cancel_button);
    }

    /**
     * No cast is applied, so a root of any view type is accepted.
     */
    public static ReportBlockDialogBinding bind(View root) {
        return new ReportBlockDialogBinding(root);
    }
}
