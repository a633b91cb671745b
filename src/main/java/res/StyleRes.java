package res;

import com.galridex.learn.reader.R;

/** style ids the files read through res.StyleRes, from the app's R. */
public abstract class StyleRes {

    // ==== course contents ====
    public static int BottomSheetDialog = R.style.BottomSheetDialog;
    public static int CustomBottomSheetDialog = R.style.CustomBottomSheetDialog;
    public static int DialogStyle = R.style.DialogStyle;
    // ==== end course contents ====
}
