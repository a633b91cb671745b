/*
 * Shows a dialog saying the terms changed, with two tappable ranges in its message that open the
 * terms of use and the privacy policy under the session's base URL. A link is opened through a
 * LinkOpener when AppUtils returns one, or otherwise in WebviewActivity with "TITLE" and "URL"
 * extras. Accept posts consent on a background AsyncTask and closes the dialog at once. When the
 * post returns HTTP 200, the terms version read from the organisation value is stored in the
 * session. Tapping outside does not close the dialog, and onStart stretches the window to full
 * width.
 */
package com.galridex.reader.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.SessionUtility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import browser.LinkOpener;

import res.ColorRes;
import res.IdResources;
import res.LayoutIds;
import res.StringRes;

import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

public class TermsUpdatedDialog extends DialogFragment {

    private void setupTermsText(){
        AppCompatTextView txtTerms = getView().findViewById(IdResources.txt_terms_desc);
        SessionUtility sessionUtility = SessionUtility.getInstance(requireActivity());
        String baseUrl = sessionUtility.getBaseUrl();
        if (!baseUrl.startsWith("http")){
            baseUrl = "https://"+sessionUtility.getBaseUrl();
        }

        // baseUrl is reassigned above and so is not effectively final; these final copies let the
        // anonymous spans capture the URLs.
        final String finalBaseUrl = baseUrl;
        final String termsUrl = finalBaseUrl + "/termsofuse?mobile";
        final String privacyUrl = finalBaseUrl + "/privacypolicy?mobile";

        SpannableString ss = new SpannableString(getString(StringRes.terms_updated_message));

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                LinkOpener linkOpener = AppUtils.getLinkOpener(requireActivity());
                if (linkOpener != null) {
                    linkOpener.open(requireActivity(), Uri.parse(termsUrl));
                } else {
                    Intent intent = new Intent(requireActivity(), WebviewActivity.class);
                    intent.putExtra("TITLE",getString(StringRes.termsofuse));
                    intent.putExtra("URL",termsUrl);
                    startActivity(intent);
                }
            }
        };

        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                LinkOpener linkOpener = AppUtils.getLinkOpener(requireActivity());
                if (linkOpener != null) {
                    linkOpener.open(requireActivity(), Uri.parse(privacyUrl));
                } else {
                    Intent intent = new Intent(requireActivity(), WebviewActivity.class);
                    intent.putExtra("TITLE",getString(StringRes.privacypolicy));
                    intent.putExtra("URL",privacyUrl);
                    startActivity(intent);
                }
            }
        };

        // The spans use fixed character offsets with exclusive ends: 18–37 for terms and 43–56 for
        // privacy. The localized message must therefore be at least 57 characters long, or setSpan
        // throws, and the links line up only with text of the expected wording.
        ss.setSpan(clickableSpan,18,38,0);
        ss.setSpan(clickableSpan1,43,57, 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(ColorRes.galridex_blue)), 18,38,0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(ColorRes.galridex_blue)), 43,57,0);

        ss.setSpan(new UnderlineSpan(), 18, 38, 0);
        ss.setSpan(new UnderlineSpan(), 43, 57, 0);

        // ClickableSpan taps are only delivered when the TextView uses LinkMovementMethod.
        txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
        txtTerms.setText(ss, TextView.BufferType.SPANNABLE);
        txtTerms.setSelected(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.dialog_terms_updated, container, false);
        // The no-title feature is requested here, before the fragment's view is set as the
        // dialog's content, because it cannot be requested after that.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        MaterialButton btnAccept = view.findViewById(IdResources.btn_accept);

        btnAccept.setOnClickListener(v -> {
            // Consent is sent in the background and not awaited; the dialog closes at once,
            // and the terms version is stored only when the server accepts the consent.
            SessionUtility sessionUtility = SessionUtility.getInstance(requireActivity());
            String termsVersion;
            // The "course-admin" role selects the graphy key and every other role selects
            // termsOfUseVersion; the same key is used for both the read and the write.
            if (!sessionUtility.getString("role").equals("course-admin")){
                termsVersion = "termsOfUseVersion";
            } else {
                termsVersion = "graphyTermsOfUseVersion";
            }
            // The version is read now with a default of 0, and the callback later writes this
            // captured value, not one read afterwards.
            int currentTerms = sessionUtility.getOrgIntValue(termsVersion, 0);
            // onConsentResult is overridden here and runs on the main thread via onPostExecute.
            // The thread-pool executor lets this task run alongside other AsyncTasks rather than
            // after them.
            new GiveConsentTask() {
                @Override
                protected void onConsentResult(String s) {
                    if ("200".equals(s)) {
                        sessionUtility.putInt(termsVersion, currentTerms);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            dismiss();
        });
        return view;
    }

    /**
     * doInBackground delegates to requestConsent, and onPostExecute hands its string to the
     * onConsentResult hook that subclasses override.
     */
    private class GiveConsentTask extends AsyncTask<String, Void, String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return requestConsent(params);
        }

        /**
         * Sends the user's consent to the server.
         *
         * @param params unused
         * @return "200" on success, otherwise "failure"
         */
        protected String requestConsent(String... params) {
            // If the post throws IllegalStateException or IOException, the exception is printed
            // and this pre-built response is checked instead, so the outcome depends on its status
            // code.
            ServiceResponse response = new ServiceResponse("", AppUtils.defaultMessage);
            // The consent post sends an empty parameter map.
            HashMap<String, String> hm = new HashMap<>();
            try {
                response = ApiClient.doPostRequest("users/giveConsent", hm);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            // Only status 200 exactly counts as success; any other code, such as 201, yields
            // "failure".
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return "200";
            } else {
                return "failure";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            onConsentResult(s);
        }

        /**
         * Handles the consent result; does nothing here.
         */
        protected void onConsentResult(String s){

        }
    }

    /**
     * The size is set in onStart, when the dialog window exists; MATCH_PARENT by WRAP_CONTENT
     * gives a full-width dialog as tall as its content.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // safety check
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTermsText();
    }
}
