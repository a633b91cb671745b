package resources;

import com.galridex.learn.reader.R;

/** string ids the files read through resources.StringRes, from the app's R. */
public abstract class StringRes {

    // ==== course contents ====
    public static int available_space = R.string.available_space;
    public static int download_now = R.string.download_now;
    public static int high = R.string.high;
    public static int low = R.string.low;
    public static int medium = R.string.medium;
    // ==== end course contents ====
}
