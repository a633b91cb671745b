/*
 * Fills in the assessment hooks of the shared store detail page: the type and server path for the
 * item request, the extra that carries the id, and the tab adapter built once the item has loaded.
 */
package com.galridex.reader.activity;

import android.content.Intent;

import androidx.viewpager.widget.PagerAdapter;

import com.galridex.reader.adapters.StoreAssessmentDetailViewPagerAdapter;
import com.galridex.reader.entities.BookEntity;

/** The store page of an assessment (the BOOK_Entity extra, or a deep link). */
public class StoreAssessmentDetailActivity extends StoreProductDetailActivity {

    @Override
    protected String productType() {
        return "assessments";
    }

    @Override
    protected String serverPath() {
        return "assessments";
    }

    @Override
    protected String webUrlExtra() {
        return "ASSESSMENT_WEB_URL";
    }

    @Override
    protected String webUrlId(Intent intent) {
        BookEntity entity = (BookEntity) intent.getSerializableExtra("BOOK_Entity");
        // A passed BOOK_Entity wins; otherwise the base lookup reads ASSESSMENT_WEB_URL, then the
        // last path segment of a deep link.
        return entity != null ? entity.getWebUrlId() : super.webUrlId(intent);
    }

    @Override
    protected PagerAdapter createPagerAdapter(String webUrlId) {
        return new StoreAssessmentDetailViewPagerAdapter(getSupportFragmentManager(), this, webUrlId);
    }
}
