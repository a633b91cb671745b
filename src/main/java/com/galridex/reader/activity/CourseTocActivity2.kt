package com.galridex.reader.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.learn.reader.R

/** A course's contents (extras COURSE_ID, ITEM_ID, OPEN_ITEM). Its content goes in page_container. */
class CourseTocActivity2 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_page)
        findViewById<TextView>(R.id.page_title).setText(R.string.course_contents)
    }
}
