package audiorooms

import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.utility.SessionUtility

/** Audio rooms are on when the org turns on its "audioRooms" feature. */
object AudioRoomsFeature {
    @JvmStatic
    fun isEnabled(): Boolean = SessionUtility.getInstance(ApplicationLevel.getInstance()).isOrgFeatureEnabled("audioRooms")
}
