/*
 * Gson and Java-serializable model of trip data: a TripItem holds TripInfo entries, each with an
 * optional StudentInfo and a list of ScheduleInfo, and each ScheduleInfo holds optional Drop and
 * Pickup timings plus a list of BusInfo. Every class has a no-argument constructor, so Gson runs
 * the field initializers and any key absent from the JSON keeps its default. BusInfo hides its
 * four text fields behind getters that turn an empty value into a placeholder, while Gson still
 * reads and writes the raw fields.
 */
package welratec.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class TripItem : Serializable {

    @SerializedName("trip_info")
    var tripInfo: ArrayList<TripInfo> = ArrayList()

    class TripInfo:Serializable{
        // @Expose only matters when Gson is built with excludeFieldsWithoutExposeAnnotation; then
        // studentInfo and the three flags, which lack it, are skipped.
        @Expose
        @SerializedName("trip_id")
        var tripId: Int = 0
        @Expose
        @SerializedName("trip_name")
        var tripName: String = ""
        // Stays null when the JSON has no student_info key or sets it to null.
        @SerializedName("student_info")
        var studentInfo: StudentInfo? = null

        // Defaults to true, so a trip whose JSON leaves out this flag, or the two below, is
        // treated as available and allocated.
        @SerializedName("is_pickup_available")
        var isPickupAvailable: Boolean =true

        @SerializedName("is_drop_available")
        var isDropAvailable: Boolean =true

        @SerializedName("is_student_allocated")
        var isStudentAllocated: Boolean =true

        @Expose
        @SerializedName("schedule_info")
        var scheduleInfo: ArrayList<ScheduleInfo> = ArrayList()

        class StudentInfo:Serializable{
            @SerializedName("reminder_distance")
            var reminderDistance: Int = 0
            @SerializedName("student_point_id")
            var studentPointId: Int = 0
            @SerializedName("school_contact_no")
            var schoolContactNo: String = ""
            @SerializedName("student_point_location")
            var studentPointLocation: String = ""
            @SerializedName("student_point_name")
            var studentPointName: String = ""
        }

        // Drop and Pickup share the same keys and types; a missing drop or pickup object leaves
        // its field null.
        class ScheduleInfo:Serializable{
            @Expose
            @SerializedName("drop")
            var drop: Drop? = null
            @Expose
            @SerializedName("pickup")
            var pickup: Pickup? = null
            @Expose
            @SerializedName("bus_info")
            var busInfo: ArrayList<BusInfo> = ArrayList()

            class Drop: Serializable {
                @Expose
                @SerializedName("end_time")
                var endTime: Long = 0
                @Expose
                @SerializedName("start_time")
                var startTime: Long = 0
                @Expose
                @SerializedName("schedule_days")
                var scheduleDays: ArrayList<Int> = ArrayList()
                @Expose
                @SerializedName("duration")
                var duration: String = ""
                @Expose
                @SerializedName("start_time_string")
                var startTimeString: String = ""
                @Expose
                @SerializedName("end_time_string")
                var endTimeString: String = ""
            }

            class Pickup :Serializable {
                @Expose
                @SerializedName("end_time")
                var endTime: Long = 0
                @Expose
                @SerializedName("start_time")
                var startTime: Long = 0
                @Expose
                @SerializedName("schedule_days")
                var scheduleDays: ArrayList<Int> = ArrayList()
                @Expose
                @SerializedName("duration")
                var duration: String = ""
                @Expose
                @SerializedName("start_time_string")
                var startTimeString: String = ""
                @Expose
                @SerializedName("end_time_string")
                var endTimeString: String = ""
            }

            class BusInfo :Serializable{

                @SerializedName("vehicle_no")
                private var busNum:String = ""
                @SerializedName("driver_name")
                private var driverName: String = ""

                @SerializedName("driver_contact_no")
                private var driverContactNo: String = ""


                @SerializedName("licence_no")
                private var licenceNo: String = ""

                // Empty values are shown as "--"
                fun getBusNum(): String {
                    // equals with ignoreCase true against an empty string matches only an empty
                    // value: "" becomes "--", while " " is returned unchanged.
                    return if(busNum.equals("",true))"--" else busNum
                }

                /**
                 * Setters store the value as given, so setting "" makes the getter return "--"
                 * again.
                 */
                fun setBusNum(busNum: String) {
                    this.busNum = busNum
                }

                fun getDriverName(): String {
                    return if(driverName.equals("",true))"--" else driverName
                }

                fun setDriverName(driverName: String) {
                    this.driverName = driverName
                }

                fun getDriverContactNo(): String {
                    return if(driverContactNo.equals("",true))"--" else driverContactNo
                }

                fun setDriverContactNo(driverContactNo: String) {
                    this.driverContactNo = driverContactNo
                }

                fun getLicenceNo(): String {
                    return if(licenceNo.equals("",true))"--" else licenceNo
                }

                fun setLicenceNo(licenceNo: String) {
                    this.licenceNo = licenceNo
                }

                /**
                 * These three are plain public properties, so they return their raw values without
                 * the placeholder; validFrom and validTo stay empty when absent.
                 */
                @SerializedName("is_emergency")
                var isEmergency: Boolean = false

                @SerializedName("valid_from")
                var validFrom: String = ""

                @SerializedName("valid_to")
                var validTo: String = ""

            }
        }
    }
}
