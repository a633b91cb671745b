package res;

import com.galridex.learn.reader.R;

/** array ids the files read through res.ArrayRes, from the app's R. */
public abstract class ArrayRes {

    // ==== store and purchase ====
    public static int state_list = R.array.state_list;
    // ==== end store and purchase ====
}
