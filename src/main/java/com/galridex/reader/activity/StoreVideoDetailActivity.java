/*
 * Sets up the shared store product page for a video: the product type and server path are both
 * "videos", the web URL id comes from the VIDEO_WEB_URL extra, and the pager holds the description
 * pages for that id.
 */
package com.galridex.reader.activity;

import androidx.viewpager.widget.PagerAdapter;


/** The store page of a video (VIDEO_WEB_URL): its description tab. */
public class StoreVideoDetailActivity extends StoreProductDetailActivity {

    @Override
    protected String productType() {
        return "videos";
    }

    @Override
    protected String serverPath() {
        return "videos";
    }

    @Override
    protected String webUrlExtra() {
        return "VIDEO_WEB_URL";
    }

    @Override
    protected PagerAdapter createPagerAdapter(String webUrlId) {
        return StoreDescriptionPagerAdapter.of(getSupportFragmentManager(), this, "videos", webUrlId);
    }
}
