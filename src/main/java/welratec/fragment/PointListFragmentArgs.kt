/*
 * Carries the point list screen's navigation arguments and converts them to and from a Bundle.
 * toBundle writes each field under a key equal to its name, storing tripInfo as Parcelable or
 * Serializable depending on which interface TripItem.TripInfo implements. fromBundle reads the
 * same keys back, rejecting missing or null required values with IllegalArgumentException and
 * falling back to 0 for the two counts. The key strings in both methods must match for a round
 * trip to work.
 */
package welratec.fragment

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import java.io.Serializable

import welratec.model.TripItem

/**
 * studentId, studentName and tripInfo are required; the two counts default to 0 when omitted.
 */
data class PointListFragmentArgs(
        val studentId: String,
        val studentName: String,
        val totalTrips: Int = 0,
        val totalChildren: Int = 0,
        val tripInfo: TripItem.TripInfo
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("studentId", this.studentId)
        result.putString("studentName", this.studentName)
        result.putInt("totalTrips", this.totalTrips)
        result.putInt("totalChildren", this.totalChildren)
        // The Parcelable check comes first, so a type implementing both interfaces is stored as
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(TripItem.TripInfo::class.java)) {
            result.putParcelable("tripInfo", this.tripInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TripItem.TripInfo::class.java)) {
            result.putSerializable("tripInfo", this.tripInfo as Serializable)
        } else {
            // The type check happens at run time, so a TripInfo implementing neither interface
            // fails here rather than at compile time.
            throw UnsupportedOperationException(TripItem.TripInfo::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PointListFragmentArgs {
            // Sets the class loader so the stored tripInfo object can be rebuilt with this app's
            // classes.
            bundle.classLoader = PointListFragmentArgs::class.java.classLoader
            if (!bundle.containsKey("studentId")) {
                throw IllegalArgumentException("Required argument \"studentId\" is missing and does not have an android:defaultValue")
            } else {
                val studentId = bundle.getString("studentId")
                if (studentId == null) {
                    throw IllegalArgumentException("Argument \"studentId\" is marked as non-null but was passed a null value.")
                } else if (!bundle.containsKey("studentName")) {
                    throw IllegalArgumentException("Required argument \"studentName\" is missing and does not have an android:defaultValue")
                } else {
                    val studentName = bundle.getString("studentName")
                    if (studentName == null) {
                        throw IllegalArgumentException("Argument \"studentName\" is marked as non-null but was passed a null value.")
                    } else {
                        // A missing count reads as 0, matching the constructor default; a present
                        // key is read as stored.
                        val totalTrips: Int = if (bundle.containsKey("totalTrips")) bundle.getInt("totalTrips") else 0
                        val totalChildren: Int = if (bundle.containsKey("totalChildren")) bundle.getInt("totalChildren") else 0
                        if (!bundle.containsKey("tripInfo")) {
                            throw IllegalArgumentException("Required argument \"tripInfo\" is missing and does not have an android:defaultValue")
                        } else if (!Parcelable::class.java.isAssignableFrom(TripItem.TripInfo::class.java) && !Serializable::class.java.isAssignableFrom(TripItem.TripInfo::class.java)) {
                            throw UnsupportedOperationException(TripItem.TripInfo::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                        } else {
                            // bundle.get returns whichever form was stored, so one cast covers
                            // both; a key present with a null value ends in
                            // IllegalArgumentException.
                            val tripInfo: TripItem.TripInfo = bundle.get("tripInfo") as TripItem.TripInfo?
                                    ?: throw IllegalArgumentException("Argument \"tripInfo\" is marked as non-null but was passed a null value.")
                            return PointListFragmentArgs(studentId, studentName, totalTrips, totalChildren, tripInfo)
                        }
                    }
                }
            }
        }
    }
}
