// Stand-ins for the Dyte UI kit's meeting screens (live video): a plain text in place of video.
package dyte.io.uikit.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

open class DyteMeetingFragment : Fragment() {
    open val label = "Live class"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { text = label }
}
