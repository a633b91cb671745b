package com.galridex.reader.activity

/** Single sign-on: opens the org's SSO login page (URL), or its LOGOUT_URL after a logout. For now a plain screen that shows what it was opened with. */
class SSOActivity : ExtrasScreenActivity()
