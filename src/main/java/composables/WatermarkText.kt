package composables

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/** A player's watermark: the text faint and centred, drawn over the player's content by its host. */
@Composable
fun WatermarkText(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().alpha(0.4f),
        color = Color.Gray,
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}
