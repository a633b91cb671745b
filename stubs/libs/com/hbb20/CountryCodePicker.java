/*
 * Stand-in for the country code picker of the "ccp" library (com.hbb20): the release that Maven
 * Central serves needs AndroidX core 1.10, above this build's 1.6.0. Only the members the app
 * calls: it shows the chosen country's dialling code and keeps it; the codes come from
 * libphonenumber.
 */
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class CountryCodePicker extends AppCompatTextView {

    private int countryCode = 91;
    private EditText carrierNumberEditText;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        show();
    }

    /** Picks the country by its two-letter name code, e.g. "IN". */
    public void setDefaultCountryUsingNameCodeAndApply(String nameCode) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(nameCode == null ? "" : nameCode.toUpperCase());
        if (code != 0) {
            countryCode = code;
            show();
        }
    }

    /** Selects the country by its two-letter name code, e.g. "IN" (an unknown code keeps the current one). */
    public void setCountryForNameCode(String nameCode) {
        setDefaultCountryUsingNameCodeAndApply(nameCode);
    }

    /** The field that holds the number typed for the selected country. */
    public void registerCarrierNumberEditText(EditText editText) {
        carrierNumberEditText = editText;
    }

    public void setCountryForPhoneCode(int phoneCode) {
        countryCode = phoneCode;
        show();
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + countryCode;
    }

    private void show() {
        setText(getSelectedCountryCodeWithPlus());
    }
}
