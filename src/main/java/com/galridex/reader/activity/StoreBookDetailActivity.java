/*
 * Sets up the shared store detail page for e-books: the item is fetched under the books path,
 * parsed as eBooks, found by BOOK_WEB_URL or a deep link, and shown with a single Description tab.
 */
package com.galridex.reader.activity;

import androidx.viewpager.widget.PagerAdapter;


/** The store page of an e-book (BOOK_WEB_URL): its description tab. */
public class StoreBookDetailActivity extends StoreProductDetailActivity {

    @Override
    protected String productType() {
        return "eBooks";
    }

    @Override
    protected String serverPath() {
        return "books";
    }

    @Override
    protected String webUrlExtra() {
        return "BOOK_WEB_URL";
    }

    @Override
    protected PagerAdapter createPagerAdapter(String webUrlId) {
        return StoreDescriptionPagerAdapter.of(getSupportFragmentManager(), this, "eBooks", webUrlId);
    }
}
