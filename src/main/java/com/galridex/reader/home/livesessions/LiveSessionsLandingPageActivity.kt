package com.galridex.reader.home.livesessions

import com.galridex.reader.activity.ExtrasScreenActivity

/** The live session's landing page (ITEM_ID, show_bottom_sheet, ORDER_ID, trigger_registration). For now a plain screen that shows what it was opened with. */
class LiveSessionsLandingPageActivity : ExtrasScreenActivity()
