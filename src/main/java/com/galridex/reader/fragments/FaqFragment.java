/*
 * Shows a help or FAQ page in a WebView, choosing the address from stored session settings.
 * onCreateView inflates the layout and shows the spinner. onActivityCreated picks the URL, starts
 * loading it, and installs a WebViewClient that keeps link navigation inside the WebView and shows
 * the spinner while each page loads.
 */
package com.galridex.reader.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

public class FaqFragment extends Fragment {

    private WebView aboutText;

    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.webview_fragment, container, false);
        aboutText = (WebView) view.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.webview_progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);
        // Sets the encoding used to decode pages that do not declare their own.
        aboutText.getSettings().setDefaultTextEncodingName("UTF-8");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SessionUtility prefs = SessionUtility.getInstance(getActivity());
        String url = "";
        // On a course platform, an organization setting "faqs" equal to "url" selects the
        // configured faqsURL; any other value builds the address from the org_domain_name resource
        // with a "?mobile" query. Other platforms use a static help page named by the organization
        // alias.
        if (prefs.isCoursePlatform()) {
            String leadUrl = "";
            if (prefs.getOrganizationInfoByString("faqs").equalsIgnoreCase("url")) {
                url = prefs.getOrganizationInfoByString("faqsURL");
            } else {
                leadUrl = "http://" + getResources().getString(R.string.org_domain_name) + "/faqs";
                url = leadUrl + "?mobile";
            }
        } else {
            url = "https://s3-ap-southeast-1.amazonaws.com/spayeestatic/pages/" + prefs.getOrgAlias()
                    + "/help-mobile.html";
        }
        // This client is replaced by the one installed right after loadUrl.
        aboutText.setWebViewClient(new WebViewClient());
        aboutText.loadUrl(url);
        aboutText.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null)
                    view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, null);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                mProgressBar.setVisibility(View.GONE);
                aboutText.requestFocus();
            }
        });

        // Hides the spinner from onCreateView right after the load is started; onPageStarted shows
        // it again and onPageFinished hides it.
        mProgressBar.setVisibility(View.GONE);
    }
}
