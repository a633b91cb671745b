package res;

import com.galridex.learn.reader.R;

/** string ids the files read through res.StringRes, from the app's R. */
public abstract class StringRes {

    // ==== course contents (issue 6) ====
    public static int captions = R.string.captions;
    public static int certificate_is_locked = R.string.certificate_is_locked;
    public static int later = R.string.later;
    public static int quality = R.string.quality;
    public static int resume_learning = R.string.resume_learning;
    // ==== end course contents ====
}
