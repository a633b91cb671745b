// Stand-ins for the Dyte UI kit's builder and its info/config classes (live video; not served by
// any registry this project reaches). Building makes the meeting client the kit's screens use.
package dyte.io.uikit

import android.app.Activity
import io.dyte.core.DyteMobileClient
import io.dyte.core.models.DyteMeetingInfoV2

class DyteUIKitFlag(val enabled: Boolean)

class DyteUIKitFlags(
    val chat: DyteUIKitFlag,
    val polls: DyteUIKitFlag,
    val participants: DyteUIKitFlag,
    val plugins: DyteUIKitFlag
)

class DyteUIKitConfig(val flags: DyteUIKitFlags)

class DyteUIKitInfo(val activity: Activity, val dyteMeetingInfo: DyteMeetingInfoV2, val config: DyteUIKitConfig)

class DyteDesignTokens

class DyteUIKit(val info: DyteUIKitInfo) {
    val meeting = DyteMobileClient(info.dyteMeetingInfo)
    val designTokens = DyteDesignTokens()
}

object DyteUIKitBuilder {
    private var kit: DyteUIKit? = null

    @JvmStatic
    fun build(info: DyteUIKitInfo): DyteUIKit {
        val built = DyteUIKit(info)
        kit = built
        return built
    }

    /** The kit built last. */
    @JvmStatic
    val dyteUIKit: DyteUIKit
        get() = kit ?: throw IllegalStateException("DyteUIKitBuilder.build was not called")
}
