package com.galridex.reader.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.learn.reader.R

/** The community, as a screen of its own. Its content goes in page_container. */
class CommunityActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_page)
        findViewById<TextView>(R.id.page_title).setText(R.string.community)
    }
}
