/*
 * Displays a static maintenance screen from its layout; it reads no input and has no other
 * behavior.
 */
package com.galridex.reader.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.esaral.reader.R;

public class AppMaintenanceActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_maintenance);
	}

}
