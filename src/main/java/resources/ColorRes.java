package resources;

import com.galridex.learn.reader.R;

/** Colour resource ids that the files read through this holder, from the app's R. */
public abstract class ColorRes {
    public static int white = R.color.white;
}
