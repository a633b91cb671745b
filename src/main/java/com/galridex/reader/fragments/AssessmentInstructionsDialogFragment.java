/*
 * Shows assessment instructions in a full-screen dialog with no title that can't be closed by
 * touching outside it. The text comes from the ASSESSMENT_INSTRUCTION argument, with built-in text
 * when it is empty, and a swipe hint is put in front before it loads into a WebView. Back closes
 * the whole host activity. The button closes the dialog and, when is_timer is set, starts the
 * shared countdown timer, so timing begins only after the user confirms.
 */
package com.galridex.reader.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;

public class AssessmentInstructionsDialogFragment extends DialogFragment {

    private String instructionHtml = "";
    private boolean isTimer = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.assessment_instructions_dialog_fragment, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // Back is consumed here and finishes the host activity, so the user leaves the assessment
        // instead of skipping past the instructions.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    getActivity().finish();
                    return true;
                }else {
                    return false;
                }
            }
        });

        WebView webView = (WebView) view.findViewById(R.id.assessment_instruction_web_view);
        Button button = (Button) view.findViewById(R.id.assessment_instruction_diaog_button);

        Bundle args = getArguments();
        
        // Without this key the field keeps its empty default and so gets the built-in text below.
        // A missing is_timer reads as false.
        if(args.containsKey("ASSESSMENT_INSTRUCTION")){
            instructionHtml = args.getString("ASSESSMENT_INSTRUCTION");
        }
        isTimer = args.getBoolean("is_timer");

        if(instructionHtml != null && instructionHtml.isEmpty()) {
            instructionHtml = "<div><b>1.</b>Do not use calculators, log tables, dictionaries, or any printed or online reference material while taking this test. <br/><b>2.</b>You may use rough paper for this test.<br/><b>3.</b> To maximize the usefulness of this test it is strongly advised that you complete it in one sitting.<br/><b>6.</b>Click the Start button once you are ready! </div>";
        }

        // The swipe hint goes in front of whichever text was chosen, built-in or supplied.
        instructionHtml = "<div><center><img src=\"file:///android_asset/swipe.gif\"></br><b>Swipe Left for Next question.</b></center></div>" + instructionHtml;

        WebSettings wSettings = webView.getSettings();

		/* This has been deprecated. This was used to allow plugin content, but
		 * it's been replaced by a way to load plugins at the Activity level */
        wSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        wSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wSettings.setAllowFileAccess(true);
        wSettings.setSupportZoom(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, mixed content is allowed, so resources loaded over plain HTTP
            // still show under the HTTPS base URL.
            wSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        wSettings.setLoadsImagesAutomatically(true);

        webView.setLongClickable(false);
        // The base URL resolves relative links and images in the HTML; the asset GIF uses an
        // absolute file URL instead.
        webView.loadDataWithBaseURL("https://courses.example/readerapi/",instructionHtml, "text/html","UTF-8", null);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                if(isTimer){
                    AssessmentPlayerActivity2.countDownTimer.start();
                }
            }

        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // Once the dialog exists, its window is stretched to fill the screen in both directions.
        if (dialog != null){
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }

    }
}
