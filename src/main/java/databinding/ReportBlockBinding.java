/*
 * Looks up the header, title, reasons list, progress bar and submit button of report_block once,
 * from a root the caller has already inflated. bind is the only way to build it, and the root goes
 * to the StaticViewDataBinding constructor before the lookups run.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;

/** The views of layout report_block that ReportBlockBottomSheetFragment reads. */
public final class ReportBlockBinding extends StaticViewDataBinding {

    public final LinearLayout headerLayout;
    public final TextView titleText;
    public final RecyclerView reasonsRecyclerView;
    public final ProgressBar progressBar;
    public final Button submitButton;

    /**
     * Java requires super(root) first, so the base receives the root before any field is set.
     */
    private ReportBlockBinding(View root) {
        super(root);
        headerLayout = root.findViewById(R.id.header_layout);
        titleText = root.findViewById(R.id.title_text);
        reasonsRecyclerView = root.findViewById(R.id.reasons_recycler_view);
        progressBar = root.findViewById(R.id.progress_bar);
        submitButton = root.findViewById(R.id.submit_button);
    }

    /**
     * No cast is applied, so a root of any view type is accepted.
     */
    public static ReportBlockBinding bind(View root) {
        return new ReportBlockBinding(root);
    }
}
