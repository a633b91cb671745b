package uf;

import com.galridex.learn.reader.R;

/** The layout ids that the files read through uf.LayoutIds, from the app's R. */
public abstract class LayoutIds {
    public static int rss_item_list = R.layout.rss_item_list;
    public static int annotations_fragment = R.layout.annotations_fragment;
}
