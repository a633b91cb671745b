/*
 * Builds a course report from the fragment arguments: a progress circle, the time spent, a
 * completion card, a certificate button, and level markers on a triangle card. The org flag
 * "course-completion-certificate" decides whether the certificate button and completion card can
 * appear at all. The pre-course score selects one of two markers and the post-course score one of
 * five. Pressing the certificate button at exactly 100% opens a download URL in another app;
 * otherwise it shows a locked-certificate bottom sheet.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.CircleProgressView;
import com.galridex.reader.utility.SessionUtility;

public class CourseReportFragment extends Fragment {


    private CircleProgressView mCircleProgressView;
    private TextView mTimeSpentView;
    private Button mDownloadCertificateButton;
    private TextView courseSuccessTextView;
    private LinearLayout mBloomTriangleCard;
    private LinearLayout mCourseCompleteCard;
    private String mCourseID = "";
    private String mTimeSpent;
    /**
     * Used only when there are no arguments; with arguments it is replaced by the bundle value,
     * which Bundle.getString returns as null when the key is absent.
     */
    private String courseCredits = "0.5";
    int completePercentage = 0;
    int preCoursePercentage;
    int postCoursePercentage;


    Bundle args;

    public CourseReportFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.course_report_fragment, container, false);
        mTimeSpentView = (TextView) rootView.findViewById(R.id.time_spent_view);
        courseSuccessTextView = (TextView) rootView.findViewById(R.id.course_success_message);
        mCircleProgressView = (CircleProgressView) rootView.findViewById(R.id.circleView);
        mBloomTriangleCard = (LinearLayout) rootView.findViewById(R.id.bloom_triangle_card);
        mCourseCompleteCard = (LinearLayout) rootView.findViewById(R.id.course_complete_card);
        mDownloadCertificateButton = (Button) rootView.findViewById(R.id.download_certificate_button);
        args = getArguments();


        if (args != null) {
            mCourseID = args.getString("COURSE_ID");
            mTimeSpent = args.getString("TOTAL_TIME_SPENT");
            courseCredits = args.getString("COURSE_CREDITS");
            // Bundle.getInt yields 0 for a missing key, so missing progress reads as 0% and
            // missing scores as 0.
            completePercentage = args.getInt("COURSE_PROGRESS");
            preCoursePercentage = args.getInt("PRE_COURSE_PERCENTAGE");
            postCoursePercentage = args.getInt("POST_COURSE_PERCENTAGE");

        }


        SessionUtility sut = SessionUtility.getInstance(getActivity());
        // When the flag is off, both the button and the completion card are hidden whatever the
        // progress.
        if (sut.getBooleanFromOrgByTag("course-completion-certificate")) {
            mDownloadCertificateButton.setVisibility(View.VISIBLE);

            // For example, 99 hides the card and 100 shows it with the credits text.
            if (completePercentage < 100) {
                mCourseCompleteCard.setVisibility(View.GONE);
            } else {
                mCourseCompleteCard.setVisibility(View.VISIBLE);
                courseSuccessTextView.setText(getString(R.string.course_completion_remark2, courseCredits));

            }
        } else {
            mDownloadCertificateButton.setVisibility(View.GONE);
            mCourseCompleteCard.setVisibility(View.GONE);
        }

        mCircleProgressView.setValueAnimated(completePercentage);
        mCircleProgressView.setText(completePercentage+"%");
        mCircleProgressView.setTextSize(45);
        mTimeSpentView.setText(mTimeSpent);

        // With both scores at 0 the whole triangle card is hidden; no level marker below is made
        // visible either.
        if (preCoursePercentage == 0 && postCoursePercentage == 0)
            mBloomTriangleCard.setVisibility(View.GONE);

        if (preCoursePercentage > 0) {
            // Two bands split at 50: for example, 49 marks level 1 and 50 marks level 2.
            if (preCoursePercentage >= 50){
                rootView.findViewById(R.id.pre_level_2).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.pre_level_1).setVisibility(View.VISIBLE);
            }
        }

        if (postCoursePercentage > 0) {
            // Five bands 20 points wide, checked from the top down: for example, 65 marks level 4
            // and 19 marks level 1.
            if (postCoursePercentage >= 80){
                rootView.findViewById(R.id.post_level_5).setVisibility(View.VISIBLE);
            } else if (postCoursePercentage >= 60) {
                rootView.findViewById(R.id.post_level_4).setVisibility(View.VISIBLE);
            } else if(postCoursePercentage >= 40){
                rootView.findViewById(R.id.post_level_3).setVisibility(View.VISIBLE);
            } else if(postCoursePercentage >= 20){
                rootView.findViewById(R.id.post_level_2).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.post_level_1).setVisibility(View.VISIBLE);
            }
        }

        mDownloadCertificateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only exactly 100 unlocks the download; for example, 99 shows the locked sheet.
                if (completePercentage == 100) {
                    ApplicationLevel AL = ApplicationLevel.getInstance();
                    // Session id, user id and org id from the application singleton go into the
                    // query string along with the course id.
                    String url = "https://courses.learning.example/readerapi" + "/courses/" + mCourseID + "/certificate/download" + "?authToken=" + AL.getSessionId() + "&userId=" + AL.getUserId_2() + "&orgId=" + AL.getOrgId();
                    // ACTION_VIEW hands the URL to whatever installed app handles it, so the
                    // download happens outside this app.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    startActivity(intent);

                } else {
                    // The child fragment manager ties the sheet to this fragment's lifecycle.
                    new CertificateLockedBottomSheet().show(getChildFragmentManager(), "certificate_locked");
                }
            }
        });


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }


}
