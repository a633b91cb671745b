/*
 * Shows the signed-in user's profile from the session: name, phone, email and picture. It also has
 * rows that open coupon redemption, change-password and purchase-history screens. onCreateView
 * reads the stored user JSON and user fields from SessionUtility, hides any row whose value is
 * empty, and hides change password for third-party accounts. ProfileImageManager loads the picture
 * from the reader API using the user id and session token held by ApplicationLevel. Tapping the
 * picture swaps in EditProfileFragment, and onResume rewrites the three text fields from the
 * session when the screen returns.
 */
package com.galridex.reader.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ChangePasswordActivity;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.customviews.CircularImageView;
import com.galridex.reader.utility.ProfileImageManager;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends androidx.fragment.app.Fragment {

    private ProfileImageManager imageLoader;
    public static final String TAG = "ProfileActivity";
    public ProgressDialog progressDialog;
    private static final int SELECT_PICTURE = 0;
    /**
     * Set in onCreateView and reused by onResume, which always runs after it.
     */
    SessionUtility session;
    CircularImageView mProfileImage;
    TextView mProfileName;
    TextView mProfilePhone;
    TextView mProfileEmail;
    ApplicationLevel mApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.profile_fragment, container, false);
        mApp = ApplicationLevel.getInstance();
        mProfileImage = (CircularImageView) view.findViewById(R.id.my_profile_pic);
        mProfileName = (TextView) view.findViewById(R.id.my_profile_name);
        mProfileEmail = (TextView) view.findViewById(R.id.my_profile_email);
        mProfilePhone = (TextView) view.findViewById(R.id.my_profile_phone);
        LinearLayout profileChangePasswordLayout = (LinearLayout) view.findViewById(R.id.profile_change_password_view);
        LinearLayout redeemCoupon = (LinearLayout) view.findViewById(R.id.redeem_coupon_view);
        LinearLayout purchaseHistory = (LinearLayout) view.findViewById(R.id.purchase_history_view);
        session = SessionUtility.getInstance(getActivity());
        try {
            JSONObject jsonObject = new JSONObject(session.getUser());
            // Users flagged as third-party do not get the change-password row or its separator. A
            // missing flag counts as false, and unparsable user JSON is only logged, which leaves
            // the row shown.
            if (jsonObject.has("thirdPartyUser") && jsonObject.getBoolean("thirdPartyUser")) {
                profileChangePasswordLayout.setVisibility(View.GONE);
                view.findViewById(R.id.chagne_password_seperator).setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each text row is filled when its session value is non-empty and removed from the layout
        // with GONE otherwise. For example, an empty phone leaves only the name and email rows.
        if (session.getUserInfoByStringKey("fname").length() > 0)
            mProfileName.setText(session.getUserInfoByStringKey("fname"));
        else
            mProfileName.setVisibility(View.GONE);

        if (session.getUserInfoByStringKey("phone").length() > 0)
            mProfilePhone.setText(session.getUserInfoByStringKey("phone"));
        else
            mProfilePhone.setVisibility(View.GONE);

        if (session.getUseremailWithoutAlias().length() > 0)
            mProfileEmail.setText(session.getUseremailWithoutAlias());
        else
            mProfileEmail.setVisibility(View.GONE);
        // Full address with the user id and session token as query parameters, passed to execute.
        // The manager is given the same path without the query.
        String imageUrl = "https://learning-portal.example/readerapi/profile/" + mApp.getUserId_2()
                + "/pic?userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId();
        imageLoader = new ProfileImageManager(getActivity(), mProfileImage,
                "https://learning-portal.example/readerapi/profile/" + mApp.getUserId_2() + "/pic");
        imageLoader.execute(imageUrl);

        redeemCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RedeemCouponActivity.class);
                startActivity(intent);
            }
        });

        profileChangePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                getActivity().startActivity(intent);
            }
        });

        purchaseHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PurchaseHistoryActivity.class);
                getActivity().startActivity(intent);

            }
        });


        mProfileImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replaces whatever is in content_frame without adding to the back stack, so this
                // fragment is removed rather than kept behind the edit screen. The host layout
                // must contain content_frame.
                Fragment fragment = new EditProfileFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
                getActivity().setTitle("Edit Profile");
            }
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Only the texts are refreshed. Visibility set in onCreateView is not revisited, so a row
        // hidden for an empty value stays hidden.
        mProfileName.setText(session.getUserInfoByStringKey("fname"));
        mProfilePhone.setText(session.getUserInfoByStringKey("phone"));
        mProfileEmail.setText(session.getUseremailWithoutAlias());
    }


}
