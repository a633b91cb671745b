package uf;

import com.galridex.learn.reader.R;

/** String ids, read by the files that import uf.StringRes. */
public abstract class StringRes {
    public static int nointernet = R.string.nointernet;
    public static int somethingwentwrong = R.string.somethingwentwrong;
}
