package uf;

import com.galridex.learn.reader.R;

/** The view ids that the files read through uf.IdResources, from the app's R. */
public abstract class IdResources {
    public static int chat_message_recycler_view = R.id.chat_message_recycler_view;
    public static int chat_progress_bar = R.id.chat_progress_bar;
}
