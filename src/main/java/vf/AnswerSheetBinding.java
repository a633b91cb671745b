/*
 * Holds typed references to the views of the answer_sheet layout, looked up once from its root.
 * inflate builds the layout, optionally adds it to the parent, and wraps the root; getRoot returns
 * that root.
 */
package vf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;

/** View binding of layout answer_sheet (AnswerSheetFragment), written by hand. */
public final class AnswerSheetBinding implements ViewBinding {

    private final LinearLayout rootView;
    public final TextView questionNumText;
    public final TextView descriptionLabel;
    public final EditText descriptionInput;
    public final Button cancelButton;
    public final Button submitButton;

    private AnswerSheetBinding(LinearLayout root) {
        rootView = root;
        // findViewById returns null when the layout has no view with that id, so each field is
        // null in that case.
        questionNumText = root.findViewById(R.id.questionNumText);
        descriptionLabel = root.findViewById(R.id.descriptionLabel);
        descriptionInput = root.findViewById(R.id.descriptionInput);
        cancelButton = root.findViewById(R.id.cancelButton);
        submitButton = root.findViewById(R.id.submitButton);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static AnswerSheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so that the inflated root, not the parent, is returned and
        // cast below.
        View root = inflater.inflate(R.layout.answer_sheet, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true.
            parent.addView(root);
        }
        // The cast needs answer_sheet's root to be a LinearLayout; any other root throws a
        // ClassCastException.
        return new AnswerSheetBinding((LinearLayout) root);
    }
}
