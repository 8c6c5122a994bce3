/*
 * Builds the navigation action from the child detail screen to the point-editing screen, carrying
 * a child and a trip info object. Only the companion factory creates it. When the navigation
 * library asks for arguments, the private data class picks Parcelable or Serializable storage for
 * each type at runtime.
 */
package welratec.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import welratec.btrackparent.R
import welratec.model.ChildItem
import welratec.model.TripItem

class ChildrenDetailFragmentDirections private constructor() {
  private data class ActionChildrenDetailFragmentToEditPointFragment(
    val childItem: ChildItem,
    val tripInfo: TripItem.TripInfo
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_childrenDetailFragment_to_editPointFragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        // Parcelable is tested before Serializable, so a type that implements both is stored as
        // Parcelable. A type that implements neither throws only when the arguments are read, not
        // when the action is built.
        if (Parcelable::class.java.isAssignableFrom(ChildItem::class.java)) {
          result.putParcelable("childItem", this.childItem as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(ChildItem::class.java)) {
          result.putSerializable("childItem", this.childItem as Serializable)
        } else {
          throw UnsupportedOperationException(ChildItem::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // Same choice for the trip info, under its own key. If the child check has already thrown,
        // no Bundle is returned at all.
        if (Parcelable::class.java.isAssignableFrom(TripItem.TripInfo::class.java)) {
          result.putParcelable("tripInfo", this.tripInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TripItem.TripInfo::class.java)) {
          result.putSerializable("tripInfo", this.tripInfo as Serializable)
        } else {
          throw UnsupportedOperationException(TripItem.TripInfo::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  companion object {
    /**
     * Both arguments are required and non-null, so the action always carries a value for each key.
     */
    fun actionChildrenDetailFragmentToEditPointFragment(childItem: ChildItem,
        tripInfo: TripItem.TripInfo): NavDirections =
        ActionChildrenDetailFragmentToEditPointFragment(childItem, tripInfo)
  }
}
