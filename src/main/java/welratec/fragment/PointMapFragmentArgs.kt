/*
 * Carries the arguments of a navigation to the point map screen: toBundle packs them into a Bundle
 * and fromBundle rebuilds them from one. Both methods must use the same key strings, because
 * fromBundle looks up each value by name. studentId, studentName and item are required. tripId,
 * tripName, totalTrips and totalChildren fall back to the constructor's defaults when their keys
 * are missing.
 */
package welratec.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import welratec.model.PointItem

data class PointMapFragmentArgs(
    val studentId: String,
    val studentName: String,
    val tripId: Int = 0,
    val tripName: String = "\"\"",
    val totalTrips: Int = 0,
    val totalChildren: Int = 0,
    val item: PointItem.StudentPoints
) : NavArgs {
    /**
     * Every field is written, defaults included, so on a round trip fromBundle finds each key and
     * never has to use its fallbacks.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("studentId", this.studentId)
        result.putString("studentName", this.studentName)
        result.putInt("tripId", this.tripId)
        result.putString("tripName", this.tripName)
        result.putInt("totalTrips", this.totalTrips)
        result.putInt("totalChildren", this.totalChildren)
        // The check looks at the class, not the instance, so every item takes the same branch.
        // Parcelable is tried first, so a class that implements both interfaces is stored as
        // Parcelable. The throw is reached only if StudentPoints implements neither.
        if (Parcelable::class.java.isAssignableFrom(PointItem.StudentPoints::class.java)) {
            result.putParcelable("item", this.item as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(PointItem.StudentPoints::class.java)) {
            result.putSerializable("item", this.item as Serializable)
        } else {
            throw UnsupportedOperationException(PointItem.StudentPoints::class.java.name + " must" +
                    " implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PointMapFragmentArgs {
            // Gives the bundle this class's loader so it can rebuild the stored item's class when
            // the value is read.
            bundle.setClassLoader(PointMapFragmentArgs::class.java.classLoader)
            val __studentId : String?
            if (bundle.containsKey("studentId")) {
                __studentId = bundle.getString("studentId")
                // A key that is present but holds null is rejected with its own message. A missing
                // key is rejected further down with a different one.
                if (__studentId == null) {
                    throw IllegalArgumentException("Argument \"studentId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"studentId\" is missing and does not have an android:defaultValue")
            }
            val __studentName : String?
            if (bundle.containsKey("studentName")) {
                __studentName = bundle.getString("studentName")
                if (__studentName == null) {
                    throw IllegalArgumentException("Argument \"studentName\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"studentName\" is missing and does not have an android:defaultValue")
            }
            val __tripId : Int
            // Optional ints keep the constructor's default of 0. For example, a bundle holding
            // only studentId, studentName and item yields tripId 0, totalTrips 0 and totalChildren
            // 0.
            if (bundle.containsKey("tripId")) {
                __tripId = bundle.getInt("tripId")
            } else {
                __tripId = 0
            }
            val __tripName : String?
            if (bundle.containsKey("tripName")) {
                __tripName = bundle.getString("tripName")
                if (__tripName == null) {
                    throw IllegalArgumentException("Argument \"tripName\" is marked as non-null but was passed a null value.")
                }
            } else {
                // A missing tripName gets the constructor's default string. A tripName key that
                // holds null still throws above instead of falling back.
                __tripName = "\"\""
            }
            val __totalTrips : Int
            if (bundle.containsKey("totalTrips")) {
                __totalTrips = bundle.getInt("totalTrips")
            } else {
                __totalTrips = 0
            }
            val __totalChildren : Int
            if (bundle.containsKey("totalChildren")) {
                __totalChildren = bundle.getInt("totalChildren")
            } else {
                __totalChildren = 0
            }
            val __item : PointItem.StudentPoints?
            if (bundle.containsKey("item")) {
                if (Parcelable::class.java.isAssignableFrom(PointItem.StudentPoints::class.java) || Serializable::class.java.isAssignableFrom(PointItem.StudentPoints::class.java)) {
                    // bundle.get returns an untyped value. The nullable cast lets a null reach the
                    // check below, while a value of some other type throws ClassCastException
                    // here.
                    __item = bundle.get("item") as PointItem.StudentPoints?
                } else {
                    throw UnsupportedOperationException(PointItem.StudentPoints::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__item == null) {
                    throw IllegalArgumentException("Argument \"item\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"item\" is missing and does not have an android:defaultValue")
            }
            // The arguments are passed in the constructor's order.
            return PointMapFragmentArgs(__studentId, __studentName, __tripId, __tripName, __totalTrips, __totalChildren, __item)
        }
    }
}
