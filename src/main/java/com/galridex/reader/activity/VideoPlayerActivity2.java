/*
 * Plays one course or library stream in an ExoPlayer and reports a course item as completed when
 * playback reaches its end. onCreate builds the player, works out whether the item is tracked, and
 * starts play() on the intent's URI. play() is used again when the user picks another quality, and
 * it keeps the position and the chosen speed. The speed and quality sheets report back through the
 * listener methods, which update the shared speed and quality fields. The player lives from
 * onCreate until onDestroy releases it.
 */
package com.galridex.reader.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.fragments.VideoQualityBottomSheet;
import com.galridex.reader.fragments.VideoSpeedBottomSheetDialog;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.player.SpDefaultDataSourceFactory;
import com.galridex.reader.utility.CourseItemTracker;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The course video and audio player. Data is the stream: a server HLS index, a Vimeo HLS URL, or
 * a downloaded course's local index (read through SpDefaultDataSourceFactory, which decrypts the
 * key). Extras: COURSE_ID (none for a video outside a course), ITEM_ID, SEEK_TO (ms),
 * IS_COMPLETED, IS_SAMPLE, IS_DOWNLOADED. The end of the video saves the item as completed; speed
 * and quality come from their sheets.
 */
public class VideoPlayerActivity2 extends AppCompatActivity implements VideoSpeedBottomSheetDialog.PlayerSettingListener, VideoQualityBottomSheet.QualityListener {

    /**
     * Created in onCreate and released in onDestroy; the other methods assume it exists.
     */
    private SimpleExoPlayer player;
    private String courseId;
    private String itemId;
    /**
     * True only for a course item that is neither a sample nor a download; it gates the completion
     * report and the quality button.
     */
    private boolean track;
    /**
     * Makes the completion report go out at most once per screen, even if the video ends again
     * after a replay or a seek.
     */
    private boolean completionSent;
    /**
     * Kept here so play() can apply it again after a quality switch, and so the speed sheet opens
     * on the current value.
     */
    private float speed = 1.0f;
    /**
     * Label of the chosen quality; it is empty until the user picks one, and the sheet marks only
     * a row whose label matches it.
     */
    private String quality = "";
    private final ArrayList<FiltersEntity> qualities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player2);
        courseId = getIntent().getStringExtra("COURSE_ID");
        itemId = getIntent().getStringExtra("ITEM_ID");
        // Opened without a course (the library's My Videos), the video is no course item.
        track = courseId != null && !getIntent().getBooleanExtra("IS_SAMPLE", false) && !getIntent().getBooleanExtra("IS_DOWNLOADED", false);

        player = new SimpleExoPlayer.Builder(this).build();
        ((PlayerView) findViewById(R.id.player_view)).setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED && track && !completionSent) {
                    completionSent = true;
                    // The current position is sent along; in the ended state it is where playback
                    // stopped.
                    CourseItemTracker.complete(VideoPlayerActivity2.this, courseId, itemId, player.getCurrentPosition());
                }
            }
        });
        Uri uri = getIntent().getData();
        if (uri != null) {
            // Without SEEK_TO playback starts at 0; with no data URI nothing plays.
            play(uri, getIntent().getLongExtra("SEEK_TO", 0));
        }

        ((Button) findViewById(R.id.speed_button)).setOnClickListener(v -> {
            VideoSpeedBottomSheetDialog sheet = new VideoSpeedBottomSheetDialog();
            sheet.updateCurrentSpeed(speed);
            sheet.setListener(this);
            sheet.show(getSupportFragmentManager(), "speed");
        });
        Button qualityButton = (Button) findViewById(R.id.quality_button);
        qualityButton.setOnClickListener(v -> showQualities());
        // Qualities are fetched only for a tracked item streamed over https; for local files,
        // samples, downloads and http links the button stays disabled.
        if (!track || uri == null || !"https".equals(uri.getScheme())) {
            qualityButton.setEnabled(false);
        }
        CourseItemNavigation.attach(this, track);
    }

    private void play(Uri uri, long position) {
        SpDefaultDataSourceFactory factory = new SpDefaultDataSourceFactory(this, "galridex-player");
        MediaItem item = MediaItem.fromUri(uri);
        String path = uri.getPath() == null ? "" : uri.getPath();
        // The source type follows the path's ending: ".../index.m3u8" goes to HLS, while
        // ".../clip.mp4" goes to progressive. Only the path is checked, so a query string does not
        // count.
        MediaSource source = path.endsWith(".m3u8")
                ? new HlsMediaSource.Factory(factory).createMediaSource(item)
                : new ProgressiveMediaSource.Factory(factory).createMediaSource(item);
        player.setMediaSource(source);
        // A negative position is clamped to 0.
        player.seekTo(Math.max(0, position));
        // Speed is applied again on every play(), so a new source keeps the chosen rate.
        player.setPlaybackParameters(new PlaybackParameters(speed));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /** The item's qualities come from the server: GET courses/<c>/videos/<v>/qualities. */
    private void showQualities() {
        new AsyncTask<Void, Void, ServiceResponse>() {
            @Override
            protected ServiceResponse doInBackground(Void... voids) {
                try {
                    // Any exception becomes a null response, which is handled like a failed
                    // request.
                    return ApiClient.doGetRequest("courses/" + courseId + "/videos/" + itemId + "/qualities", new HashMap<String, String>(), true);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ServiceResponse response) {
                // The result arrives later; a screen that is closing gets no toast and no sheet.
                if (isFinishing()) {
                    return;
                }
                if (response == null || response.getStatusCode() != 200) {
                    Toast.makeText(VideoPlayerActivity2.this, R.string.error_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONArray list = new JSONObject(response.getResponse()).getJSONArray("qualities");
                    // Cleared first so that opening the sheet again does not stack the previous
                    // list.
                    qualities.clear();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject q = list.getJSONObject(i);
                        String label = q.getString("label");
                        // A row is marked selected when its label equals the last choice; the
                        // third field is left empty.
                        qualities.add(new FiltersEntity(label, q.getString("url"), "", label.equals(quality)));
                    }
                } catch (Exception e) {
                    Toast.makeText(VideoPlayerActivity2.this, R.string.error_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                VideoQualityBottomSheet sheet = new VideoQualityBottomSheet();
                Bundle args = new Bundle();
                args.putString("QUALITY", quality);
                args.putSerializable("QUALITY_URLS", qualities);
                sheet.setArguments(args);
                sheet.setListener(VideoPlayerActivity2.this);
                sheet.show(getSupportFragmentManager(), "quality");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void changePlayBackSpeed(float speed) {
        // Stored as well as applied, so the speed survives a quality switch.
        this.speed = speed;
        player.setPlaybackParameters(new PlaybackParameters(speed));
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onQualitySelected(FiltersEntity filtersEntity) {
        // The label is kept so the next sheet marks it, and the new URL restarts from the current
        // position.
        quality = filtersEntity.getLabel();
        play(Uri.parse(filtersEntity.getUrl()), player.getCurrentPosition());
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback when the screen leaves the foreground; the player and its position are
        // kept.
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        // Released before super; the player must not be used after this.
        player.release();
        super.onDestroy();
    }
}
