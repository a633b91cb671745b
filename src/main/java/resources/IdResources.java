package resources;

import com.galridex.learn.reader.R;

/** id ids the files read through resources.IdResources, from the app's R. */
public abstract class IdResources {

    // ==== course contents (issue 6) ====
    public static int available_space_text_view = R.id.available_space_text_view;
    public static int download_setting_checkbox = R.id.download_setting_checkbox;
    public static int download_video = R.id.download_video;
    public static int quality_high_parent = R.id.quality_high_parent;
    public static int quality_low_parent = R.id.quality_low_parent;
    public static int quality_medium_parent = R.id.quality_medium_parent;
    public static int radio_high = R.id.radio_high;
    public static int radio_low = R.id.radio_low;
    public static int radio_medium = R.id.radio_medium;
    public static int size_high = R.id.size_high;
    public static int size_low = R.id.size_low;
    public static int size_medium = R.id.size_medium;
    // ==== end course contents ====
}
