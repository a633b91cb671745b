package res;

import com.galridex.learn.reader.R;

/** The colour resource ids that the login screens read, from the app's R. */
public abstract class ColorRes {
    public static int black = R.color.black;
    public static int colorPrimary = R.color.colorPrimary;
    public static int white = R.color.white;
}
