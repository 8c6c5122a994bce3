/*
 * Builds the navigation action that moves from the point-editing screen to the point map screen
 * and packs its inputs into a Bundle: a child, the chosen student point, a reminder distance, the
 * previous point id and whether pickup and drop are available. Callers get the action from the
 * companion factory as a NavDirections, and the navigation controller reads getActionId and
 * getArguments from it. The bundle keys written here must match the keys the receiving screen
 * reads.
 */
package welratec.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import welratec.btrackparent.R
import welratec.model.ChildItem
import welratec.model.PointItem

class EditPointFragmentDirections private constructor() {
  private data class ActionEditPointFragmentToEditPointMapFragment(
    val childItem: ChildItem,
    val reminderDistance: Int = 2,
    val studentsPoint: PointItem.StudentPoints,
    val oldPointId: Int = 0,
    val isPickupAvailable: Boolean = true,
    val isDropAvailable: Boolean = true
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_editPointFragment_to_editPointMapFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // Parcelable is tried before Serializable; if ChildItem is neither, the exception is thrown
      // only when getArguments runs at navigation time, not when the action is created.
      if (Parcelable::class.java.isAssignableFrom(ChildItem::class.java)) {
        result.putParcelable("childItem", this.childItem as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(ChildItem::class.java)) {
        result.putSerializable("childItem", this.childItem as Serializable)
      } else {
        throw UnsupportedOperationException(ChildItem::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      // Holds 2 unless the caller passes another value.
      result.putInt("reminderDistance", this.reminderDistance)
      if (Parcelable::class.java.isAssignableFrom(PointItem.StudentPoints::class.java)) {
        result.putParcelable("studentsPoint", this.studentsPoint as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(PointItem.StudentPoints::class.java)) {
        result.putSerializable("studentsPoint", this.studentsPoint as Serializable)
      } else {
        throw UnsupportedOperationException(PointItem.StudentPoints::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      // Holds 0 unless the caller passes another value.
      result.putInt("oldPointId", this.oldPointId)
      result.putBoolean("isPickupAvailable", this.isPickupAvailable)
      result.putBoolean("isDropAvailable", this.isDropAvailable)
      return result
    }
  }

  companion object {
    /**
     * Because studentsPoint has no default but comes after the defaulted reminderDistance, a
     * caller that leaves reminderDistance out must name it, as in
     * actionEditPointFragmentToEditPointMapFragment(child, studentsPoint = point).
     */
    public fun actionEditPointFragmentToEditPointMapFragment(
      childItem: ChildItem,
      reminderDistance: Int = 2,
      studentsPoint: PointItem.StudentPoints,
      oldPointId: Int = 0,
      isPickupAvailable: Boolean = true,
      isDropAvailable: Boolean = true
    ): NavDirections = ActionEditPointFragmentToEditPointMapFragment(childItem, reminderDistance,
        studentsPoint, oldPointId, isPickupAvailable, isDropAvailable)
  }
}
