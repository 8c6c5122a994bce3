/*
 * Builds the navigation action from the summary screen to the attendance summary screen. The
 * companion factory wraps its five arguments in a private data class, and the Navigation component
 * reads it through getActionId and getArguments. Each argument goes into a Bundle under a key
 * spelled exactly like its parameter, so the receiving side must read those same keys.
 */
package welratec.report

import android.os.Bundle
import androidx.navigation.NavDirections
import welratec.btrackparent.R

class SummaryFragmentDirections private constructor() {
  companion object {
    fun actionSummaryFragmentToAttendanceSummaryFragment(
      studentOrVehilceId: String = "0",
      startTimeMillis: Long = 0,
      endTimeMillis: Long = 0,
      currentTimeMillis: Long = 0,
      isRfidAvailable: Boolean = true
    ): NavDirections = ActionSummaryFragmentToAttendanceSummaryFragment(studentOrVehilceId,
        startTimeMillis, endTimeMillis, currentTimeMillis, isRfidAvailable)
  }

  private data class ActionSummaryFragmentToAttendanceSummaryFragment(
    val studentOrVehilceId: String = "0",
    val startTimeMillis: Long = 0,
    val endTimeMillis: Long = 0,
    val currentTimeMillis: Long = 0,
    val isRfidAvailable: Boolean = true
  ) : NavDirections {
    override fun getActionId(): Int =
        R.id.action_summaryFragment_to_attendanceSummaryFragment

    /**
     * Each call returns a new Bundle; with all defaults it holds id "0", the three times as 0 and
     * isRfidAvailable as true.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("studentOrVehilceId", this.studentOrVehilceId)
      result.putLong("startTimeMillis", this.startTimeMillis)
      result.putLong("endTimeMillis", this.endTimeMillis)
      result.putLong("currentTimeMillis", this.currentTimeMillis)
      result.putBoolean("isRfidAvailable", this.isRfidAvailable)
      return result
    }
  }
}
