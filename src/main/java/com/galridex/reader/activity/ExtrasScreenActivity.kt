package com.galridex.reader.activity

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * A plain screen that shows its title and what it was opened with (each extra of its intent,
 * one a line). The screens that the login routing opens and that belong to later areas
 * (billing, live sessions, account creation, custom fields, SSO, web pages) start as this.
 */
open class ExtrasScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this).apply {
            id = android.R.id.text1
            setPadding(32, 32, 32, 32)
            setTextColor(0xFF000000.toInt())
            text = describe()
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(text)
        })
    }

    /** The screen's name, then "key = value" for each extra, in key order. */
    fun describe(): String {
        val extras = intent.extras
        val lines = extras?.keySet()?.sorted()?.map { "$it = ${extras.get(it)}" } ?: emptyList()
        return (listOf(javaClass.simpleName) + lines).joinToString("\n")
    }
}
