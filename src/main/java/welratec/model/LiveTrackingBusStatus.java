/*
 * Gson-mapped response of VtsService.getBusLiveStatus that reports a bus's current position and
 * two trip flags. It also carries optional video data. CurrentLocation keeps the raw latitude and
 * longitude numbers and converts them into a Maps LatLng on request.
 */
package welratec.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LiveTrackingBusStatus {
    @SerializedName("is_video")
    public boolean isVideo;
    @SerializedName("video_data")
    public VideoData videoData;
    @Expose
    @SerializedName("current_location")
    private CurrentLocation currentLocation;
    @Expose
    @SerializedName("trip_over")
    private boolean tripOver;
    /**
     * Matches the IsStudentPointVisited flag that getBusLiveStatus sends with its request.
     */
    @Expose
    @SerializedName("student_point_visited")
    private boolean studentPointVisited;

    public CurrentLocation getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(CurrentLocation currentLocation) {
        this.currentLocation = currentLocation;
    }

    public boolean isTripOver() {
        return tripOver;
    }

    public void setTripOver(boolean tripOver) {
        this.tripOver = tripOver;
    }

    public boolean isStudentPointVisited() {
        return studentPointVisited;
    }

    public void setStudentPointVisited(boolean studentPointVisited) {
        this.studentPointVisited = studentPointVisited;
    }

    public VideoData getVideoData() {
        return videoData;
    }

    public void setVideoData(VideoData videoData) {
        this.videoData = videoData;
    }

    /**
     * Position of the bus. latitude and longitude are primitive doubles, so a missing key leaves
     * 0.0 rather than null.
     */
    public static class CurrentLocation {
        @Expose
        @SerializedName("location")
        private String busAddress;
        @Expose
        @SerializedName("longitude")
        private double longitude;
        @Expose
        @SerializedName("latitude")
        private double latitude;
        /**
         * The heading arrives as a String and is stored unparsed. Any numeric use requires the
         * caller to parse it.
         */
        @SerializedName("angle")
        private String angle;
        private LatLng latLng;

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public String getAngle() {
            return angle;
        }

        public void setAngle(String angle) {
            this.angle = angle;
        }

        /**
         * Builds a new LatLng from the latitude and longitude fields on every call. For example,
         * latitude 12.5 and longitude 77.6 yield LatLng(12.5, 77.6), and later changes through the
         * setters show up on the next call.
         */
        public LatLng getLatLng() {

            return new LatLng(getLatitude(), getLongitude());
        }

        public void setLatLng(LatLng latLng) {
            this.latLng = latLng;
        }

        public String getBusAddress() {
            return busAddress;
        }

        public void setBusAddress(String busAddress) {
            this.busAddress = busAddress;
        }
    }
}
