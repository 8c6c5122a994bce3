/*
 * Gson fills the private fields by their serialized names, and the class has only getters, so
 * nothing here changes a row once it is parsed. A key missing from the reply leaves its String
 * field null.
 */
package welratec.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One child's row on the dashboard: the child's and the bus's status of the day. Serializable so
 * it can travel as a navigation argument.
 */
public class DashboardItem implements Serializable {

    @SerializedName("student_id")
    private String studentId;
    @SerializedName("student_name")
    private String studentName;
    @SerializedName("student_status")
    private String studentStatus;
    @SerializedName("bus_status")
    private String busStatus;
    @SerializedName("image")
    private String image;
    @SerializedName("last_updated")
    private String lastUpdated;
    /**
     * Both flags are primitives, so a missing key or a JSON null leaves each false rather than
     * null, and the getters never return null.
     */
    @SerializedName("is_allocated")
    private boolean isAllocated;
    @SerializedName("trip_over")
    private boolean isTripOver;

    public String getStudentId() {
        return studentId;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getStudentStatus() {
        return studentStatus;
    }

    public String getBusStatus() {
        return busStatus;
    }

    public String getImage() {
        return image;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public boolean isAllocated() {
        return isAllocated;
    }

    public boolean isTripOver() {
        return isTripOver;
    }
}
