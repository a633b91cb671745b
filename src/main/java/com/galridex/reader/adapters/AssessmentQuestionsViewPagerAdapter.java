/*
 * Supplies a ViewPager with one fragment per assessment question, and each fragment shows its
 * question as an HTML page built in code and loaded into a WebView. The adapter's constructor
 * fills static state that every fragment and the JavaScript handler share: the listener, the data
 * manager, the context, a font helper, and script and style snippets read once from raw resources.
 * When answers already exist, the constructor also recounts how many questions are answered. Each
 * fragment builds its header and option HTML in onCreate from the question entity and the stored
 * answers, then loads the whole page in onCreateView. Script in the page calls back into
 * AssessmentJSHandler, which stores answers, recolours options and moves the answered, skipped and
 * unattempted counters.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.ImageZoomerActivity;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.FontsUtil;
import com.galridex.reader.utility.Utility;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/*
* Adapter to load pre fetched set of questions and their corresponding solutions
* into the viewPager created for rendering the questions,
* one question per page, each page being an AssessmentQuestionFragment
* which renders the question in the "webview_fragment" layout.
* */
public class AssessmentQuestionsViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Shared by every fragment and JS handler through static access, so each new adapter replaces
     * the listener that all pages use.
     */
    private static dataProviderInterface mListener;
    /**
     * Singleton that holds questions and user answers; fragments and the JS handler read and write
     * it by question index or id.
     */
    private static AssessmentDataManager mDataManager;
    /**
     * Ready-to-paste script and style blocks for the page head and body. They stay empty, or keep
     * their earlier values, if reading the raw resources fails.
     */
    private static String assessmentJs = "", jquery = "",
            mathJaxJsSource = "", assessmentCss = "";
    /**
     * Context of the latest adapter. The JS handler uses it for colours, toasts and starting the
     * image zoomer.
     */
    private static Context context;
    /**
     * Used by loadFont to turn a font name and remote URL into a local file path.
     */
    private static FontsUtil mFontsUtil;

    /* constructor
    * context : activity context ie generally "this" from the activity
    * listener : provides the assessment data and settings
    * */
    public AssessmentQuestionsViewPagerAdapter(FragmentManager fm, Context ctx,
                                               dataProviderInterface listener
    ) {
        super(fm);
        // The context is kept statically so the static nested fragment and handler classes can
        // reach it without an adapter instance.
        context = ctx;
        mDataManager = AssessmentDataManager.getInstance();
        mListener = listener;
        try {

            // A null answer store means a fresh attempt, so it is only initialised. Otherwise the
            // stored answers are scanned to restore the counters and the revise-list statuses.
            if (mDataManager.getUserAnswers() == null) {
                mDataManager.initUserAnswers();
            } else {
                for (int i = 0; i < mDataManager.getTotalQuestionCount(); i++) {
                    QuestionEntity questionEntity = mDataManager.getQuestionByIndex(i);
                    // getJSONArray throws JSONException when the trimmed id has no entry. The
                    // catch below then prints the trace and the loop stops at that question.
                    JSONArray ans = mDataManager.getUserAnswers().getJSONArray(questionEntity.getQuestionId().trim());
                    if (ans != null && ans.length() > 0) {
                        // Each question that has a non-empty answer moves one count from
                        // unattempted to answered, and its entry at the same index in
                        // REVISE_QUESTIONS_LIST is marked "answered".
                        AssessmentPlayerActivity2.answeredQuestionsCount++;
                        AssessmentPlayerActivity2.unattemptedQuestionsCount--;
                        AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(i).setQuestionStatus("answered");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // FontsUtil needs the context, so it is created only after the context field is set.
        mFontsUtil = new FontsUtil(context);
        Resources res = context.getResources();
        try {


            // reading assessment JS file and storing it in memory for performance
            InputStream assessmentJsInputStream = res.openRawResource(R.raw.assessment);
            // available() is taken as the full size of the raw resource, which is then read with a
            // single read call. The text is wrapped in script tags so it can be concatenated
            // straight into the page head.
            byte[] b = new byte[assessmentJsInputStream.available()];
            assessmentJsInputStream.read(b);
            assessmentJs = "\n\n<script type=\"text/javascript\">\n\n" + new String(b) + "\n</script>\n\n";
            assessmentJsInputStream.close();


            // reading jquery source as string for performance
            InputStream jquery_is = res.openRawResource(
                    R.raw.jquery_min);
            byte[] b1 = new byte[jquery_is.available()];
            jquery_is.read(b1);
            jquery = "\n\n<script type=\"text/javascript\">\n\n" + new String(b1) + "\n</script>\n\n";
            jquery_is.close();

            // reading mathjax source as string for performance
            InputStream mathjax_is = res.openRawResource(R.raw.mathjax);
            byte[] b2 = new byte[mathjax_is.available()];
            mathjax_is.read(b2);
            // The MathJax source is inlined at the end of the body, not in the head, so it runs
            // after the question markup exists.
            mathJaxJsSource = "\n<script type=\"text/javascript\">\n" + new String(b2) + "\n</script>\n";
            mathjax_is.close();

            // reading assessment css file as string and storing in memory for performance
            InputStream assessmentCssInputStream = res.openRawResource(R.raw.test);
            byte[] b3 = new byte[assessmentCssInputStream.available()];
            assessmentCssInputStream.read(b3);
            // The stylesheet is wrapped in a style tag and placed first in the page head.
            assessmentCss = "<style type=\"text/css\">\n\n" + new String(b3) + "\n\n</style>";
            assessmentCssInputStream.close();
        } catch (Exception e) {
            // One catch covers all four reads, so a failure leaves every snippet after the failing
            // one unchanged.
            e.printStackTrace();
        }


    }

    @Override
    public int getCount() {
        // One page per question, so the count follows the data manager directly.
        return mDataManager.getTotalQuestionCount();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls this for each page it needs. The fragment receives only
        // its index and reads everything else from the shared static state.
        return AssessmentQuestionFragment.newInstance(position);
    }


    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every existing page count as changed. notifyDataSetChanged, as
        // called by refreshQuestion, then recreates the fragments, which rebuilds their HTML from
        // the current data.
        return POSITION_NONE;
    }

    /*
    // Object of this class is created each time a new question page
    //in the view pager needs to be created
    // returns the view for a question
        // handles loading of dynamic question data in the web-view*/

    public static class AssessmentQuestionFragment extends Fragment {
        /**
         * Zero-based question index taken from the arguments. It is also shown to the user as "Q."
         * plus one.
         */
        int mNum;
        /**
         * HTML pieces and question data are gathered in onCreate and assembled into the page in
         * onCreateView, so onCreate must have run first.
         */
        private String
                groupInstruction = "",
                groupText = "",
                questionType = "objective",
                questionText,
                questionId = "",
                solutionRemark,
                solutionText = "",
                headerHtml,
                optionsHtml,
                mEncoding = "",
                mLangKey;
        private boolean isGroupQuestion;
        private String mark;
        private String partialMark;
        private String penalty;
        /**
         * Option entities of the question. Their colour field is read here to decide highlighting
         * and is written back when an option is rendered as selected.
         */
        ArrayList<OptionsEntity> optionList = null;

        /*
        * Create a new instance of AssessmentQuestionFragment In other words, this returns the fragment
        * of index [num], so that the backend knows
        * which fragment needs to be created
        */
        public static Fragment newInstance(int num) {
            AssessmentQuestionFragment f = new AssessmentQuestionFragment();
            // Supply num input as an argument.
            Bundle args = new Bundle();
            // Storing the index in the arguments Bundle lets a recreated fragment recover the same
            // question.
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        // Gets called for each question page in the pager, renders the question as per the Index [mNum] passed
        // as arguments from the newInstance method
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            optionsHtml = "";
            // Option i is labelled optionChar[i], so the first option shows A and the sixteenth
            // shows P.
            char[] optionChar = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'};

            // get question index from arguments
            mNum = getArguments() != null ? getArguments().getInt("num") : 0;
            QuestionEntity questionEntity = mDataManager.getQuestionByIndex(mNum);
            // A missing question shows an error toast and returns early. The HTML fields are then
            // left unset.
            if (questionEntity == null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                return;
            }

            // Single-language questions keep all content under the "def" key. Multilingual ones
            // use the language key the listener currently reports.
            if (!questionEntity.isMultiLangual()) {
                mLangKey = "def";
            } else {
                mLangKey = mListener.getLanguageKey();
            }

            // question text  and details -  rendered in a webview in question fragment
            questionText = questionEntity.getQuestionText().get(mLangKey);
            mEncoding = questionEntity.getEncoding().get(mLangKey);
            questionId = questionEntity.getQuestionId();

            isGroupQuestion = questionEntity.isGroupQuestion();
            questionType = questionEntity.getQuestionType();
            mark = questionEntity.getMark();
            partialMark = questionEntity.getPartialMark();
            penalty = questionEntity.getPenalty();
            // Group instruction and group text are loaded only for group questions. Otherwise they
            // stay empty strings, so their divs render empty.
            if (isGroupQuestion) {
                groupInstruction = questionEntity.getGroupInstruction().get(mLangKey);
                groupText = questionEntity.getGroupText().get(mLangKey);

            }
            optionList = questionEntity.getOptions();

            String questionTypeStr = "";
            // Maps the question type to its label for the header. Any unlisted type gets an empty
            // label.
            switch (questionType) {
                case "objective":
                    questionTypeStr = getResources().getString(R.string.single_correct_option_label);
                    break;
                case "multichoice":
                    questionTypeStr = getResources().getString(R.string.multiple_correct_option_label);
                    break;
                case "match":
                    questionTypeStr = getResources().getString(R.string.match_the_column_label);
                    break;
                case "numerical":
                    questionTypeStr = getResources().getString(R.string.fill_in_the_blank_label);
                    break;
                default:
                    break;
            }

            // solution remark and details- rendered in a webview in question fragment
            if (mListener.isSolutionMode()) {
                solutionRemark = questionEntity.getSolutionRemark();
                solutionText = questionEntity.getSolutionText().get(mLangKey);

            }

            // A non-zero partial mark is appended in brackets. For example, mark "4" with
            // partialMark "1" becomes "4[+1]".
            if (!partialMark.equals("0")) {
                mark = mark + "[+" + partialMark + "]";
            }
            // With penalty "1", the first question and those marks, the right-hand span reads
            // "<label>, Marks: +4[+1], -1". A zero penalty drops the sign and the penalty part.
            if (!penalty.equals("0")) {
                headerHtml = "<div class='header'><span class='left'>Q." + (mNum + 1) + "</span><span class='right'>" + questionTypeStr + ", Marks: +" + mark + ", -" + penalty + "</span></div>";
            } else {
                headerHtml = "<div class='header'><span class='left'>Q." + (mNum + 1) + "</span><span class='right'>" + questionTypeStr + ", Marks:" + mark + "</span></div>";
            }
            // parse question json and generate radio button and checks-boxes

            if (questionType.equals("objective") || questionType.equals("multichoice")) {
                String selectedId = "";
                try {
                    // Only the first stored answer becomes selectedId. Other multichoice
                    // selections show as selected through the green colour that the JS handler
                    // writes into each option.
                    if (mDataManager.getAnswerJsonArrayByQuestionId(questionId).length() > 0) {
                        selectedId = mDataManager.getAnswerJsonArrayByQuestionId(questionId).getString(0).trim();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for (byte i = 0; i < optionList.size(); i++) {

                    String btnClass = "";
                    String boxClass;
                    // An option counts as selected if it matches the first stored answer or is
                    // already green. Setting it green here keeps it highlighted on later rebuilds.
                    // A red option gets only the red box class and no checked class.
                    if (selectedId.equals(optionList.get(i).getOptionId()) || optionList.get(i).getColor() == getResources().getColor(R.color.green_button)) {
                        boxClass = "bg-green";
                        btnClass = "checked";
                        optionList.get(i).setColor(getResources().getColor(R.color.green_button));
                    } else if (optionList.get(i).getColor() == getResources().getColor(R.color.red)) {
                        boxClass = "bg-red";
                    } else {
                        boxClass = "";
                    }
                    // data-id carries the option id into the page, and the option-count div holds
                    // the letter label.
                    optionsHtml += "<div class='option " + btnClass + "' data-id='" + optionList.get(i).getOptionId() + "'><div class='option-count galridex-font " + boxClass + "'>" + optionChar[i] + "</div>" +
                            "<div class=\"option-content\" >" + optionList.get(i).getContent().get(mLangKey) + "</div>" +
                            "</div>";
                }
            } else if (questionType.equals("match")) {
                // Outside solution mode, each left-hand match item gets its own multi-select
                // listing every match option.
                if (!mListener.isSolutionMode()) {
                    String list = "<select multiple>";
                    ArrayList<String> options = questionEntity.getMatchOptions();
                    try {
                        if (mDataManager.getAnswerJsonArrayByQuestionId(questionId).length() > 0) {
                            // Stored answers are read by row position. getString(i) throws when
                            // there are fewer entries than options, and the catch then stops
                            // adding rows.
                            JSONArray selectedOptions = mDataManager.getAnswerJsonArrayByQuestionId(questionId);
                            for (byte i = 0; i < optionList.size(); i++) {
                                String modifiedOptionSelectList = "<select multiple>";
                                for (String option : options) {
                                    // An option is preselected when checkForoptionInJsonArray
                                    // finds it inside that row's stored answer string.
                                    if (selectedOptions.getString(i) != null && checkForoptionInJsonArray(option, selectedOptions.getString(i))) {
                                        modifiedOptionSelectList += "<option value='" + option + "' selected>" + option + "</option>";
                                    } else {
                                        modifiedOptionSelectList += "<option value='" + option + "'>" + option + "</option>";
                                    }
                                }
                                modifiedOptionSelectList += "</select>";
                                optionsHtml += "<div class='option' data-id='" + optionList.get(i).getOptionId() + "'>" +
                                        "<div class=\"option-match-content\" >" +
                                        "<div class='option-match-count'>" + optionList.get(i).getContent().get(mLangKey) + "</div> - " + modifiedOptionSelectList + " " +
                                        "</div>" +
                                        "</div>";
                            }
                        } else {
                            // With no stored answer, one unselected list is built once and reused
                            // for every row.
                            for (String option : options) {
                                list += "<option value='" + option + "'>" + option + "</option>";
                            }
                            list += "</select>";
                            for (byte i = 0; i < optionList.size(); i++) {
                                optionsHtml += "<div class='option' data-id='" + optionList.get(i).getOptionId() + "'>" +
                                        "<div class=\"option-match-content\" >" +
                                        "<div class='option-match-count'>" + optionList.get(i).getContent().get(mLangKey) + "</div> - " + list + " " +
                                        "</div>" +
                                        "</div>";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The save button is rendered disabled.
                    optionsHtml += "<div><input type='button' value='Save your choices' class='match-ok-button' disabled=true/></div>";
                } else {
                    try {
                        // In solution mode, the correct answer is a JSON array with one string per
                        // row. The row's option id is removed from its first occurrence, so an
                        // entry "1b" for option id "1" shows "b". replaceFirst treats the id as a
                        // regular expression.
                        JSONArray optionsArray = new JSONArray(questionEntity.getCorrectOption());
                        for (byte i = 0; i < optionList.size(); i++) {
                            optionsHtml += "<div class='option'>" +
                                    "<div class=\"option-match-content\" >" +
                                    "<div class='option-match-count'>" + optionList.get(i).getContent().get(mLangKey) + "</div> - " + optionsArray.getString(i).replaceFirst(optionList.get(i).getOptionId(), "") + " " +
                                    "</div>" +
                                    "</div>";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (questionType.equals("numerical")) {
                // Outside solution mode, the text input is pre-filled with the first stored answer
                // if there is one.
                if (!mListener.isSolutionMode()) {
                    try {
                        JSONArray optionsArray = mDataManager.getAnswerJsonArrayByQuestionId(questionId);
                        if (optionsArray.length() > 0 && (optionsArray.getString(0) != null)) {
                            optionsHtml += "<div class='option'>Your answer : <input type='text'" +
                                    " value='" + optionsArray.getString(0) + "'/></div>" +
                                    "<div><input type='button' value='OK' class='match-ok-button' disabled=true/></div>";
                        } else {
                            optionsHtml += "<div class='option'>Your answer : <input type='text'/></div><div><input type='button' value='OK' class='match-ok-button' disabled=true/></div>";
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // In solution mode, only the first entry of the correct-option array is
                        // shown, in bold.
                        JSONArray optionsArray = new JSONArray(questionEntity.getCorrectOption());
                        optionsHtml += "<div class='option'>Correct answer : <b>" + optionsArray.getString(0) + "</b></div>";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        /**
         * True only when selectOption occurs after position 0 in options. For options ["a","b"]
         * written as text, "a" is found at index 2, while a match at the very start does not
         * count.
         */
        private boolean checkForoptionInJsonArray(String selectOption, String options) {
            return options.indexOf(selectOption) > 0;
        }

        // Creates the view for a question on the view pager
        // Loads the required question html, css and js on to the webview in the fragment
        @Override
        @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // The view is inflated without attaching it to the container, since the pager attaches
            // page views itself.
            View v = inflater.inflate(R.layout.webview_fragment, container, false);

            // enable javascript and other webview settings
            final WebView mWebView = v.findViewById(R.id.webview);

            final ProgressBar mPrgsBar = v.findViewById(R.id.webview_progress_bar);

            WebSettings ws = mWebView.getSettings();
            // JavaScript must be on for the inlined jQuery, assessment script and MathJax, and for
            // the TestJsInterface bridge.
            ws.setJavaScriptEnabled(true);
            ws.setLoadWithOverviewMode(true);
            ws.setLoadsImagesAutomatically(true);
            mWebView.setHorizontalScrollBarEnabled(false);
            ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
            ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // Add a JavaScript interface
            mWebView.addJavascriptInterface(new AssessmentJSHandler(), "TestJsInterface");

            // The AssessmentJSHandler added above under the name TestJsInterface is how page
            // script reports answers and opens images. On API 21 and later, mixed content is
            // allowed so that http resources can load inside the https base page.
            if (Build.VERSION.SDK_INT >= 21) {
                ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            ws.setBuiltInZoomControls(false);

            // The client routes font and offline resource requests, drives the progress bar and
            // blocks navigation away from the page.
            mWebView.setWebViewClient(new WebViewClient() {
                @SuppressWarnings("deprecation")
                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public WebResourceResponse shouldInterceptRequest(
                        final WebView view, String url) {

                    // Requests ending in ".ttf" are served by loadFont. For offline courses, URLs
                    // containing "images" or "assets" are served by the listener. Everything else
                    // takes the default network path.
                    if (url.endsWith(".ttf")) {
                        return loadFont(url);
                    } else if (mListener.isOfflineCourse() && (url.contains("images") || url.contains("assets"))) {
                        return loadResourceByUrl(url);
                    } else {
                        return super.shouldInterceptRequest(view, url);
                    }
                }

                // Same routing as the string overload, for the request-object form of
                // shouldInterceptRequest.
                @SuppressWarnings("deprecation")
                @Override
                @SuppressLint("NewApi")
                public WebResourceResponse shouldInterceptRequest(
                        final WebView view, WebResourceRequest request) {

                    // modify the web resource request
                    if (request.getUrl().toString().endsWith(".ttf")) {
                        return loadFont(request.getUrl().toString());
                    } else if (mListener.isOfflineCourse() && (request.getUrl().toString().contains("images") || request.getUrl().toString().contains("assets"))) {
                        return loadResourceByUrl(request.getUrl().toString());
                    } else {
                        return super.shouldInterceptRequest(view, request);
                    }
                }

                // Returns whatever the listener builds. A null response lets the WebView load the
                // URL normally.
                private WebResourceResponse loadResourceByUrl(String url) {

                    /** check for local resource **/
                    return mListener.loadResourceByUrl(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The progress bar shows while the page loads and is hidden again in
                    // onPageFinished.
                    mPrgsBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    mPrgsBar.setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {


                    // Returning true cancels every navigation, so links clicked inside the
                    // question leave the page where it is.
                    return true;
                }

            });

            // Set web chrome client
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cmsg) {
                    // Page console output goes to logcat with its line number and source, and
                    // returning true marks it as handled.
                    Log.d("MyApplication", cmsg.message() + " -- From line "
                            + cmsg.lineNumber() + " of "
                            + cmsg.sourceId());
                    return true;
                }


                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                    // Alerts use the default WebChromeClient handling.
                    return super.onJsAlert(view, url, message, result);

                }


            });

            // Base url of the resource to be loaded - used for relative URLs
            String baseURL = "https://courses.example/readerapi/assessments/" + mListener.getAssessmentId() + "/";

            // font-face style for the content encoding
            String fontsPath = "";

            // Solution wrapper
            String solutionDiv = "";

            //based on the encoding of the content, generate CSSes
            Resources res = getResources();
            // For any encoding other than unicode, the font URL "/font/<encoding>.ttf" ends with
            // .ttf, so it goes through loadFont. A unicode or null encoding points at an .otf
            // file, which loadFont does not intercept. Either way the font-family is named after
            // mEncoding and is applied to everything in the body except the header.
            if (mEncoding != null && !mEncoding.equals("unicode")) {
                fontsPath = String.format("/font/%s.ttf", mEncoding);
                fontsPath = "<style type=\"text/css\">@font-face{ font-family: '" + mEncoding + "'; src: url('" + fontsPath + "')} body > :not(.header) {font-family: '" + mEncoding + "';" + "font-size:20px;" + "}" + "</style>";
            } else {
                fontsPath = String.format("/font/%s.otf", "RobleAltBook");
                fontsPath = "<style type=\"text/css\">@font-face{ font-family: '" + mEncoding + "'; src: url('" + fontsPath + "')} body > :not(.header){font-family: '" + mEncoding + "';" + "font-size:16px;line-height: 1.5rem;" + "}" + "</style>";
            }

            // Only in solution mode, the remark is coloured by comparing it with the right and
            // wrong remark strings: green, red, or blue for anything else. The solution div goes
            // after the options and before the inlined MathJax source.
            if (mListener.isSolutionMode()) {
                // Probably user's answer was right
                if (solutionRemark.equals(res.getString(R.string.right_question_remark))) {
                    solutionDiv = "<div id=\"solution_text\" ><span class='galridex-font fg-green'>" + solutionRemark + "</span></br><b><span class='galridex-font'>Explanation:</span></b></br>\n" + solutionText + "\n</div> ";
                }
                // Probably user's answer was wrong
                else if (solutionRemark.equals(res.getString(R.string.wrong_question_remark))) {
                    solutionDiv = "<div id=\"solution_text\" ><span class='galridex-font fg-red'>" + solutionRemark + "</span></br><b><span class='galridex-font'>Explanation:</span></b></br>\n" + solutionText + "\n</div> ";
                } else {
                    solutionDiv = "<div id=\"solution_text\" ><span class='galridex-font fg-blue'>" + solutionRemark + "</span></br><b><span class='galridex-font'>Explanation:</span></b></br>\n" + solutionText + "\n</div> ";
                }
            }

            // Finally, load the required content on the webview
            mWebView.loadDataWithBaseURL(baseURL, "<html> <head>\n\n" + "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/" + " http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">" + "\n\n" + assessmentCss + "\n\n" + fontsPath + "\n\n" + jquery + "\n\n" + assessmentJs + "\n\n\n\n" + "<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>" + "\n\n\n\n" + "</head><body>" + headerHtml + "<div id=\"group_instruction\">\n" + groupInstruction + "\n</div> " +
                    "<div id=\"group_text\">\n" + groupText + "\n</div> " +
                    "<div id=\"question_text\" data-id='" + questionId + "' data-type='" + questionType + "' data-number='" + mNum + "'>\n" + questionText + "\n</div> " +
                    "<div id=\"option_text\" data-type='" + questionType + "'>\n" + optionsHtml + "\n</div> " +
                    solutionDiv + mathJaxJsSource + "</body>\n\n</html>", "text/html", "UTF-8", null);

            // The view is returned while the page is still loading, so the progress bar stays
            // visible until onPageFinished.
            return v;
        }


        /**
         * Takes the file name after the last slash and drops ".ttf", so ".../font/abc.ttf" gives
         * "abc". That name fills the remote URL template, and FontsUtil returns the local path to
         * stream from.
         */
        private static WebResourceResponse loadFont(String url) {

            String name = url.substring(url.lastIndexOf("/") + 1);
            name = name.replace(".ttf", "");
            String fontUrl = "https://s3-ap-southeast-1.amazonaws.com/static-assets-bucket/font/%s.ttf";
            fontUrl = String.format(fontUrl, name);

            String path = mFontsUtil.getFontPath(name, fontUrl);

            FileInputStream fis = null;

            try {
                // If the file cannot be opened, the trace is printed and the response is built
                // with a null stream.
                fis = new FileInputStream(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            return new WebResourceResponse(Utility.getMimeType(url), "UTF-8", fis);


        }

        /**
         * ********************************************************
         *
         * @Desc: Java Script Handler for save the user answers on the spot
         *************************************************************
         */
        public static class AssessmentJSHandler {

            /**
             * Called by page script on a WebView background thread, not the main thread. The
             * number is the zero-based index set as data-number, and an empty options string is
             * stored as an empty JSON array.
             */
            @JavascriptInterface
            public void updateUserSelectedOptions(String questionNumberStr,
                                                  String questionIDStr,
                                                  String questionTypeStr,
                                                  String userSelectedOptionsStr) {
                int question_number = Integer.parseInt(questionNumberStr);
                QuestionEntity questionObj = mDataManager.getQuestionByIndex(question_number);

                JSONArray userSelectedOptionsArray = null;

                try {
                    if (userSelectedOptionsStr.length() > 0) {
                        userSelectedOptionsArray = new JSONArray(userSelectedOptionsStr);
                    } else {
                        userSelectedOptionsArray = new JSONArray();
                    }
                    // The stored array replaces any earlier answer for this question id, and an
                    // empty array means no answer.
                    mDataManager.putUserAnswerByQuestionId(questionIDStr, userSelectedOptionsArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // For choice questions, every option is first reset to dark grey, then each
                // selected id is turned green. onCreate reads those colours on the next rebuild.
                if (questionTypeStr.equals("objective") || questionTypeStr.equals("multichoice")) {
                    for (byte i = 0; i < questionObj.getOptions().size(); i++) {
                        questionObj.getOptions().get(i).setColor(context.getResources().getColor(R.color.dark_grey));
                    }
                }
                if (userSelectedOptionsArray.length() > 0) {
                    if (questionTypeStr.equals("objective") || questionTypeStr.equals("multichoice")) {
                        try {
                            for (byte i = 0; i < userSelectedOptionsArray.length(); i++) {
                                String selectedOptionId = userSelectedOptionsArray.getString(i);
                                for (byte j = 0; j < questionObj.getOptions().size(); j++) {
                                    if (questionObj.getOptions().get(j).getOptionId().equals(selectedOptionId)) {
                                        questionObj.getOptions().get(j).setColor(context.getResources().getColor(R.color.green_button));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Counter moves when an answer arrives: not_visited goes to answered
                    // (unattempted down, answered up), and skipped goes to answered (skipped down,
                    // answered up). A question that is already answered changes no counter.
                    if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(question_number).getQuestionStatus().equals("not_visited")) {
                        AssessmentPlayerActivity2.answeredQuestionsCount++;
                        AssessmentPlayerActivity2.unattemptedQuestionsCount--;
                    } else if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(question_number).getQuestionStatus().equals("skipped")) {
                        AssessmentPlayerActivity2.answeredQuestionsCount++;
                        AssessmentPlayerActivity2.skippedQuestionsCount--;
                    }
                    AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(question_number).setQuestionStatus("answered");
                    if (questionTypeStr.equalsIgnoreCase("numerical")) {
                        // Only numerical answers show a saved toast, because their OK button is
                        // the explicit save action.
                        Toast.makeText(context, context.getString(R.string.answer_saved), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // An empty answer marks the question skipped. answered moves one count from
                    // answered to skipped, not_visited moves one from unattempted to skipped, and
                    // skipped stays unchanged.
                    String previousStatus = AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(question_number).getQuestionStatus();
                    if (previousStatus.equals("answered")) {
                        AssessmentPlayerActivity2.answeredQuestionsCount--;
                        AssessmentPlayerActivity2.skippedQuestionsCount++;
                    } else if (previousStatus.equals("not_visited")) {
                        AssessmentPlayerActivity2.unattemptedQuestionsCount--;
                        AssessmentPlayerActivity2.skippedQuestionsCount++;
                    }
                    AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(question_number).setQuestionStatus("skipped");
                }

            }

            @JavascriptInterface
            public void openImageZoomer(String url) {
                // Opens the zoomer for an image the page reports. For offline courses the course
                // id, assessment id and course path are added so it can find local files.
                Intent intent = new Intent(context, ImageZoomerActivity.class);

                if (mListener.isOfflineCourse()) {
                    intent.putExtra("course_id", mListener.getCourseId());
                    intent.putExtra("assessment_id", mListener.getAssessmentId());
                    intent.putExtra("course_path", mListener.getOfflineCoursePath());
                }

                // data: URLs are passed unchanged, and any other URL is treated as relative to the
                // assessment's base path.
                if (url.startsWith("data:")) {
                    intent.putExtra("URL", url);
                } else {
                    intent.putExtra("URL", "https://courses.example/readerapi/assessments/" + mListener.getAssessmentId() + "/" + url);
                }

                intent.putExtra("TABLE_HTML", "");
                context.startActivity(intent);
            }




        }


    }

    /**
     * Relies on getItemPosition returning POSITION_NONE, so every page is recreated with fresh
     * HTML.
     */
    public void refreshQuestion() {
        notifyDataSetChanged();
    }

    /**
     * Implemented by the host so pages can get the ids, language key, solution and offline flags,
     * and load local resources for offline courses.
     */
    public interface dataProviderInterface {
        String getCourseId();

        String getAssessmentId();

        String getLanguageKey();

        boolean isSolutionMode();

        boolean isOfflineCourse();

        String getOfflineCoursePath();

        WebResourceResponse loadResourceByUrl(String url);
    }

}
