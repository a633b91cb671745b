/*
 * Shows one news tab, loaded by loadRSSFeedItems from one of two sources. The saved tab reads
 * articles from BlogStore; any other tab reads its feed URL and parses the RSS items with
 * XmlPullParser. Saving writes an HTML copy to the device, records its file URI and store entry,
 * and raises NewsFragment.refreshfavList. The saved tab clears that flag and reloads when it
 * resumes or becomes visible. Deleting removes the store entry and the article's folder, then
 * reloads. Each load cancels the one before it.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.adapters.NewsListAdapter2;
import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.utility.Utility;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import gg.BlogStore;

/**
 * One tab of the news screen (NewsViewPagerAdapter): the articles of one RSS feed of the org
 * (META_ENTITY), or with IS_FAV the articles saved on the device. A row saves its article for
 * offline reading (or, in the saved tab, deletes it); a tap opens it.
 */
public class NewsFeedFragment extends Fragment {

    /**
     * The running load, which load() cancels before it starts another.
     */
    public loadRSSFeedItems mloadRSSFeedItems;

    private boolean isFav;
    private NewsFeedMetaEntity metaEntity;
    private NewsListAdapter2 adapter;
    private View emptyView;
    private TextView emptyText;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_item_list, container, false);
        Bundle args = getArguments();
        // Without arguments the tab is a feed tab and metaEntity stays null.
        isFav = args != null && args.getBoolean("IS_FAV");
        metaEntity = args == null ? null : (NewsFeedMetaEntity) args.getSerializable("META_ENTITY");
        emptyView = view.findViewById(R.id.ll_empty);
        emptyText = view.findViewById(R.id.txt_error_message);
        progressBar = view.findViewById(R.id.rss_progress_bar);
        RecyclerView list = view.findViewById(R.id.rss_item_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives the fragment itself and openArticle as its tap callback.
        adapter = new NewsListAdapter2(getActivity(), new ArrayList<RSSItem>(), this, isFav, this::openArticle);
        list.setAdapter(adapter);
        load();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An article saved in another tab shows in the saved tab when it comes back.
        if (isFav && NewsFragment.refreshfavList) {
            // The flag is cleared before reloading, so the visibility path does not load a second
            // time.
            NewsFragment.refreshfavList = false;
            load();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // And when the saved tab is switched to: the pager keeps its page alive beside the others.
        if (isVisibleToUser && isFav && NewsFragment.refreshfavList && getView() != null) {
            NewsFragment.refreshfavList = false;
            load();
        }
    }

    private void load() {
        // A cancelled task skips onPostExecute, so only the newest load fills the list.
        if (mloadRSSFeedItems != null) {
            mloadRSSFeedItems.cancel(true);
        }
        mloadRSSFeedItems = new loadRSSFeedItems();
        mloadRSSFeedItems.execute();
    }

    private void openArticle(RSSItem item) {
        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
        intent.putExtra("ITEM", item);
        startActivity(intent);
    }

    /** Keeps a copy of the article on the device (GalridexNews/<newsId>/<newsId>.html) and lists it as saved. */
    public void saveNewsInDb(RSSItem item) {
        // The id depends only on the link, so saving the same article again reuses its folder; a
        // hash of -123 gives "news123".
        String newsId = "news" + Math.abs(item.getLink().hashCode());
        // Title, date and description are escaped, so they show as literal text in the saved page.
        String html = "<html><body><h2>" + Html.escapeHtml(item.getTitle()) + "</h2><p>" + Html.escapeHtml(item.getPubdate())
                + "</p><p>" + Html.escapeHtml(item.getDescription()) + "</p><p><a href=\"" + item.getLink() + "\">"
                + item.getLink() + "</a></p></body></html>";
        // If writing fails, nothing is added to the store or the flag.
        if (!Utility.saveNewsHtml(requireContext(), html, newsId)) {
            Toast.makeText(getActivity(), R.string.somethingwentwrong, Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(newsFolder(newsId), newsId + ".html");
        // The item's offline URI points at <newsId>.html inside newsFolder(newsId).
        item.setOfflineUri(Uri.fromFile(file).toString());
        BlogStore.saveNews(requireContext(), item);
        // Tells the saved tab to reload the next time it resumes or is shown.
        NewsFragment.refreshfavList = true;
        Toast.makeText(getActivity(), R.string.article_saved, Toast.LENGTH_SHORT).show();
    }

    /** Deletes the saved copy of the article newsId and lists the saved articles again. */
    public void removeNewsFromDb(String newsId) {
        BlogStore.removeNews(requireContext(), newsId);
        File folder = newsFolder(newsId);
        File[] files = folder.listFiles();
        // listFiles gives null for a missing folder, and the loop then does nothing. The files go
        // first because File.delete does not remove a folder that still has contents.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        folder.delete();
        // Reloads this tab so the deleted article leaves the list.
        load();
    }

    private File newsFolder(String newsId) {
        return new File(requireContext().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "GalridexNews/" + newsId);
    }

    /** Loads the tab's articles: the saved ones, or the feed read from its URL. */
    public class loadRSSFeedItems extends AsyncTask<Void, Void, ArrayList<RSSItem>> {

        /**
         * The application context is taken while the fragment is attached, so the background work
         * holds no reference to the activity.
         */
        private final android.content.Context context = requireContext().getApplicationContext();

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<RSSItem> doInBackground(Void... params) {
            if (isFav) {
                // The saved tab needs no network.
                return BlogStore.getSavedNews(context);
            }
            // try-with-resources closes the stream whether or not parsing succeeds.
            try (InputStream in = new URL(metaEntity.getUrl()).openStream()) {
                return parseFeed(in, metaEntity.getCleanRegex());
            } catch (Exception e) {
                e.printStackTrace();
                // null means the load failed, and onPostExecute shows somethingwentwrong for it.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<RSSItem> items) {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            // The list is always replaced, and a failed load empties it.
            adapter.refreshData(items == null ? new ArrayList<RSSItem>() : items);
            if (items == null || items.isEmpty()) {
                // A null result shows the error text, and an empty list shows no_articles.
                emptyText.setText(items == null ? R.string.somethingwentwrong : R.string.no_articles);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** The items of an RSS 2.0 feed: title, link, description (as plain text) and pubDate. */
    static ArrayList<RSSItem> parseFeed(InputStream in, String cleanRegex) throws Exception {
        ArrayList<RSSItem> items = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(in, null);
        // item is non-null only between <item> and </item>, so the channel's own title and link
        // are ignored.
        RSSItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("item".equals(name)) {
                    item = new RSSItem();
                    item.setCleanRegex(cleanRegex == null ? "" : cleanRegex);
                } else if (item != null && "title".equals(name)) {
                    item.setTitle(parser.nextText().trim());
                } else if (item != null && "link".equals(name)) {
                    item.setLink(parser.nextText().trim());
                } else if (item != null && "description".equals(name)) {
                    // Html.fromHtml strips the description's markup to plain text.
                    item.setDescription(Html.fromHtml(parser.nextText()).toString().trim());
                } else if (item != null && "pubDate".equals(name)) {
                    item.setPubdate(parser.nextText().trim());
                } else if (item != null && "guid".equals(name)) {
                    // The guid becomes the item's id.
                    item.setId(parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                // An item is added only at its closing tag, so one cut off before </item> is
                // dropped.
                items.add(item);
                item = null;
            }
        }
        return items;
    }
}
