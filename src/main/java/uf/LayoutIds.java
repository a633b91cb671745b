package uf;

import com.galridex.learn.reader.R;

/** Layout ids, read by the files that import uf.LayoutIds. */
public abstract class LayoutIds {
    public static int annotations_fragment = R.layout.annotations_fragment;
}
