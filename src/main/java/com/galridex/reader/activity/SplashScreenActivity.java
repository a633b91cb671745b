package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.galridex.reader.utility.SessionUtility;

import java.io.IOException;
import java.util.HashMap;

/**
 * The launcher. Loads the organisation's settings, then opens home for a logged-in user and the
 * login screen for anyone else. A home-screen shortcut of a book (the BOOK_* extras that
 * MyBookListAdapter puts on it) opens that book's reader over home.
 */
public class SplashScreenActivity extends AppCompatActivity {

    static final String FIXED_FORMAT_READER = "com.galridex.reader.activity.FixedFormatReaderActivity";
    static final String PDF_READER = "com.galridex.reader.activity.PdfReaderActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new Thread(this::loadOrganization, "splash").start();
    }

    private void loadOrganization() {
        try {
            ServiceResponse response = ApiClient.doGetRequest("organizations/" + ApplicationLevel.getInstance().getOrgId(), new HashMap<>());
            if (response == null) {
                // A 503: ApiClient has opened the maintenance screen.
                finish();
                return;
            }
            if (response.getStatusCode() == 200) {
                SessionUtility.getInstance(this).setOrgResponseJson(response.getResponse());
            }
        } catch (IOException e) {
            // No answer: the settings stored at the last start stay in use.
            e.printStackTrace();
        }
        runOnUiThread(this::openNextScreen);
    }

    private void openNextScreen() {
        if (!SessionUtility.getInstance(this).isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (getIntent().hasExtra("BOOK_ID_EXIST")) {
            Intent book = new Intent().setClassName(this,
                    "pdf".equalsIgnoreCase(getIntent().getStringExtra("BOOK_TYPE")) ? PDF_READER : FIXED_FORMAT_READER);
            book.putExtras(getIntent());
            startActivities(new Intent[]{new Intent(this, HomeActivity.class), book});
        } else {
            startActivity(new Intent(this, HomeActivity.class));
        }
        finish();
    }
}
