/*
 * Shows a web page in a WebView: the org's blog under the domain from the org_domain_name string,
 * with the session's org alias added as an org query parameter when it is not empty.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

/**
 * The Blogs tab of the store (org option blog with blogLocation "store"): the org's blog page,
 * https://<org_domain_name>/blog, in a web view.
 */
public class BlogContainerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_fragment, container, false);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        // A plain WebViewClient keeps link taps inside this view instead of handing them to a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        String domain = getString(R.string.org_domain_name);
        String alias = SessionUtility.getInstance(getActivity()).getOrgAlias();
        webView.loadUrl("https://" + domain + "/blog" + (alias.isEmpty() ? "" : "?org=" + alias));
        // The progress bar is hidden at once, since nothing here tracks page loading.
        view.findViewById(R.id.webview_progress_bar).setVisibility(View.GONE);
        return view;
    }
}
