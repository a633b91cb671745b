package com.galridex.reader.fragments;

/** The "My Videos" tab ("All Videos"). */
public class MyVideosFragment extends OwnedItemListFragment {

    @Override
    String itemType() {
        return "videos";
    }

    @Override
    String filterFor(String tabTitle) {
        return "";
    }
}
