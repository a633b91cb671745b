/*
 * Fills the OwnedItemListFragment hooks for videos with no tab filter, showing the items parsed as
 * "videos" products in a grid. A tap picks the player by the video's URL.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;

import java.util.ArrayList;

/** The "My Videos" tab ("All Videos"): the user's videos; a tap plays one. */
public class MyVideosFragment extends OwnedItemListFragment implements VideoListAdapter.OnItemClickListener {

    @Override
    String itemType() {
        return "videos";
    }

    @Override
    String filterFor(String tabTitle) {
        // Every tab of this list gets the empty filter.
        return "";
    }

    @Override
    RecyclerView.Adapter<?> adapterFor(String tabTitle, JSONArray items) {
        ArrayList<BookEntity> videos = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            videos.add(Utility.parseProductResponse(items.optJSONObject(i), "videos", null));
        }
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        mList.setLayoutManager(new GridLayoutManager(requireContext(), getResources().getInteger(R.integer.video_columns_count_extra)));
        return new VideoListAdapter(requireActivity(), videos, this);
    }

    /** As the course contents play a video: a YouTube link in the web player, a stream in the player. */
    @Override
    public void onItemClick(BookEntity item) {
        String url = item.getVideoUrl();
        // Any URL containing "youtu" opens in the web view, which covers both youtube.com and
        // youtu.be links. Any other URL is passed as the data URI to VideoPlayerActivity2.
        if (url.contains("youtu")) {
            startActivity(new Intent(requireActivity(), SecondaryWebViewActivity.class).putExtra("url_extra", url));
        } else {
            startActivity(new Intent(requireActivity(), VideoPlayerActivity2.class).setData(Uri.parse(url)));
        }
    }
}
