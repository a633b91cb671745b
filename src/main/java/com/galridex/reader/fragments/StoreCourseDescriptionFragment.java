/*
 * Turns the HTML in the DATA argument into styled text with Html.fromHtml and shows it in a
 * TextView from the plain_webview layout; the view is not a WebView.
 */
package com.galridex.reader.fragments;

import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;

public class StoreCourseDescriptionFragment extends Fragment {

    private TextView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.plain_webview, container, false);
        mWebView = (TextView) view.findViewById(R.id.webview);
        // setNestedScrollingEnabled on a View exists only from API level 21, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= 21) mWebView.setNestedScrollingEnabled(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            if(b.containsKey("DATA")) {
                // The body is wrapped in html and body tags before parsing; nothing is shown when
                // the arguments or the DATA key are absent.
                String data = "<html><body>"+b.getString("DATA")+"</body></html>";
                mWebView.setText(Html.fromHtml(data));
            }
        }
    }
}
