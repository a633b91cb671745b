package res;

import com.galridex.learn.reader.R;

/** color ids the files read through res.ColorRes, from the app's R. */
public abstract class ColorRes {

    // ==== home (issue 3) ====
    public static int galridex_blue = R.color.galridex_blue;
    // ==== end home ====
}
