/*
 * Downloads an organisation-specific offers HTML page and shows it in a WebView. onCreateView
 * binds the web view and spinner, then onActivityCreated sets the title and starts getOffersPage.
 * That method fetches the page on a background AsyncTask. The html field carries the result from
 * the background step to onPostExecute on the main thread, which either renders it or shows a
 * toast.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;

public class OffersFragment extends Fragment {
    private WebView mOffersWebView;
    /**
     * Written by doInBackground and read by onPostExecute. It stays null when the request throws.
     */
    private String html;
    private ProgressBar mProgressBar;

    public OffersFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_fragment, container, false);
        mOffersWebView = (WebView) view.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.webview_progress_bar);
        // Sets the fallback encoding the web view uses when content does not declare its own.
        mOffersWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Offers");
        getOffersPage();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.get(this); // no longer set to null: AndroidX's performDetach replaces the child manager itself and throws on null

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void getOffersPage() {
        // The organisation alias from the session picks the folder; for example, alias demo gives
        // .../pages/demo/offers.html.
        final String url = "https://static-pages.example/pages/"
                + SessionUtility.getInstance(getActivity()).getOrgAlias()
                + "/offers.html";
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, String> headers = new HashMap<>();
                try {
                    // Sent with an empty header map. An IOException is only logged, which leaves
                    // html null.
                    ServiceResponse response = ApiClient.doGetRequestFromUrl(url, headers);
                    html = response.getResponse();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mProgressBar.setVisibility(View.GONE);
                // Null html means the download failed, so the spinner is hidden and a toast is
                // shown instead of the page.
                if (html == null) {
                    Toast.makeText(mOffersWebView.getContext(), "Could not load offers", Toast.LENGTH_SHORT).show();
                    return;
                }
                // With a null base URL, relative links and resources in the page are not resolved
                // against the remote address.
                mOffersWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        };
        asyncTask.execute(null, null, null);
    }

}
