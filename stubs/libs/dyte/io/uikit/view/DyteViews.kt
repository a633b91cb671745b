// Stand-ins for the Dyte UI kit's loader and error views (live video).
package dyte.io.uikit.view

import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView

class DyteLoaderView(context: Context) : ProgressBar(context)

class DyteErrorView(context: Context) : TextView(context) {
    /** Shows the error; a tap calls onClose. */
    fun setup(exception: Exception?, onClose: () -> Unit) {
        text = exception?.message ?: "Could not join the meeting"
        setOnClickListener { onClose() }
    }
}
