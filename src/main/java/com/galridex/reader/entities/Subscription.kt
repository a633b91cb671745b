/*
 * Holds a subscription plan's settings, filled from JSON by the names in the JsonName annotations,
 * and lets the object pass between Android components as a Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order. Each nullable flag or number
 * goes out as an int marker, 0 for null and 1 for present, followed by the value only when
 * present. Strings go straight through writeString and readString, which carry null themselves.
 */
package com.galridex.reader.entities

import android.os.Parcel
import android.os.Parcelable

import json.JsonName

data class Subscription(
    @field:JsonName("enabled") val enabled: Boolean? = null,
    @field:JsonName("paymentGateway") val paymentGateway: String? = null,
    @field:JsonName("paymentGatewayKeyId") val paymentGatewayKeyId: String? = null,
    @field:JsonName("subscriptionAmount") val subscriptionAmount: Double? = null,
    @field:JsonName("subscriptionDiscount") val subscriptionDiscount: Double? = null,
    @field:JsonName("subscriptionDiscountedAmount") val subscriptionDiscountedAmount: Double? = null,
    @field:JsonName("subscriptionInterval") val subscriptionInterval: Int? = null,
    @field:JsonName("subscriptionPlanId") val subscriptionPlanId: String? = null,
    @field:JsonName("subscriptionRecurPeriod") val subscriptionRecurPeriod: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        // A present false writes 1 then 0, while null writes only the single 0, so the reader
        // consumes one int and returns null.
        if (enabled == null) writeInt(0) else { writeInt(1); writeInt(if (enabled) 1 else 0) }
        writeString(paymentGateway)
        writeString(paymentGatewayKeyId)
        if (subscriptionAmount == null) writeInt(0) else { writeInt(1); writeDouble(subscriptionAmount) }
        if (subscriptionDiscount == null) writeInt(0) else { writeInt(1); writeDouble(subscriptionDiscount) }
        if (subscriptionDiscountedAmount == null) writeInt(0) else { writeInt(1); writeDouble(subscriptionDiscountedAmount) }
        if (subscriptionInterval == null) writeInt(0) else { writeInt(1); writeInt(subscriptionInterval) }
        writeString(subscriptionPlanId)
        writeString(subscriptionRecurPeriod)
        Unit
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Subscription> {
        /**
         * Reads in exactly the order writeToParcel wrote; adding or reordering a field means
         * changing both, or every later field is read from the wrong position.
         */
        override fun createFromParcel(parcel: Parcel): Subscription = Subscription(
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readDouble(),
            if (parcel.readInt() == 0) null else parcel.readDouble(),
            if (parcel.readInt() == 0) null else parcel.readDouble(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readString(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<Subscription?> = arrayOfNulls(size)
    }
}
