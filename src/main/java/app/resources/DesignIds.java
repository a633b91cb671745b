package app.resources;

import com.galridex.learn.reader.R;

/** id ids the files read through app.resources.DesignIds, from the app's R. */
public abstract class DesignIds {

    // ==== course contents ====
    public static int design_bottom_sheet = R.id.design_bottom_sheet;
    // ==== end course contents ====
}
