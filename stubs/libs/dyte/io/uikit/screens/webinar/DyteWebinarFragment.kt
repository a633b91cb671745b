// Stand-in for the Dyte UI kit's webinar screen (live video): a plain text in place of video.
package dyte.io.uikit.screens.webinar

import dyte.io.uikit.screens.DyteMeetingFragment

class DyteWebinarFragment : DyteMeetingFragment() {
    override val label = "Webinar"
}
