package util

import android.app.Activity
import android.widget.Toast
import com.galridex.applicationlevel.ApplicationLevel
import model.UserModel

/** The logged-in user, for the community screens. */
object UserSession {
    fun getUserId(): String? = ApplicationLevel.getInstance().getUserId_2()
}

/** The member's name as shown, "Member" when the member has none. */
fun UserModel.displayName(): String = name?.takeIf { it.isNotBlank() } ?: "Member"

fun showToast(activity: Activity, message: String) {
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
}
