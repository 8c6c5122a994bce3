/*
 * Gson maps one JSON reply onto this tree. The top level holds the assignment flag, the running
 * trip and two Trip objects. Each Trip holds a TripSource, a TripDestination and lists of Path
 * points and Stoppages. Path and Stoppages can also be built or completed in the app through their
 * transient latLng and stoppageType fields, which Gson ignores. Source and Destination have no
 * JSON names, are filled only through setters, and hold their times as longs rather than text.
 */
package welratec.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Route history of one day (getSchoolLiveTracking): the pickup and drop trips, each with its start,
 * end, path and stoppages. pickup or drop is null when that trip did not run; currentTrip is null
 * when no trip is running.
 */
public class TrackingItem {

    @SerializedName("is_assigned")
    private boolean isAssigned;
    /**
     * Declared as Object, so Gson fills it with a generic value, such as a map for a JSON object
     * or a String for text, and nothing here reads into it.
     */
    @SerializedName("current_trip")
    private Object currentTrip;
    @SerializedName("pickup")
    private Trip pickup;
    @SerializedName("drop")
    private Trip drop;

    public boolean isAssigned() {
        return isAssigned;
    }

    public Object getCurrentTrip() {
        return currentTrip;
    }

    public Trip getPickup() {
        return pickup;
    }

    public Trip getDrop() {
        return drop;
    }

    public static class Trip {
        @SerializedName("source")
        private TripSource source;
        @SerializedName("destination")
        private TripDestination destination;
        /**
         * Trip's implicit constructor runs these initializers, so an absent path or stoppages key
         * gives an empty list. An explicit JSON null still replaces it with null.
         */
        @SerializedName("path")
        private ArrayList<Path> path = new ArrayList<>();
        @SerializedName("stoppages")
        private ArrayList<Stoppages> stoppages = new ArrayList<>();

        public TripSource getSource() {
            return source;
        }

        public TripDestination getDestination() {
            return destination;
        }

        public ArrayList<Path> getPath() {
            return path;
        }

        public ArrayList<Stoppages> getStoppages() {
            return stoppages;
        }
    }

    /**
     * Start of a trip as sent: departureTime is epoch milliseconds as text, or "--" for none.
     */
    public static class TripSource {
        @SerializedName("latitude")
        private double latitude;
        @SerializedName("longitude")
        private double longitude;
        /**
         * Kept as the text that was sent. Long.parseLong would throw NumberFormatException on
         * "--", so that case needs its own check before parsing.
         */
        @SerializedName("departure_time")
        private String departureTime;
        @SerializedName("location")
        private String location;
        @SerializedName("is_history_stoppage")
        private boolean isHistoryStoppage;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getDepartureTime() {
            return departureTime;
        }

        public String getLocation() {
            return location;
        }

        public boolean isHistoryStoppage() {
            return isHistoryStoppage;
        }
    }

    /**
     * End of a trip as sent: arrivalTime is epoch milliseconds as text, or "--" for none.
     */
    public static class TripDestination {
        @SerializedName("latitude")
        private double latitude;
        @SerializedName("longitude")
        private double longitude;
        @SerializedName("arrival_time")
        private String arrivalTime;
        @SerializedName("location")
        private String location;
        @SerializedName("is_history_stoppage")
        private boolean isHistoryStoppage;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getArrivalTime() {
            return arrivalTime;
        }

        public String getLocation() {
            return location;
        }

        public boolean isHistoryStoppage() {
            return isHistoryStoppage;
        }
    }

    /**
     * Tag of the start marker's tooltip.
     */
    public static class Source {
        /**
         * Unlike TripSource, the time here is a long and no field has a JSON name, so the values
         * reach it only through the setters.
         */
        private long departureTime;
        private String location;
        private boolean isHistoryStoppage;

        public long getDepartureTime() {
            return departureTime;
        }

        public void setDepartureTime(long departureTime) {
            this.departureTime = departureTime;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public boolean isHistoryStoppage() {
            return isHistoryStoppage;
        }

        public void setHistoryStoppage(boolean historyStoppage) {
            isHistoryStoppage = historyStoppage;
        }
    }

    /**
     * Tag of the end marker's tooltip.
     */
    public static class Destination {
        /**
         * Same shape as Source, with the arrival time as a long.
         */
        private long arrivalTime;
        private String location;
        private boolean isHistoryStoppage;

        public long getArrivalTime() {
            return arrivalTime;
        }

        public void setArrivalTime(long arrivalTime) {
            this.arrivalTime = arrivalTime;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public boolean isHistoryStoppage() {
            return isHistoryStoppage;
        }

        public void setHistoryStoppage(boolean historyStoppage) {
            isHistoryStoppage = historyStoppage;
        }
    }

    /**
     * One point of a trip's path. A parsed point takes its position from latitude and longitude;
     * a point built in the app carries it in latLng.
     */
    public static class Path {
        @SerializedName("latitude")
        private double latitude;
        @SerializedName("longitude")
        private double longitude;
        @SerializedName("is_history_path")
        private boolean isHistoryPath;
        /**
         * transient, so Gson neither reads nor writes it. It is set only by setLatLng and, once
         * set, takes precedence over the parsed coordinates in getLatLng.
         */
        private transient LatLng latLng;

        /**
         * Without a set latLng, this builds a new LatLng from the parsed coordinates on each call.
         * A point whose keys were missing gives (0, 0).
         */
        public LatLng getLatLng() {
            return latLng != null ? latLng : new LatLng(latitude, longitude);
        }

        public void setLatLng(LatLng latLng) {
            this.latLng = latLng;
        }

        public boolean isHistoryPath() {
            return isHistoryPath;
        }

        public void setHistoryPath(boolean historyPath) {
            isHistoryPath = historyPath;
        }
    }

    /**
     * A stop the bus made. Parsed stoppages carry the flags; the app builds one per stop with its
     * position and the label (stoppageType) its marker shows.
     */
    public static class Stoppages {
        @SerializedName("arrival")
        private String arrival;
        @SerializedName("departure")
        private String departure;
        @SerializedName("duration")
        private String duration;
        @SerializedName("latitude")
        private double latitude;
        @SerializedName("longitude")
        private double longitude;
        @SerializedName("is_history_stoppage")
        private boolean isHistoryStoppage;
        @SerializedName("is_authorized_stop")
        private boolean isAuthorizedStop;
        @SerializedName("is_student_point")
        private boolean isStudentPoint;
        @SerializedName("is_missed")
        private boolean isMissed;
        /**
         * Both are transient, so Gson leaves them null on parse. Only the five-argument
         * constructor fills latLng, and only setStoppageType fills stoppageType.
         */
        private transient LatLng latLng;
        private transient String stoppageType;

        /**
         * Gson uses this no-argument constructor when parsing, then sets the annotated fields
         * directly.
         */
        public Stoppages() {
        }

        /**
         * Copies latLng's coordinates into latitude and longitude too, so getLatitude,
         * getLongitude and getLatLng agree. A null latLng throws NullPointerException. A stoppage
         * built this way keeps isAuthorizedStop, isStudentPoint and isMissed false and
         * stoppageType null.
         */
        public Stoppages(String arrival, String departure, String duration, LatLng latLng,
                         boolean isHistoryStoppage) {
            this.arrival = arrival;
            this.departure = departure;
            this.duration = duration;
            this.latLng = latLng;
            this.latitude = latLng.latitude;
            this.longitude = latLng.longitude;
            this.isHistoryStoppage = isHistoryStoppage;
        }

        public String getArrival() {
            return arrival;
        }

        public String getDeparture() {
            return departure;
        }

        public String getDuration() {
            return duration;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        /**
         * Same rule as Path.getLatLng: a set latLng wins, otherwise the coordinates are wrapped
         * anew.
         */
        public LatLng getLatLng() {
            return latLng != null ? latLng : new LatLng(latitude, longitude);
        }

        public boolean isHistoryStoppage() {
            return isHistoryStoppage;
        }

        public boolean isAuthorizedStop() {
            return isAuthorizedStop;
        }

        public boolean isStudentPoint() {
            return isStudentPoint;
        }

        public boolean isMissed() {
            return isMissed;
        }

        /**
         * Null on every parsed stoppage until setStoppageType is called.
         */
        public String getStoppageType() {
            return stoppageType;
        }

        public void setStoppageType(String stoppageType) {
            this.stoppageType = stoppageType;
        }
    }
}
