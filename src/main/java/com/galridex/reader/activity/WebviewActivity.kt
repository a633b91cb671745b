package com.galridex.reader.activity

/** A web page (TITLE, URL) inside the app. For now a plain screen that shows what it was opened with. */
class WebviewActivity : ExtrasScreenActivity()
