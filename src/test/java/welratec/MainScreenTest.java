/*
 * Robolectric tests of MainActivity's dashboard and child detail screens against the stub server,
 * run as a parent who is already logged in. Each test first sets the stub clock with at(), then
 * edits the server data, and only then calls start(), because tripsRunToday and the login read
 * that data. The app's timed polls run on Rx's computation scheduler, which points at the shared
 * TestScheduler from @Before until @After. While poll and tickUntil move and fire that scheduler,
 * the helpers read the current screen through the shared main field.
 */
package welratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.SupportMapFragment;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import stubserver.Data;
import stubserver.StubServer;
import welratec.base.MapProvider;
import welratec.btrackparent.MainActivity;
import welratec.btrackparent.R;
import welratec.extra.VTSApplication;
import welratec.fragment.LiveTrackingFragment;
import welratec.widget.map.BaseGoogleMapFragment;

/**
 * Jobs 10-13: the dashboard, and a child's detail (live map, timeline, gallery) on MainActivity,
 * reached as a logged-in parent from SplashActivity. The app's 10/30/60 s polls run on Rx's
 * computation scheduler, which the tests drive by hand.
 */
@Config(shadows = MainScreenTest.NoGeocoding.class)
public class MainScreenTest extends AppTest {

    /** A device without a geocoding service: the lookup fails at once, as Android's does then. */
    @Implements(Geocoder.class)
    public static class NoGeocoding {
        /**
         * Replaces Geocoder's name lookup under Robolectric, so every place-name search in the app
         * gets this IOException straight away.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            throw new IOException("Service not Available");
        }
    }

    /**
     * Mobile numbers given to loggedInAs. The stub server's data decides which parent and which
     * children each one sees.
     */
    static final String ASHA = "9876543210";
    static final String RAVI = "9123456780";

    /**
     * Virtual clock for the computation scheduler. Delayed work moves only when advanceTimeBy is
     * called, and due work runs only on triggerActions or advanceTimeBy.
     */
    final TestScheduler ticks = new TestScheduler();
    MainActivity main;

    @Before
    public void pollsByHand() {
        // The handler ignores the real scheduler and returns ticks. It must be set before start(),
        // so that the app's intervals are built on virtual time.
        RxJavaPlugins.setComputationSchedulerHandler(s -> ticks);
    }

    @After
    public void pollsAsUsual() {
        // Also clears the error handler that backWhileAPollIsOnItsWayLeavesNoError installs.
        RxJavaPlugins.reset();
        // The Google-map test makes the app pick Google. The provider lives on VTSApplication's
        // companion and would otherwise outlast the test, so it is put back to OSM.
        VTSApplication.Companion.setMapProvider(MapProvider.MAP_PROVIDER_OSM);
    }

    /** Today runs trip 101 (daily) whatever the real date: not a holiday, in term, its bus on duty. */
    static void tripsRunToday(StubServer server) {
        // ISO yyyy-MM-dd text, the form in which the holiday and bus off-day lists are matched.
        String today = LocalDate.now().toString();
        server.data.school.holidays.remove(today);
        server.data.buses.forEach(b -> b.offDays.remove(today));
        // A term that has already ended is stretched to end today. Every non-emergency bus
        // assignment on every trip is then made valid up to today as well; emergency assignments
        // keep their own end date.
        if (LocalDate.parse(server.data.school.termEnd).isBefore(LocalDate.now())) {
            server.data.school.termEnd = today;
            server.data.trips.forEach(t -> t.buses.forEach(a -> a.validTo = a.isEmergency ? a.validTo : today));
        }
    }

    static void at(int hour, int minute) {
        // Only the time of day varies; the date is the same real today that tripsRunToday cleared.
        StubServer.setNow(LocalDate.now().atTime(hour, minute));
    }

    void tickUntil(String what, BooleanSupplier condition) {
        // Each check first fires whatever is already due on ticks without moving its clock, and
        // then tests the condition. This lets work scheduled by a reply run before the next retry.
        waitUntil(what, () -> {
            ticks.triggerActions();
            return condition.getAsBoolean();
        });
    }

    /** Moves the polls' time on by the given seconds and waits for what they bring. */
    void poll(int seconds, String what, BooleanSupplier condition) {
        // For example, poll(30, ...) moves past the dashboard's 30 s refresh, so that request
        // fires. tickUntil then keeps firing follow-up work until the reply shows.
        ticks.advanceTimeBy(seconds, TimeUnit.SECONDS);
        tickUntil(what, condition);
    }

    /**
     * The order is fixed: repair today's trips, store the login, launch through the splash screen,
     * then take the MainActivity it opens. The activity is kept in main for every helper below.
     */
    MainActivity start(String mobile) {
        tripsRunToday(server);
        loggedInAs(mobile);
        launch();
        main = follow(MainActivity.class);
        return main;
    }

    int destination() {
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.navHostMainFragment);
        // Id of the navigation graph destination now shown in the main host.
        return host.getNavController().getCurrentDestination().getId();
    }

    List<String> rows() {
        RecyclerView list = main.findViewById(R.id.rvStudentList);
        // When the dashboard list is not on screen this gives an empty list, so size checks simply
        // fail and get retried.
        return list == null ? new ArrayList<>() : texts(list);
    }

    void tapRow(int position) {
        RecyclerView list = main.findViewById(R.id.rvStudentList);
        // getChildAt counts laid-out children, which matches adapter positions only while the list
        // sits at its top.
        list.getChildAt(position).findViewById(R.id.layMain).performClick();
    }

    String text(int id) {
        View view = main.findViewById(id);
        // A missing view reads as "", so waits on a non-empty text keep retrying.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    LiveTrackingFragment live() {
        return (LiveTrackingFragment) tab(main, "from_dashboard");
    }

    /** Opens the first child's detail from the dashboard and waits for the live map's bus details. */
    LiveTrackingFragment openLive() {
        // Each child's row gives at least one text, so two texts means the first row is drawn.
        tickUntil("the dashboard rows", () -> rows().size() >= 2);
        tapRow(0);
        // The fragment, its view and the filled bus name are checked in that order, so no check
        // touches a view that isn't there yet.
        tickUntil("the bus details", () -> live() != null && live().getView() != null && !text(R.id.tvBusName).isEmpty());
        return live();
    }

    static List<String> markers(LiveTrackingFragment live) {
        List<String> out = new ArrayList<>();
        MapView map = live.requireView().findViewById(R.id.mapView);
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                Marker m = (Marker) overlay;
                // Each label is the marker's title plus its latitude,longitude, as in "End
                // 23.03,72.56". The moving bus marker, "Current Location", is labelled by title
                // only, and its position is compared on its own.
                out.add(m.getTitle() + (m.getTitle().equals("Current Location") ? "" : " " + m.getPosition().getLatitude() + "," + m.getPosition().getLongitude()));
            }
        }
        return out;
    }

    static Marker marker(LiveTrackingFragment live, String title) {
        MapView map = live.requireView().findViewById(R.id.mapView);
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker && title.equals(((Marker) overlay).getTitle())) {
                return (Marker) overlay;
            }
        }
        // null when no marker has that title.
        return null;
    }

    @Test
    public void job10DashboardShowsEachChildRefreshesAndOpensTheDetail() {
        at(7, 10);
        start(ASHA);
        // At 07:10 Aashu's first child is still waiting. The two texts per child give four rows
        // for two children.
        tickUntil("the dashboard rows", () -> rows().size() == 4);
        assertEquals("Aarav Patel - Waiting for the bus", rows().get(0));
        assertTrue(rows().get(1), rows().get(1).matches("GJ01AB1234 is [0-9.]+ km from Lake View Society"));
        assertEquals(Arrays.asList("Diya Patel - Point not selected", "Select a pickup/drop point"), rows().subList(2, 4));

        at(7, 25);
        // Moving the clock to 07:25 and the polls on by 30 s brings the boarded status.
        poll(30, "the 30 s refresh", () -> rows().get(0).equals("Aarav Patel - On the bus"));
        tapRow(0);
        tickUntil("the detail", () -> destination() == R.id.dashboardDetailFragment && !text(R.id.tvTitle).isEmpty());
        assertEquals("Aarav Patel - On the bus", text(R.id.tvTitle));
        assertEquals("GJ01AB1234 is on the way to school", text(R.id.tvDate));
    }

    @Test
    public void job11LiveMapMovesTheBusAndFollowsTheStatus() {
        at(7, 12);
        start(ASHA);
        LiveTrackingFragment live = openLive();
        assertEquals(Arrays.asList("GJ01AB1234", "Suresh Yadav"), Arrays.asList(text(R.id.tvBusName), text(R.id.tvDriverName)));
        assertFalse(text(R.id.tvBusAddress).isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnLiveVideo).getVisibility());
        // The position is copied, so the later check compares against the old point even if the
        // marker's own point object is changed.
        GeoPoint before = marker(live, "Current Location").getPosition().clone();
        assertEquals(Arrays.asList("Current Location", "End 23.03,72.56", "End 23.056,72.533"), markers(live)); // school, your point
        assertEquals("Aarav Patel - Waiting for the bus", text(R.id.tvTitle));

        at(7, 25);
        // At 07:25 a 10 s step is enough for both the status poll and the bus position poll to
        // run.
        poll(10, "the status and position polls", () -> text(R.id.tvTitle).equals("Aarav Patel - On the bus")
                && !marker(live, "Current Location").getPosition().equals(before));
        assertEquals("GJ01AB1234 is on the way to school", text(R.id.tvDate));

        main.findViewById(R.id.fabReset).performClick();
        // After the reset button the markers are the same three as before.
        assertEquals(Arrays.asList("Current Location", "End 23.03,72.56", "End 23.056,72.533"), markers(live));
    }

    @Test
    public void job11GoogleMapWhenTheServerChoosesIt() {
        // With the first map entry as the default and the second not, the app chooses Google's
        // map, which the assertions check.
        server.data.maps.get(0).getAsJsonObject().addProperty("default_map", true);
        server.data.maps.get(1).getAsJsonObject().addProperty("default_map", false);
        at(7, 22);
        start(ASHA);
        tickUntil("the dashboard rows", () -> rows().size() == 4);
        tapRow(0);
        tickUntil("the map", () -> live() != null && live().getView() != null
                && live().getChildFragmentManager().findFragmentById(R.id.map_container) != null);
        Fragment map = live().getChildFragmentManager().findFragmentById(R.id.map_container);
        assertTrue(map instanceof BaseGoogleMapFragment);
        // The Google map fragment is added inside the app's base map fragment a little later, so
        // it is waited for separately.
        tickUntil("Google's map", () -> map.getChildFragmentManager().findFragmentById(R.id.baseMapContainer) instanceof SupportMapFragment);
        // No osmdroid view is created once Google's map is used.
        assertTrue(live().requireView().findViewById(R.id.mapView) == null);
    }

    @Test
    public void job12TimelineAppendsTheNewEvents() {
        at(7, 22);
        start(ASHA);
        openLive();
        main.findViewById(R.id.rbTimeline).performClick();
        // Each timeline event gives four texts (time, AM/PM, title, detail), so 8 texts means two
        // events.
        tickUntil("the timeline", () -> texts(main.findViewById(R.id.fragmentMain)).size() == 8);
        assertEquals(Arrays.asList("07:00", "AM", "Trip Start", "Pickup trip started: GJ01AB1234 left Sola Road",
                "07:20", "AM", "Boarded", "Aarav Patel boarded GJ01AB1234 at Lake View Society"),
                texts(main.findViewById(R.id.fragmentMain)));

        at(7, 46);
        // After the 60 s poll at 07:46, 12 texts means a third event was appended rather than the
        // list being replaced.
        poll(60, "the 60 s poll", () -> texts(main.findViewById(R.id.fragmentMain)).size() == 12);
        assertEquals(Arrays.asList("07:45", "AM", "At School"), texts(main.findViewById(R.id.fragmentMain)).subList(8, 11));

        main.findViewById(R.id.rbViewOnMap).performClick(); // back to the map: the timeline goes
        tickUntil("the live map again", () -> live() instanceof LiveTrackingFragment && live().getView() != null);
        assertFalse(texts(main.findViewById(R.id.fragmentMain)).contains("At School"));
    }

    @Test
    public void job13GalleryChannelsImagesSliderAndTripToggle() {
        at(14, 30);
        start(ASHA);
        openLive();
        main.findViewById(R.id.rbGallery).performClick();
        RecyclerView channels = main.findViewById(R.id.rvChannelList);
        // Drop is shown first when the drop trip has pictures, and its channels open the drop pictures.
        tickUntil("the channels", () -> main.findViewById(R.id.rvChannelList) != null
                && texts(main.findViewById(R.id.rvChannelList)).equals(Arrays.asList("Channel 01", "Channel 03")));
        ((RecyclerView) main.findViewById(R.id.rvChannelList)).getChildAt(0).findViewById(R.id.tvChannelTitle).performClick();
        RecyclerView images = main.findViewById(R.id.rvGalleryEvent);
        // The same image list view stays in place and is read again after switching channels and
        // trips.
        tickUntil("the drop images", () -> texts(images).equals(Arrays.asList("02:05 PM", "02:25 PM")));
        main.findViewById(R.id.fragmentMain).findViewById(R.id.ivBack).performClick();
        // Switches from the drop trip's gallery to the pickup trip's gallery.
        main.findViewById(R.id.btnPickup).performClick();
        tickUntil("the pickup channels", () -> texts(main.findViewById(R.id.rvChannelList)).equals(Arrays.asList("Channel 01", "Channel 02")));

        ((RecyclerView) main.findViewById(R.id.rvChannelList)).getChildAt(1).findViewById(R.id.tvChannelTitle).performClick();
        tickUntil("the images", () -> texts(images).equals(Arrays.asList("07:10 AM", "07:30 AM")));
        images.getChildAt(1).findViewById(R.id.ivTracking).performClick();
        tickUntil("the slider", () -> main.getSupportFragmentManager().findFragmentByTag("slideshow") != null
                && main.getSupportFragmentManager().findFragmentByTag("slideshow").getView() != null);
        View slider = main.getSupportFragmentManager().findFragmentByTag("slideshow").getView();
        // The slider opens on the tapped second image. Its texts are the trip name, position
        // counter and time.
        assertEquals(Arrays.asList("Pickup", "2 of 2", "07:30 AM"), texts(slider));
        // One thumbnail per pickup image.
        assertEquals(2, ((android.view.ViewGroup) slider.findViewById(R.id.thumbnailsContainer)).getChildCount());
        ((android.view.ViewGroup) slider.findViewById(R.id.thumbnailsContainer)).getChildAt(0).findViewById(R.id.ivThumb).performClick();
        // Tapping the first thumbnail moves the counter and time to image 1.
        assertEquals(Arrays.asList("Pickup", "1 of 2", "07:10 AM"), texts(slider));
    }

    @Test
    public void galleryOfAChildOnTwoTripsOpensEachChannelsImages() {
        // A second allocation for the same child on trip 102. Its channel, "Front", is listed
        // after trip 101's two channels.
        Data.Allocation second = new Data.Allocation();
        second.tripId = 102;
        second.pointId = 1023;
        second.reminderDistance = 2;
        server.data.students.get(0).allocations.add(second);
        at(14, 30);
        start(ASHA);
        openLive();
        main.findViewById(R.id.rbGallery).performClick();
        tickUntil("both trips' channels", () -> main.findViewById(R.id.rvChannelList) != null
                && texts(main.findViewById(R.id.rvChannelList)).equals(Arrays.asList("Channel 01", "Channel 03", "Front")));
        RecyclerView images = main.findViewById(R.id.rvGalleryEvent);
        ((RecyclerView) main.findViewById(R.id.rvChannelList)).getChildAt(0).findViewById(R.id.tvChannelTitle).performClick();
        tickUntil("the first trip's images", () -> texts(images).equals(Arrays.asList("02:05 PM", "02:25 PM")));
        main.findViewById(R.id.fragmentMain).findViewById(R.id.ivBack).performClick();
        ((RecyclerView) main.findViewById(R.id.rvChannelList)).getChildAt(2).findViewById(R.id.tvChannelTitle).performClick();
        // Trip 102's channel opens trip 102's own picture, not trip 101's.
        tickUntil("the second trip's images", () -> texts(images).equals(Arrays.asList("02:20 PM")));
    }

    @Test
    public void oneChildOnARunningTripOpensItsDetailDirectly() {
        for (Data.Student s : server.data.students) {
            if (s.id == 202) {
                // Moving Diya to another parent leaves this login with one child. With that
                // child's trip running at 07:22, the dashboard is skipped.
                s.parentId = 3;
            }
        }
        at(7, 22);
        start(ASHA);
        tickUntil("the detail", () -> destination() == R.id.dashboardDetailFragment && !text(R.id.tvTitle).isEmpty());
        assertEquals("Aarav Patel - On the bus", text(R.id.tvTitle));
        // There is no back arrow, and below, a back press leaves the detail in place.
        assertEquals(View.GONE, main.findViewById(R.id.ivBack).getVisibility());
        main.onBackPressed();
        shadowIdle();
        assertEquals(R.id.dashboardDetailFragment, destination());
    }

    @Test
    public void backWhileAPollIsOnItsWayLeavesNoError() {
        List<Throwable> errors = new ArrayList<>();
        // Rx errors that nothing else handles are collected here instead of being thrown. The
        // handler is cleared in @After.
        RxJavaPlugins.setErrorHandler(errors::add);
        at(7, 22);
        start(ASHA);
        openLive();
        synchronized (server) { // the server answers the poll only once the detail has gone
            // The 10 s step sends the live map's poll while the server's monitor is held.
            ticks.advanceTimeBy(10, TimeUnit.SECONDS);
            ticks.triggerActions();
            shadowIdle();
            main.onBackPressed();
            shadowIdle();
            assertEquals(R.id.dashboardFragment, destination());
        }
        // Two seconds of real time lets the delayed replies reach the closed detail before the
        // error list is checked.
        long end = System.currentTimeMillis() + 2000;
        waitUntil("the poll's replies", () -> System.currentTimeMillis() > end);
        assertEquals(new ArrayList<>(), errors);
    }

    @Test
    public void tripOverClosesTheLiveMapAndTheRowNoLongerOpens() {
        at(7, 43);
        start(ASHA);
        openLive();
        at(7, 46);
        // At 07:46 the trip is over. The next 10 s poll closes the live map and returns to the
        // dashboard.
        poll(10, "the dashboard again", () -> destination() == R.id.dashboardFragment && rows().size() == 4);
        assertEquals(Arrays.asList("Aarav Patel - At school", "Drop trip starts at 02:00 PM"), rows().subList(0, 2));
        tapRow(0);
        shadowIdle();
        // Tapping the finished trip's row stays on the dashboard.
        assertEquals(R.id.dashboardFragment, destination());

        tapRow(1); // Diya has no point yet: her profile
        tickUntil("her details", () -> destination() == R.id.childrenDetailFragment && text(R.id.tvChildName).equals("Diya Patel"));
    }

    @Test
    public void noTripTodayAndNoChildren() {
        at(7, 22);
        tripsRunToday(server);
        // Added after tripsRunToday, which would otherwise remove the holiday again.
        server.data.school.holidays.add(LocalDate.now().toString());
        loggedInAs(ASHA);
        launch();
        main = follow(MainActivity.class);
        tickUntil("the dashboard rows", () -> rows().size() == 4);
        assertEquals(Arrays.asList("Aarav Patel - No school", "No trip today"), rows().subList(0, 2));
        tapRow(0);
        shadowIdle();
        assertEquals(R.id.dashboardFragment, destination());

        loggedInAs(RAVI);
        launch();
        main = follow(MainActivity.class);
        server.data.students.removeIf(s -> s.parentId == 2); // after the login, which routes a parent without points to configuration
        // Waits for the no-data view rather than for rows, because an empty list gives no rows to
        // wait on.
        tickUntil("the empty dashboard", () -> main.findViewById(R.id.tvNoData).getVisibility() == View.VISIBLE);
        assertEquals(0, rows().size());
    }

    static void shadowIdle() {
        // Runs the queued main-thread work, such as navigation started by a click, before the next
        // assertion.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
