package uf;

import com.galridex.learn.reader.R;

/** View ids, read by the files that import uf.IdResources. */
public abstract class IdResources {
    public static int annotation_progress_bar = R.id.annotation_progress_bar;
    public static int annotations_recycler_view = R.id.annotations_recycler_view;
    public static int no_data_message = R.id.no_data_message;
}
