/*
 * Moves the five arguments of the attendance summary screen into and out of a Bundle. toBundle
 * writes every field under its own name, and fromBundle reads the same keys, using the
 * constructor's defaults for any key that is absent.
 */
package welratec.report

import android.os.Bundle
import androidx.navigation.NavArgs

data class AttendanceSummaryFragmentArgs(
    val studentOrVehilceId: String = "0",
    val startTimeMillis: Long = 0L,
    val endTimeMillis: Long = 0L,
    val currentTimeMillis: Long = 0L,
    val isRfidAvailable: Boolean = true
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("studentOrVehilceId", this.studentOrVehilceId)
        result.putLong("startTimeMillis", this.startTimeMillis)
        result.putLong("endTimeMillis", this.endTimeMillis)
        result.putLong("currentTimeMillis", this.currentTimeMillis)
        result.putBoolean("isRfidAvailable", this.isRfidAvailable)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AttendanceSummaryFragmentArgs {
            bundle.classLoader = AttendanceSummaryFragmentArgs::class.java.classLoader
            // A missing key gives "0", but a key that is present with a null string is rejected,
            // so an explicit null cannot stand in for the default.
            val __studentOrVehilceId : String?
            if (bundle.containsKey("studentOrVehilceId")) {
                __studentOrVehilceId = bundle.getString("studentOrVehilceId")
                if (__studentOrVehilceId == null) {
                    throw IllegalArgumentException("Argument \"studentOrVehilceId\" is marked as non-null but was passed a null value.")
                }
            } else {
                __studentOrVehilceId = "0"
            }
            // For each of the three times, an absent key gives 0L, so after reading, a missing
            // time looks the same as one passed as 0.
            val __startTimeMillis : Long
            if (bundle.containsKey("startTimeMillis")) {
                __startTimeMillis = bundle.getLong("startTimeMillis")
            } else {
                __startTimeMillis = 0L
            }
            val __endTimeMillis : Long
            if (bundle.containsKey("endTimeMillis")) {
                __endTimeMillis = bundle.getLong("endTimeMillis")
            } else {
                __endTimeMillis = 0L
            }
            val __currentTimeMillis : Long
            if (bundle.containsKey("currentTimeMillis")) {
                __currentTimeMillis = bundle.getLong("currentTimeMillis")
            } else {
                __currentTimeMillis = 0L
            }
            // A missing isRfidAvailable defaults to true, not false, which matches the constructor
            // default.
            val __isRfidAvailable : Boolean
            if (bundle.containsKey("isRfidAvailable")) {
                __isRfidAvailable = bundle.getBoolean("isRfidAvailable")
            } else {
                __isRfidAvailable = true
            }
            // Example: a bundle holding only startTimeMillis = 1000 yields ("0", 1000, 0, 0,
            // true), which equals AttendanceSummaryFragmentArgs(startTimeMillis = 1000).
            return AttendanceSummaryFragmentArgs(__studentOrVehilceId, __startTimeMillis,
                __endTimeMillis,
                __currentTimeMillis, __isRfidAvailable)
        }
    }
}
