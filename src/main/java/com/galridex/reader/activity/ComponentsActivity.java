/*
 * Inflates the components layout and does nothing else; the public insertion-ordered viewById map
 * is never filled or read in this class.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.esaral.reader.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ComponentsActivity extends AppCompatActivity {
    public Map<Integer, View> viewById = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_components);
    }
}
