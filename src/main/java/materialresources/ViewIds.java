package materialresources;

import com.galridex.learn.reader.R;

/** Material's view ids the files read through materialresources.ViewIds (the same ids in the app's R). */
public abstract class ViewIds {
    public static int design_bottom_sheet = R.id.design_bottom_sheet;
}
