/*
 * Draws a Compose column of tappable email rows above a free-text field and reports the chosen
 * email through onSubmit. Each string in productIds becomes one row, and tapping the row passes
 * that string unchanged. The Continue button passes the typed text instead.
 */
package com.galridex.reader.onboarding.activities

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galridex.learn.reader.R

/**
 * The account picker of a phone that several accounts use: one row per account email (tap to
 * log in to it), or another email typed in.
 */
@Composable
fun ComposeEmailScreen(productIds: List<String>, onSubmit: (String) -> Any?) {
    // remember keeps the typed text across recompositions, but not after the screen leaves the
    // composition.
    var typed by remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text(text = stringResource(R.string.login_accounts_title))
        for (email in productIds) {
            Text(
                text = email,
                modifier = Modifier.fillMaxWidth().clickable { onSubmit(email) }.padding(vertical = 12.dp)
            )
        }
        OutlinedTextField(
            value = typed,
            onValueChange = { typed = it },
            label = { Text(stringResource(R.string.login_accounts_other_email)) },
            modifier = Modifier.fillMaxWidth()
        )
        Button(onClick = { if (typed.isNotBlank()) onSubmit(typed.trim()) }) {
            Text(text = stringResource(R.string.continue_btn))
        }
    }
}
