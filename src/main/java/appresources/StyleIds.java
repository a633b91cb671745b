package appresources;

import com.galridex.learn.reader.R;

/** style ids the files read through appresources.StyleIds, from the app's R. */
public abstract class StyleIds {
    public static int BottomSheetDialog = R.style.BottomSheetDialog;
}
