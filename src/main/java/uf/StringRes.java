package uf;

import com.galridex.learn.reader.R;

/** The string ids that the files read through uf.StringRes, from the app's R. */
public abstract class StringRes {
    public static int chat_not_supported = R.string.chat_not_supported;
    public static int blogs_aren_t_available_yet = R.string.blogs_aren_t_available_yet;
    public static int nointernet = R.string.nointernet;
    public static int somethingwentwrong = R.string.somethingwentwrong;
    public static int error_description = R.string.error_description;
    public static int question_num = R.string.question_num;
}
