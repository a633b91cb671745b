/*
 * Fetches a store item's HTML description and shows it in a WebView. onActivityCreated reads the
 * item's web URL and type from the fragment arguments, and reads a country code from session
 * preferences only when they require one. It then either reshows a description saved in instance
 * state or starts the background task. The task picks a description endpoint by item type, sends a
 * GET with the URL-encoded item key, and parses the first element of the "data" array into a
 * BookEntity. onPostExecute renders that item's description, or a no-data message. The fragment is
 * retained across configuration changes, and onDestroy cancels the task.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItemDescriptionFragment extends Fragment {

	public Activity mActivity;
	Bundle args;
	WebView mDescriptionView;
	private BookEntity mBook;
	private ProgressBar mProgressBar;
	/**
	 * The item key from the "ITEM_WEB_URL" argument, URL-encoded and appended to the endpoint path
	 * in doInBackground.
	 */
	String itemWebUrl = "";
	/**
	 * Matched case-insensitively against four type names to choose the endpoint path.
	 */
	String itemType = "";
	/**
	 * The HTML currently shown; onSaveInstanceState stores it under "DESCRIPTION", so a recreated
	 * fragment can show it again.
	 */
	private String mBookDescription = "";
	/**
	 * Stays null unless the preferences require a country code; while null, no "country" query
	 * parameter is sent.
	 */
	private String mCountryCode;
	private SessionUtility mPrefs;
	/**
	 * Held so that onDestroy can cancel a fetch that is still running.
	 */
	private getItemDataFromServer mLoadTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Field values, including the running task and its fetched description, survive activity
        // recreation instead of being rebuilt.
        setRetainInstance(true);
    }

    public StoreItemDescriptionFragment() {

    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DESCRIPTION",mBookDescription);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.bookstore_book_description_fragment,container, false);
		mDescriptionView = (WebView) view
				.findViewById(R.id.bookstore_book_description_textview);
		mProgressBar = (ProgressBar) view
				.findViewById(R.id.description_progress_bar);

		// An ad is requested only when the device is online and store ads are enabled; otherwise
		// the ad view is left unloaded.
		if (Utility.isInternetConnected(getActivity()) && Utility.isAdOnStore(getActivity())) {
			NativeExpressAdView mAdView = view.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mPrefs = SessionUtility.getInstance(getActivity());

		if (mPrefs.isCountryCodeRequired()) {
			mCountryCode=mPrefs.getCountryCode();
		}

		args = this.getArguments();
		if (null != args) {
			itemWebUrl = args.getString("ITEM_WEB_URL");
			itemType = args.getString("ITEM_TYPE");
		}

		// The saved string is shown again, so a page restored in a new process needs no fetch.
		if(savedInstanceState!=null && savedInstanceState.getString("DESCRIPTION", "").length() > 0){
            mBookDescription = savedInstanceState.getString("DESCRIPTION");
            // A null base URL with the "text/html" type makes the WebView render the saved string
            // as inline HTML.
            mDescriptionView.loadDataWithBaseURL(null, mBookDescription, "text/html", "UTF-8", null);
        }
        else {

			// A new task is built each time because an AsyncTask instance can be executed only
			// once.
			mLoadTask = new getItemDataFromServer();
			mLoadTask.execute(itemWebUrl);
		}
	}

	@Override
	public void onDestroy() {
		if (mLoadTask != null) {
			mLoadTask.cancel(true);
		}
		super.onDestroy();
	}

	private class getItemDataFromServer extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {

			// Starts with NULL_STATUS_CODE, so if the request throws, the status is not 200 and
			// the task returns "false".
			ServiceResponse sResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> additionalParams = new HashMap<String, String>();

            if(mCountryCode!=null) {
				additionalParams.put("country", mCountryCode);
			}

            // An unrecognised type leaves the path empty, so only the encoded key is requested;
            // for example, "Videos" matches the fourth branch and gives "videos/description/".
            String path = "";

            if (itemType.equalsIgnoreCase("eBooks")) {
                path = "books/description/";
            } else if (itemType.equalsIgnoreCase("assessments")) {
                path = "assessments/description/";
            } else if (itemType.equalsIgnoreCase("packages")) {
                path = "packages/description/";
            } else if (itemType.equalsIgnoreCase("videos")) {
                path = "videos/description/";
            }

            try {
				// Encoding keeps the key in one path segment; for example, "a b/c" becomes
				// "a+b%2Fc".
				sResponse = ApiClient.doGetRequest(path
						+ URLEncoder.encode(params[0], "UTF-8"), additionalParams);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (sResponse.getStatusCode() == 200) {
				try {
					
					JSONObject response=new JSONObject(sResponse.getResponse());
					JSONArray itemData=response.getJSONArray("data");
					// Only the first element is used; an empty "data" array throws JSONException,
					// which leads to "false".
					JSONObject jsonBook = itemData.getJSONObject(0);

					// mBook is written on the background thread and read in onPostExecute once the
					// task returns "true".
					mBook = Utility.parseProductResponse(jsonBook,itemType,mCountryCode);
					
				} catch (JSONException e) {
					e.printStackTrace();
					return "false";
				}

			} else {
				return "false";
			}

			return "true";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The spinner is hidden whatever the outcome.
			mProgressBar.setVisibility(View.GONE);
			if (result.equals("true")) {

                mBookDescription = mBook.getDescription();

                // A null or empty description, or the literal "{}", counts as no description and
                // shows the no-data message.
                if (mBookDescription != null && mBookDescription.length() > 0 && !mBookDescription.equals("{}")) {

					mDescriptionView.loadDataWithBaseURL(null, mBookDescription, "text/html", "UTF-8", null);
				} else {
					mDescriptionView.loadDataWithBaseURL(null,
							getString(R.string.no_data_found), "text/html", "UTF-8", null);
				}
			} else {

				mDescriptionView.loadDataWithBaseURL(null,
						getString(R.string.no_data_found), "text/html", "UTF-8", null);
			}

		}

	}
}
