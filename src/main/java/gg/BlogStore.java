/*
 * Keeps two lists of RSS items, favourite blog posts and saved news, in one private preferences
 * file, each stored as a JSON array string under its own key. Every public call reads the whole
 * list, changes it in memory and writes it back, and read and write convert each item field by
 * field. setListed matches items by link and puts the newest first, while removeNews matches by
 * the name of the offline file instead.
 */
package gg;

import android.content.Context;
import android.content.SharedPreferences;

import com.galridex.reader.entities.RSSItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Articles kept on the device: the user's favourite blog posts and the news articles saved for
 * reading offline, each a list of RSS items by link.
 */
public final class BlogStore {

    private static final String PREFS = "galridex_blogs";
    private static final String FAVORITES = "favoriteBlogs";
    private static final String SAVED_NEWS = "savedNews";

    private BlogStore() {
    }

    public static ArrayList<RSSItem> getFavoriteBlogs(Context context) {
        return read(context, FAVORITES);
    }

    public static boolean isFavorite(Context context, RSSItem item) {
        return indexOf(read(context, FAVORITES), item.getLink()) >= 0;
    }

    /** Adds or removes the post from the favourites. */
    public static void setFavorite(Context context, RSSItem item, boolean favorite) {
        setListed(context, FAVORITES, item, favorite);
    }

    public static ArrayList<RSSItem> getSavedNews(Context context) {
        return read(context, SAVED_NEWS);
    }

    public static void saveNews(Context context, RSSItem item) {
        setListed(context, SAVED_NEWS, item, true);
    }

    /** Removes the saved article whose offline file is "<newsId>.html". */
    public static void removeNews(Context context, String newsId) {
        ArrayList<RSSItem> items = read(context, SAVED_NEWS);
        // Walks backwards, so removing an entry does not shift the entries still to be checked.
        // Every match is removed, not only the first. For newsId "42", an offlineUri ending in
        // "/42.html" matches.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getOfflineUri().endsWith("/" + newsId + ".html")) {
                items.remove(i);
            }
        }
        write(context, SAVED_NEWS, items);
    }

    /**
     * Removes any entry with the same link, and when listed is true puts the item at index 0.
     * Saving an item again moves it to the front instead of duplicating it, so the list stays
     * newest first. With listed false and no match, the unchanged list is still written back.
     */
    private static void setListed(Context context, String key, RSSItem item, boolean listed) {
        ArrayList<RSSItem> items = read(context, key);
        int index = indexOf(items, item.getLink());
        if (index >= 0) {
            items.remove(index);
        }
        if (listed) {
            items.add(0, item);
        }
        write(context, key, items);
    }

    /**
     * Returns the position of the first item whose link equals the given one, or -1 when none
     * does.
     */
    private static int indexOf(ArrayList<RSSItem> items, String link) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getLink().equals(link)) {
                return i;
            }
        }
        return -1;
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so the same private file is used whichever context the
        // caller passes in.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static ArrayList<RSSItem> read(Context context, String key) {
        ArrayList<RSSItem> items = new ArrayList<>();
        try {
            // A missing key reads as an empty array. Invalid JSON is caught: an unparsable array
            // gives an empty list, and a bad element gives the items parsed before it.
            JSONArray array = new JSONArray(prefs(context).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                RSSItem item = new RSSItem();
                // optString and optBoolean fill absent keys with an empty string or false, so
                // entries stored with fewer fields still load.
                item.setId(json.optString("id"));
                item.setTitle(json.optString("title"));
                item.setDescription(json.optString("description"));
                item.setPubdate(json.optString("pubdate"));
                item.setLink(json.optString("link"));
                item.setCleanRegex(json.optString("cleanRegex"));
                item.setOfflineUri(json.optString("offlineUri"));
                item.setCover(json.optBoolean("cover"));
                items.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    private static void write(Context context, String key, ArrayList<RSSItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (RSSItem item : items) {
                // Writes the same eight keys that read restores, so a round trip keeps every
                // field.
                array.put(new JSONObject().put("id", item.getId()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("pubdate", item.getPubdate())
                        .put("link", item.getLink()).put("cleanRegex", item.getCleanRegex())
                        .put("offlineUri", item.getOfflineUri()).put("cover", item.isCover()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read straight after already sees the new list.
        prefs(context).edit().putString(key, array.toString()).apply();
    }
}
