/*
 * Builds the NavDirections for the two navigation actions that leave the dashboard. The profile
 * action carries no arguments. The detail action keeps its three values in a private data class,
 * whose getArguments writes them into a Bundle under the keys isRfidAvailable, dashboardItem and
 * isSingleChild. The receiving screen must read them back under those same keys.
 */
package welratec.fragment

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import java.io.Serializable

import welratec.btrackparent.R
import welratec.model.DashboardItem

class DashboardFragmentDirections private constructor() {

    companion object {
        fun actionDashboardFragmentToProfileFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_dashboardFragment_to_profileFragment)

        /**
         * isRfidAvailable and isSingleChild default to true. DashboardFragment always passes all
         * three values explicitly.
         */
        fun actionDashboardFragmentToDashboardDetailFragment(isRfidAvailable: Boolean = true,dashboardItem: DashboardItem
                                                             , isSingleChild: Boolean= true
                                                             ): NavDirections = ActionDashboardFragmentToDashboardDetailFragment(isRfidAvailable,dashboardItem
                                                                , isSingleChild
                                                            )
    }

    /**
     * Being a data class, two instances with the same three values are equal and have the same
     * hash code.
     */
    private data class ActionDashboardFragmentToDashboardDetailFragment(
            val isRfidAvailable: Boolean,
            val dashboardItem: DashboardItem,
            val isSingleChild: Boolean
    ) : NavDirections {
        override fun getActionId() = R.id.action_dashboardFragment_to_dashboardDetailFragment

        override fun getArguments() = Bundle().apply {
            putBoolean("isRfidAvailable", isRfidAvailable)
            // The item is stored as a Parcelable if its class implements that interface, otherwise
            // as a Serializable. If it implements neither, getArguments throws
            // UnsupportedOperationException when navigation reads the arguments.
            if (Parcelable::class.java.isAssignableFrom(DashboardItem::class.java)) {
                putParcelable("dashboardItem", this@ActionDashboardFragmentToDashboardDetailFragment.dashboardItem as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(DashboardItem::class.java)) {
                putSerializable("dashboardItem", this@ActionDashboardFragmentToDashboardDetailFragment.dashboardItem as Serializable)
            } else {
                throw UnsupportedOperationException(DashboardItem::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
            }
            putBoolean("isSingleChild", isSingleChild)

        }
    }
}
