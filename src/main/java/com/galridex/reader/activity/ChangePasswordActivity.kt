/*
 * Validates the three password fields when the button is clicked and, if they pass, posts the old
 * and new password for the current user id. The request runs on the IO dispatcher inside the
 * activity's lifecycle scope. A 200 answer shows a confirmation and closes the screen. Any other
 * answer shows the server's text, and a thrown exception falls back to a generic message.
 */
package com.galridex.reader.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.learn.reader.R
import com.galridex.reader.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Changes the user's password (from the profile): the current one and the new one twice.
 * Server: POST users/{userId}/password (oldPassword, newPassword), stand-in stubs/server ProfileApi.
 */
class ChangePasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setTitle(R.string.change_password)
        val current = findViewById<EditText>(R.id.current_password)
        val newPassword = findViewById<EditText>(R.id.new_password)
        val confirm = findViewById<EditText>(R.id.confirm_password)
        findViewById<Button>(R.id.change_password_button).setOnClickListener {
            val old = current.text.toString()
            val new = newPassword.text.toString()
            // Emptiness is checked before the match, so an empty confirmation with a filled new
            // password reports a mismatch, not a missing field.
            when {
                old.isEmpty() || new.isEmpty() -> toast(getString(R.string.fill_all_fields))
                new != confirm.text.toString() -> toast(getString(R.string.passwords_do_not_match))
                else -> change(old, new)
            }
        }
    }

    private fun change(old: String, new: String) {
        // lifecycleScope cancels this coroutine when the activity is destroyed, so no toast or
        // finish runs after that.
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                try {
                    ApiClient.doPostRequest(
                        "users/" + ApplicationLevel.getInstance().getUserId_2() + "/password",
                        hashMapOf("oldPassword" to old, "newPassword" to new)
                    )
                } catch (e: Exception) {
                    // An exception becomes null, which the check below treats as a failure with no
                    // server text.
                    null
                }
            }
            if (response?.statusCode == 200) {
                toast(getString(R.string.password_changed))
                finish()
            } else {
                toast(response?.response ?: getString(R.string.somethingwentwrong))
            }
        }
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
