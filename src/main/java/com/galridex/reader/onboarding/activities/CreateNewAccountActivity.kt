package com.galridex.reader.onboarding.activities

import com.galridex.reader.activity.ExtrasScreenActivity

/** Account creation after a login step (EMAIL_ID, PHONE_NUMBER, USER_OBJ, INPUT_TYPE, FLOW_TYPE). For now a plain screen that shows what it was opened with. */
class CreateNewAccountActivity : ExtrasScreenActivity()
