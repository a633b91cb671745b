package com.galridex.reader.activity;

import androidx.viewpager.widget.PagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StorePackageDetailViewPagerAdapter;
import com.galridex.reader.entities.BookEntity;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The store page of a package (PACKAGE_URL, or a deep link): Description, then a tab for each
 * kind of item the package holds (its coursesCount, booksCount, assessmentsCount, videosCount).
 */
public class StorePackageDetailActivity extends StoreProductDetailActivity {

    /** The id of the package shown last; its list tabs load the package's items by it. */
    public static String packageId = "";

    /** The same id under the name the newer package tabs (BookListFragment) read. */
    public static String currentPackageId = "";

    private final ArrayList<String> mTitles = new ArrayList<String>();

    @Override
    protected String productType() {
        return "packages";
    }

    @Override
    protected String serverPath() {
        return "packages";
    }

    @Override
    protected String webUrlExtra() {
        return "PACKAGE_URL";
    }

    @Override
    protected void onItemLoaded(BookEntity item, JSONObject itemJson) {
        packageId = item.getBookId();
        currentPackageId = packageId;
        mTitles.clear();
        mTitles.add(getString(R.string.description));
        if (itemJson.optInt("coursesCount") > 0) {
            mTitles.add(getString(R.string.STORE_COURSES_TAB));
        }
        if (itemJson.optInt("booksCount") > 0) {
            mTitles.add(getString(R.string.STORE_EBOOKS_TAB));
        }
        if (itemJson.optInt("assessmentsCount") > 0) {
            mTitles.add(getString(R.string.STORE_ASSESSMENTS_TAB));
        }
        if (itemJson.optInt("videosCount") > 0) {
            mTitles.add(getString(R.string.STORE_VIDEOS_TAB));
        }
    }

    @Override
    protected PagerAdapter createPagerAdapter(String webUrlId) {
        return new StorePackageDetailViewPagerAdapter(getSupportFragmentManager(), mTitles, this, webUrlId);
    }
}
