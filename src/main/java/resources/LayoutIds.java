package resources;

import com.galridex.learn.reader.R;

/** layout ids the files read through resources.LayoutIds, from the app's R. */
public abstract class LayoutIds {

    // ==== course contents (issue 6) ====
    public static int download_quality_bottom_sheet = R.layout.download_quality_bottom_sheet;
    // ==== end course contents ====
}
