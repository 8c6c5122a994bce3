/*
 * Carries the detail screen's navigation arguments to and from a Bundle under the keys
 * isRfidAvailable, dashboardItem and isSingleChild. toBundle stores dashboardItem as either
 * Parcelable or Serializable, depending on which interface DashboardItem implements. fromBundle
 * reads the values back. It defaults either boolean to true when its key is absent, and it throws
 * when dashboardItem is absent or null.
 */
package welratec.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import welratec.model.DashboardItem

data class DashboardDetailFragmentArgs(
    val isRfidAvailable: Boolean = true,
    val dashboardItem: DashboardItem,
    val isSingleChild: Boolean = true
):NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putBoolean("isRfidAvailable", this.isRfidAvailable)
        // Parcelable is tested first, so a type implementing both interfaces is stored as
        // Parcelable; implementing neither throws before the bundle is returned.
        if (Parcelable::class.java.isAssignableFrom(DashboardItem::class.java)) {
            result.putParcelable("dashboardItem", this.dashboardItem as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(DashboardItem::class.java)) {
            result.putSerializable("dashboardItem", this.dashboardItem as Serializable)
        } else {
            throw UnsupportedOperationException(DashboardItem::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putBoolean("isSingleChild", this.isSingleChild)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): DashboardDetailFragmentArgs {
            val __isRfidAvailable : Boolean
            // Setting this class loader lets the bundle rebuild DashboardItem from the app's own
            // classes when the value is read.
            bundle.setClassLoader(DashboardDetailFragmentArgs::class.java.getClassLoader())
            if (bundle.containsKey("isRfidAvailable")) {
                __isRfidAvailable = bundle.getBoolean("isRfidAvailable")
            } else {
                __isRfidAvailable = true
            }
            if (!bundle.containsKey("dashboardItem")) {
                throw IllegalArgumentException("Required argument \"dashboardItem\" is missing and does not have an android:defaultValue")
            } else if (Parcelable::class.java.isAssignableFrom(DashboardItem::class.java) || Serializable::class.java.isAssignableFrom(DashboardItem::class.java)) {
                // A key that is present but holds null fails here, while a missing key has already
                // failed at the earlier check.
                val __dashboardItem = bundle.get("dashboardItem") as DashboardItem? ?: throw IllegalArgumentException("Argument \"dashboardItem\" is marked as non-null but was passed a null value.")
                val __isSingleChild : Boolean
                if (bundle.containsKey("isSingleChild")) {
                    __isSingleChild = bundle.getBoolean("isSingleChild")
                } else {
                    __isSingleChild = true
                }
                // Missing booleans fall back to true, matching the constructor defaults.
                return DashboardDetailFragmentArgs(__isRfidAvailable, __dashboardItem, __isSingleChild)
            } else {
                throw UnsupportedOperationException(DashboardItem::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
            }
        }
    }

}
