/*
 * Holds the views of the login screen's layout, found once by id from a FrameLayout root so the
 * activity can show, hide and fill them directly. Both inflate methods go through bind, which
 * casts the root and calls the constructor. Every field is filled there by one findViewById call
 * using the id of the same name. The only nesting is the Loader holder, which looks up its
 * progress view inside the included loader's subtree.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;
import com.google.android.material.button.MaterialButton;
import com.hbb20.CountryCodePicker;

/** View binding of layout activity_login (LoginActivity), written by hand. */
public final class ActivityLoginBinding implements ViewBinding {

    /** The included loader (layout_login_loader). */
    public static final class Loader {
        /**
         * Typed as plain View, so the included view may be of any class without a cast failing.
         */
        public final View progressView;

        /**
         * root is the view with id loader; calling findViewById on it means the layout must
         * contain that view.
         */
        Loader(View root) {
            progressView = root.findViewById(R.id.progressView);
        }
    }

    /**
     * Returned by getRoot and used as the search root for every lookup below.
     */
    private final FrameLayout rootView;
    /**
     * Each typed field checks its view's class at assignment: a view that is not a MaterialButton,
     * or not the type declared for the field, throws ClassCastException, while a missing id just
     * leaves null.
     */
    public final MaterialButton btnCreateAccount;
    public final MaterialButton btnEmailLogin;
    public final MaterialButton btnFacebookLogin;
    public final MaterialButton btnGetStarted;
    public final MaterialButton btnGoogleLogin;
    public final MaterialButton btnKakaoLogin;
    public final MaterialButton btnLoginPhoneNumberNext;
    public final MaterialButton btnPhoneLogin;
    public final MaterialButton btnSkip;
    public final MaterialButton btnSkipLogin;
    public final MaterialButton btnSuggestedLogin;
    public final ComposeView composeSocialLogin;
    public final CountryCodePicker countryCodePicker;
    public final EditText editEmailOrPhone;
    public final EditText editProfilePhone;
    public final ImageView ivEmailLogin;
    public final ImageView ivFacebookLogin;
    public final ImageView ivGoogleLogin;
    public final LinearLayout layoutHeader;
    public final LinearLayout layoutKakaoEmailVerification;
    public final LinearLayout layoutLoginContent;
    public final LinearLayout layoutLoginInput;
    public final LinearLayout layoutLoginOptions;
    /**
     * This field is a LinearLayoutCompat while its V2 counterpart is a plain LinearLayout.
     * Changing either view's class in the layout needs the matching field type changed too.
     */
    public final LinearLayoutCompat layoutLoginSignupSwitch;
    public final LinearLayout layoutLoginSignupSwitchV2;
    public final LinearLayout layoutOrDivider;
    public final LinearLayout layoutPhoneLoginV2;
    public final LinearLayout layoutPostPaymentHint;
    public final LinearLayout layoutSkip;
    public final LinearLayout layoutSocialLogin;
    public final LinearLayout layoutSuggestLogin;
    public final LinearLayout llGoogleLogin;
    /**
     * Wraps the included loader, so its progress view is reached as loader.progressView.
     */
    public final Loader loader;
    public final TextView tvAppName;
    public final TextView tvEmailVerificationTitle;
    public final TextView tvKakaoEmailVerificationMessage;
    public final TextView tvLoginTitle;
    public final TextView tvMobileLoginError;
    public final TextView tvMobileLoginTitle;
    public final TextView tvOrContinueWith;
    public final TextView tvSkipForNow;
    public final TextView tvSuggestLogin;
    public final TextView tvTermsPrivacy;
    public final TextView tvTermsPrivacyV2;
    public final TextView txtLoginSignup;
    public final TextView txtLoginSignupLabel;

    /**
     * Every lookup is independent, so the order of these assignments carries no dependency.
     */
    private ActivityLoginBinding(FrameLayout root) {
        rootView = root;
        btnCreateAccount = root.findViewById(R.id.btnCreateAccount);
        btnEmailLogin = root.findViewById(R.id.btnEmailLogin);
        btnFacebookLogin = root.findViewById(R.id.btnFacebookLogin);
        btnGetStarted = root.findViewById(R.id.btnGetStarted);
        btnGoogleLogin = root.findViewById(R.id.btnGoogleLogin);
        btnKakaoLogin = root.findViewById(R.id.btnKakaoLogin);
        btnLoginPhoneNumberNext = root.findViewById(R.id.btnLoginPhoneNumberNext);
        btnPhoneLogin = root.findViewById(R.id.btnPhoneLogin);
        btnSkip = root.findViewById(R.id.btnSkip);
        btnSkipLogin = root.findViewById(R.id.btnSkipLogin);
        btnSuggestedLogin = root.findViewById(R.id.btnSuggestedLogin);
        composeSocialLogin = root.findViewById(R.id.composeSocialLogin);
        countryCodePicker = root.findViewById(R.id.countryCodePicker);
        editEmailOrPhone = root.findViewById(R.id.editEmailOrPhone);
        editProfilePhone = root.findViewById(R.id.editProfilePhone);
        ivEmailLogin = root.findViewById(R.id.ivEmailLogin);
        ivFacebookLogin = root.findViewById(R.id.ivFacebookLogin);
        ivGoogleLogin = root.findViewById(R.id.ivGoogleLogin);
        layoutHeader = root.findViewById(R.id.layoutHeader);
        layoutKakaoEmailVerification = root.findViewById(R.id.layoutKakaoEmailVerification);
        layoutLoginContent = root.findViewById(R.id.layoutLoginContent);
        layoutLoginInput = root.findViewById(R.id.layoutLoginInput);
        layoutLoginOptions = root.findViewById(R.id.layoutLoginOptions);
        layoutLoginSignupSwitch = root.findViewById(R.id.layoutLoginSignupSwitch);
        layoutLoginSignupSwitchV2 = root.findViewById(R.id.layoutLoginSignupSwitchV2);
        layoutOrDivider = root.findViewById(R.id.layoutOrDivider);
        layoutPhoneLoginV2 = root.findViewById(R.id.layoutPhoneLoginV2);
        layoutPostPaymentHint = root.findViewById(R.id.layoutPostPaymentHint);
        layoutSkip = root.findViewById(R.id.layoutSkip);
        layoutSocialLogin = root.findViewById(R.id.layoutSocialLogin);
        layoutSuggestLogin = root.findViewById(R.id.layoutSuggestLogin);
        llGoogleLogin = root.findViewById(R.id.llGoogleLogin);
        // The Loader constructor calls findViewById on the found view. The loader id must
        // therefore exist in this layout, unlike the other ids, whose absence only leaves a null
        // field.
        loader = new Loader(root.findViewById(R.id.loader));
        tvAppName = root.findViewById(R.id.tvAppName);
        tvEmailVerificationTitle = root.findViewById(R.id.tvEmailVerificationTitle);
        tvKakaoEmailVerificationMessage = root.findViewById(R.id.tvKakaoEmailVerificationMessage);
        tvLoginTitle = root.findViewById(R.id.tvLoginTitle);
        tvMobileLoginError = root.findViewById(R.id.tvMobileLoginError);
        tvMobileLoginTitle = root.findViewById(R.id.tvMobileLoginTitle);
        tvOrContinueWith = root.findViewById(R.id.tvOrContinueWith);
        tvSkipForNow = root.findViewById(R.id.tvSkipForNow);
        tvSuggestLogin = root.findViewById(R.id.tvSuggestLogin);
        tvTermsPrivacy = root.findViewById(R.id.tvTermsPrivacy);
        tvTermsPrivacyV2 = root.findViewById(R.id.tvTermsPrivacyV2);
        txtLoginSignup = root.findViewById(R.id.txtLoginSignup);
        txtLoginSignupLabel = root.findViewById(R.id.txtLoginSignupLabel);
    }

    /**
     * Never null, because it is the view bind received after the cast succeeded.
     */
    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a parent and is attached to
     * nothing.
     */
    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false so the returned view is the layout's own root. parent, when
     * given, supplies its layout params, and addView follows only if attachToParent is true, which
     * then needs a non-null parent.
     */
    public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws ClassCastException unless root is a FrameLayout; a null root fails in the
     * constructor.
     */
    public static ActivityLoginBinding bind(View root) {
        return new ActivityLoginBinding((FrameLayout) root);
    }
}
