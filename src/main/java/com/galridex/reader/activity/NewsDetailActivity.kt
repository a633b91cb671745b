package com.galridex.reader.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.learn.reader.R
import com.galridex.reader.entities.RSSItem
import com.galridex.reader.fragments.BlogListFragment
import gg.BlogStore

/**
 * An article or blog post (extra ITEM): its saved copy when it has one, else its page. A blog
 * post (IS_FROM_BLOG) can be added to or removed from the favourites.
 */
class NewsDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)
        val item = intent.getSerializableExtra("ITEM") as RSSItem
        title = item.title
        findViewById<TextView>(R.id.news_detail_title).text = item.title
        val webView = findViewById<WebView>(R.id.news_webview)
        webView.webViewClient = WebViewClient()
        webView.loadUrl(item.offlineUri.ifEmpty { item.link })

        val favorite = findViewById<Button>(R.id.blog_favorite)
        if (!intent.getBooleanExtra("IS_FROM_BLOG", false)) {
            favorite.visibility = View.GONE
            return
        }
        // The favourites keep the post's own address, without the session a page link may carry.
        val stored = RSSItem().apply {
            id = item.id; title = item.title; description = item.description; pubdate = item.pubdate
            link = item.link.substringBefore("?authToken=").substringBefore("&authToken="); isCover = item.isCover
        }
        fun show() = favorite.setText(if (BlogStore.isFavorite(this, stored)) R.string.remove_favorite else R.string.add_favorite)
        show()
        favorite.setOnClickListener {
            BlogStore.setFavorite(this, stored, !BlogStore.isFavorite(this, stored))
            BlogListFragment.needsRefresh = true
            show()
        }
    }
}
