/*
 * Gson-mapped model of the bus and schedule data for one student's pickup point, which
 * VtsService.getBusDetail returns inside an ApiResponse. The JSON nests in levels: a BusItem holds
 * a list of ScheduleInfo, and each ScheduleInfo holds one Drop, one Pickup and a list of BusInfo.
 * Gson fills every level by matching the @SerializedName keys. Drop and Pickup declare the same
 * fields, so code that reads one can read the other the same way. Several String getters return
 * "--" in place of an empty value and call equalsIgnoreCase on the field itself, so those fields
 * must be non-null before the getter runs.
 */
package welratec.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BusItem {

    /**
     * Stays null when the JSON has no schedule_info key. Because the declared type is ArrayList,
     * Gson builds an ArrayList here rather than some other List.
     */
    @SerializedName("schedule_info")
    @Expose
    private ArrayList<ScheduleInfo> scheduleInfo = null;
    /**
     * Kept as the raw string sent by the server. VtsService.addStudentPoint also takes the
     * reminder distance as a String, so the value can be sent back without parsing it as a number.
     */
    @Expose
    @SerializedName("reminder_distance")
    private String reminderDistance;
    @Expose
    @SerializedName("student_point_id")
    private String studentPointId;
    @Expose
    @SerializedName("student_point_name")
    private String studentPointName;
    @SerializedName("student_point_location")
    @Expose
    private String studentPointLocation;
    @Expose
    @SerializedName("school_contact_no")
    private String schoolContactNo;
    @Expose
    @SerializedName("trip_name")
    private String tripName;

    public ArrayList<ScheduleInfo> getScheduleInfo() {
        return scheduleInfo;
    }

    public void setScheduleInfo(ArrayList<ScheduleInfo> scheduleInfo) {
        this.scheduleInfo = scheduleInfo;
    }

    public String getStudentPointLocation() {
        return studentPointLocation;
    }

    public void setStudentPointLocation(String studentPointLocation) {
        this.studentPointLocation = studentPointLocation;
    }

    public String getStudentPointName() {
        return studentPointName;
    }

    public void setStudentPointName(String studentPointName) {
        this.studentPointName = studentPointName;
    }

    public String getStudentPointId() {
        return studentPointId;
    }

    public void setStudentPointId(String studentPointId) {
        this.studentPointId = studentPointId;
    }

    public String getReminderDistance() {
        return reminderDistance;
    }

    public void setReminderDistance(String reminderDistance) {
        this.reminderDistance = reminderDistance;
    }

    /**
     * The empty check runs on the field, not on the literal, so a null schoolContactNo throws
     * NullPointerException. For example, "" returns "--" and a non-empty number is returned
     * unchanged.
     */
    public String getSchoolContactNo() {
        return schoolContactNo.equalsIgnoreCase("") ? "--" : schoolContactNo;
    }

    public void setSchoolContactNo(String schoolContactNo) {
        this.schoolContactNo = schoolContactNo;
    }

    public String getTripName() {
        return tripName;
    }

    public void setTripName(String tripName) {
        this.tripName = tripName;
    }

    public static class BusInfo {
        @SerializedName("vehicle_no")
        private String busNum;
        @SerializedName("driver_name")
        private String driverName;
        @SerializedName("driver_contact_no")
        private String driverContactNo;
        @SerializedName("licence_no")
        private String licenceNo;
        /**
         * Gson writes this key into the field isEmergency, while the accessors are named
         * isEmergency() and setEmergency(), so the JSON key and the bean property name differ.
         */
        @SerializedName("is_emergency")
        private boolean isEmergency;
        /**
         * The validity bounds are returned exactly as received, with no "--" substitution, so an
         * empty string reaches the caller as an empty string.
         */
        @SerializedName("valid_from")
        private String validFrom;
        @SerializedName("valid_to")
        private String validTo;

        /**
         * Follows the same rule as getSchoolContactNo: an empty vehicle number returns "--", and a
         * null one throws because equalsIgnoreCase is called on the field. The three getters below
         * follow this rule too.
         */
        public String getBusNum() {
            return busNum.equalsIgnoreCase("") ? "--" : busNum;
        }

        public void setBusNum(String busNum) {
            this.busNum = busNum;
        }

        public String getDriverName() {
            return driverName.equalsIgnoreCase("") ? "--" : driverName;
        }

        public void setDriverName(String driverName) {
            this.driverName = driverName;
        }

        public String getDriverContactNo() {
            return driverContactNo.equalsIgnoreCase("") ? "--" : driverContactNo;
        }

        public void setDriverContactNo(String driverContactNo) {
            this.driverContactNo = driverContactNo;
        }

        public String getLicenceNo() {
            return licenceNo.equalsIgnoreCase("") ? "--" : licenceNo;
        }

        public void setLicenceNo(String licenceNo) {
            this.licenceNo = licenceNo;
        }

        public boolean isEmergency() {
            return isEmergency;
        }

        public void setEmergency(boolean emergency) {
            isEmergency = emergency;
        }

        public String getValidFrom() {
            return validFrom;
        }

        public void setValidFrom(String validFrom) {
            this.validFrom = validFrom;
        }

        public String getValidTo() {
            return validTo;
        }

        public void setValidTo(String validTo) {
            this.validTo = validTo;
        }
    }

    /**
     * Groups the drop timing, the pickup timing and the vehicles assigned for one schedule entry
     * of the student's trip.
     */
    public static class ScheduleInfo {

        @SerializedName("drop")
        @Expose
        private Drop drop;
        @SerializedName("pickup")
        @Expose
        private Pickup pickup;
        /**
         * Stays null when bus_info is absent from the JSON, so a caller must check it before
         * iterating.
         */
        @SerializedName("bus_info")
        @Expose
        private ArrayList<BusInfo> busInfo = null;

        public Drop getDrop() {
            return drop;
        }

        public void setDrop(Drop drop) {
            this.drop = drop;
        }

        public Pickup getPickup() {
            return pickup;
        }

        public void setPickup(Pickup pickup) {
            this.pickup = pickup;
        }

        public ArrayList<BusInfo> getBusInfo() {
            return busInfo;
        }

        public void setBusInfo(ArrayList<BusInfo> busInfo) {
            this.busInfo = busInfo;
        }
    }


    /**
     * Timing for the drop leg. Each moment is held twice, as a preformatted string and as a
     * numeric long, and the class does not derive one from the other.
     */
    public static class Drop {

        @SerializedName("end_time_string")
        @Expose
        private String endTimeString;
        @SerializedName("start_time_string")
        @Expose
        private String startTimeString;
        @SerializedName("duration")
        @Expose
        private String duration;
        /**
         * Stays null when the schedule_days key is missing. The integers are stored as received,
         * with no range check.
         */
        @SerializedName("schedule_days")
        @Expose
        private List<Integer> scheduleDays = null;
        /**
         * Primitive long, so a missing key leaves 0 rather than null. A caller cannot tell a
         * missing value from a real 0.
         */
        @SerializedName("end_time")
        @Expose
        private long endTime;
        @SerializedName("start_time")
        @Expose
        private long startTime;

        public String getStartTimeString() {
            return startTimeString;
        }

        public void setStartTimeString(String startTimeString) {
            this.startTimeString = startTimeString;
        }

        public String getEndTimeString() {
            return endTimeString;
        }

        public void setEndTimeString(String endTimeString) {
            this.endTimeString = endTimeString;
        }

        public List<Integer> getScheduleDays() {
            return scheduleDays;
        }

        public void setScheduleDays(List<Integer> scheduleDays) {
            this.scheduleDays = scheduleDays;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

    }

    /**
     * Pickup leg, with the same keys, types and defaults as Drop. A change to one class's fields
     * is not reflected in the other.
     */
    public static class Pickup {

        @SerializedName("end_time_string")
        @Expose
        private String endTimeString;
        @SerializedName("start_time_string")
        @Expose
        private String startTimeString;
        @SerializedName("duration")
        @Expose
        private String duration;
        @SerializedName("schedule_days")
        @Expose
        private List<Integer> scheduleDays = null;
        @SerializedName("end_time")
        @Expose
        private long endTime;
        @SerializedName("start_time")
        @Expose
        private long startTime;

        public String getStartTimeString() {
            return startTimeString;
        }

        public void setStartTimeString(String startTimeString) {
            this.startTimeString = startTimeString;
        }

        public String getEndTimeString() {
            return endTimeString;
        }

        public void setEndTimeString(String endTimeString) {
            this.endTimeString = endTimeString;
        }

        public List<Integer> getScheduleDays() {
            return scheduleDays;
        }

        public void setScheduleDays(List<Integer> scheduleDays) {
            this.scheduleDays = scheduleDays;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
    }

}
