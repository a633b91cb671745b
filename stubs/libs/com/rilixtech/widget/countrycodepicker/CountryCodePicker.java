/*
 * Stand-in for the country code picker of com.rilixtech (CountryCodePicker), which no registry
 * here serves: only the members the app calls (EditProfileFragment). It shows the chosen
 * country's dialling code, taken from libphonenumber, and keeps the phone field it was given.
 */
package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class CountryCodePicker extends AppCompatTextView {

    private int countryCode = 91;
    private TextView phoneView;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        show();
    }

    public void registerPhoneNumberTextView(TextView phoneView) {
        this.phoneView = phoneView;
    }

    public TextView getRegisteredPhoneNumberTextView() {
        return phoneView;
    }

    /** Picks the country by its two-letter name code, e.g. "IN". */
    public void setDefaultCountryUsingNameCodeAndApply(String nameCode) {
        setCountryForNameCode(nameCode);
    }

    public void setCountryForNameCode(String nameCode) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(nameCode == null ? "" : nameCode.toUpperCase());
        if (code != 0) {
            countryCode = code;
            show();
        }
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + countryCode;
    }

    private void show() {
        setText(getSelectedCountryCodeWithPlus());
    }
}
