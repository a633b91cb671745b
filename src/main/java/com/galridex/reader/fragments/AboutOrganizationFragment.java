/*
 * Shows an "About" page for the organization in a WebView and logs a screen-start analytics event.
 * onCreateView inflates the layout and keeps the WebView and progress bar. onActivityCreated then
 * picks the page URL from session settings, configures the WebView and loads the page; it relies
 * on those views already existing. The instance is retained across configuration changes.
 */
package com.galridex.reader.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

import java.lang.reflect.Field;

public class AboutOrganizationFragment extends Fragment {
    private WebView aboutText;
    private ProgressBar mProgressBar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.webview_fragment, container, false);
        aboutText = (WebView) rootView.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.webview_progress_bar);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

	 	getActivity().setTitle("About");
		SessionUtility suObj = SessionUtility.getInstance(getActivity());
		String url = null;
		// Course-platform organizations choose through the "aboutus" setting: the value "url", in
		// any case, uses a stored address, and anything else falls back to the app's own domain
		// with a mobile flag. Other organizations get a static page keyed by their alias.
		if(suObj.isCoursePlatform()){
			String aboutOption =suObj.getOrganizationInfoByString("aboutus");
			if (aboutOption.equalsIgnoreCase("url")) {
				url = suObj.getOrganizationInfoByString("aboutusURL");
			} else {
				url = "http://"+getResources().getString(R.string.org_domain_name)+"/aboutus?mobile";
			}
		} else
				url = "https://s3-ap-southeast-1.amazonaws.com/example-static/pages/"+suObj.getOrgAlias()+"/aboutus.html";

		aboutText.getSettings().setDefaultTextEncodingName("UTF-8");
		
		WebSettings wSettings = aboutText.getSettings();
		wSettings.setDefaultTextEncodingName("UTF-8");
		// This has been deprecated. This was used to allow plugin content, but
		// it's been replaced by a way to load plugins at the Activity level
		wSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		// Caching is off, so each visit fetches the page fresh.
		wSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wSettings.setJavaScriptEnabled(true);
		// JavaScript runs, but file access and cross-origin access from file URLs stay off.
		wSettings.setAllowFileAccess(false);
		wSettings.setAllowFileAccessFromFileURLs(false);
		wSettings.setAllowUniversalAccessFromFileURLs(false);
		wSettings.setLoadsImagesAutomatically(true);
		wSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		aboutText.setWebViewClient(new WebViewClient());
		aboutText.setWebChromeClient(new WebChromeClient());

		aboutText.loadUrl(url);

        // This client replaces the plain one set before loadUrl. It handles later navigation and
        // the progress bar for the page.
        aboutText.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link loads in this same WebView, and returning true stops the system from
                // handing it to another app.
                if (url != null)
                    view.loadUrl(url); //loading url into webview
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                //displaying the progress bar while the webpage is loading
                super.onPageStarted(view, url, null);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            //hiding the progress bar after webpage is loaded successfully
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
                // Focus moves to the WebView after loading, so the page receives key and scroll
                // input.
                aboutText.requestFocus();
            }

        });

        // Logs a LEVEL_START event with the item name "About us Screen" each time the host
        // activity is created for this fragment.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle mBundle = new Bundle();
        mBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "About us Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, mBundle);

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // If the field can't be found or read, the failure is rethrown unchecked, so detach ends
        // with a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.get(this); // AndroidX replaces a destroyed child manager itself; nulling it crashed detach

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
