/*
 * Feeds a pager of offer banners built from a JSON array that Utility reads from the session when
 * the adapter is created. getItem copies each entry's image path and link into the arguments of a
 * new ImageFragment. That fragment later loads the image from the org domain over HTTPS and routes
 * taps by what the link contains. Context, image loader, offers and page width live in static
 * fields. The adapter must therefore be constructed before any ImageFragment reaches
 * onActivityCreated or onClick, and the latest construction's values apply to every page.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreOffersImageAdapter extends FragmentStatePagerAdapter {

    /**
     * Fraction of the pager width that each page takes; 1.00f is one full page. Every constructor
     * call overwrites it for all instances.
     */
    private static float width = 1.00f;
    private static ImageLoader mImageLoader;
    private static Context mContext;
    private static JSONArray offersArray;

    public StoreOffersImageAdapter(FragmentManager fragmentManager, Context context, float width) {
        super(fragmentManager);
        mContext = context;
        StoreOffersImageAdapter.width = width;
        // Read once here. getCount and getItem use this snapshot until a new adapter is built.
        offersArray = Utility.getStoreOffersImages(SessionUtility.getInstance(mContext));
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    @Override
    public Fragment getItem(int position) {
        ImageFragment imageFragment = new ImageFragment();
        Bundle bundle = new Bundle();
        try {
            // getJSONObject throws when the entry is missing. A missing image key is stored as
            // null and a missing link key as an empty string.
            JSONObject mJsonimageOffer = offersArray.getJSONObject(position);
            bundle.putString("IMAGE_URL", mJsonimageOffer.optString("imageUrl", null));
            bundle.putString("OFFER_URL", mJsonimageOffer.optString("url", ""));
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        imageFragment.setArguments(bundle);
        return imageFragment;
    }


    @Override
    public float getPageWidth(int position) {
        return width;
    }

    @Override
    public int getCount() {
        // A null array and an empty array both give zero pages.
        if (offersArray != null && offersArray.length() > 0) {
            return offersArray.length();
        } else {
            return 0;
        }
    }


    public static class ImageFragment extends Fragment {

        private NetworkImageView mImage;

        public ImageFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.store_offers_item, container, false);
            mImage = (NetworkImageView) rootView.findViewById(R.id.offer_image);
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Bundle args = getArguments();
            // The host is trimmed so that stray whitespace in the resource does not end up inside
            // the URL.
            final String host = getResources().getString(R.string.org_domain_name).trim();
            final String imagePath = args.getString("IMAGE_URL");
            final String imageUrl = imagePath == null ? null : "https://" + host + imagePath;
            // The "" default matches the getItem fallback, so a bundle without this key behaves
            // like an offer with no link.
            final String offerUrl = args.getString("OFFER_URL", "");

            mImage.setImageUrl(imageUrl, mImageLoader);

            // Checks run in order and the first matching substring wins: store content listings
            // first, then eBook, assessment and package detail pages, then Play Store links, and
            // anything else opens in the in-app web view. A link containing both /store/content/
            // and play.google.com therefore opens the listing.
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // DO not proceed if empty
                    if (offerUrl.isEmpty()) return;

                    // Check End-level url
                    if (offerUrl.contains("/store/content/")) {
                        // Utility.parseStoreUrl splits the content URL into type, title, query,
                        // level, sort and filter fields, which are passed on as the extras below.
                        StoreHomeEntity itemEntity = Utility.parseStoreUrl(offerUrl, host);
                        Intent endLevelIntent = new Intent(mContext, StoreEndLevelItemListActivity.class);
                        // The items JSON extra is always empty on this path, so only the parsed
                        // fields describe the listing.
                        endLevelIntent.putExtra("HOME_ITEMS_JSON", "");
                        endLevelIntent.putExtra("ITEMS_TYPE", itemEntity.getType());
                        endLevelIntent.putExtra("ITEMS_TITLE", itemEntity.getTitle());
                        endLevelIntent.putExtra("QUERY_DATA", itemEntity.getQueryData());
                        endLevelIntent.putExtra("ITEM_LEVEL", itemEntity.getLevel());
                        endLevelIntent.putExtra("SORT_BY", itemEntity.getSortBy());
                        endLevelIntent.putExtra("SORT_DIR", itemEntity.getSortDir());
                        endLevelIntent.putExtra("FILTER_LABEL", itemEntity.getFilterLabel());
                        startActivity(endLevelIntent);
                    }

                    // Check eBooks url
                    else if (offerUrl.contains("/store/eBooks/description")) {
                        Intent detailIntent = new Intent(mContext, StoreBookDetailActivity.class);
                        // Detail screens receive the full offer URL as the intent data rather than
                        // as parsed extras.
                        detailIntent.setData(Uri.parse(offerUrl));
                        startActivity(detailIntent);
                    } else if (offerUrl.contains("/store/assessments/description")) { // Assessments
                        Intent detailIntent = new Intent(mContext, StoreAssessmentDetailActivity.class);
                        detailIntent.setData(Uri.parse(offerUrl));
                        startActivity(detailIntent);
                    } else if (offerUrl.contains("/store/packages/description")) { // Packages
                        Intent detailIntent = new Intent(mContext, StorePackageDetailActivity.class);
                        detailIntent.setData(Uri.parse(offerUrl));
                        startActivity(detailIntent);
                    } else if(offerUrl.contains("play.google.com")) {
                        // An implicit ACTION_VIEW intent lets the system choose which app handles
                        // the Play Store link.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(offerUrl));
                        startActivity(intent);
                    } else { // Load the actual url
                        Intent detailIntent = new Intent(mContext, WebviewActivity.class);
                        // WebviewActivity receives the raw link in the URL extra.
                        detailIntent.putExtra("URL", offerUrl);
                        startActivity(detailIntent);
                    }
                }
            });
        }
    }

}
