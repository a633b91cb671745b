/*
 * Holds the root of confirm_dialog and its two buttons. The root is kept as a plain View, so no
 * root type is required. inflate and bind both reach the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;

/** View binding of layout confirm_dialog (ConfirmDialogFragment). */
public final class ConfirmDialogBinding implements ViewBinding {

    private final View root;
    public final Button confirmButton;
    public final Button cancelButton;

    /**
     * Each button lookup leaves null if its id is missing, and throws ClassCastException if the
     * view there is not a Button.
     */
    private ConfirmDialogBinding(View root) {
        this.root = root;
        this.confirmButton = root.findViewById(R.id.confirm_button);
        this.cancelButton = root.findViewById(R.id.cancel_button);
    }

    /**
     * Inflates with attachToRoot false, so the binding always holds the layout's own root. It is
     * added to parent afterwards only when asked, which needs a non-null parent.
     */
    public static ConfirmDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.confirm_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new ConfirmDialogBinding(root);
    }

    /**
     * Wraps a view inflated elsewhere; with no cast, any root works.
     */
    public static ConfirmDialogBinding bind(View root) {
        return new ConfirmDialogBinding(root);
    }

    @Override
    public View getRoot() {
        return root;
    }
}
