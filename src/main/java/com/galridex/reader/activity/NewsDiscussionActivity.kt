/*
 * Shows the comments on one article and lets the user post a new one. Both the first GET and each
 * POST go through call, which runs the request on the IO dispatcher inside lifecycleScope. On a
 * 200 answer it redraws the whole list from the returned JSON array, and any other outcome becomes
 * a toast.
 */
package com.galridex.reader.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.galridex.learn.reader.R
import com.galridex.reader.network.ApiClient
import com.galridex.reader.network.ServiceResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The comments on a news article (extras page_url, page_title): the list and a box to add one.
 * Server: GET news/comments?pageUrl=, POST news/comments (pageUrl, text), each answering the
 * article's comments [{name, text, time}] (stand-in: stubs/server ProfileApi).
 */
class NewsDiscussionActivity : AppCompatActivity() {

    private lateinit var pageUrl: String
    private lateinit var comments: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_discussion)
        // A missing page_url becomes an empty string, which is still sent as pageUrl.
        pageUrl = intent.getStringExtra("page_url") ?: ""
        title = intent.getStringExtra("page_title")
        comments = findViewById(R.id.comments_list)
        val input = findViewById<EditText>(R.id.comment_input)
        findViewById<Button>(R.id.post_comment).setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            call { ApiClient.doPostRequest("news/comments", hashMapOf("pageUrl" to pageUrl, "text" to text)) }
            // Cleared as soon as the post is launched, before the server answers, so a failed post
            // loses the typed text.
            input.setText("")
        }
        call { ApiClient.doGetRequest("news/comments", hashMapOf("pageUrl" to pageUrl)) }
    }

    private fun call(request: () -> ServiceResponse?) {
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                try {
                    request()
                } catch (e: Exception) {
                    // An exception is treated like no response, so it reaches the toast branch
                    // instead of ending the coroutine.
                    null
                }
            }
            if (response?.statusCode == 200) show(JSONArray(response.response))
            else Toast.makeText(this@NewsDiscussionActivity, response?.response ?: getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show()
        }
    }

    private fun show(list: JSONArray) {
        // Removing every view first makes each response replace the list rather than add to it.
        comments.removeAllViews()
        for (i in 0 until list.length()) {
            val comment = list.getJSONObject(i)
            comments.addView(TextView(this).apply {
                text = comment.optString("name") + ": " + comment.optString("text")
                setPadding(0, 12, 0, 12)
            })
        }
    }
}
