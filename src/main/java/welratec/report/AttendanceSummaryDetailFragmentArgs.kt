/*
 * Carries the four arguments of the attendance summary detail screen through a Bundle, the form in
 * which the Android navigation library hands arguments to a destination. toBundle writes each
 * field under a key named after it, and fromBundle reads those same keys back to rebuild the
 * object, so the two must keep identical key strings. Each summary item is written as Parcelable
 * or Serializable, depending on which of those interfaces its class implements. When reading, both
 * item keys must exist, although their values may be null.
 */
package welratec.report

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import welratec.model.StudentSummaryItem
import welratec.model.VehicleSummaryItem

/**
 * The defaults on the first two fields match the values fromBundle uses when their keys are
 * absent. The summary items have no default, so every caller must pass them, even if only as null.
 */
data class AttendanceSummaryDetailFragmentArgs(
    val currentTimeMillis: Long = 0L,
    val isRfidAvailable: Boolean = true,
    val studentSummaryItem: StudentSummaryItem?,
    val vehicleSummaryItem: VehicleSummaryItem?
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putLong("currentTimeMillis", this.currentTimeMillis)
        result.putBoolean("isRfidAvailable", this.isRfidAvailable)
        // The branch is picked by checking the declared class at run time, with Parcelable tried
        // first. A null item still goes through a branch and is stored as a null value under its
        // key, so the key is present for fromBundle.
        if (Parcelable::class.java.isAssignableFrom(StudentSummaryItem::class.java)) {
            result.putParcelable("studentSummaryItem",
                this.studentSummaryItem as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(StudentSummaryItem::class.java)) {
            result.putSerializable("studentSummaryItem",
                this.studentSummaryItem as Serializable?)
        } else {
            throw UnsupportedOperationException(StudentSummaryItem::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (Parcelable::class.java.isAssignableFrom(VehicleSummaryItem::class.java)) {
            result.putParcelable("vehicleSummaryItem",
                this.vehicleSummaryItem as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(VehicleSummaryItem::class.java)) {
            result.putSerializable("vehicleSummaryItem",
                this.vehicleSummaryItem as Serializable?)
        } else {
            throw UnsupportedOperationException(VehicleSummaryItem::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AttendanceSummaryDetailFragmentArgs {
            // Gives the bundle this class's loader before any value is read, so the app's own item
            // classes can be found when the bundle unpacks them. Without it, reading those items
            // could fail.
            bundle.classLoader = AttendanceSummaryDetailFragmentArgs::class.java.classLoader
            val __currentTimeMillis : Long
            if (bundle.containsKey("currentTimeMillis")) {
                __currentTimeMillis = bundle.getLong("currentTimeMillis")
            } else {
                __currentTimeMillis = 0L
            }
            val __isRfidAvailable : Boolean
            if (bundle.containsKey("isRfidAvailable")) {
                __isRfidAvailable = bundle.getBoolean("isRfidAvailable")
            } else {
                __isRfidAvailable = true
            }
            val __studentSummaryItem : StudentSummaryItem?
            if (bundle.containsKey("studentSummaryItem")) {
                if (Parcelable::class.java.isAssignableFrom(StudentSummaryItem::class.java) ||
                    Serializable::class.java.isAssignableFrom(StudentSummaryItem::class.java)) {
                    __studentSummaryItem = bundle.get("studentSummaryItem") as StudentSummaryItem?
                } else {
                    throw UnsupportedOperationException(StudentSummaryItem::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                // A bundle without this key is rejected even though the value itself may be null.
                // For example, a bundle holding only currentTimeMillis = 5 fails here, while one
                // holding studentSummaryItem = null passes with a null item.
                throw IllegalArgumentException("Required argument \"studentSummaryItem\" is missing and does not have an android:defaultValue")
            }
            val __vehicleSummaryItem : VehicleSummaryItem?
            if (bundle.containsKey("vehicleSummaryItem")) {
                if (Parcelable::class.java.isAssignableFrom(VehicleSummaryItem::class.java) ||
                    Serializable::class.java.isAssignableFrom(VehicleSummaryItem::class.java)) {
                    __vehicleSummaryItem = bundle.get("vehicleSummaryItem") as VehicleSummaryItem?
                } else {
                    throw UnsupportedOperationException(VehicleSummaryItem::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"vehicleSummaryItem\" is missing and does not have an android:defaultValue")
            }
            return AttendanceSummaryDetailFragmentArgs(__currentTimeMillis, __isRfidAvailable,
                __studentSummaryItem,
                __vehicleSummaryItem)
        }
    }
}
