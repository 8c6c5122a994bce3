/*
 * Builds the navigation action from the point list screen to the map screen. The companion factory
 * wraps the arguments in a private NavDirections data class, whose getArguments packs them into a
 * Bundle under keys named after each field.
 */
package welratec.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import welratec.btrackparent.R
import welratec.model.PointItem

class PointListFragmentDirections private constructor() {
  private data class ActionPointListFragmentToMapFragment(
    public val studentId: String,
    public val studentName: String,
    public val tripId: Int = 0,
    public val tripName: String = "\"\"",
    public val totalTrips: Int = 0,
    public val totalChildren: Int = 0,
    public val item: PointItem.StudentPoints,
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_pointListFragment_to_mapFragment

    public override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("studentId", this.studentId)
        result.putString("studentName", this.studentName)
        result.putInt("tripId", this.tripId)
        result.putString("tripName", this.tripName)
        result.putInt("totalTrips", this.totalTrips)
        result.putInt("totalChildren", this.totalChildren)
        // The check is on the declared class, so every item takes the same branch; Parcelable wins
        // when both interfaces apply.
        if (Parcelable::class.java.isAssignableFrom(PointItem.StudentPoints::class.java)) {
          result.putParcelable("item", this.item as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(PointItem.StudentPoints::class.java)) {
          result.putSerializable("item", this.item as Serializable)
        } else {
          // Reached only if StudentPoints implements neither interface, failing at the first
          // getArguments call rather than at construction.
          throw UnsupportedOperationException(PointItem.StudentPoints::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  public companion object {
    /**
     * Only studentId, studentName and item are required; the other defaults match the data class's
     * own.
     */
    public fun actionPointListFragmentToMapFragment(
      studentId: String,
      studentName: String,
      tripId: Int = 0,
      tripName: String = "\"\"",
      totalTrips: Int = 0,
      totalChildren: Int = 0,
      item: PointItem.StudentPoints,
    ): NavDirections = ActionPointListFragmentToMapFragment(studentId, studentName, tripId,
        tripName, totalTrips, totalChildren, item)
  }
}
