/*
 * Inflates sheet_language_selection and finds its language list and close button once by id in the
 * constructor. Callers fill the list, wire the button and show the LinearLayout that getRoot
 * returns.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;

/** View binding of layout sheet_language_selection (LanguageSelectionSheet), written by hand. */
public final class SheetLanguageSelectionBinding implements ViewBinding {

    private final LinearLayout rootView;
    public final RecyclerView languageList;
    public final TextView closeButton;

    private SheetLanguageSelectionBinding(LinearLayout root) {
        rootView = root;
        languageList = root.findViewById(R.id.languageList);
        closeButton = root.findViewById(R.id.closeButton);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static SheetLanguageSelectionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates detached and adds the view by hand, so the value kept is the inflated
        // root itself and not the parent. Passing attachToParent as true needs a non-null parent,
        // and the cast below needs the layout's root element to be a LinearLayout.
        View root = inflater.inflate(R.layout.sheet_language_selection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new SheetLanguageSelectionBinding((LinearLayout) root);
    }
}
