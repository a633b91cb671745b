/*
 * Inflates layout package_chip and exposes its LinearLayout root both through getRoot and as
 * chipLayout, alongside the chip's text view. inflate is its only entry point.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;

/** The views of layout package_chip: one chip of the store's "view all" screen. */
public final class PackageChipBinding implements ViewBinding {

    private final LinearLayout rootView;
    public final LinearLayout chipLayout;
    public final TextView chipText;

    private PackageChipBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // chipLayout is the root object itself, so changes made through it appear on the view
        // getRoot returns.
        this.chipLayout = rootView;
        this.chipText = rootView.findViewById(R.id.chip_text);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * parent, when given, supplies the chip's layout params. addView follows only if
     * attachToParent is true, which needs a non-null parent. A non-LinearLayout root makes the
     * cast throw.
     */
    public static PackageChipBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.package_chip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new PackageChipBinding((LinearLayout) root);
    }
}
