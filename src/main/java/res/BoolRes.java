package res;

import com.galridex.learn.reader.R;

/** The boolean resource ids that the login screens read, from the app's R. */
public abstract class BoolRes {
    public static int is_galridex_app = R.bool.is_galridex_app;
}
