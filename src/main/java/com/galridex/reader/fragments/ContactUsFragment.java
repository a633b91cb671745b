/*
 * Shows a contact page in a WebView whose URL depends on session settings. On a course platform,
 * the organization setting "contactus" is checked: if it equals "url", ignoring case, the stored
 * "contactusURL" is used; otherwise a page on the domain from a string resource is used. Other
 * platforms load a static page under the organization alias.
 */
package com.galridex.reader.fragments;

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

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

public class ContactUsFragment extends Fragment
{
	private WebView aboutText;
	private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
    	View rootView = inflater.inflate(R.layout.webview_fragment, container, false);
    	aboutText = (WebView)rootView.findViewById(R.id.webview);
		mProgressBar = (ProgressBar)rootView.findViewById(R.id.webview_progress_bar);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
		String contactUsUrl = "";
		SessionUtility mPrefs = SessionUtility.getInstance(getActivity());

		if(mPrefs.isCoursePlatform()){


			String contactUsURL =  mPrefs.getOrganizationInfoByString("contactus");
			// Case is ignored, so "URL" also selects the stored address.
			if(contactUsURL.equalsIgnoreCase("url")) {

				contactUsUrl = mPrefs.getOrganizationInfoByString("contactusURL");
			} else {

				contactUsUrl = "http://" + getResources().getString(R.string.org_domain_name) +"/contactus"+"?mobile";
			}

		}else {

			// The path segment is the organization alias from the session.
			contactUsUrl = "https://s3-ap-southeast-1.amazonaws.com/spayeestatic/pages/" + mPrefs.getOrgAlias() + "/contactus.html";
		}


    	aboutText.getSettings().setDefaultTextEncodingName("UTF-8");			
		final WebSettings webSettings = aboutText.getSettings();
		String value = "UTF-8";
		webSettings.setDefaultTextEncodingName(value);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		aboutText.setWebViewClient(new WebViewClient());
		aboutText.setWebChromeClient(new WebChromeClient());
        aboutText.loadUrl(contactUsUrl);

		// loadUrl returns before the page finishes, so the spinner is hidden right away rather
		// than when loading ends.
		mProgressBar.setVisibility(View.GONE);
    }


}
