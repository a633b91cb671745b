package uf;

import com.galridex.learn.reader.R;

/** The view ids that the files read through uf.IdResources, from the app's R. */
public abstract class IdResources {
    public static int ll_empty = R.id.ll_empty;
    public static int news_feed_footer_progress_bar = R.id.news_feed_footer_progress_bar;
    public static int rss_item_list = R.id.rss_item_list;
    public static int rss_progress_bar = R.id.rss_progress_bar;
    public static int txt_error_message = R.id.txt_error_message;
    public static int annotation_progress_bar = R.id.annotation_progress_bar;
    public static int annotations_recycler_view = R.id.annotations_recycler_view;
    public static int no_data_message = R.id.no_data_message;
}
