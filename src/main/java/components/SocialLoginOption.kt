package components

import android.widget.ImageView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/** One sign-in option of the login screen's row: the provider's icon, tapped to sign in. */
@Composable
fun SocialLoginOption(modifier: Modifier, icon: Int, onClick: () -> Unit) {
    AndroidView(
        factory = { context -> ImageView(context).apply { setImageResource(icon) } },
        modifier = modifier.height(48.dp).clickable { onClick() }
    )
}
