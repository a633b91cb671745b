package model

import android.os.Parcel
import android.os.Parcelable

/** A community chat channel. */
class Channel(val id: String?, val name: String? = null) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Channel> {
            override fun createFromParcel(source: Parcel) = Channel(source.readString(), source.readString())
            override fun newArray(size: Int) = arrayOfNulls<Channel>(size)
        }
    }
}

/** A member of a channel, as a message names its sender. */
class UserModel(val id: String?, val name: String?) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserModel> {
            override fun createFromParcel(source: Parcel) = UserModel(source.readString(), source.readString())
            override fun newArray(size: Int) = arrayOfNulls<UserModel>(size)
        }
    }
}

/** One message of a channel. */
class MessageModel(val messageId: String?, val text: String?, val sender: UserModel?) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(messageId)
        dest.writeString(text)
        dest.writeParcelable(sender, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MessageModel> {
            override fun createFromParcel(source: Parcel) = MessageModel(
                source.readString(), source.readString(), source.readParcelable(UserModel::class.java.classLoader)
            )
            override fun newArray(size: Int) = arrayOfNulls<MessageModel>(size)
        }
    }
}

/** A reason a message or member can be reported for. */
data class ReportReason(val id: String, val title: String)

/** The reasons picked for a report; a member report also names the member. */
class ReportRequest(val reasons: List<String>?) {
    var userName: String? = null
}

/** The report sheet's data: the reasons to pick from, or whether a report was taken. */
data class ReportData(val reasons: List<ReportReason>? = null, val status: Boolean? = null)

/** A failed request: the server's message. */
data class ErrorResponse(val error: ErrorBody?)

data class ErrorBody(val message: String?)
