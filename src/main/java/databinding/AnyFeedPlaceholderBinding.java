/*
 * Binds any_feed_placeholder, a LinearLayout holding four placeholder cards, and wraps each card
 * in its own AnyFeedPlaceholderCardBinding. bind is the only entry point, taking a view that a
 * parent binding has already found.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;

/** The views of layout any_feed_placeholder: four placeholder cards. */
public final class AnyFeedPlaceholderBinding implements ViewBinding {

    private final LinearLayout rootView;
    public final AnyFeedPlaceholderCardBinding firstPlaceholder;
    public final AnyFeedPlaceholderCardBinding secondPlaceholder;
    public final AnyFeedPlaceholderCardBinding thirdPlaceholder;
    public final AnyFeedPlaceholderCardBinding fourthPlaceholder;

    /**
     * Each card id is searched within this placeholder only. A missing card view passes the cast
     * in the card's bind as null but then fails in that card's constructor.
     */
    private AnyFeedPlaceholderBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.firstPlaceholder = AnyFeedPlaceholderCardBinding.bind(rootView.findViewById(R.id.first_placeholder));
        this.secondPlaceholder = AnyFeedPlaceholderCardBinding.bind(rootView.findViewById(R.id.second_placeholder));
        this.thirdPlaceholder = AnyFeedPlaceholderCardBinding.bind(rootView.findViewById(R.id.third_placeholder));
        this.fourthPlaceholder = AnyFeedPlaceholderCardBinding.bind(rootView.findViewById(R.id.fourth_placeholder));
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Throws ClassCastException unless view is a LinearLayout.
     */
    public static AnyFeedPlaceholderBinding bind(View view) {
        return new AnyFeedPlaceholderBinding((LinearLayout) view);
    }
}
