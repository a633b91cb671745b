package res;

import com.galridex.learn.reader.R;

/** string ids the files read through res.StringRes, from the app's R. */
public abstract class StringRes {

    // ==== home (issue 3) ====
    public static int terms_updated_message = R.string.terms_updated_message;
    public static int termsofuse = R.string.termsofuse;
    public static int privacypolicy = R.string.privacypolicy;
    // ==== end home ====
}
