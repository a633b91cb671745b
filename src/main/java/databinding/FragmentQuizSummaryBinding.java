/*
 * Holds the ComposeView of fragment_quiz_summary and passes the root to StaticViewDataBinding.
 * bind is its only entry point.
 */
package databinding;

import android.view.View;

import androidx.compose.ui.platform.ComposeView;

import com.galridex.learn.reader.R;

/** Data binding of layout fragment_quiz_summary (QuizSummaryFragment): the summary's ComposeView. */
public final class FragmentQuizSummaryBinding extends StaticViewDataBinding {

    public final ComposeView composeView;

    private FragmentQuizSummaryBinding(View root) {
        super(root);
        // Null if the id is missing; throws ClassCastException if the view is not a ComposeView.
        this.composeView = root.findViewById(R.id.compose_view);
    }

    public static FragmentQuizSummaryBinding bind(View root) {
        return new FragmentQuizSummaryBinding(root);
    }
}
