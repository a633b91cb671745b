/*
 * Hosts tabbed annotation pages for one book and records the ids of annotations and bookmarks
 * deleted while it is open, returning them when the user leaves. The BOOK_ID_EXIST extra goes to
 * AnnotationPagerAdapter, and the TabLayout mirrors the pager's pages. The two public add methods
 * build comma-separated id strings. onBackPressed puts each string into the result under
 * DELETED_ANNOTATION_LIST or DELETED_BOOKMARK_LIST, only when it is non-empty, with result code 1.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.esaral.reader.R;

import com.galridex.reader.adapters.AnnotationPagerAdapter;

public class AnnotationsActivity2 extends AppCompatActivity {
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private AnnotationPagerAdapter pagerAdapter;
	private String itemTitle = "";
	/**
	 * Comma-separated ids; null until the first deletion is recorded.
	 */
	private String deletedBookmarkIds;
	private String deletedAnnotationIds;

	/**
	 * A comma is added only after the first id, so recording "a" then "b" gives "a,b" with no
	 * leading comma. Ids are not checked for duplicates, so an id added twice appears twice.
	 */
	public void addDeletedAnnotation(String annotationId) {
		if (deletedAnnotationIds == null || deletedAnnotationIds.isEmpty())
			deletedAnnotationIds = annotationId;
		else
			deletedAnnotationIds = deletedAnnotationIds + "," + annotationId;
	}

	/**
	 * Same joining rule as addDeletedAnnotation, applied to the bookmark id string.
	 */
	public void addDeletedBookmark(String bookmarkId) {
		if (deletedBookmarkIds == null || deletedBookmarkIds.isEmpty())
			deletedBookmarkIds = bookmarkId;
		else
			deletedBookmarkIds = deletedBookmarkIds + "," + bookmarkId;
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// When nothing was deleted the extra is left out entirely, so the caller can detect "no
		// deletions" by its absence.
		if (deletedAnnotationIds != null && !deletedAnnotationIds.isEmpty()
				&& deletedAnnotationIds.length() > 0) {
			intent.putExtra("DELETED_ANNOTATION_LIST", deletedAnnotationIds);
		}
		if (deletedBookmarkIds != null && !deletedBookmarkIds.isEmpty()
				&& deletedBookmarkIds.length() > 0) {
			intent.putExtra("DELETED_BOOKMARK_LIST", deletedBookmarkIds);
		}
		setResult(1, intent);
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_annotations2);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Intent intent = getIntent();
		itemTitle = intent.getStringExtra("ITEM_TITLE");
		String bookId = intent.getStringExtra("BOOK_ID_EXIST");

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(itemTitle);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		viewPager = (ViewPager) findViewById(R.id.annotation_view_pager);

		// The pager adapter needs the fragment manager and the book id read from the intent.
		pagerAdapter = new AnnotationPagerAdapter(getSupportFragmentManager(),
				bookId);

		tabLayout = (TabLayout) findViewById(R.id.tabs);

		viewPager.setAdapter(pagerAdapter);

		// Called after setAdapter so the tabs are built from the adapter's pages.
		tabLayout.setupWithViewPager(viewPager);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
