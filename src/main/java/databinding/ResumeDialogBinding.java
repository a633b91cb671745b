/*
 * Wraps an inflated resume_dialog view tree and finds its title, resume and yes text views once,
 * so callers use the fields instead of searching by id. inflate builds a fresh tree, while bind
 * wraps one that already exists.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;

/** View binding of layout resume_dialog (TitledConfirmDialogFragment). */
public final class ResumeDialogBinding implements ViewBinding {

    private final View root;
    public final TextView titleView;
    public final TextView resumeView;
    public final TextView yesView;

    private ResumeDialogBinding(View root) {
        this.root = root;
        this.titleView = root.findViewById(R.id.title_view);
        this.resumeView = root.findViewById(R.id.resume_view);
        this.yesView = root.findViewById(R.id.yes_view);
    }

    public static ResumeDialogBinding inflate(LayoutInflater inflater) {
        // No parent is passed, so the root's layout_ attributes are not applied here. Whoever
        // shows the view decides its size.
        return new ResumeDialogBinding(inflater.inflate(R.layout.resume_dialog, null, false));
    }

    public static ResumeDialogBinding bind(View root) {
        return new ResumeDialogBinding(root);
    }

    @Override
    public View getRoot() {
        return root;
    }
}
