/*
 * Shows the shared plain page layout with the refer-and-earn title; this activity adds nothing to
 * the page container.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.learn.reader.R

/** The refer-and-earn page. Its content goes in page_container. */
class ReferNEarnActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_page)
        findViewById<TextView>(R.id.page_title).setText(R.string.refer_and_earn)
    }
}
