/*
 * Opens the Contact us page: the shared plain page layout with its title, and a ContactUsFragment
 * in page_container.
 */
package com.galridex.reader.home.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.learn.reader.R
import com.galridex.reader.fragments.ContactUsFragment

/** The Contact us page. Its content, ContactUsFragment, goes in page_container. */
class ContactUsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_page)
        findViewById<TextView>(R.id.page_title).setText(R.string.contact_us)
        // Adding only when there is no saved state keeps recreation from stacking a second
        // ContactUsFragment over the restored one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.page_container, ContactUsFragment()).commit()
        }
    }
}
