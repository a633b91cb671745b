package res;

import com.galridex.learn.reader.R;

/** id ids the files read through res.IdResources, from the app's R. */
public abstract class IdResources {

    // ==== home ====
    public static int txt_terms_desc = R.id.txt_terms_desc;
    public static int btn_accept = R.id.btn_accept;
    // ==== end home ====
    // ==== course contents ====
    public static int btn_cancel = R.id.btn_cancel;
    public static int btn_resume_learning = R.id.btn_resume_learning;
    public static int captions_label = R.id.captions_label;
    public static int captions_list = R.id.captions_list;
    public static int checked_icon = R.id.checked_icon;
    public static int course_items_list = R.id.course_items_list;
    public static int quality_label = R.id.quality_label;
    public static int txt_quality = R.id.txt_quality;
    public static int txt_sub_title = R.id.txt_sub_title;
    public static int txt_title = R.id.txt_title;
    // ==== end course contents ====
    // ==== live classes ====
    public static int clContainer = R.id.clContainer;
    public static int progressbar_meeting_room = R.id.progressbar_meeting_room;
    // ==== end live classes ====
    // ==== store and purchase ====
    public static int recycler_view = R.id.recycler_view;
    public static int shimmer_layout_vertical = R.id.shimmer_layout_vertical;
    public static int footer_progress_bar = R.id.footer_progress_bar;
    public static int ll_empty = R.id.ll_empty;
    public static int txt_error_message = R.id.txt_error_message;
    public static int back = R.id.back;
    // ==== end store and purchase ====
}
