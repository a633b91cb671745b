package com.galridex.reader.activity

/** Billing details: the cart's billing step (store and purchase). For now a plain screen that shows what it was opened with. */
class BillingDetailsActivity : ExtrasScreenActivity()
