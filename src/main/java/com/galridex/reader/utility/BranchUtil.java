/*
 * Builds Branch share links for news items and products and hands them to the user to share. Each
 * method packs the item's fields into a BranchUniversalObject as custom metadata, with the title
 * used as both title and canonical identifier. The method then either shows the library's own
 * share sheet, or asks for a short URL asynchronously and, in the callback, sends it as plain text
 * through an ACTION_SEND intent. No state is kept between calls; every call builds fresh objects
 * on the activity it is given.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.content.Intent;

import com.galridex.learn.reader.R;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

public class BranchUtil {

    /**
     * Shows the library's share sheet directly, so no URL is returned to the caller and no
     * completion listener is passed. Because the title is the canonical identifier, two items with
     * the same title get the same identifier.
     */
    public void shareNewsLink(Activity mActivity, String detailUrl, String title, String cleanRegex, String pubDate) {

        BranchUniversalObject buo = new BranchUniversalObject()
                .setCanonicalIdentifier(title)
                .setTitle(title)
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

        ContentMetadata cmd1 = new ContentMetadata();
        cmd1.addCustomMetadata("news_title",title);
        cmd1.addCustomMetadata("news_clean_regex",cleanRegex);
        cmd1.addCustomMetadata("news_detail_url",detailUrl);
        cmd1.addCustomMetadata("pub_date",pubDate);
        buo.setContentMetadata(cmd1);


        LinkProperties lp = new LinkProperties()
                .setFeature("News Share");

        // The copy entry uses the app's copy icon and string with the fixed "Added to clipboard"
        // text, and the four preferred options are passed in the order added.
        buo.showShareSheet(mActivity, lp,
                new ShareSheetStyle(mActivity, "", title)
                        .setCopyUrlStyle(mActivity.getResources().getDrawable(R.drawable.ic_copy), mActivity.getString(R.string.copy), "Added to clipboard")
                        .addPreferredSharingOption(SharingHelper.SHARE_WITH.WHATS_APP)
                        .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                        .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                        .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE),
                null);

    }

    /**
     * Creates the short URL itself instead of showing the library sheet, then routes it by
     * channel. The two booleans become the strings "true" or "false", since custom metadata holds
     * string values.
     */
    public void shareNewsLinkUpdated(final Activity mActivity, final String id, String detailUrl, String title, String cleanRegex, String pubDate,final String channel,
                                     String itemType,boolean isFromBlog,boolean isCover){
        String blogFlag = "";
        String coverFlag = "";

        if(isFromBlog) {
            blogFlag = "true";
        } else {
            blogFlag = "false";
        }

        if(isCover) {
            coverFlag = "true";
        } else {
            coverFlag = "false";
        }

        BranchUniversalObject buo = new BranchUniversalObject()
                .setCanonicalIdentifier(title)
                .setTitle(title)
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

        ContentMetadata cmd1 = new ContentMetadata();
        cmd1.addCustomMetadata("news_title",title);
        cmd1.addCustomMetadata("news_clean_regex",cleanRegex);
        cmd1.addCustomMetadata("news_detail_url",detailUrl);
        cmd1.addCustomMetadata("pub_date",pubDate);
        // item_type, item_id and the two flags are stored on top of the four keys that
        // shareNewsLink also sets.
        cmd1.addCustomMetadata("item_type",itemType);
        cmd1.addCustomMetadata("item_id",id);
        cmd1.addCustomMetadata("is_cover",coverFlag);
        cmd1.addCustomMetadata("is_from_blog",blogFlag);
        buo.setContentMetadata(cmd1);


        // The channel is recorded on the link and also chooses the target app in the callback
        // below.
        LinkProperties lp = new LinkProperties()
                .setFeature("News Share")
                .setFeature("sharing")
                .setChannel(channel);

        // generateShortUrl returns at once and the listener runs later with either the URL or an
        // error. The activity passed in is used at that later point to start the share.
        buo.generateShortUrl(mActivity, lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {

                // On error nothing happens: no share is started and the error is not passed on.
                if (error == null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    intent.setType("text/plain");

                    // Each named channel pins the intent to one app package and starts it
                    // directly, without a chooser. startActivity throws ActivityNotFoundException
                    // when no installed app matches that package.
                    if("facebook".equals(channel)) {
                        intent.setPackage("com.facebook.katana");
                        mActivity.startActivity(intent);
                    }  else if("whats_app".equals(channel)) {
                        intent.setPackage("com.whatsapp");
                        mActivity.startActivity(intent);
                    }
                    else if("google_plus".equals(channel)) {
                        intent.setPackage("com.google.android.apps.plus");
                        mActivity.startActivity(intent);
                    }
                    else if("twitter".equals(channel)) {
                        intent.setPackage("com.twitter.android");
                        mActivity.startActivity(intent);
                    }
                    else if("gmail".equals(channel)) {
                        intent.setPackage("com.google.android.gm");
                        mActivity.startActivity(intent);
                    }
                    else {
                        // Any other channel, including null, falls back to the system chooser
                        // titled "Share Via", since the equals calls on the literals return false
                        // for null.
                        mActivity.startActivity(Intent.createChooser (intent,"Share Via"));
                    }
                }
            }
        });
    }

    /**
     * imageUrl must not be null because its length is read. An empty string leaves the object
     * without a content image.
     */
    public void shareProductLinkWithBranch(final Activity mActivity, String title, String webUrl, String itemType,String imageUrl) {

        BranchUniversalObject buo = new BranchUniversalObject()
                .setCanonicalIdentifier(title)
                .setTitle(title)
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

        ContentMetadata cmd1 = new ContentMetadata();
        cmd1.addCustomMetadata("item_title",title);
        cmd1.addCustomMetadata("item_web_url",webUrl);
        cmd1.addCustomMetadata("item_type",itemType);
        buo.setContentMetadata(cmd1);
        if(imageUrl.length()>0) {
            buo.setContentImageUrl(imageUrl);
        }

        // The channel is fixed to "BookShare", and the result always goes to the chooser rather
        // than to a chosen app.
        LinkProperties lp = new LinkProperties()
                .setFeature("Book Share")
                .setFeature("sharing")
                .setChannel("BookShare");

        buo.generateShortUrl(mActivity, lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                // As in shareNewsLinkUpdated, a link error ends the call without sharing or
                // reporting.
                if (error == null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    intent.setType("text/plain");
                    mActivity.startActivity(Intent.createChooser (intent,"Share Via"));
                }
            }
        });

    }
}
