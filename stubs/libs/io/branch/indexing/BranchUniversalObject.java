/*
 * Stand-in for the Branch link SDK (io.branch.sdk.android:library, old share API). There is no
 * Branch service here: a link is built locally from the object and its link properties
 * (https://link.example/<canonical id>?~feature=..&~channel=..&<metadata>), and the share sheet is
 * the system chooser with that link as the text.
 */
package io.branch.indexing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

import io.branch.referral.Branch;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

public class BranchUniversalObject {

    public static final String LINK_BASE = "https://link.example/";

    public enum CONTENT_INDEX_MODE { PUBLIC, PRIVATE }

    private String canonicalIdentifier = "";
    private String title = "";
    private String imageUrl;
    private ContentMetadata metadata = new ContentMetadata();

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier == null ? "" : canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The mode is dropped in this stub, while the Branch SDK stores it on the object.
     */
    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE mode) {
        return this;
    }

    public BranchUniversalObject setContentMetadata(ContentMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties properties, Branch.BranchLinkCreateListener listener) {
        // This stub answers at once, with a long link built locally and a null error; the Branch
        // SDK asks its server for a short link and may report a BranchError.
        listener.onLinkCreate(buildUrl(properties), null);
    }

    public void showShareSheet(Activity activity, LinkProperties properties, ShareSheetStyle style, Object listener) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, style.getMessageBody())
                .putExtra(Intent.EXTRA_TEXT, buildUrl(properties));
        activity.startActivity(Intent.createChooser(send, style.getMessageTitle()));
    }

    private String buildUrl(LinkProperties properties) {
        Uri.Builder builder = Uri.parse(LINK_BASE).buildUpon().appendPath(canonicalIdentifier)
                .appendQueryParameter("~feature", properties.getFeature())
                .appendQueryParameter("~channel", properties.getChannel())
                .appendQueryParameter("$og_title", title);
        if (imageUrl != null) {
            builder.appendQueryParameter("$og_image_url", imageUrl);
        }
        for (Map.Entry<String, String> entry : metadata.getCustomMetadata().entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }
}
