package com.galridex.reader.home.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.learn.reader.R

/** The org's blogs. Its content goes in page_container. */
class BlogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_page)
        findViewById<TextView>(R.id.page_title).setText(R.string.blogs)
    }
}
