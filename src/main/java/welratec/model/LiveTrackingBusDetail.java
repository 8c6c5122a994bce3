/*
 * Gson fills this from one JSON reply by the serialized names, and the getters only read what it
 * set. Positions arrive as nested Point objects plus one value typed by
 * LiveTrackingBusStatus.CurrentLocation, so this first position has the same shape as the one in
 * that class. Point turns its two doubles into a Google Maps LatLng on request. The trip, vehicle
 * and driver values sit flat beside them.
 */
package welratec.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/**
 * Response of getSchoolLiveTrackingInitData: the running trip of the child's bus, its points and
 * the values that each position poll (getBusLiveStatus) sends back.
 */
public class LiveTrackingBusDetail {
    @SerializedName("start_point")
    private Point startPoint;
    @SerializedName("end_point")
    private Point endPoint;
    @SerializedName("student_point")
    private Point studentPoint;
    @SerializedName("current_location")
    private LiveTrackingBusStatus.CurrentLocation currentLocation;
    @SerializedName("trip_type")
    private String tripType;
    @SerializedName("actual_trip_id")
    private String actualTripId;
    @SerializedName("imei_no")
    private String imeiNo;
    @SerializedName("student_point_id")
    private String studentPointId;
    /**
     * Primitive flags: a missing or null key leaves each false rather than null.
     */
    @SerializedName("is_show_end_point")
    private boolean isShowEndPoint;
    @SerializedName("student_point_visited")
    private boolean isStudentPointVisited;
    @SerializedName("vehicle_no")
    private String vehicleNo;
    @SerializedName("driver_name")
    private String driverName;
    /**
     * An int, so a missing vehicle_id reads as 0, not null.
     */
    @SerializedName("vehicle_id")
    private int vehicleId;

    public Point getStartPoint() {
        return startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    public Point getStudentPoint() {
        return studentPoint;
    }

    public LiveTrackingBusStatus.CurrentLocation getCurrentLocation() {
        return currentLocation;
    }

    public String getTripType() {
        return tripType;
    }

    public String getActualTripId() {
        return actualTripId;
    }

    public String getImeiNo() {
        return imeiNo;
    }

    public String getStudentPointId() {
        return studentPointId;
    }

    public boolean isShowEndPoint() {
        return isShowEndPoint;
    }

    public boolean isStudentPointVisited() {
        return isStudentPointVisited;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public String getDriverName() {
        return driverName;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public static class Point {
        @SerializedName("latitude")
        private double latitude;
        @SerializedName("longitude")
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        /**
         * Makes a new LatLng on every call. Coordinates missing from a present point give (0, 0),
         * while a point missing as a whole makes its getter on the outer class return null.
         */
        public LatLng getLatLng() {
            return new LatLng(latitude, longitude);
        }
    }
}
