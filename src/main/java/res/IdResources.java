package res;

import com.galridex.learn.reader.R;

/** id ids the files read through res.IdResources, from the app's R. */
public abstract class IdResources {

    // ==== home (issue 3) ====
    public static int txt_terms_desc = R.id.txt_terms_desc;
    public static int btn_accept = R.id.btn_accept;
    // ==== end home ====
    // ==== course contents (issue 6) ====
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
}
