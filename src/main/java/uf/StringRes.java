package uf;

import com.galridex.learn.reader.R;

/** The string ids that the files read through uf.StringRes, from the app's R. */
public abstract class StringRes {
    public static int chat_not_supported = R.string.chat_not_supported;
}
