/*
 * Holds the checkout billing form's inputs for name, email, phone with country code, and state,
 * each looked up once by id in the constructor. inflate is the only way to build it: it inflates
 * the layout, passes the returned view to the constructor, and getRoot gives that view back. The
 * layouts and their edit fields are separate fields, so code that reads input uses the edit
 * fields, while the layouts are there for state such as visibility.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

/** The checkout's billing form (fragment_billing_details_checkout_v2), written by hand. */
public class FragmentBillingDetailsCheckoutV2Binding implements ViewBinding {

    private final View root;
    public final TextInputLayout nameLayout;
    public final EditText edtName;
    public final TextInputLayout emailLayout;
    public final TextInputEditText edtEmail;
    public final LinearLayout phoneLayout;
    public final CountryCodePicker countryCodePicker;
    public final TextInputEditText edtPhoneNumber;
    public final TextInputLayout stateLayout;
    /**
     * An AutoCompleteTextView takes typed text and also offers suggestions from an adapter, once
     * an adapter is set on it.
     */
    public final AutoCompleteTextView stateActv;

    /**
     * Each explicit cast checks the view's class: a mismatched type throws ClassCastException,
     * while a missing id yields null, which any cast accepts.
     */
    private FragmentBillingDetailsCheckoutV2Binding(View root) {
        this.root = root;
        nameLayout = (TextInputLayout) root.findViewById(R.id.name_layout);
        edtName = (EditText) root.findViewById(R.id.edt_name);
        emailLayout = (TextInputLayout) root.findViewById(R.id.email_layout);
        edtEmail = (TextInputEditText) root.findViewById(R.id.edt_email);
        phoneLayout = (LinearLayout) root.findViewById(R.id.phone_layout);
        countryCodePicker = (CountryCodePicker) root.findViewById(R.id.country_code_picker);
        edtPhoneNumber = (TextInputEditText) root.findViewById(R.id.edt_phone_number);
        stateLayout = (TextInputLayout) root.findViewById(R.id.state_layout);
        stateActv = (AutoCompleteTextView) root.findViewById(R.id.state_actv);
    }

    /**
     * attachToParent goes straight to LayoutInflater. When it is true, the inflater returns
     * parent, so root and getRoot become the parent and every lookup searches the parent's tree.
     */
    public static FragmentBillingDetailsCheckoutV2Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentBillingDetailsCheckoutV2Binding(inflater.inflate(R.layout.fragment_billing_details_checkout_v2, parent, attachToParent));
    }

    @Override
    public View getRoot() {
        return root;
    }
}
