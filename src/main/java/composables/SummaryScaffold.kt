/*
 * Lays out the quiz summary as a padded column with the title, a scrolling list of questions, and
 * a bottom row of Retake and Submit buttons. Each QuizSummaryItem supplies its number, its
 * question and its answered flag. The flag picks both the label and its colour. Apart from scroll
 * position, no state is held here. The buttons only call the callbacks they are given.
 */
package composables

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galridex.learn.reader.R
import viewmodels.QuizSummaryItem

/** The quiz summary: its title, each question answered or skipped, and Submit and Retake. */
@Composable
fun SummaryScaffold(
    title: String,
    items: List<QuizSummaryItem>,
    modifier: Modifier,
    onSubmit: () -> Unit,
    onRetake: () -> Unit
) {
    Column(modifier = modifier.padding(16.dp)) {
        Text(text = title, style = MaterialTheme.typography.h6)
        // weight(1f) lets the list take all the height between the title and the buttons, so the
        // buttons stay at the bottom and the list scrolls when it overflows.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            items.forEach { item ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    // The question takes what width is left after the status label is measured, so
                    // a long question wraps instead of pushing the label out.
                    Text(text = "${item.number}. ${item.question}", modifier = Modifier.weight(1f))
                    // An answered question gets answered_label in green, and any other gets
                    // skipped_label in red.
                    Text(
                        text = stringResource(if (item.answered) R.string.answered_label else R.string.skipped_label),
                        color = if (item.answered) Color(0xFF2E7D32) else Color(0xFFC62828)
                    )
                }
            }
        }
        Row {
            // Both buttons have weight(1f), so they split the row equally on either side of the 16
            // dp spacer.
            OutlinedButton(onClick = onRetake, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.retake_test))
            }
            Spacer(modifier = Modifier.width(16.dp))
            Button(onClick = onSubmit, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.submit_test))
            }
        }
    }
}
