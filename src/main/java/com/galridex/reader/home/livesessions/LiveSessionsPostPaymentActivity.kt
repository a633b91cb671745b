package com.galridex.reader.home.livesessions

import com.galridex.reader.activity.ExtrasScreenActivity

/** The live session's post-payment page (show_bottom_sheet). For now a plain screen that shows what it was opened with. */
class LiveSessionsPostPaymentActivity : ExtrasScreenActivity()
