/*
 * Inflates sheet_player_options and finds its three option text views once by id. The screen sets
 * their text and clicks and shows the LinearLayout that getRoot returns.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;

/** View binding of layout sheet_player_options (LargeScaleWebinarOptionsSheet), written by hand. */
public final class SheetPlayerOptionsBinding implements ViewBinding {

    private final LinearLayout rootView;
    public final TextView optionOne;
    public final TextView optionTwo;
    public final TextView optionThree;

    private SheetPlayerOptionsBinding(LinearLayout root) {
        rootView = root;
        optionOne = root.findViewById(R.id.optionOne);
        optionTwo = root.findViewById(R.id.optionTwo);
        optionThree = root.findViewById(R.id.optionThree);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static SheetPlayerOptionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The view is inflated detached and added afterwards, so the root kept is the layout's own
        // LinearLayout. Passing attachToParent as true needs a non-null parent, and the cast below
        // fails if the layout's root element changes type.
        View root = inflater.inflate(R.layout.sheet_player_options, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new SheetPlayerOptionsBinding((LinearLayout) root);
    }
}
