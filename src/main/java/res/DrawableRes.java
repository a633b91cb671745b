package res;

import com.galridex.learn.reader.R;

/** The drawable resource ids that the login screens read, from the app's R. */
public abstract class DrawableRes {
    public static int ic_email_new = R.drawable.ic_email_new;
    public static int ic_logo_fb = R.drawable.ic_logo_fb;
    public static int ic_logo_google = R.drawable.ic_logo_google;

    // ==== community ====
    public static int ic_block_new = R.drawable.ic_block_new;
    public static int ic_block_success = R.drawable.ic_block_success;
    public static int ic_unblock_new = R.drawable.ic_unblock_new;
    // ==== end community ====
}
