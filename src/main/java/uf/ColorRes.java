package uf;

import com.galridex.learn.reader.R;

/** The colour ids that the files read through uf.ColorRes, from the app's R. */
public abstract class ColorRes {
    public static int white = R.color.white;
    public static int imgColorGray = R.color.imgColorGray;
    public static int red_live_now = R.color.red_live_now;
}
