package res;

import com.galridex.learn.reader.R;

/** The animation resource ids that the login screens read, from the app's R. */
public abstract class AnimRes {
    public static int reverse_slide_in = R.anim.reverse_slide_in;
    public static int reverse_slide_out = R.anim.reverse_slide_out;
    public static int slide_in = R.anim.slide_in;
    public static int slide_out = R.anim.slide_out;
}
