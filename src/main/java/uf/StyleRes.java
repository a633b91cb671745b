package uf;

import com.galridex.learn.reader.R;

/** The style ids that the files read through uf.StyleRes, from the app's R. */
public abstract class StyleRes {
    public static int BottomSheetDialog = R.style.BottomSheetDialog;
}
