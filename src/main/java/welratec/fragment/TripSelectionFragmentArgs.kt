/*
 * Holds the trip selection screen's navigation arguments and converts them to and from a Bundle
 * under the keys studentId, studentName and totalChildren. Keys missing from the Bundle fall back
 * to the constructor defaults.
 */
package welratec.fragment

import android.os.Bundle

import androidx.navigation.NavArgs

data class TripSelectionFragmentArgs(
    val studentId: String = "0",
    val studentName: String = "\"\"",
    val totalChildren: Int = 0
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("studentId", this.studentId)
        result.putString("studentName", this.studentName)
        result.putInt("totalChildren", this.totalChildren)
        return result
    }

    companion object {

        /**
         * An absent key yields its default. A String key that is present but holds null throws
         * IllegalArgumentException instead of falling back.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): TripSelectionFragmentArgs {
            bundle.setClassLoader(TripSelectionFragmentArgs::class.java.classLoader)
            val __studentId: String
            if (bundle.containsKey("studentId")) {
                __studentId = bundle.getString("studentId") ?: throw IllegalArgumentException("Argument \"studentId\" is marked as non-null but was passed a null value.")
            } else {
                __studentId = "0"
            }
            val __studentName: String
            if (bundle.containsKey("studentName")) {
                __studentName = bundle.getString("studentName") ?: throw IllegalArgumentException("Argument \"studentName\" is marked as non-null but was passed a null value.")
            } else {
                // The default name is a two-character string of double quotes, not an empty
                // string, and it matches the constructor default.
                __studentName = "\"\""
            }
            val __totalChildren : Int = if (bundle.containsKey("totalChildren")) bundle.getInt("totalChildren") else 0
            return TripSelectionFragmentArgs(__studentId, __studentName, __totalChildren)
        }
    }
}
