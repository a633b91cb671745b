package com.galridex.reader.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.learn.reader.R

/**
 * A discussion post and its comments (extra post_id, or comments_data), opened by a discussion
 * notification. A plain page until the community's screen (issue 9) takes its place.
 */
class CommentDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_page)
        findViewById<TextView>(R.id.page_title).setText(R.string.comments)
    }
}
