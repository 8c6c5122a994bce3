/*
 * Builds the NavDirections for leaving the point map screen. One route goes to trip selection with
 * three arguments, and the other two go to the children and done screens with none. The private
 * constructor means callers use only the companion's factories.
 */
package welratec.fragment

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import welratec.btrackparent.R

class PointMapFragmentDirections private constructor() {
    /**
     * Its defaults match the factory's, so calling the factory with no arguments gives studentId
     * "0" and totalChildren 0.
     */
    private data class ActionMapFragmentToTripSelectionFragment(
        val studentId: String = "0",
        val studentName: String = "\"\"",
        val totalChildren: Int = 0
    ) : NavDirections {
        /**
         * These keys must match the names the trip selection destination reads.
         */
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("studentId", this.studentId)
            result.putString("studentName", this.studentName)
            result.putInt("totalChildren", this.totalChildren)
            return result
        }

        override fun getActionId(): Int = R.id.action_mapFragment_to_tripSelectionFragment
    }

    companion object {
        fun actionMapFragmentToTripSelectionFragment(
            studentId: String = "0",
            studentName: String = "\"\"",
            totalChildren: Int = 0
        ): NavDirections = ActionMapFragmentToTripSelectionFragment(studentId, studentName, totalChildren)

        /**
         * ActionOnlyNavDirections carries just the action id and an empty argument bundle.
         */
        fun actionMapFragmentToChildrenFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mapFragment_to_childrenFragment)

        fun actionMapFragmentToDoneFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mapFragment_to_doneFragment)
    }
}
