package extensions

import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** Tints the text view's compound drawables (start, top, end, bottom) with a colour resource. */
fun TextView.tintCompoundDrawables(colorRes: Int) {
    val color = ContextCompat.getColor(context, colorRes)
    val tinted = compoundDrawables.map { drawable ->
        drawable?.let { DrawableCompat.wrap(it.mutate()).also { wrapped -> DrawableCompat.setTint(wrapped, color) } }
    }
    setCompoundDrawablesWithIntrinsicBounds(tinted[0], tinted[1], tinted[2], tinted[3])
}
