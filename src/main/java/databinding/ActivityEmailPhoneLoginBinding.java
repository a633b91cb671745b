/*
 * Wraps an inflated activity_email_phone_login tree and looks up its views once, so the activity
 * reads fields instead of calling findViewById itself. A caller either inflates through one of the
 * inflate methods or hands an existing root to bind. Both paths end in the private constructor,
 * which casts the root to FrameLayout and fills every field. Chained assignments give one view
 * several field names, so a change made through any alias shows through all of them. The progress
 * bar is reached through the nested Progress holder, and that holder's bar is also copied to a
 * top-level field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.mukesh.OtpView;

/**
 * View binding of layout activity_email_phone_login (EmailPhoneLoginActivity), written by hand.
 * The activity's code names several views in more than one way (it was joined from pieces that
 * spelt them differently); each second name is the same view.
 */
public final class ActivityEmailPhoneLoginBinding implements ViewBinding {

    /** The included progress overlay (layout_login_progress). */
    public static final class Progress {
        /**
         * Searched for only within the overlay's own subtree, not the whole activity layout.
         */
        public final ProgressBar progressBar;

        /**
         * root is the view found under id progressLayout; this constructor calls findViewById on
         * it, so the layout must contain that view.
         */
        Progress(View root) {
            progressBar = root.findViewById(R.id.progressBar);
        }
    }

    /**
     * Returned by getRoot; it is the same object the constructor searched for every lookup.
     */
    private final FrameLayout rootView;
    public final LinearLayout actionLayout;
    public final ImageButton btnBack;
    public final ImageButton backButton;
    public final Button btnProceed;
    public final Button btnSkip;
    public final Button skipButton;
    public final Button btnSubmit;
    public final Button submitButton;
    public final TextView textViewForgotPass;
    public final TextView btnResend;
    public final CountryCodePicker countryCodePicker;
    public final CountryCodePicker ccp;
    public final ComposeView composeView;
    public final LinearLayout dividerLayout;
    public final TextInputEditText edtEmail;
    public final TextInputEditText emailEditText;
    public final TextInputEditText emailInput;
    public final TextInputEditText edtPassword;
    public final TextInputEditText passEditText;
    public final EditText edtPhoneNumber;
    public final EditText edtPhone;
    public final EditText phoneEditText;
    public final EditText phoneInput;
    public final TextInputLayout tilEmail;
    public final TextInputLayout emailLayout;
    public final TextInputLayout emailInputLayout;
    public final TextInputLayout tilPassword;
    public final TextInputLayout passLayout;
    public final TextInputLayout passwordLayout;
    public final TextInputLayout layoutName;
    public final TextInputLayout nameLayout;
    public final TextInputLayout nameInputLayout;
    public final TextInputEditText nameEditText;
    public final LinearLayout layoutPhone;
    public final LinearLayout phoneLayout;
    public final LinearLayout phoneInputLayout;
    public final LinearLayout llPhoneNumber;
    public final LinearLayout loginOptionsLayout;
    public final OtpView otpView;
    public final OtpView otpEditText;
    public final OtpView otpInput;
    public final ProgressBar progressBar;
    public final Progress progressLayout;
    public final TextView txtTitle;
    public final TextView titleText;
    public final TextView tvDontHaveAccount;
    public final TextView tvDescription;
    public final TextView subtitleText;

    /**
     * A Java chained assignment evaluates right to left and yields the assigned value, so every
     * name in a chain receives the single result of one findViewById call. An id absent from the
     * layout leaves its fields null rather than failing here, while a view of another type than
     * its field throws ClassCastException at the assignment.
     */
    private ActivityEmailPhoneLoginBinding(FrameLayout root) {
        rootView = root;
        actionLayout = root.findViewById(R.id.actionLayout);
        btnBack = backButton = root.findViewById(R.id.btnBack);
        btnProceed = root.findViewById(R.id.btnProceed);
        btnSkip = skipButton = root.findViewById(R.id.btnSkip);
        btnSubmit = submitButton = root.findViewById(R.id.btnSubmit);
        // textViewForgotPass and btnResend are one TextView, so text or a click listener set under
        // one name replaces what was set under the other.
        textViewForgotPass = btnResend = root.findViewById(R.id.textViewForgotPass);
        countryCodePicker = ccp = root.findViewById(R.id.countryCodePicker);
        composeView = root.findViewById(R.id.composeView);
        dividerLayout = root.findViewById(R.id.dividerLayout);
        edtEmail = emailEditText = emailInput = root.findViewById(R.id.edtEmail);
        edtPassword = passEditText = root.findViewById(R.id.edtPassword);
        edtPhoneNumber = edtPhone = phoneEditText = phoneInput = root.findViewById(R.id.edtPhoneNumber);
        tilEmail = emailLayout = emailInputLayout = root.findViewById(R.id.tilEmail);
        tilPassword = passLayout = passwordLayout = root.findViewById(R.id.tilPassword);
        layoutName = nameLayout = nameInputLayout = root.findViewById(R.id.layoutName);
        nameEditText = root.findViewById(R.id.nameEditText);
        layoutPhone = phoneLayout = phoneInputLayout = llPhoneNumber = root.findViewById(R.id.layoutPhone);
        loginOptionsLayout = root.findViewById(R.id.loginOptionsLayout);
        otpView = otpEditText = otpInput = root.findViewById(R.id.otpView);
        // progressBar on the next line is copied from this holder, so this assignment has to come
        // first.
        progressLayout = new Progress(root.findViewById(R.id.progressLayout));
        progressBar = progressLayout.progressBar;
        // Four names for the view with id txtTitle: setting a description or the "don't have an
        // account" text through an alias overwrites the title shown in the same view.
        txtTitle = titleText = tvDontHaveAccount = tvDescription = root.findViewById(R.id.txtTitle);
        subtitleText = root.findViewById(R.id.subtitleText);
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a parent and is attached to
     * nothing.
     */
    public static ActivityEmailPhoneLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is always inflated with attachToRoot false and added afterwards by hand. When
     * parent is given, it still supplies the root's layout params. attachToParent true needs a
     * non-null parent, because addView is called on it.
     */
    public static ActivityEmailPhoneLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_email_phone_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws ClassCastException if root is not a FrameLayout. A null root passes the cast but
     * fails in the constructor at its first findViewById call.
     */
    public static ActivityEmailPhoneLoginBinding bind(View root) {
        return new ActivityEmailPhoneLoginBinding((FrameLayout) root);
    }
}
