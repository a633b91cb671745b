/*
 * Holds the alert text and the exit and continue buttons of fragment_already_enrolled, found by id
 * from the view that inflate returns. inflate is the only way to build it, and getRoot hands back
 * that same view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;

/** The already-enrolled sheet (fragment_already_enrolled). */
public class FragmentAlreadyEnrolledBinding implements ViewBinding {

    private final View root;
    public final TextView alertText;
    public final Button exitButton;
    public final Button continueButton;

    /**
     * A missing id leaves its field null; a view of another class throws ClassCastException at its
     * cast.
     */
    private FragmentAlreadyEnrolledBinding(View root) {
        this.root = root;
        alertText = (TextView) root.findViewById(R.id.alert_text);
        exitButton = (Button) root.findViewById(R.id.exit_button);
        continueButton = (Button) root.findViewById(R.id.continue_button);
    }

    /**
     * attachToParent goes straight to LayoutInflater. When it is true, the inflater returns parent
     * itself, so root and getRoot are the parent and the lookups search the parent's whole tree.
     */
    public static FragmentAlreadyEnrolledBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentAlreadyEnrolledBinding(inflater.inflate(R.layout.fragment_already_enrolled, parent, attachToParent));
    }

    @Override
    public View getRoot() {
        return root;
    }
}
