package material;

import com.galridex.learn.reader.R;

/** id ids the files read through material.MaterialIds, from the app's R. */
public abstract class MaterialIds {

    // ==== course contents ====
    public static int touch_outside = R.id.touch_outside;
    // ==== end course contents ====
}
