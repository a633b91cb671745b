package designres;

import com.galridex.learn.reader.R;

/** Material design library ids the files read through designres.IdRes, from the app's R. */
public abstract class IdRes {

    public static int design_bottom_sheet = R.id.design_bottom_sheet;
}
