/*
 * Holds one placeholder card's FrameLayout root and its image view. It is built only through bind,
 * from a view that a parent binding found.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;

/** The views of layout any_feed_placeholder_card: a grey card shown while the first page loads. */
public final class AnyFeedPlaceholderCardBinding implements ViewBinding {

    private final FrameLayout rootView;
    public final ImageView cardImage;

    private AnyFeedPlaceholderCardBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.cardImage = rootView.findViewById(R.id.card_image);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Throws ClassCastException when view is not a FrameLayout. A null view passes the cast, but
     * the constructor then fails when it calls findViewById.
     */
    public static AnyFeedPlaceholderCardBinding bind(View view) {
        return new AnyFeedPlaceholderCardBinding((FrameLayout) view);
    }
}
