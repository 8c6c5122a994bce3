/*
 * Builds the navigation action from the trip-selection screen to the point-list screen. It carries
 * a student's id and name, trip and child counts, and a TripInfo. The private action type can only
 * be created through the companion factory. The navigation controller then reads the action's id
 * and argument Bundle, whose keys match the parameter names.
 */
package welratec.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import welratec.btrackparent.R
import welratec.model.TripItem.TripInfo

class TripSelectionFragmentDirections private constructor() {
    private data class ActionTripSelectionFragmentToPointListFragment(
        val studentId: String,
        val studentName: String,
        val totalTrips: Int = 0,
        val totalChildren: Int = 0,
        val tripInfo: TripInfo
    ) : NavDirections {
        override fun getActionId(): Int =
            R.id.action_tripSelectionFragment_to_pointListFragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("studentId", this.studentId)
            result.putString("studentName", this.studentName)
            result.putInt("totalTrips", this.totalTrips)
            result.putInt("totalChildren", this.totalChildren)
            // The check is on the TripInfo class, not on the instance. Parcelable is tried first,
            // so it wins if TripInfo implements both. If it implements neither, getArguments
            // throws when navigation reads the arguments, not when the action is built.
            if (Parcelable::class.java.isAssignableFrom(TripInfo::class.java)) {
                result.putParcelable("tripInfo", this.tripInfo as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(TripInfo::class.java)) {
                result.putSerializable("tripInfo", this.tripInfo as Serializable)
            } else {
                throw UnsupportedOperationException(TripInfo::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }
            return result
        }
    }

    companion object {
        /**
         * totalTrips and totalChildren default to 0 when the caller leaves them out.
         */
        fun actionTripSelectionFragmentToPointListFragment(
            studentId: String,
            studentName: String,
            totalTrips: Int = 0,
            totalChildren: Int = 0,
            tripInfo: TripInfo
        ): NavDirections =
            ActionTripSelectionFragmentToPointListFragment(studentId, studentName,
                    totalTrips, totalChildren, tripInfo)
    }
}
