/*
 * Holds the two required navigation arguments of the edit-point screen and converts them to and
 * from a Bundle. toBundle stores each value under its own name as Parcelable when its class
 * implements Parcelable, otherwise as Serializable. It throws UnsupportedOperationException if the
 * class implements neither. fromBundle reverses this and throws IllegalArgumentException when a
 * key is missing or holds null, so any instance it returns has both values set.
 */
package welratec.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import welratec.model.ChildItem
import welratec.model.TripItem

data class EditPointFragmentArgs(
  val childItem: ChildItem,
  val tripInfo: TripItem.TripInfo
) : NavArgs {
  /**
   * The casts are guarded by runtime class checks, so the warning that they can never succeed is
   * suppressed.
   */
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is checked first, so a class implementing both interfaces is stored as
    // Parcelable.
    if (Parcelable::class.java.isAssignableFrom(ChildItem::class.java)) {
      result.putParcelable("childItem", this.childItem as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(ChildItem::class.java)) {
      result.putSerializable("childItem", this.childItem as Serializable)
    } else {
      throw UnsupportedOperationException(ChildItem::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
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

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): EditPointFragmentArgs {
      // Uses this class's own class loader so that custom Parcelable types can be unmarshalled
      // when they are read back.
      bundle.classLoader = EditPointFragmentArgs::class.java.classLoader
      val __childItem : ChildItem?
      if (bundle.containsKey("childItem")) {
        if (Parcelable::class.java.isAssignableFrom(ChildItem::class.java) ||
            Serializable::class.java.isAssignableFrom(ChildItem::class.java)) {
          // bundle.get returns whichever form was stored, so Parcelable and Serializable entries
          // are read the same way. A value of another type fails the cast with ClassCastException.
          __childItem = bundle.get("childItem") as ChildItem?
        } else {
          throw UnsupportedOperationException(ChildItem::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but mapped to null is rejected like a missing key, though with a
        // different message.
        if (__childItem == null) {
          throw IllegalArgumentException("Argument \"childItem\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"childItem\" is missing and does not have an android:defaultValue")
      }
      val __tripInfo : TripItem.TripInfo?
      if (bundle.containsKey("tripInfo")) {
        if (Parcelable::class.java.isAssignableFrom(TripItem.TripInfo::class.java) ||
            Serializable::class.java.isAssignableFrom(TripItem.TripInfo::class.java)) {
          __tripInfo = bundle.get("tripInfo") as TripItem.TripInfo?
        } else {
          throw UnsupportedOperationException(TripItem.TripInfo::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__tripInfo == null) {
          throw IllegalArgumentException("Argument \"tripInfo\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"tripInfo\" is missing and does not have an android:defaultValue")
      }
      return EditPointFragmentArgs(__childItem, __tripInfo)
    }
  }
}
