/*
 * Carries the single required ChildItem navigation argument into and out of a Bundle under the key
 * "childItem". toBundle stores it as Parcelable when ChildItem implements Parcelable, otherwise as
 * Serializable, and throws if it is neither. fromBundle reads the value back and throws when it is
 * missing or null.
 */
package welratec.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import welratec.model.ChildItem

data class ChildrenDetailFragmentArgs(
    val childItem: ChildItem
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is checked first, so a class that implements both is stored as Parcelable.
    if (Parcelable::class.java.isAssignableFrom(ChildItem::class.java)) {
      result.putParcelable("childItem", this.childItem as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(ChildItem::class.java)) {
      result.putSerializable("childItem", this.childItem as Serializable)
    } else {
        throw UnsupportedOperationException(ChildItem::class.java.name +
                " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): ChildrenDetailFragmentArgs {
      // Setting this class's loader lets the Bundle rebuild a Parcelable ChildItem when it is
      // read.
      bundle.setClassLoader(ChildrenDetailFragmentArgs::class.java.classLoader)
      val __childItem : ChildItem?
      if (bundle.containsKey("childItem")) {
        if (Parcelable::class.java.isAssignableFrom(ChildItem::class.java) ||
            Serializable::class.java.isAssignableFrom(ChildItem::class.java)) {
          // The value is cast as nullable so that a stored null reaches the explicit check below.
          __childItem = bundle.get("childItem") as ChildItem?
        } else {
          throw UnsupportedOperationException(ChildItem::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__childItem == null) {
          throw IllegalArgumentException("Argument \"childItem\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"childItem\" is missing and does not have an android:defaultValue")
      }
      return ChildrenDetailFragmentArgs(__childItem)
    }
  }
}
