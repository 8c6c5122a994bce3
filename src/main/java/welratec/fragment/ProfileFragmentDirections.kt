/*
 * Builds the one NavDirections that leads from the profile screen to the child detail screen. It
 * carries a ChildItem in the argument bundle under the key "childItem".
 */
package welratec.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import welratec.btrackparent.R
import welratec.model.ChildItem

class ProfileFragmentDirections private constructor() {
    private data class ActionProfileFragmentToChildrenDetailFragment(
        val childItem: ChildItem
    ) : NavDirections {
        override fun getArguments(): Bundle {
            val result = Bundle()
            // The put method is chosen by the class, with Parcelable checked first. The exception
            // is thrown only if ChildItem implements neither Parcelable nor Serializable.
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

        override fun getActionId(): Int = R.id.action_profileFragment_to_childrenDetailFragment
    }

    companion object {
        /**
         * The factory is the only way to build this direction, because the data class is private.
         */
        fun actionProfileFragmentToChildrenDetailFragment(childItem: ChildItem): NavDirections =
            ActionProfileFragmentToChildrenDetailFragment(childItem)
    }
}
