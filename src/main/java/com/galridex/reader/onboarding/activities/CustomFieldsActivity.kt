package com.galridex.reader.onboarding.activities

import com.galridex.reader.activity.ExtrasScreenActivity

/** The org's profile fields of a new account (USER_OBJ, SIGN_UP_FIELD_REQUIRED). For now a plain screen that shows what it was opened with. */
class CustomFieldsActivity : ExtrasScreenActivity()
