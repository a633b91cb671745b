// Stand-in for the Dyte UI kit's leave-meeting dialog (live video): one button that leaves the room.
package dyte.io.uikit.view.dialogs

import android.app.Dialog
import android.content.Context
import android.widget.Button
import dyte.io.uikit.DyteDesignTokens
import io.dyte.core.DyteMobileClient

class DyteLeaveMeetingDialog(context: Context, meeting: DyteMobileClient, designTokens: DyteDesignTokens) : Dialog(context) {
    init {
        setContentView(Button(context).apply {
            text = "Leave"
            setOnClickListener { meeting.leaveRoom({ dismiss() }, { dismiss() }) }
        })
    }
}
