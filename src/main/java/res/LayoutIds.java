package res;

import com.galridex.learn.reader.R;

/** layout ids the files read through res.LayoutIds, from the app's R. */
public abstract class LayoutIds {

    // ==== home (issue 3) ====
    public static int dialog_terms_updated = R.layout.dialog_terms_updated;
    // ==== end home ====
}
