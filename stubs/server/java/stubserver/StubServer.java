/*
 * Stand-in for the hosts the app talks to: the activation server and the school's tracking
 * backend (form POSTs to /mobileservice naming a "method", images and camera files by GET) and
 * the streaming server's nginx-rtmp stat page (GET /stat). Every Host name is served the same.
 * It works on its own records (Data, from stubs/server/data.json) and on the clock below: bus
 * positions, statuses, timelines, alerts, attendance and galleries follow the clock's day and
 * time of day; point allocations, sessions, streams and camera files change as the app calls.
 */
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubServer {

    /** The server's clock; its zone is the school's time zone. Tests may replace it. */
    public static volatile Clock clock = Clock.systemDefaultZone();

    /** Sets the clock to this local date and time; it keeps running from there. */
    public static void setNow(LocalDateTime t) {
        Clock base = Clock.systemDefaultZone();
        clock = Clock.offset(base, Duration.between(LocalDateTime.now(base), t));
    }

    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter HM_AMPM = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);
    private static final DateTimeFormatter COMPACT = DateTimeFormatter.BASIC_ISO_DATE;
    /**
     * A camera publishes a stream this long after the last request that started it; after that
     * /stat still lists the stream (its players stay connected) but without <active/>.
     */
    private static final long STREAM_LIFE_MS = 10 * 60 * 1000;

    private static StubServer instance;

    /** Folder holding data.json and files/. */
    public final Path dir;
    public volatile Data data;
    /** Live stream name -> clock millis of the request that (re)started it. */
    public final Map<String, Long> streams = new LinkedHashMap<>();
    /** Dash cam IMEI -> "front" or "back", the camera its live stream shows. */
    public final Map<String, String> dashCamSide = new HashMap<>();
    /** Snapshots and recordings the cameras made on request. */
    public final List<CameraFile> cameraFiles = new ArrayList<>();
    /** The form bodies of the mobileservice POSTs since the last reload, as received. */
    public final List<String> forms = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private int nextRequestId = 1;
    private String loadedAt;
    private HttpServer http;

    public static class CameraFile {
        public String imei, type, path, file, insertedTime, from, to;
        public LocalDate date;
        public long duration;
    }

    private StubServer(Path dir) {
        this.dir = dir;
        reload();
    }

    /**
     * Starts the server once, on port 80 of the address that the hosts file gives the activation
     * host (127.0.0.1); later calls return the running instance.
     */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                StubServer s = new StubServer(Paths.get(System.getProperty("stubserver.dir", "stubs/server")));
                s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.tracking-server.example"), 80), 0);
                s.http.createContext("/", s::handle);
                s.http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stubserver");
                    t.setDaemon(true);
                    return t;
                }));
                s.http.start();
                instance = s;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    /** Loads data.json again and forgets sessions, streams and camera files. */
    public synchronized void reload() {
        try {
            Gson reader = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            data = reader.fromJson(new String(Files.readAllBytes(dir.resolve("data.json")), StandardCharsets.UTF_8), Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        streams.clear();
        dashCamSide.clear();
        cameraFiles.clear();
        forms.clear();
        loadedAt = LocalDateTime.now(clock).format(DAY_TIME);
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start();
        System.out.println("Stub server on 127.0.0.1:80, data " + s.dir.resolve("data.json").toAbsolutePath());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            // The app joins its base URL (ending in '/') with paths that begin with '/', and a
            // request target starting with "//" parses as an authority: put it back in the path.
            String raw = (uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "")
                    + uri.getRawPath();
            String path = raw.replaceAll("/+", "/");
            String verb = ex.getRequestMethod();
            Map<String, String> fields = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/mobileservice") && verb.equals("POST")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                JsonObject json = null;
                if (type != null && type.contains("json")) {
                    json = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                } else {
                    forms.add(new String(body, StandardCharsets.UTF_8));
                    fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                }
                JsonElement reply;
                synchronized (this) {
                    reply = service(fields.get("method"), new Req(fields, json));
                }
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stat") && verb.equals("GET")) {
                String xml;
                synchronized (this) {
                    xml = stat();
                }
                send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            } else if (verb.equals("GET")) {
                Path file;
                synchronized (this) {
                    try {
                        file = fileFor(path, fields);
                    } catch (RuntimeException e) {
                        file = null;
                    }
                }
                if (file == null || !Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String name = file.getFileName().toString();
                    String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
                    send(ex, 200, type, Files.readAllBytes(file));
                }
            } else {
                send(ex, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", gson.toJson(obj("message", e.toString())).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The request's fields (form and query) and, for the JSON call, its body. */
    static final class Req {
        final Map<String, String> f;
        final JsonObject body;

        Req(Map<String, String> f, JsonObject body) {
            this.f = f;
            this.body = body;
        }

        String s(String k) {
            String v = f.get(k);
            return v == null ? "" : v.trim();
        }

        boolean has(String k) {
            return !s(k).isEmpty();
        }

        boolean bool(String k) {
            return "true".equalsIgnoreCase(s(k));
        }

        int i(String k, int otherwise) {
            try {
                return Integer.parseInt(s(k));
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        /** A "dd-MM-yyyy HH:mm:ss" field's date; today when the field is absent. */
        LocalDate day(String k) {
            if (!has(k)) {
                return today();
            }
            try {
                return LocalDateTime.parse(s(k), DAY_TIME).toLocalDate();
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Invalid date " + s(k));
            }
        }
    }

    // ---------------------------------------------------------------- methods

    private JsonElement service(String method, Req r) {
        if (method == null) {
            return fail("No method given");
        }
        try {
            switch (method) {
                case "getToConnectStatus": return activation(r);
                case "schoolParentRegister": return register(r);
                case "doSchoolParentLogin": return login(r);
                case "getParentLanguage": return language(r);
                case "getBusAndStudentStatus": return dashboard(r);
                case "getSchoolLiveTrackingInitData": return trackingInit(r);
                case "getSchoolLiveTrackingPosition": return trackingPosition(r);
                case "getSchoolLiveTracking": return history(r);
                case "getStatusTimeline": return timeline(r);
                case "getVehicleImage": return gallery(r);
                case "getAlertReportSchool": return alertReport(r);
                case "getStudentFromParent": return children(r);
                case "getStudentAllocatedTrip": return allocatedChildren(r);
                case "getTripScheduleData": return tripSchedule(r);
                case "getStudentTripPointDetails": return tripPoints(r);
                case "allocateStudentTripPoint": return allocate(r);
                case "getRFIDStatus": return attendance(r);
                case "setStreamingStatus": return streaming(r);
                case "getCameraFileList": return cameraFileList(r);
                default: return fail("Unknown method " + method);
            }
        } catch (IllegalArgumentException e) {
            return fail(e.getMessage());
        }
    }

    private JsonElement activation(Req r) {
        Data.School s = data.school;
        if (!r.has("activationkey") || !r.s("activationkey").equals(s.activationKey)) {
            return fail("Invalid activation key");
        }
        return ok(arr(obj("servername", s.name, "ipaddress", s.ipaddress, "senderid", s.senderid,
                "serverurl", s.serverurl)));
    }

    private JsonElement register(Req r) {
        Data.Parent p = null;
        for (Data.Parent q : data.parents) {
            if (q.mobile.equals(r.s("MobileNumber"))) {
                p = q;
            }
        }
        if (p == null) {
            return fail("This mobile number is not registered with the school");
        }
        p.password = UUID.randomUUID().toString().replace("-", "");
        p.loggedIn = false;
        p.imei = r.s("ImeiNo");
        if (!p.useVerificationPassword) {
            p.otp = String.format("%04d", random.nextInt(10000));
            System.out.println("OTP for " + p.mobile + ": " + p.otp);
        }
        return ok(obj("PARENT_ID", String.valueOf(p.id), "PARENT_NAME", p.name, "PARENT_IMAGE", p.image,
                "PASSWORD", p.password, "display_verification", p.useVerificationPassword,
                "LNGCODE", p.language), p.language);
    }

    private JsonElement login(Req r) {
        Data.Parent p = parent(r.s("ParentId"));
        if (p == null || p.password == null || !p.password.equals(r.s("Password"))) {
            return fail("Your session has expired, please register again");
        }
        if (r.has("MobileNumber") && !r.s("MobileNumber").equals(p.mobile)) {
            return fail("Mobile number does not match");
        }
        if (r.bool("Logout")) {
            p.loggedIn = false;
            p.password = null;
            p.fcmKey = null;
            return ok(null);
        }
        if (r.has("OTP")) {
            if (p.useVerificationPassword || !r.s("OTP").equals(p.otp)) {
                return fail("Invalid OTP");
            }
            p.otp = null;
        } else if (r.has("VerificationPassword")) {
            if (!p.useVerificationPassword || !r.f.get("VerificationPassword").equals(p.verificationPassword)) {
                return fail("Invalid verification password");
            }
        } else if (!p.loggedIn) {
            return fail("Your session has expired, please login again");
        }
        p.loggedIn = true;
        if (r.has("FcmKey")) {
            p.fcmKey = r.s("FcmKey");
        }
        boolean noPointYet = true;
        for (Data.Student s : childrenOf(p)) {
            if (allocated(s) != null) {
                noPointYet = false;
            }
        }
        return ok(obj("USERTIMEZONE", clock.getZone().getId(), "LNGCODE", p.language,
                "STATUS", String.valueOf(noPointYet), "maps", data.maps.deepCopy()), p.language);
    }

    private JsonElement language(Req r) {
        Data.Parent p = parent(r.s("ParentId"));
        if (p == null) {
            return fail("Unknown parent");
        }
        if (!r.has("NewLanguageCode")) {
            return fail("No language given");
        }
        p.language = r.s("NewLanguageCode");
        return ok(obj("LNGCODE", p.language), p.language);
    }

    private JsonElement dashboard(Req r) {
        List<Data.Student> list = new ArrayList<>();
        if (r.has("ParentId")) {
            Data.Parent p = parent(r.s("ParentId"));
            if (p == null) {
                return fail("Unknown parent");
            }
            list.addAll(childrenOf(p));
        } else {
            Data.Student s = student(r.s("StudentId"));
            if (s == null) {
                return fail("Unknown student");
            }
            list.add(s);
        }
        LocalDate day = r.day("FromDate");
        JsonArray a = new JsonArray();
        for (Data.Student s : list) {
            a.add(status(s, day));
        }
        return ok(a);
    }

    private JsonObject status(Data.Student s, LocalDate day) {
        LocalTime t = timeOf(day);
        Data.Allocation al = allocated(s);
        boolean absent = s.absentDays.contains(day.toString());
        String studentStatus;
        String busStatus;
        boolean over = true;
        if (al == null) {
            studentStatus = "Point not selected";
            busStatus = "Select a pickup/drop point";
        } else {
            Data.Trip trip = trip(al.tripId);
            Data.Point point = point(trip, al.pointId);
            List<Leg> legs = legs(trip, day);
            Leg run = running(legs, t);
            if (legs.isEmpty()) {
                studentStatus = "No school";
                busStatus = "No trip today";
            } else if (run != null) {
                over = false;
                if (t.isBefore(run.pointTime(point))) {
                    double[] at = run.at(t);
                    studentStatus = absent ? "Absent" : run.pickup ? "Waiting for the bus" : "On the bus";
                    busStatus = String.format(Locale.ENGLISH, "%s is %.1f km from %s", run.bus.vehicleNo,
                            km(at[0], at[1], point.lat, point.lon), point.name);
                } else {
                    studentStatus = absent ? "Absent" : run.pickup ? "On the bus" : "Dropped";
                    busStatus = run.pickup ? run.bus.vehicleNo + " is on the way to school" : "Dropped at " + point.name;
                }
            } else if (t.isBefore(legs.get(0).start())) {
                studentStatus = absent ? "Absent" : "At home";
                busStatus = "Pickup trip starts at " + legs.get(0).start().format(HM_AMPM);
            } else if (t.isBefore(legs.get(1).start())) {
                studentStatus = absent ? "Absent" : "At school";
                busStatus = "Drop trip starts at " + legs.get(1).start().format(HM_AMPM);
            } else {
                studentStatus = absent ? "Absent" : "At home";
                busStatus = "Trip completed";
            }
        }
        return obj("student_id", String.valueOf(s.id), "student_name", s.name, "student_status", studentStatus,
                "bus_status", busStatus, "image", String.valueOf(s.image), "last_updated", loadedAt,
                "is_allocated", al != null, "trip_over", over);
    }

    private JsonElement trackingInit(Req r) {
        Data.Student s = student(r.s("StudentId"));
        if (s == null) {
            return fail("Unknown student");
        }
        Data.Allocation al = allocated(s);
        if (al == null) {
            return fail("No pickup/drop point selected");
        }
        Data.Trip trip = trip(al.tripId);
        LocalTime t = timeOf(today());
        Leg run = running(legs(trip, today()), t);
        if (run == null) {
            return fail("No trip is running now");
        }
        Data.Point point = point(trip, al.pointId);
        Data.RoutePos first = run.pos.get(0);
        Data.RoutePos last = run.pos.get(run.pos.size() - 1);
        return ok(obj("start_point", obj("latitude", first.lat, "longitude", first.lon),
                "end_point", obj("latitude", last.lat, "longitude", last.lon),
                "student_point", obj("latitude", point.lat, "longitude", point.lon),
                "current_location", location(run, t), "trip_type", run.type(), "actual_trip_id", run.id(),
                "imei_no", run.bus.imei, "student_point_id", String.valueOf(point.id),
                "is_show_end_point", run.pickup, "student_point_visited", !t.isBefore(run.pointTime(point)),
                "vehicle_no", run.bus.vehicleNo, "driver_name", run.bus.driverName, "vehicle_id", run.bus.id));
    }

    private JsonElement trackingPosition(Req r) {
        Leg leg = legById(r.s("ActualTripId"));
        if (leg == null) {
            return fail("Unknown trip");
        }
        if (!leg.bus.imei.equals(r.s("ImeiNo"))) {
            return fail("The device does not belong to this trip");
        }
        LocalTime t = timeOf(leg.date);
        boolean visited = r.bool("IsStudentPointVisited");
        Data.Point point = point(leg.trip, r.i("StudentPointId", 0));
        if (point != null && !t.isBefore(leg.pointTime(point))) {
            visited = true;
        }
        JsonObject d = obj("current_location", location(leg, t), "trip_over", !t.isBefore(leg.end()),
                "student_point_visited", visited, "is_video", leg.bus.video != null);
        if (leg.bus.video != null) {
            d.add("video_data", videoData(leg.bus));
        }
        return ok(d);
    }

    private JsonElement history(Req r) {
        LocalDate day = r.day("FromDate");
        LocalTime t = timeOf(day);
        List<Leg> legs = new ArrayList<>();
        Data.Student s = null;
        Data.Point point = null;
        boolean assigned = false;
        if (r.has("StudentId")) {
            s = student(r.s("StudentId"));
            if (s == null) {
                return fail("Unknown student");
            }
            Data.Allocation al = allocated(s);
            if (al != null) {
                assigned = true;
                point = point(trip(al.tripId), al.pointId);
                legs = legs(trip(al.tripId), day);
            }
        } else if (r.has("VehicleId")) {
            Data.Bus bus = bus(r.i("VehicleId", 0));
            if (bus == null) {
                return fail("Unknown vehicle");
            }
            for (Data.Trip trip : data.trips) {
                for (Data.BusAssignment a : trip.buses) {
                    assigned |= a.busId == bus.id && valid(a, day);
                }
                for (Leg leg : legs(trip, day)) {
                    if (leg.bus == bus) {
                        legs.add(leg);
                    }
                }
            }
        } else {
            return fail("No student or vehicle given");
        }
        JsonObject d = obj("is_assigned", assigned);
        for (Leg leg : legs) {
            if (!t.isBefore(leg.start())) {
                d.add(leg.pickup ? "pickup" : "drop", legHistory(leg, t, s, point));
            }
        }
        Leg run = running(legs, t);
        if (run != null) {
            d.add("current_trip", obj("trip_type", run.type(), "actual_trip_id", run.id()));
        }
        return ok(d);
    }

    private JsonObject legHistory(Leg leg, LocalTime t, Data.Student s, Data.Point studentPoint) {
        boolean done = !t.isBefore(leg.end());
        Data.RoutePos first = leg.pos.get(0);
        Data.RoutePos last = leg.pos.get(leg.pos.size() - 1);
        JsonArray path = new JsonArray();
        for (int i = 0; i < leg.pos.size(); i++) {
            if (!leg.times.get(i).isAfter(t)) {
                path.add(obj("latitude", leg.pos.get(i).lat, "longitude", leg.pos.get(i).lon, "is_history_path", true));
            }
        }
        if (!done) {
            double[] at = leg.at(t);
            path.add(obj("latitude", at[0], "longitude", at[1], "is_history_path", true));
        }
        JsonArray stoppages = new JsonArray();
        boolean absent = s != null && s.absentDays.contains(leg.date.toString());
        for (Data.Point p : leg.trip.points) {
            LocalTime at = leg.pointTime(p);
            if (at.equals(leg.start()) || at.equals(leg.end()) || at.isAfter(t)) {
                continue;
            }
            boolean mine = p == studentPoint;
            stoppages.add(obj("arrival", at.format(HM_AMPM), "departure", at.plusMinutes(1).format(HM_AMPM),
                    "duration", "1 min", "latitude", p.lat, "longitude", p.lon, "is_history_stoppage", true,
                    "is_authorized_stop", true, "is_student_point", mine, "is_missed", mine && absent));
        }
        for (Data.Stop stop : leg.trip.unauthorizedStops) {
            LocalTime from = LocalTime.parse(stop.from);
            LocalTime to = LocalTime.parse(stop.to);
            if (!stop.leg.equalsIgnoreCase(leg.type()) || from.isAfter(t)) {
                continue;
            }
            double[] at = leg.at(from);
            stoppages.add(obj("arrival", from.format(HM_AMPM), "departure", to.isAfter(t) ? "--" : to.format(HM_AMPM),
                    "duration", ChronoUnit.MINUTES.between(from, to) + " min", "latitude", at[0], "longitude", at[1],
                    "is_history_stoppage", true, "is_authorized_stop", false, "is_student_point", false,
                    "is_missed", false));
        }
        return obj("source", obj("latitude", first.lat, "longitude", first.lon,
                        "departure_time", String.valueOf(leg.epoch(leg.start())), "location", first.location,
                        "is_history_stoppage", true),
                "destination", obj("latitude", last.lat, "longitude", last.lon,
                        "arrival_time", done ? String.valueOf(leg.epoch(leg.end())) : "--", "location", last.location,
                        "is_history_stoppage", done),
                "path", path, "stoppages", stoppages);
    }

    private JsonElement timeline(Req r) {
        LocalDate day = r.day("FromDate");
        LocalTime t = timeOf(day);
        List<Event> events = new ArrayList<>();
        if (r.has("StudentId")) {
            Data.Student s = student(r.s("StudentId"));
            if (s == null) {
                return fail("Unknown student");
            }
            events.addAll(studentEvents(s, day));
        } else if (r.has("VehicleId")) {
            Data.Bus bus = bus(r.i("VehicleId", 0));
            if (bus == null) {
                return fail("Unknown vehicle");
            }
            for (Data.Trip trip : data.trips) {
                for (Leg leg : legs(trip, day)) {
                    if (leg.bus == bus) {
                        events.addAll(events(leg, null, null));
                    }
                }
            }
        } else {
            return fail("No student or vehicle given");
        }
        events.sort((a, b) -> a.time.compareTo(b.time));
        JsonArray a = new JsonArray();
        for (Event e : events) {
            if (!e.time.isAfter(t)) {
                a.add(obj("time", e.time.format(DateTimeFormatter.ofPattern("hh:mm", Locale.ENGLISH)),
                        "time_format", e.time.format(DateTimeFormatter.ofPattern("a", Locale.ENGLISH)),
                        "event", e.title, "message", e.message, "status", e.status));
            }
        }
        return ok(a);
    }

    /** One thing that happens on a leg at a time of day. */
    static final class Event {
        LocalTime time;
        String title, message, status, location;

        Event(LocalTime time, String title, String message, String status, String location) {
            this.time = time;
            this.title = title;
            this.message = message;
            this.status = status;
            this.location = location;
        }
    }

    private List<Event> studentEvents(Data.Student s, LocalDate day) {
        List<Event> events = new ArrayList<>();
        for (Data.Allocation al : s.allocations) {
            Data.Trip trip = trip(al.tripId);
            for (Leg leg : legs(trip, day)) {
                events.addAll(events(leg, s, point(trip, al.pointId)));
            }
        }
        return events;
    }

    /** The leg's events; for a student with a point, what happened to the student there. */
    private List<Event> events(Leg leg, Data.Student s, Data.Point point) {
        List<Event> list = new ArrayList<>();
        Data.RoutePos first = leg.pos.get(0);
        Data.RoutePos last = leg.pos.get(leg.pos.size() - 1);
        String bus = leg.bus.vehicleNo;
        list.add(new Event(leg.start(), "Trip Start", leg.type() + " trip started: " + bus + " left " + first.location,
                "trip_start", first.location));
        if (s != null && point != null) {
            LocalTime at = leg.pointTime(point);
            if (s.absentDays.contains(leg.date.toString())) {
                list.add(new Event(at, "Absent", s.name + " was not at " + point.name + " when " + bus + " came",
                        "absent", point.location));
            } else if (!s.isRfid) {
                list.add(new Event(at, "Point Reached", bus + " reached " + point.name, "point_reached", point.location));
            } else if (leg.pickup) {
                list.add(new Event(at, "Boarded", s.name + " boarded " + bus + " at " + point.name, "boarded", point.location));
            } else {
                list.add(new Event(at, "Dropped", s.name + " got off " + bus + " at " + point.name, "dropped", point.location));
            }
        } else if (s == null) {
            for (Data.Point p : leg.trip.points) {
                LocalTime at = leg.pointTime(p);
                if (!at.equals(leg.start()) && !at.equals(leg.end())) {
                    list.add(new Event(at, "Point Reached", bus + " reached " + p.name, "point_reached", p.location));
                }
            }
        }
        if (leg.pickup) {
            list.add(new Event(leg.end(), "At School", bus + " reached " + last.location, "at_school", last.location));
        } else {
            list.add(new Event(leg.end(), "Trip End", bus + " ended the drop trip at " + last.location, "trip_end", last.location));
        }
        return list;
    }

    private JsonElement alertReport(Req r) {
        Data.Parent p = parent(r.s("ParentId"));
        if (p == null) {
            return fail("Unknown parent");
        }
        LocalDate from = r.day("FromDate");
        LocalDate to = r.day("ToDate");
        List<String[]> rows = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to) && rows.size() < 5000; d = d.plusDays(1)) {
            LocalTime t = timeOf(d);
            for (Data.Student s : childrenOf(p)) {
                for (Event e : studentEvents(s, d)) {
                    if (!e.time.isAfter(t)) {
                        rows.add(alertRow(d, e.time, e.title, s.name, e.message, e.location));
                    }
                }
                for (Data.Alert a : data.alerts) {
                    LocalTime at = LocalTime.parse(a.time);
                    if (a.date.equals(d.toString()) && !at.isAfter(t) && ridesBus(s, a.busId, d)) {
                        rows.add(alertRow(d, at, a.category, s.name, a.comment, a.location));
                    }
                }
            }
        }
        rows.sort((a, b) -> b[0].compareTo(a[0]));
        JsonArray list = new JsonArray();
        for (String[] row : rows) {
            list.add(obj("date", row[1], "alarm_category_id", row[2], "student_name", row[3], "comment", row[4],
                    "location", row[5], "time", row[6]));
        }
        return ok(obj("academic_start", String.valueOf(epoch(LocalDate.parse(data.school.termStart), LocalTime.MIN)),
                "academic_end", String.valueOf(epoch(LocalDate.parse(data.school.termEnd), LocalTime.of(23, 59, 59))),
                "alert_data", list));
    }

    private static String[] alertRow(LocalDate d, LocalTime t, String category, String name, String comment, String location) {
        return new String[]{d.atTime(t).toString(), d.format(DAY), category, name, comment, location, t.format(HM_AMPM)};
    }

    private boolean ridesBus(Data.Student s, int busId, LocalDate day) {
        for (Data.Allocation al : s.allocations) {
            Data.Bus bus = busFor(trip(al.tripId), day);
            if (bus != null && bus.id == busId) {
                return true;
            }
        }
        return false;
    }

    private JsonElement children(Req r) {
        Data.Parent p = parent(r.s("ParentId"));
        if (p == null) {
            return fail("Unknown parent");
        }
        JsonArray a = new JsonArray();
        for (Data.Student s : childrenOf(p)) {
            a.add(obj("student_id", String.valueOf(s.id), "student_name", s.name, "image", String.valueOf(s.image)));
        }
        return ok(a);
    }

    private JsonElement allocatedChildren(Req r) {
        Data.Parent p = null;
        for (Data.Parent q : data.parents) {
            if (q.mobile.equals(r.s("MobileNo"))) {
                p = q;
            }
        }
        if (p == null) {
            return fail("Unknown mobile number");
        }
        JsonArray a = new JsonArray();
        for (Data.Student s : childrenOf(p)) {
            if (!s.allocations.isEmpty()) {
                a.add(obj("student_id", String.valueOf(s.id), "student_name", s.name, "image", String.valueOf(s.image)));
            }
        }
        return ok(a);
    }

    private JsonElement tripSchedule(Req r) {
        Data.Student s = student(r.s("StudentId"));
        if (s == null) {
            return fail("Unknown student");
        }
        LocalDate today = today();
        JsonArray trips = new JsonArray();
        for (Data.Allocation al : s.allocations) {
            Data.Trip trip = trip(al.tripId);
            Data.Point point = point(trip, al.pointId);
            JsonArray buses = new JsonArray();
            for (Data.BusAssignment a : trip.buses) {
                Data.Bus bus = bus(a.busId);
                if (!LocalDate.parse(a.validTo).isBefore(today)) {
                    buses.add(obj("vehicle_no", bus.vehicleNo, "driver_name", bus.driverName,
                            "driver_contact_no", bus.driverContactNo, "licence_no", bus.licenceNo,
                            "is_emergency", a.isEmergency, "valid_from", LocalDate.parse(a.validFrom).format(DAY),
                            "valid_to", LocalDate.parse(a.validTo).format(DAY)));
                }
            }
            JsonObject info = obj("reminder_distance", al.reminderDistance, "student_point_id", al.pointId,
                    "school_contact_no", data.school.contactNo,
                    "student_point_location", point == null ? "" : point.location,
                    "student_point_name", point == null ? "" : point.name);
            trips.add(obj("trip_id", trip.id, "trip_name", trip.name, "student_info", info,
                    "is_pickup_available", true, "is_drop_available", true, "is_student_allocated", point != null,
                    "schedule_info", arr(obj("pickup", schedule(trip, trip.pickup, today),
                            "drop", schedule(trip, trip.drop, today), "bus_info", buses))));
        }
        return ok(obj("trip_info", trips));
    }

    private JsonObject schedule(Data.Trip trip, Data.Span span, LocalDate today) {
        LocalTime start = LocalTime.parse(span.start);
        LocalTime end = LocalTime.parse(span.end);
        return obj("start_time", epoch(today, start), "end_time", epoch(today, end), "schedule_days", trip.scheduleDays,
                "duration", ChronoUnit.MINUTES.between(start, end) + " min", "start_time_string", start.format(HM_AMPM),
                "end_time_string", end.format(HM_AMPM));
    }

    private JsonElement tripPoints(Req r) {
        Data.Student s = student(r.s("StudentId"));
        Data.Trip trip = trip(r.i("trip_id", 0));
        Data.Allocation al = s == null || trip == null ? null : allocation(s, trip.id);
        if (al == null) {
            return fail("This trip is not assigned to the student");
        }
        JsonArray mine = new JsonArray();
        Data.Point point = point(trip, al.pointId);
        if (point != null) {
            mine.add(obj("latitude", point.lat, "longitude", point.lon, "point_id", String.valueOf(point.id),
                    "point_name", point.name, "point_location", point.location));
        }
        JsonArray all = new JsonArray();
        for (Data.Point p : trip.points) {
            all.add(obj("latitude", p.lat, "longitude", p.lon, "point_id", String.valueOf(p.id), "point_name", p.name,
                    "location", p.location));
        }
        return ok(arr(obj("student_id", String.valueOf(s.id), "student_name", s.name, "image", String.valueOf(s.image),
                "reminder_distance", String.valueOf(al.reminderDistance), "allocated_student_point", mine,
                "student_points", all)));
    }

    private JsonElement allocate(Req r) {
        Data.Student s = student(r.s("StudentId"));
        if (s == null) {
            return fail("Unknown student");
        }
        int newId = r.i("new_allocated_point_id", 0);
        Data.Allocation al = null;
        for (Data.Allocation a : s.allocations) {
            if (point(trip(a.tripId), newId) != null) {
                al = a;
            }
        }
        if (al == null) {
            return fail("The point is not on the student's trips");
        }
        int oldId = r.i("AllocatedPointId", 0);
        if (oldId != 0 && point(trip(al.tripId), oldId) == null) {
            return fail("The old point is not on this trip");
        }
        int km = r.i("ReminderDistance", 0);
        if (km < 1 || km > 10) {
            return fail("The reminder distance must be 1 to 10 km");
        }
        al.pointId = newId;
        al.reminderDistance = km;
        return ok(obj("student_id", String.valueOf(s.id), "trip_id", al.tripId, "point_id", String.valueOf(newId),
                "reminder_distance", String.valueOf(km)));
    }

    private JsonElement attendance(Req r) {
        Data.Parent p = parent(r.s("ParentId"));
        if (p == null) {
            return fail("Unknown parent");
        }
        LocalDate from = r.day("FromDate");
        LocalDate to = r.day("ToDate");
        LocalDate today = today();
        List<Data.Student> kids = new ArrayList<>();
        for (Data.Student s : childrenOf(p)) {
            if (!r.has("StudentId") || r.s("StudentId").equals(String.valueOf(s.id))) {
                kids.add(s);
            }
        }
        boolean byStudent = "student".equals(p.attendanceBy);
        JsonObject d = obj("status", byStudent,
                "term_start", epoch(LocalDate.parse(data.school.termStart), LocalTime.MIN),
                "term_end", epoch(LocalDate.parse(data.school.termEnd), LocalTime.of(23, 59, 59)));
        JsonArray info = new JsonArray();
        List<Data.Bus> buses = new ArrayList<>();
        JsonArray busInfo = new JsonArray();
        for (Data.Student s : kids) {
            for (Data.Allocation al : s.allocations) {
                for (Data.BusAssignment a : trip(al.tripId).buses) {
                    Data.Bus bus = bus(a.busId);
                    boolean overlaps = !LocalDate.parse(a.validFrom).isAfter(to) && !LocalDate.parse(a.validTo).isBefore(from);
                    if (overlaps && !buses.contains(bus) && (!r.has("VehicleId") || r.i("VehicleId", 0) == bus.id)) {
                        buses.add(bus);
                        busInfo.add(obj("bus_num", bus.vehicleNo,
                                "valid_from", String.valueOf(epoch(LocalDate.parse(a.validFrom), LocalTime.MIN)),
                                "valid_to", String.valueOf(epoch(LocalDate.parse(a.validTo), LocalTime.of(23, 59, 59))),
                                "is_emergency", a.isEmergency));
                    }
                }
            }
        }
        if (byStudent) {
            for (Data.Student s : kids) {
                List<String> present = new ArrayList<>(), absent = new ArrayList<>(), holidays = new ArrayList<>();
                for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
                    String dom = String.valueOf(day.getDayOfMonth());
                    if (!inTerm(day)) {
                        continue;
                    }
                    if (data.school.holidays.contains(day.toString())) {
                        holidays.add(dom);
                    } else if (!day.isAfter(today) && schoolDay(s, day)) {
                        (s.absentDays.contains(day.toString()) ? absent : present).add(dom);
                    }
                }
                info.add(obj("student_id", s.id, "student_name", s.name, "image", String.valueOf(s.image),
                        "is_rfid", s.isRfid, "present_count", String.valueOf(present.size()),
                        "absent_count", String.valueOf(absent.size()), "holiday_count", String.valueOf(holidays.size()),
                        "present_days", present, "absent_days", absent, "holiday_days", holidays));
            }
            d.add("bus_info", busInfo);
        } else {
            for (Data.Bus bus : buses) {
                List<String> visited = new ArrayList<>(), missed = new ArrayList<>(), holidays = new ArrayList<>();
                for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
                    String dom = String.valueOf(day.getDayOfMonth());
                    if (!inTerm(day)) {
                        continue;
                    }
                    if (data.school.holidays.contains(day.toString())) {
                        holidays.add(dom);
                        continue;
                    }
                    boolean due = false, ran = false;
                    for (Data.Trip trip : data.trips) {
                        for (Data.BusAssignment a : trip.buses) {
                            if (a.busId == bus.id && valid(a, day) && runsOn(trip, day)) {
                                due = true;
                                ran |= busFor(trip, day) == bus;
                            }
                        }
                    }
                    if (due && !day.isAfter(today)) {
                        (ran ? visited : missed).add(dom);
                    }
                }
                info.add(obj("vehicle_id", bus.id, "vehicle_no", bus.vehicleNo,
                        "visited_point_count", String.valueOf(visited.size()),
                        "not_visited_point_count", String.valueOf(missed.size()),
                        "holiday_count", String.valueOf(holidays.size()), "visited_days", visited,
                        "not_visited_days", missed, "holidays", holidays));
            }
        }
        d.add("info", info);
        return ok(d);
    }

    private boolean schoolDay(Data.Student s, LocalDate day) {
        for (Data.Allocation al : s.allocations) {
            if (runsOn(trip(al.tripId), day)) {
                return true;
            }
        }
        return false;
    }

    private JsonElement gallery(Req r) {
        if (r.body == null || !(r.body.has("student_id") || r.body.has("vehicle_id")) || !r.body.has("from_date")) {
            return fail("student_id or vehicle_id, and from_date are required");
        }
        LocalDate day = Instant.ofEpochMilli(r.body.get("from_date").getAsLong()).atZone(clock.getZone()).toLocalDate();
        LocalTime t = timeOf(day);
        // A student's pictures are those of the buses on the student's trips; a bus's, its own.
        List<List<Leg>> trips = new ArrayList<>();
        if (r.body.has("student_id")) {
            Data.Student s = student(r.body.get("student_id").getAsString());
            if (s == null) {
                return fail("Unknown student");
            }
            for (Data.Allocation al : s.allocations) {
                trips.add(legs(trip(al.tripId), day));
            }
        } else {
            Data.Bus bus = bus(r.body.get("vehicle_id").getAsInt());
            if (bus == null) {
                return fail("Unknown vehicle");
            }
            for (Data.Trip trip : data.trips) {
                List<Leg> legs = new ArrayList<>(legs(trip, day));
                legs.removeIf(leg -> leg.bus != bus);
                trips.add(legs);
            }
        }
        JsonArray pickup = new JsonArray();
        JsonArray drop = new JsonArray();
        for (List<Leg> tripLegs : trips) {
            for (Leg leg : tripLegs) {
                if (t.isBefore(leg.start())) {
                    continue;
                }
                Map<String, JsonArray> channels = new LinkedHashMap<>();
                for (Data.GalleryEntry g : leg.bus.gallery) {
                    for (String time : g.times) {
                        LocalTime at = LocalTime.parse(time);
                        if (g.leg.equalsIgnoreCase(leg.type()) && !at.isAfter(t)) {
                            channels.computeIfAbsent(g.channel, k -> new JsonArray()).add(obj(
                                    "image_time", day.atTime(at).format(DAY_TIME),
                                    "image_path", "vehicleimages/" + leg.bus.id + "/" + day.format(COMPACT) + "/"
                                            + time.replace(":", "") + "_" + g.file));
                        }
                    }
                }
                JsonArray list = new JsonArray();
                channels.forEach((name, images) -> list.add(obj("channel_name", name, "image_list", images)));
                (leg.pickup ? pickup : drop).add(obj("id", leg.trip.id, "channels", list));
            }
        }
        return ok(obj("drop", drop, "pick_up", pickup));
    }

    // ---------------------------------------------------------------- cameras and streams

    private JsonElement streaming(Req r) {
        String type = r.s("videotype");
        boolean bare = type.equals("snapshot_list") || type.equals("snapshot") || type.equals("live_recording");
        Data.Bus bus = busByImei(r.s("imeino"));
        String error = null;
        if (bus == null || bus.video == null) {
            error = "Unknown camera device";
        } else if (r.i("vehicleid", 0) != 0 && r.i("vehicleid", 0) != bus.id) {
            error = "The vehicle and the device do not match";
        } else if (r.has("device_type") && !r.s("device_type").equalsIgnoreCase(bus.video.cameraTypeName)) {
            error = "Wrong device type " + r.s("device_type");
        }
        if (error != null) {
            return bare ? obj("RESULT", "fail", "ERROR", error) : fail(error);
        }
        boolean mdvr = bus.video.cameraTypeName.equals("mdvr");
        String server = data.school.streamingServer;
        String channel = r.s("channelid");
        int ch = r.i("channelid", 0);
        switch (type) {
            case "live":
            case "dashcamp_live_toggle": {
                if (!feature(bus, mdvr ? 4109 : 4112) || (mdvr && type.equals("dashcamp_live_toggle"))) {
                    return fail("Live video is not available on this device");
                }
                String name;
                JsonObject d;
                if (mdvr) {
                    if (ch < 1 || ch > bus.video.totalChannel) {
                        return fail("Unknown channel " + channel);
                    }
                    name = String.format("live_%s_%02d_00", bus.imei, ch);
                    d = obj("channel", String.format("%02d", ch));
                } else {
                    name = bus.imei;
                    String side = dashCamSide.getOrDefault(bus.imei, "front");
                    if (type.equals("dashcamp_live_toggle") && clock.millis() - streams.getOrDefault(name, 0L) <= STREAM_LIFE_MS) {
                        side = side.equals("front") ? "back" : "front";
                    }
                    dashCamSide.put(bus.imei, side);
                    d = obj("camera", side);
                }
                streams.put(name, clock.millis());
                d.addProperty("stream_name", name);
                d.addProperty("stream_url", "rtmp://" + server + "/live/" + name);
                return ok(d);
            }
            case "snapshot_list":
            case "snapshot": {
                if (mdvr != type.equals("snapshot_list") || !feature(bus, mdvr ? 4110 : 4113)) {
                    return obj("RESULT", "fail", "ERROR", "Snapshots are not available on this device");
                }
                if (ch < 1 || ch > bus.channelFiles.size()) {
                    return obj("RESULT", "fail", "ERROR", "Unknown channel " + channel);
                }
                CameraFile f = cameraFile(bus, "camera", "cameraimages", channel, ".jpg", bus.channelFiles.get(ch - 1));
                return obj("RESULT", "success", "DATA", obj("REQUEST_ID", nextRequestId - 1, "FILE_PATH", f.path));
            }
            case "live_recording": {
                int seconds = r.i("time", 0);
                if (mdvr || !feature(bus, 4111) || bus.clipFile == null) {
                    return obj("RESULT", "fail", "ERROR", "Recording is not available on this device");
                }
                if (ch < 1 || ch > bus.video.totalChannel || seconds < 1 || seconds > 300) {
                    return obj("RESULT", "fail", "ERROR", "Choose a camera and 1 to 300 seconds");
                }
                CameraFile f = cameraFile(bus, "video", "cameravideos", channel, ".mp4", bus.clipFile);
                LocalTime start = LocalTime.now(clock).withNano(0);
                f.from = start.format(DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.ENGLISH));
                f.to = start.plusSeconds(seconds).format(DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.ENGLISH));
                f.duration = seconds;
                return obj("RESULT", "success", "DATA", obj("REQUEST_ID", nextRequestId - 1, "FILE_PATH", f.path));
            }
            default:
                return bare ? obj("RESULT", "fail", "ERROR", "Unknown video type") : fail("Unknown video type " + type);
        }
    }

    private CameraFile cameraFile(Data.Bus bus, String type, String folder, String channel, String ext, String source) {
        LocalDateTime now = LocalDateTime.now(clock);
        CameraFile f = new CameraFile();
        f.imei = bus.imei;
        f.type = type;
        f.date = now.toLocalDate();
        f.path = folder + "/" + bus.imei + "/" + now.format(DateTimeFormatter.ofPattern("dd_MM_yyyy")) + "/"
                + nextRequestId++ + "_" + channel + ext;
        f.file = source;
        f.insertedTime = now.format(DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm:ss a", Locale.ENGLISH));
        f.from = "";
        f.to = "";
        cameraFiles.add(f);
        return f;
    }

    private JsonElement cameraFileList(Req r) {
        if (student(r.s("userId")) == null) {
            return fail("Unknown user");
        }
        Data.Bus bus = busByImei(r.s("imeiNo"));
        if (bus == null || bus.video == null) {
            return fail("Unknown camera device");
        }
        if (!r.s("type").equals("camera") && !r.s("type").equals("video")) {
            return fail("Unknown file type " + r.s("type"));
        }
        LocalDate day;
        try {
            day = LocalDate.parse(r.s("date"));
        } catch (RuntimeException e) {
            return fail("Invalid date " + r.s("date"));
        }
        JsonArray list = new JsonArray();
        for (int i = cameraFiles.size() - 1; i >= 0; i--) {
            CameraFile f = cameraFiles.get(i);
            if (f.imei.equals(bus.imei) && f.type.equals(r.s("type")) && f.date.equals(day)) {
                list.add(obj("file_path", f.path, "inserted_time", f.insertedTime, "from", f.from, "to", f.to,
                        "duration", f.duration));
            }
        }
        return ok(obj("file_list", list));
    }

    /** The nginx-rtmp statistics page, listing the live streams the cameras publish. */
    private String stat() {
        long now = clock.millis();
        // The version numbers are fixed text, and the page has no uptime, bandwidth or byte
        // counters, which nginx-rtmp's own stat page reports.
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rtmp>\n"
                + "<nginx_version>1.18.0</nginx_version>\n<nginx_rtmp_version>1.1.4</nginx_rtmp_version>\n"
                + "<server>\n<application>\n<name>live</name>\n<live>\n");
        for (Map.Entry<String, Long> e : streams.entrySet()) {
            // Each stream claims exactly one client whether or not any player is connected, with
            // no per-client entries; nginx-rtmp counts and lists the connections it actually has.
            x.append("<stream>\n<name>").append(e.getKey()).append("</name>\n<time>").append(now - e.getValue())
                    .append("</time>\n<nclients>1</nclients>\n")
                    .append(now - e.getValue() > STREAM_LIFE_MS ? "" : "<publishing/>\n<active/>\n").append("</stream>\n");
        }
        x.append("<nclients>").append(streams.size()).append("</nclients>\n</live>\n</application>\n</server>\n</rtmp>\n");
        return x.toString();
    }

    /** The file a GET path stands for, or null. */
    private Path fileFor(String path, Map<String, String> query) {
        Path files = dir.resolve("files");
        String[] part = path.substring(1).split("/");
        if (path.contains("..")) {
            return null;
        }
        if (path.equals("/jsp/showimage.jsp")) {
            return files.resolve("image_" + query.getOrDefault("imageId", "").replaceAll("[^0-9]", "") + ".png");
        }
        if (part.length == 2 && part[0].equals("files")) {
            return files.resolve(part[1]);
        }
        if (part.length == 4 && part[0].equals("vehicleimages")) {
            // vehicleimages/<bus id>/<yyyyMMdd>/<HHmm>_<file>: a gallery picture that was taken
            Data.Bus bus = bus(Integer.parseInt(part[1].replaceAll("[^0-9]", "0")));
            LocalDate day = LocalDate.parse(part[2], COMPACT);
            int cut = part[3].indexOf('_');
            if (bus == null || cut != 4) {
                return null;
            }
            LocalTime at = LocalTime.parse(part[3].substring(0, 2) + ":" + part[3].substring(2, 4));
            for (Data.Trip trip : data.trips) {
                for (Leg leg : legs(trip, day)) {
                    for (Data.GalleryEntry g : bus.gallery) {
                        if (leg.bus == bus && g.leg.equalsIgnoreCase(leg.type()) && g.file.equals(part[3].substring(5))
                                && g.times.contains(at.toString()) && !at.isAfter(timeOf(day))) {
                            return files.resolve(g.file);
                        }
                    }
                }
            }
            return null;
        }
        for (CameraFile f : cameraFiles) {
            if (path.equals("/" + f.path)) {
                return files.resolve(f.file);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- trips and legs

    /** One run of a trip on a day: the pickup leg follows the route, the drop leg runs it back. */
    final class Leg {
        final Data.Trip trip;
        final boolean pickup;
        final LocalDate date;
        final Data.Bus bus;
        final List<Data.RoutePos> pos = new ArrayList<>();
        final List<LocalTime> times = new ArrayList<>();

        Leg(Data.Trip trip, boolean pickup, LocalDate date, Data.Bus bus) {
            this.trip = trip;
            this.pickup = pickup;
            this.date = date;
            this.bus = bus;
            List<Data.RoutePos> route = trip.route;
            if (pickup) {
                for (Data.RoutePos p : route) {
                    pos.add(p);
                    times.add(LocalTime.parse(p.time));
                }
            } else {
                LocalTime routeEnd = LocalTime.parse(route.get(route.size() - 1).time);
                LocalTime dropStart = LocalTime.parse(trip.drop.start);
                double scale = (double) Duration.between(dropStart, LocalTime.parse(trip.drop.end)).getSeconds()
                        / Duration.between(LocalTime.parse(route.get(0).time), routeEnd).getSeconds();
                for (int i = route.size() - 1; i >= 0; i--) {
                    pos.add(route.get(i));
                    long back = Duration.between(LocalTime.parse(route.get(i).time), routeEnd).getSeconds();
                    times.add(dropStart.plusSeconds(Math.round(back * scale)));
                }
            }
        }

        String type() {
            return pickup ? "Pickup" : "Drop";
        }

        String id() {
            return trip.id + "_" + type() + "_" + date.format(COMPACT);
        }

        LocalTime start() {
            return times.get(0);
        }

        LocalTime end() {
            return times.get(times.size() - 1);
        }

        long epoch(LocalTime t) {
            return StubServer.this.epoch(date, t);
        }

        /** Latitude, longitude and heading (degrees) of the bus at time t. */
        double[] at(LocalTime t) {
            int i = 0;
            while (i < times.size() - 2 && !t.isBefore(times.get(i + 1))) {
                i++;
            }
            Data.RoutePos a = pos.get(i);
            Data.RoutePos b = pos.get(i + 1);
            double span = Duration.between(times.get(i), times.get(i + 1)).toMillis();
            double f = Math.max(0, Math.min(1, Duration.between(times.get(i), t).toMillis() / span));
            double lat = a.lat + (b.lat - a.lat) * f;
            double lon = a.lon + (b.lon - a.lon) * f;
            double y = Math.sin(Math.toRadians(b.lon - a.lon)) * Math.cos(Math.toRadians(b.lat));
            double x = Math.cos(Math.toRadians(a.lat)) * Math.sin(Math.toRadians(b.lat))
                    - Math.sin(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.cos(Math.toRadians(b.lon - a.lon));
            return new double[]{lat, lon, (Math.toDegrees(Math.atan2(y, x)) + 360) % 360};
        }

        /** The place of the last route position passed by time t. */
        String placeAt(LocalTime t) {
            String place = pos.get(0).location;
            for (int i = 0; i < pos.size(); i++) {
                if (!times.get(i).isAfter(t)) {
                    place = pos.get(i).location;
                }
            }
            return place;
        }

        /** When the bus is at the route position nearest to the point. */
        LocalTime pointTime(Data.Point p) {
            int best = 0;
            for (int i = 1; i < pos.size(); i++) {
                if (km(pos.get(i).lat, pos.get(i).lon, p.lat, p.lon) < km(pos.get(best).lat, pos.get(best).lon, p.lat, p.lon)) {
                    best = i;
                }
            }
            return times.get(best);
        }
    }

    private JsonObject location(Leg leg, LocalTime t) {
        double[] at = leg.at(t);
        return obj("location", leg.placeAt(t), "latitude", at[0], "longitude", at[1],
                "angle", String.format(Locale.ROOT, "%.1f", at[2]));
    }

    private JsonObject videoData(Data.Bus bus) {
        Data.Video v = bus.video;
        String server = data.school.streamingServer;
        List<String> ids = new ArrayList<>();
        JsonArray features = new JsonArray();
        for (Data.Feature f : v.cameraFeature) {
            ids.add(String.valueOf(f.featureId));
            features.add(obj("feature_id", f.featureId, "feature_name", f.featureName));
        }
        return obj("camera_type_id", v.cameraTypeId, "total_channel", v.totalChannel,
                "broadcast_url", "rtmp://" + server + "/live", "receiver_url", "http://" + server + "/stat",
                "streaming_serevre_ip", server, "storage_server_ip", server, "camera_type_name", v.cameraTypeName,
                "camera_feature_ids", String.join(",", ids), "camera_feature", features);
    }

    private List<Leg> legs(Data.Trip trip, LocalDate day) {
        Data.Bus bus = busFor(trip, day);
        if (trip == null || bus == null || !runsOn(trip, day)) {
            return Collections.emptyList();
        }
        List<Leg> legs = new ArrayList<>();
        legs.add(new Leg(trip, true, day, bus));
        legs.add(new Leg(trip, false, day, bus));
        return legs;
    }

    private Leg legById(String id) {
        String[] part = id.split("_");
        if (part.length != 3) {
            return null;
        }
        try {
            for (Leg leg : legs(trip(Integer.parseInt(part[0])), LocalDate.parse(part[2], COMPACT))) {
                if (leg.type().equals(part[1])) {
                    return leg;
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    private static Leg running(List<Leg> legs, LocalTime t) {
        for (Leg leg : legs) {
            if (!t.isBefore(leg.start()) && t.isBefore(leg.end())) {
                return leg;
            }
        }
        return null;
    }

    private boolean runsOn(Data.Trip trip, LocalDate day) {
        int calendarDay = day.getDayOfWeek().getValue() % 7 + 1;
        return inTerm(day) && trip.scheduleDays.contains(calendarDay) && !data.school.holidays.contains(day.toString());
    }

    /** The bus serving the trip that day: an emergency assignment first, else the regular bus unless it is off. */
    private Data.Bus busFor(Data.Trip trip, LocalDate day) {
        if (trip == null) {
            return null;
        }
        for (Data.BusAssignment a : trip.buses) {
            if (a.isEmergency && valid(a, day)) {
                return bus(a.busId);
            }
        }
        for (Data.BusAssignment a : trip.buses) {
            if (!a.isEmergency && valid(a, day) && !bus(a.busId).offDays.contains(day.toString())) {
                return bus(a.busId);
            }
        }
        return null;
    }

    private static boolean valid(Data.BusAssignment a, LocalDate day) {
        return !day.isBefore(LocalDate.parse(a.validFrom)) && !day.isAfter(LocalDate.parse(a.validTo));
    }

    private boolean inTerm(LocalDate day) {
        return !day.isBefore(LocalDate.parse(data.school.termStart)) && !day.isAfter(LocalDate.parse(data.school.termEnd));
    }

    private static boolean feature(Data.Bus bus, int id) {
        for (Data.Feature f : bus.video.cameraFeature) {
            if (f.featureId == id) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- look-ups

    private Data.Parent parent(String id) {
        for (Data.Parent p : data.parents) {
            if (String.valueOf(p.id).equals(id)) {
                return p;
            }
        }
        return null;
    }

    private List<Data.Student> childrenOf(Data.Parent p) {
        List<Data.Student> list = new ArrayList<>();
        for (Data.Student s : data.students) {
            if (s.parentId == p.id) {
                list.add(s);
            }
        }
        return list;
    }

    private Data.Student student(String id) {
        for (Data.Student s : data.students) {
            if (String.valueOf(s.id).equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** The student's first trip with a chosen point, or null. */
    private static Data.Allocation allocated(Data.Student s) {
        for (Data.Allocation a : s.allocations) {
            if (a.pointId != 0) {
                return a;
            }
        }
        return null;
    }

    private static Data.Allocation allocation(Data.Student s, int tripId) {
        for (Data.Allocation a : s.allocations) {
            if (a.tripId == tripId) {
                return a;
            }
        }
        return null;
    }

    private Data.Trip trip(int id) {
        for (Data.Trip t : data.trips) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    private static Data.Point point(Data.Trip trip, int id) {
        if (trip != null) {
            for (Data.Point p : trip.points) {
                if (p.id == id) {
                    return p;
                }
            }
        }
        return null;
    }

    private Data.Bus bus(int id) {
        for (Data.Bus b : data.buses) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    private Data.Bus busByImei(String imei) {
        for (Data.Bus b : data.buses) {
            if (b.imei.equals(imei)) {
                return b;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- time and JSON

    static LocalDate today() {
        return LocalDate.now(clock);
    }

    /** The time of day the server has reached on that day: now today, the day's end for a past day. */
    static LocalTime timeOf(LocalDate day) {
        LocalDate today = today();
        return day.equals(today) ? LocalTime.now(clock) : day.isBefore(today) ? LocalTime.MAX : LocalTime.MIN;
    }

    long epoch(LocalDate day, LocalTime t) {
        return day.atTime(t).atZone(clock.getZone()).toInstant().toEpochMilli();
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static JsonObject ok(JsonElement data) {
        return ok(data, null);
    }

    static JsonObject ok(JsonElement data, String lngCode) {
        return obj("result", "SUCCESS", "message", "", "lngCode", lngCode, "data", data);
    }

    static JsonObject fail(String message) {
        return obj("result", "FAIL", "message", message);
    }

    static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object o : items) {
            a.add(json(o));
        }
        return a;
    }

    /** A JSON object from key, value pairs; null values are left out when written. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], json(kv[i + 1]));
        }
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Iterator<?> it = ((Collection<?>) v).iterator(); it.hasNext(); ) {
                a.add(json(it.next()));
            }
            return a;
        }
        return new JsonPrimitive(v.toString());
    }
}
