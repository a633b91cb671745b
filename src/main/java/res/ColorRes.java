package res;

import com.galridex.learn.reader.R;

/** The resource ids that the files read through res.ColorRes, from the app's R. */
public abstract class ColorRes {
    public static int black = R.color.black;
    public static int colorPrimary = R.color.colorPrimary;
    public static int galridex_blue = R.color.galridex_blue;
    public static int white = R.color.white;

    // ==== community ====
    public static int colorCheckGreen = R.color.colorCheckGreen;
    // ==== end community ====
}
