/*
 * Shows a bookmark list handed in by the launching screen and sends back either a page to jump to
 * or the edited list. The caller supplies ITEM_TITLE and BOOKMARKS_LIST, and BookmarkAdapter
 * reports row selection, data changes and deletions through the listener methods here. Picking a
 * bookmark returns GO_TO_PAGE, plus SEGMENTS when the entity has a title. Leaving by the back key
 * or the up arrow returns the list only if a deletion was reported. Both paths finish with result
 * code 1.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.esaral.reader.R;
import com.galridex.reader.entities.BookmarkEntity;

import adapters.BookmarkAdapter;

import java.util.ArrayList;

public class AnnotationsActivity extends AppCompatActivity implements BookmarkAdapter.BookmarkListener {
	private TextView noDataView;
	private RecyclerView recyclerView;
	private BookmarkAdapter adapter;
	private ArrayList<BookmarkEntity> bookmarks;
	/**
	 * Set by onItemDeleted and reset when the back result is built, so REFRESH_BOOKMARK_LIST is
	 * attached only after at least one reported deletion.
	 */
	private boolean bookmarksChanged = false;
	private String itemTitle = "";

	/**
	 * Shows the empty-state message when the list is null (extra missing) or has no entries, and
	 * hides it otherwise; runs after setup and again on every adapter data change.
	 */
	public void updateNoDataVisibility() {
		if (bookmarks == null || bookmarks.size() <= 0) {
			noDataView.setVisibility(View.VISIBLE);
		} else {
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBookmarkSelected(BookmarkEntity entity) {
		Intent intent = new Intent();
		// The entity's course id is what the caller receives as the page target.
		intent.putExtra("GO_TO_PAGE", entity.getCourseId());
		// An empty or null title leaves SEGMENTS out, so the caller can test for the extra's
		// presence.
		if (entity.getItemTitle() != null && !entity.getItemTitle().isEmpty())
			intent.putExtra("SEGMENTS", entity.getItemTitle());
		setResult(1, intent);
		finish();
	}

	@Override
	public void onDataChanged() {
		updateNoDataVisibility();
	}

	@Override
	public void onItemDeleted(String id) {
		bookmarksChanged = true;
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		if (bookmarksChanged) {
			bookmarksChanged = false;
			intent.putExtra("REFRESH_BOOKMARK_LIST", bookmarks);
		}
		setResult(1, intent);
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_annotations);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		noDataView = (TextView) findViewById(R.id.no_data_message);

		Intent intent = getIntent();
		itemTitle = intent.getStringExtra("ITEM_TITLE");
		bookmarks = (ArrayList<BookmarkEntity>) intent
				.getSerializableExtra("BOOKMARKS_LIST");

		getSupportActionBar().B(itemTitle);

		getSupportActionBar().s(true);
		getSupportActionBar().y(true);

		recyclerView = (RecyclerView) findViewById(R.id.store_items_list);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		adapter = new BookmarkAdapter(this, bookmarks, this);
		recyclerView.setAdapter(adapter);
		// Run once after the adapter is attached so the message matches the list that arrived in
		// the intent.
		updateNoDataVisibility();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Routes the toolbar's up arrow through onBackPressed so it returns the same result as
			// the back key.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
