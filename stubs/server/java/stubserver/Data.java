/*
 * Stand-in for the school's backend database: the records of one school, loaded from
 * stubs/server/data.json (snake_case keys map to these camelCase fields). Fields marked
 * "state" are not in the file; the server fills them while it runs.
 */
package stubserver;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class Data {
    public School school;
    public JsonArray maps;
    public List<Parent> parents = new ArrayList<>();
    public List<Student> students = new ArrayList<>();
    public List<Bus> buses = new ArrayList<>();
    public List<Trip> trips = new ArrayList<>();
    public List<Alert> alerts = new ArrayList<>();

    public static class School {
        public int id;
        public String name, activationKey, serverurl, ipaddress, senderid, contactNo, streamingServer;
        public String termStart, termEnd;
        public List<String> holidays = new ArrayList<>();
    }

    public static class Parent {
        public int id;
        public String name, mobile, image, language;
        public boolean useVerificationPassword;
        public String verificationPassword;
        /** "student": attendance is kept per child; "vehicle": per bus. */
        public String attendanceBy;
        // state
        public String otp, password, imei, fcmKey;
        public boolean loggedIn;
    }

    public static class Student {
        public int id;
        public String name;
        public int parentId, image;
        public boolean isRfid;
        public List<Allocation> allocations = new ArrayList<>();
        public List<String> absentDays = new ArrayList<>();
    }

    /** A trip the school assigned to a student; pointId 0 until the parent picks a point. */
    public static class Allocation {
        public int tripId, pointId, reminderDistance;
    }

    public static class Bus {
        public int id;
        public String vehicleNo, imei, driverName, driverContactNo, licenceNo;
        public List<String> offDays = new ArrayList<>();
        public Video video;
        public List<GalleryEntry> gallery = new ArrayList<>();
        public List<String> channelFiles = new ArrayList<>();
        public String clipFile;
    }

    public static class Video {
        public int cameraTypeId, totalChannel;
        public String cameraTypeName;
        public List<Feature> cameraFeature = new ArrayList<>();
    }

    public static class Feature {
        public int featureId;
        public String featureName;
    }

    /** Pictures a camera channel takes on each run of a leg, at these times of day. */
    public static class GalleryEntry {
        public String channel, file, leg;
        public List<String> times = new ArrayList<>();
    }

    public static class Trip {
        public int id;
        public String name;
        /** 1 = Sunday .. 7 = Saturday. */
        public List<Integer> scheduleDays = new ArrayList<>();
        public Span pickup, drop;
        public List<BusAssignment> buses = new ArrayList<>();
        public List<Point> points = new ArrayList<>();
        /** The pickup leg's positions by time of day; the drop leg runs them in reverse. */
        public List<RoutePos> route = new ArrayList<>();
        public List<Stop> unauthorizedStops = new ArrayList<>();
    }

    public static class Span {
        public String start, end;
    }

    public static class BusAssignment {
        public int busId;
        public String validFrom, validTo;
        public boolean isEmergency;
    }

    public static class Point {
        public int id;
        public String name, location;
        public double lat, lon;
    }

    public static class RoutePos {
        public String time, location;
        public double lat, lon;
    }

    public static class Stop {
        public String leg, from, to;
    }

    public static class Alert {
        public String date, time, category, comment, location;
        public int busId;
    }
}
