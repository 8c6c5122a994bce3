/*
 * Builds the navigation action that leads from the attendance summary screen to its detail screen.
 * The outer constructor is private, so the companion factory is the only way to get one. It
 * returns a NavDirections whose action id names the route and whose argument bundle uses the same
 * keys that AttendanceSummaryDetailFragmentArgs.fromBundle reads.
 */
package welratec.report

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import welratec.btrackparent.R
import welratec.model.StudentSummaryItem
import welratec.model.VehicleSummaryItem

class AttendanceSummaryFragmentDirections private constructor() {
    /**
     * Holds the four values until navigation asks for them. Because it is a private data class,
     * callers only ever see it as NavDirections.
     */
    private data class ActionAttendanceSummaryFragmentToAttendanceSummaryDetailFragment(
        val currentTimeMillis: Long = 0L,
        val isRfidAvailable: Boolean = true,
        val studentSummaryItem: StudentSummaryItem?,
        val vehicleSummaryItem: VehicleSummaryItem?
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_attendanceSummaryFragment_to_attendanceSummaryDetailFragment

        /**
         * Writes both summary items every time, so the bundle always has the two keys the detail
         * arguments require, even when an item is null. Each item is stored as Parcelable or
         * Serializable by the same run-time check on its class.
         */
        @Suppress("CAST_NEVER_SUCCEEDS")
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putLong("currentTimeMillis", this.currentTimeMillis)
            result.putBoolean("isRfidAvailable", this.isRfidAvailable)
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
    }

    companion object {
        /**
         * studentSummaryItem and vehicleSummaryItem have no defaults, so callers must pass them,
         * possibly as null. The other two arguments fall back to 0L and true.
         */
        fun actionAttendanceSummaryFragmentToAttendanceSummaryDetailFragment(
            currentTimeMillis: Long = 0L,
            isRfidAvailable: Boolean = true,
            studentSummaryItem: StudentSummaryItem?,
            vehicleSummaryItem: VehicleSummaryItem?
        ): NavDirections =
                ActionAttendanceSummaryFragmentToAttendanceSummaryDetailFragment(currentTimeMillis,
                    isRfidAvailable,
                    studentSummaryItem, vehicleSummaryItem)
    }
}
