/*
 * Carries six navigation arguments for the point-map editing screen and converts them to and from
 * an Android Bundle under fixed string keys. toBundle writes every field, and fromBundle reads
 * them back. fromBundle requires childItem and studentsPoint, and falls back to the constructor's
 * defaults for the four primitive values, so both methods and the constructor must keep keys and
 * defaults in step.
 */
package welratec.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import welratec.model.ChildItem
import welratec.model.PointItem

/**
 * The defaults here (2, 0, true, true) are the same values fromBundle substitutes when a key is
 * absent, so a caller may omit those four arguments on either path.
 */
data class EditPointMapFragmentArgs(
  val childItem: ChildItem,
  val reminderDistance: Int = 2,
  val studentsPoint: PointItem.StudentPoints,
  val oldPointId: Int = 0,
  val isPickupAvailable: Boolean = true,
  val isDropAvailable: Boolean = true
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    // The put method is chosen from the declared class, not the runtime object. A class that is
    // neither Parcelable nor Serializable makes every call throw before anything is written.
    if (Parcelable::class.java.isAssignableFrom(ChildItem::class.java)) {
      result.putParcelable("childItem", this.childItem as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(ChildItem::class.java)) {
      result.putSerializable("childItem", this.childItem as Serializable)
    } else {
      throw UnsupportedOperationException(ChildItem::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    result.putInt("reminderDistance", this.reminderDistance)
    if (Parcelable::class.java.isAssignableFrom(PointItem.StudentPoints::class.java)) {
      result.putParcelable("studentsPoint", this.studentsPoint as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(PointItem.StudentPoints::class.java)) {
      result.putSerializable("studentsPoint", this.studentsPoint as Serializable)
    } else {
      throw UnsupportedOperationException(PointItem.StudentPoints::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    result.putInt("oldPointId", this.oldPointId)
    result.putBoolean("isPickupAvailable", this.isPickupAvailable)
    result.putBoolean("isDropAvailable", this.isDropAvailable)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): EditPointMapFragmentArgs {
      // The class loader is set so that Parcelable values read from the bundle can be rebuilt with
      // this app's classes.
      bundle.setClassLoader(EditPointMapFragmentArgs::class.java.classLoader)
      val `__childItem`: ChildItem?
      if (bundle.containsKey("childItem")) {
        if (Parcelable::class.java.isAssignableFrom(ChildItem::class.java) ||
            Serializable::class.java.isAssignableFrom(ChildItem::class.java)) {
          // bundle.get returns the raw stored value, and the nullable cast lets an explicit null
          // reach the check below. That check rejects it with a message distinct from the
          // missing-key case.
          `__childItem` = bundle.get("childItem") as ChildItem?
        } else {
          throw UnsupportedOperationException(ChildItem::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (`__childItem` == null) {
          throw IllegalArgumentException("Argument \"childItem\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"childItem\" is missing and does not have an android:defaultValue")
      }
      val `__reminderDistance`: Int
      // containsKey is checked because getInt returns 0 for an absent key, which would otherwise
      // replace the default. For example, an empty bundle yields reminderDistance 2, not 0.
      `__reminderDistance` = if (bundle.containsKey("reminderDistance")) {
        bundle.getInt("reminderDistance")
      } else {
        2
      }
      val `__studentsPoint`: PointItem.StudentPoints?
      if (bundle.containsKey("studentsPoint")) {
        if (Parcelable::class.java.isAssignableFrom(PointItem.StudentPoints::class.java) ||
            Serializable::class.java.isAssignableFrom(PointItem.StudentPoints::class.java)) {
          `__studentsPoint` = bundle.get("studentsPoint") as PointItem.StudentPoints?
        } else {
          throw UnsupportedOperationException(PointItem.StudentPoints::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (`__studentsPoint` == null) {
          throw IllegalArgumentException("Argument \"studentsPoint\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"studentsPoint\" is missing and does not have an android:defaultValue")
      }
      val `__oldPointId`: Int
      // Here the default 0 coincides with getInt's missing-key value, but the explicit branch
      // keeps the default visible and easy to change.
      `__oldPointId` = if (bundle.containsKey("oldPointId")) {
        bundle.getInt("oldPointId")
      } else {
        0
      }
      val `__isPickupAvailable`: Boolean
      // getBoolean returns false for an absent key, so without this check a missing flag would
      // turn pickup off instead of keeping the default true.
      `__isPickupAvailable` = if (bundle.containsKey("isPickupAvailable")) {
        bundle.getBoolean("isPickupAvailable")
      } else {
        true
      }
      val `__isDropAvailable`: Boolean
      `__isDropAvailable` = if (bundle.containsKey("isDropAvailable")) {
        bundle.getBoolean("isDropAvailable")
      } else {
        true
      }
      // Values are passed positionally, so their order must match the constructor's parameter
      // order.
      return EditPointMapFragmentArgs(`__childItem`, `__reminderDistance`, `__studentsPoint`,
          `__oldPointId`, `__isPickupAvailable`, `__isDropAvailable`)
    }
  }
}
