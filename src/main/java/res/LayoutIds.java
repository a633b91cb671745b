package res;

import com.galridex.learn.reader.R;

/** layout ids the files read through res.LayoutIds, from the app's R. */
public abstract class LayoutIds {

    // ==== home ====
    public static int dialog_terms_updated = R.layout.dialog_terms_updated;
    // ==== end home ====
    // ==== course contents ====
    public static int bottomsheet_certificate_locked = R.layout.bottomsheet_certificate_locked;
    public static int captions_bottom_sheet = R.layout.captions_bottom_sheet;
    public static int video_quality_bottom_sheet = R.layout.video_quality_bottom_sheet;
    public static int video_quality_item = R.layout.video_quality_item;
    // ==== end course contents ====
    // ==== live classes ====
    public static int activity_dyte_meeting = R.layout.activity_dyte_meeting;
    // ==== end live classes ====
    // ==== store and purchase ====
    public static int activity_purchase_history = R.layout.activity_purchase_history;
    public static int item_field_list_item = R.layout.item_field_list_item;
    // ==== end store and purchase ====
    // ==== community ====
    public static int dialog_report_block = R.layout.dialog_report_block;
    // ==== end community ====
}
