/*
 * Builds the navigation action from the children list to trip selection, carrying a student id,
 * name and child count as plain Bundle entries.
 */
package welratec.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import welratec.btrackparent.R

class ChildrenFragmentDirections private constructor() {
  private data class ActionChildrenFragmentToTripSelectionFragment(
    val studentId: String = "0",
    val studentName: String = "\"\"",
    val totalChildren: Int = 0
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_childrenFragment_to_tripSelectionFragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        // These keys must match the argument names the destination reads.
        result.putString("studentId", this.studentId)
        result.putString("studentName", this.studentName)
        result.putInt("totalChildren", this.totalChildren)
        return result
      }
  }

  companion object {
    fun actionChildrenFragmentToTripSelectionFragment(
      studentId: String = "0",
      studentName: String = "\"\"",
      totalChildren: Int = 0
    ): NavDirections =
        ActionChildrenFragmentToTripSelectionFragment(studentId, studentName, totalChildren)
  }
}
