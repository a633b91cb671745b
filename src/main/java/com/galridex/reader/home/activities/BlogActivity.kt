/*
 * Shows the org's blog posts and a favourites tab, each a BlogListFragment in a two-tab pager.
 * onCreate launches a coroutine on the lifecycle scope that runs loadPosts on the IO dispatcher.
 * Back on the main thread it hides the progress bar, toasts if the load failed, and sets up the
 * pager and its tabs. loadPosts maps each JSON object of the blogs response to an RSSItem. The
 * Pages adapter gives that list to the first tab and an empty list to the second.
 */
package com.galridex.reader.home.activities

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.galridex.learn.reader.R
import com.galridex.reader.entities.RSSItem
import com.galridex.reader.fragments.BlogListFragment
import com.galridex.reader.network.ApiClient
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The org's blogs: the posts (GET blogs, stand-in: stubs/server ProfileApi) and the user's
 * favourites, each a BlogListFragment in a tab.
 */
class BlogActivity : AppCompatActivity() {

    /**
     * Written by loadPosts on the IO thread and read on the main thread only after withContext has
     * returned, so the write is always done by then.
     */
    private var loadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blog)
        findViewById<TextView>(R.id.page_title).setText(R.string.blogs)
        val progress = findViewById<ProgressBar>(R.id.blog_progress)
        // lifecycleScope cancels the coroutine when the activity is destroyed, so the view code
        // after withContext does not run on a finished activity.
        lifecycleScope.launch {
            val posts = withContext(Dispatchers.IO) { loadPosts() }
            progress.visibility = View.GONE
            if (loadFailed) Toast.makeText(this@BlogActivity, "Could not load the blog posts.", Toast.LENGTH_LONG).show()
            val pager = findViewById<ViewPager>(R.id.blog_pager)
            pager.adapter = Pages(posts)
            findViewById<TabLayout>(R.id.tabs).setupWithViewPager(pager)
        }
    }

    private fun loadPosts(): ArrayList<RSSItem> {
        val posts = ArrayList<RSSItem>()
        try {
            val response = ApiClient.doGetRequest("blogs", HashMap())
            // A null or non-200 response leaves the list empty without setting loadFailed, so the
            // tabs show empty with no toast; only an exception sets the flag.
            if (response?.statusCode == 200) {
                val array = JSONArray(response.response)
                for (i in 0 until array.length()) {
                    val post = array.getJSONObject(i)
                    // The opt calls give an empty string or false for absent fields, so a post
                    // with missing fields is still added. An array element that is not an object
                    // throws, which ends the loop and keeps the posts read so far.
                    posts.add(RSSItem().apply {
                        id = post.optString("_id"); title = post.optString("title")
                        description = post.optString("description"); pubdate = post.optString("pubDate")
                        link = post.optString("link"); isCover = post.optBoolean("cover")
                        isDisabled = post.optBoolean("locked")
                    })
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            loadFailed = true
        }
        return posts
    }

    private inner class Pages(private val posts: ArrayList<RSSItem>) :
        FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT) {

        override fun getCount() = 2

        override fun getItem(position: Int): Fragment = BlogListFragment().apply {
            arguments = Bundle().apply {
                // Position 0 gets the loaded posts. Position 1 gets an empty list with IS_FAV set
                // to true.
                putSerializable("BLOG_ITEM_LIST", if (position == 0) posts else ArrayList<RSSItem>())
                putBoolean("IS_FAV", position == 1)
            }
        }

        override fun getPageTitle(position: Int): CharSequence =
            getString(if (position == 0) R.string.blogs else R.string.favourites)
    }
}
