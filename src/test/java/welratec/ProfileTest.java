/*
 * Robolectric tests that drive the parent app's profile, child details, first-run configuration,
 * map choice, notification settings and notification list through their navigation hosts, against
 * the stub server's data. Each test launches a logged-in parent, moves through screens with text
 * or id taps, then checks what the screen shows and what the server data or session holds. Every
 * tap idles the main looper, so work posted by the click runs before the next step. Screens that
 * load data asynchronously are reached through await and waitUntil polling, never through fixed
 * sleeps, with one deliberate exception for racing replies.
 */
package welratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import stubserver.Data;
import welratec.base.MapProvider;
import welratec.btrackparent.ConfigurationActivity;
import welratec.btrackparent.MainActivity;
import welratec.btrackparent.R;
import welratec.extra.DateUtility;
import welratec.extra.VTSApplication;
import welratec.fragment.ChildrenDetailFragment;
import welratec.fragment.ChildrenFragment;
import welratec.fragment.DoneFragment;
import welratec.fragment.EditPointFragment;
import welratec.fragment.EditPointMapFragment;
import welratec.fragment.NotificationFragment;
import welratec.fragment.PointListFragment;
import welratec.fragment.PointMapFragment;
import welratec.fragment.ProfileFragment;
import welratec.fragment.TripSelectionFragment;
import welratec.widget.map.BaseGoogleMapFragment;

/** Jobs 14 to 20: notifications, profile, a child's details and point, configuration, map and notification settings. */
public class ProfileTest extends AppTest {

    /** The map choice is process-wide; the next test starts on the default. */
    @After
    public void defaultMap() {
        // chosenMapProviderIsUsedByMapScreens switches this to Google, and without the reset every
        // later test would open Google map screens instead of the default.
        VTSApplication.Companion.setMapProvider(MapProvider.MAP_PROVIDER_OSM);
    }

    @Test
    public void profileShowsParentVersionAndChildren() {
        ProfileFragment profile = profile(main("9876543210"));
        View root = profile.requireView();
        // The children arrive after the view exists, so the test waits for the last child's name
        // and only then takes one snapshot of the texts.
        waitUntil("children", () -> texts(root).contains("Diya Patel"));
        List<String> shown = texts(root);
        // The assertion message is the whole text list, so a failure shows what was actually on
        // screen.
        assertTrue(shown.toString(), shown.contains("Asha Patel") && shown.contains("Version 2.2") && shown.contains("Aarav Patel"));
    }

    @Test
    public void childDetailsShowTripPointScheduleAndDriver() {
        // Trip times and the driver only show on a school day, so the term is made all school days
        // around today.
        schoolDaysAroundToday();
        MainActivity main = main("9876543210");
        tap(profile(main).requireView(), "Aarav Patel");
        View root = await(main, R.id.navHostMainFragment, ChildrenDetailFragment.class).requireView();
        // The vehicle number appears only once the trip has loaded, and it is also the tap target
        // that opens the driver dialog.
        waitUntil("trip", () -> texts(root).contains("GJ01AB1234"));
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.containsAll(List.of("Route 1 - Sola", "Lake View Society",
                "Lake View Society, Science City Road", "Remind 2 km before", "07:00 AM", "02:45 PM")));
        tap(root, "GJ01AB1234");
        // The dialog is located through one of its known views, and its root is used so that later
        // text searches and taps cover the whole dialog.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.tvDriverNum).getRootView();
        assertTrue(texts(dialog).containsAll(List.of("Suresh Yadav", "GJ01AB1234", "07923456789")));
        // Tapping the driver's number must start a dial intent carrying a tel: URI for exactly
        // that number, which the next two assertions check.
        tap(dialog, "9811122233");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9811122233", dial.getDataString());
    }

    @Test
    public void changedPointAndDistanceShowInChildDetails() {
        MainActivity main = main("9876543210");
        View edit = editPointMap(main, "Aarav Patel", "Green Park");
        // The reminder starts at 2 km (shown as "Remind 2 km before"), so two plus taps make it 4,
        // which the details and the server allocation must both show.
        tap(edit, R.id.btnPlus);
        tap(edit, R.id.btnPlus);
        tap(edit, R.id.ivSave);
        View details = await(main, R.id.navHostMainFragment, ChildrenDetailFragment.class).requireView();
        waitUntil("changed details", () -> texts(details).contains("Remind 4 km before"));
        assertTrue(texts(details).toString(), texts(details).contains("Green Park, Gurukul Road"));
        // Student 0's first allocation is the trip edited here; it must now hold the chosen
        // point's id and the new distance.
        Data.Allocation saved = server.data.students.get(0).allocations.get(0);
        assertEquals(1014, saved.pointId);
        assertEquals(4, saved.reminderDistance);
    }

    @Test
    public void reminderDistanceStaysWithinOneToTen() {
        MainActivity main = main("9876543210");
        View edit = editPointMap(main, "Aarav Patel", "Lake View Society");
        TextView km = edit.findViewById(R.id.tvKm);
        assertEquals("2", km.getText().toString());
        // From 2, the first minus tap gives 1 and the next two leave it at 1, because the lower
        // bound is 1.
        for (int i = 0; i < 3; i++) {
            tap(edit, R.id.btnMinus);
        }
        assertEquals("1", km.getText().toString());
        // From 1, nine plus taps reach 10 and the last three change nothing, because the upper
        // bound is 10.
        for (int i = 0; i < 12; i++) {
            tap(edit, R.id.btnPlus);
        }
        assertEquals("10", km.getText().toString());
        tap(edit, R.id.ivSave);
        // Saving is asynchronous, so the test polls the server's stored distance rather than the
        // screen.
        waitUntil("saved", () -> server.data.students.get(0).allocations.get(0).reminderDistance == 10);
    }

    @Test
    public void firstRunConfigurationEndsOnDoneThenMain() {
        // This parent's child has no configured point, so launching leads to the configuration
        // screens instead of the main screen.
        loggedInAs("9988776655");
        launch();
        ConfigurationActivity configuration = follow(ConfigurationActivity.class);
        int host = R.id.navHostConfigurationFragment;
        View children = await(configuration, host, ChildrenFragment.class).requireView();
        savePoint(configuration, children, "Meera Shah", "Maple Street");
        View done = await(configuration, host, DoneFragment.class).requireView();
        assertTrue(texts(done).contains("Neha Shah"));
        // Student 3 is the child configured through Maple Street, saved with the default 2 km
        // distance.
        Data.Allocation saved = server.data.students.get(3).allocations.get(0);
        assertEquals(1012, saved.pointId);
        assertEquals(2, saved.reminderDistance);
        tap(done, R.id.btnDone);
        follow(MainActivity.class);
        assertFalse(session().getIsDone());
    }

    @Test
    public void skipIsOfferedOnceAChildIsConfigured() {
        // A point id of 0 leaves the first child unconfigured, which sends this parent through
        // configuration.
        server.data.students.get(0).allocations.get(0).pointId = 0;
        loggedInAs("9876543210");
        launch();
        ConfigurationActivity configuration = follow(ConfigurationActivity.class);
        int host = R.id.navHostConfigurationFragment;
        View children = await(configuration, host, ChildrenFragment.class).requireView();
        waitUntil("children", () -> texts(children).contains("Diya Patel"));
        // While no child is configured, the skip button stays hidden.
        assertEquals(View.GONE, children.findViewById(R.id.btnSkipConfiguration).getVisibility());
        savePoint(configuration, children, "Aarav Patel", "Green Park");
        // Returning to the list recreates its view, so the wait needs a ChildrenFragment whose
        // view differs from the old one; otherwise the stale view would match at once.
        waitUntil("back to the children", () -> shown(configuration, host) instanceof ChildrenFragment
                && shown(configuration, host).getView() != null && shown(configuration, host).getView() != children);
        View again = shown(configuration, host).requireView();
        // The configured child's row text ends with a newline, so the expected string includes it.
        waitUntil("configured child", () -> texts(again).contains("Route 1 - Sola : Green Park, Gurukul Road\n"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnSkipConfiguration).getVisibility());
        tap(again, R.id.btnSkipConfiguration);
        follow(MainActivity.class);
    }

    @Test
    public void savingAConfiguredChildAgainCountsItOnce() {
        server.data.students.get(0).allocations.get(0).pointId = 0;
        loggedInAs("9876543210");
        launch();
        ConfigurationActivity configuration = follow(ConfigurationActivity.class);
        int host = R.id.navHostConfigurationFragment;
        // Each pass saves a point for the same child and must come back to a fresh children list;
        // the last save, Maple Street, decides the stored point id.
        for (String point : List.of("Green Park", "Maple Street")) {
            View children = await(configuration, host, ChildrenFragment.class).requireView();
            savePoint(configuration, children, "Aarav Patel", point);
            waitUntil("back to the children", () -> shown(configuration, host) instanceof ChildrenFragment
                    && shown(configuration, host).getView() != null && shown(configuration, host).getView() != children);
        }
        assertEquals(1012, server.data.students.get(0).allocations.get(0).pointId);
    }

    @Test
    public void chosenMapProviderIsUsedByMapScreens() {
        MainActivity main = main("9876543210");
        // The @After reset guarantees OSM here, whatever test ran before.
        assertEquals(MapProvider.MAP_PROVIDER_OSM, VTSApplication.Companion.getMapProvider());
        chooseProfileMenu(profile(main), R.id.menu_select_map);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.rvMap).getRootView();
        // The traffic switch shows only while Google Maps is selected.
        assertEquals(View.GONE, dialog.findViewById(R.id.swTraffic).getVisibility());
        tap(dialog, "Google Maps");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.swTraffic).getVisibility());
        tap(dialog, R.id.swTraffic);
        tap(dialog, R.id.btnApply);
        assertEquals(MapProvider.MAP_PROVIDER_GOOGLE, VTSApplication.Companion.getMapProvider());
        assertTrue(session().isTrafficLayer());
        // The chosen provider is also kept in the session as a JSON string, and that string must
        // carry the selected entry's map_id.
        assertTrue(session().getSelectedMapProviderData().contains("\"map_id\":1"));
        editPointMap(main, "Aarav Patel", "Green Park");
        // The map screen hosts its map in the mapContainer child fragment, which must now be the
        // Google map fragment.
        Fragment map = shown(main, R.id.navHostMainFragment).getChildFragmentManager().findFragmentById(R.id.mapContainer);
        assertTrue(String.valueOf(map), map instanceof BaseGoogleMapFragment);
    }

    @Test
    public void notificationSwitchesAreSaved() {
        MainActivity main = main("9876543210");
        chooseProfileMenu(profile(main), R.id.notification);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.sw_notification).getRootView();
        CompoundButton all = dialog.findViewById(R.id.sw_notification);
        CompoundButton sound = dialog.findViewById(R.id.sw_sound);
        CompoundButton vibrate = dialog.findViewById(R.id.sw_vibrate);
        assertTrue(all.isChecked() && sound.isChecked() && vibrate.isChecked());
        // Turning sound off changes only sound in the session; vibrate stays on.
        tap(dialog, R.id.sw_sound);
        assertFalse(session().isSound());
        assertTrue(session().isVibrate());
        // Turning the master switch off also stores vibrate as off and disables both sub-switches.
        tap(dialog, R.id.sw_notification);
        assertFalse(session().getSwitchState() || session().isVibrate() || sound.isEnabled() || vibrate.isEnabled());
        tap(dialog, R.id.btn_close);
        // After reopening, the switch references from the first opening are checked again, and all
        // must still read off, with sound disabled.
        chooseProfileMenu(profile(main), R.id.notification);
        assertFalse(all.isChecked() || sound.isChecked() || vibrate.isChecked() || sound.isEnabled());
        // Turning the master switch back on restores sound and vibrate as well, including sound,
        // which had been turned off on its own.
        tap(dialog, R.id.sw_notification);
        assertTrue(session().getSwitchState() && session().isSound() && session().isVibrate() && sound.isEnabled());
    }

    @Test
    public void notificationsOfAChosenDay() {
        schoolDaysAroundToday();
        NotificationFragment notifications = notifications(main("9876543210"));
        View root = notifications.requireView();
        waitUntil("today's alerts", () -> texts(root).contains("Boarded, Aarav Patel"));
        tap(root, R.id.ivCalendar);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        pick(ShadowDialog.getLatestDialog(), yesterday);
        // The picked day's list is recognised by its item count of 10 rather than by text, because
        // rows from both days share titles.
        waitUntil("yesterday's alerts", () -> notifications.mAdapter.getItemCount() == 10);
        assertTrue(texts(root).toString(), texts(root).containsAll(List.of("Trip End, Aarav Patel", "02:45 PM")));
        // The expected label is built from an independent Calendar set to yesterday and formatted
        // by the same DateUtility call.
        Calendar shown = Calendar.getInstance();
        shown.add(Calendar.DATE, -1);
        assertEquals(DateUtility.getFullDateInWords(shown), ((TextView) root.findViewById(R.id.toDate)).getText().toString());
    }

    @Test
    public void aDayChosenWhileTheLastIsLoadingShowsOnlyItsAlerts() {
        schoolDaysAroundToday();
        NotificationFragment notifications = notifications(main("9876543210"));
        View root = notifications.requireView();
        waitUntil("today's alerts", () -> notifications.mAdapter.getItemCount() == 3);
        // Both picks happen while the server's monitor is held, so the request for yesterday and
        // the request for today are outstanding together when the block ends.
        synchronized (server) { // yesterday's reply comes only after today is chosen again
            tap(root, R.id.ivCalendar);
            pick(ShadowDialog.getLatestDialog(), LocalDate.now().minusDays(1));
            tap(root, R.id.ivCalendar);
            pick(ShadowDialog.getLatestDialog(), LocalDate.now());
        }
        // No screen state marks the arrival of the late reply, so the test waits a fixed two
        // seconds for both replies to land.
        long end = System.currentTimeMillis() + 2000;
        waitUntil("both replies", () -> System.currentTimeMillis() > end);
        // Only today's three alerts may remain, and the search confirms the rows are today's and
        // not a mix.
        assertEquals(3, notifications.mAdapter.getItemCount());
        assertEquals(List.of("Boarded, Aarav Patel 9-14", "Trip Start, Aarav Patel 12-17"),
                search(notifications, root.findViewById(R.id.searchView), "aarav", 2));
    }

    @Test
    public void pickerIsBoundedByTheAcademicTerm() {
        LocalDate today = LocalDate.now();
        // The term runs from 40 days ago to 30 days ahead, so today falls inside it.
        server.data.school.termStart = today.minusDays(40).toString();
        server.data.school.termEnd = today.plusDays(30).toString();
        NotificationFragment notifications = notifications(main("9876543210"));
        View root = notifications.requireView();
        tap(root, R.id.ivCalendar);
        Dialog picker = ShadowDialog.getLatestDialog();
        MaterialCalendarView calendar = picker.findViewById(R.id.calendarView);
        waitUntil("term start", () -> day(today.minusDays(40)).equals(calendar.getMinimumDate()));
        // While the term is still going on, the picker's last day is today rather than the term's
        // end.
        assertEquals("a term going on ends today", day(today), calendar.getMaximumDate());
        // Moving the end to 10 days ago affects the picker only once the term is read again, which
        // picking a day brings about here.
        server.data.school.termEnd = today.minusDays(10).toString();
        pick(picker, today.minusDays(20));
        // Now the term's end, which is earlier than today, caps the range, while the start stays
        // 40 days back.
        waitUntil("term end", () -> day(today.minusDays(10)).equals(calendar.getMaximumDate()));
        assertEquals(day(today.minusDays(40)), calendar.getMinimumDate());
    }

    @Test
    public void searchFiltersByCategoryOrNameAndHighlightsTheMatch() {
        schoolDaysAroundToday();
        NotificationFragment notifications = notifications(main("9876543210"));
        View root = notifications.requireView();
        waitUntil("today's alerts", () -> notifications.mAdapter.getItemCount() == 3);
        SearchView search = root.findViewById(R.id.searchView);
        // The highlight ranges are character offsets into the title: "Boarded, " is 9 characters,
        // so "Aarav" spans 9-14; in "Trip Start, " it spans 12-17.
        assertEquals(List.of("Boarded, Aarav Patel 9-14", "Trip Start, Aarav Patel 12-17"), search(notifications, search, "aarav", 2));
        assertEquals(List.of(), search(notifications, search, "absent", 0));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tvNoData).getVisibility());
        // The match ignores case: "START" highlights "Start" at 5-10 in both Trip Start titles.
        assertEquals(List.of("Trip Start, Diya Patel 5-10", "Trip Start, Aarav Patel 5-10"), search(notifications, search, "START", 2));
        // An empty query brings back all three alerts and hides the no-data text again.
        assertEquals(3, search(notifications, search, "", 3).size());
        assertEquals(View.GONE, root.findViewById(R.id.tvNoData).getVisibility());
    }

    // ---- helpers ----

    private static NotificationFragment notifications(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottomView)).setSelectedItemId(R.id.notificationFragment);
        // Selecting the bottom navigation item is what puts the notification fragment into the
        // main host.
        return await(main, R.id.navHostMainFragment, NotificationFragment.class);
    }

    /** Types the query and returns the rows then shown (count differing from the last): title and highlighted range. */
    private static List<String> search(NotificationFragment notifications, SearchView search, String query, int count) {
        // Only the RecyclerView's attached child views are read, so rows means the rows laid out
        // on screen.
        RecyclerView list = notifications.requireView().findViewById(R.id.rvNotification);
        search.setQuery(query, false);
        List<String> rows = new ArrayList<>();
        waitUntil("search " + query, () -> {
            // The list is rebuilt on every poll, so the returned rows are those of the poll that
            // satisfied the counts.
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                CharSequence title = ((TextView) list.getChildAt(i).findViewById(R.id.tvNotificationTitle)).getText();
                String row = title.toString();
                // Each ForegroundColorSpan adds " start-end" to the row, so "Boarded, Aarav Patel
                // 9-14" means one highlight over characters 9 to 14.
                if (title instanceof Spanned) {
                    for (ForegroundColorSpan span : ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class)) {
                        row += " " + ((Spanned) title).getSpanStart(span) + "-" + ((Spanned) title).getSpanEnd(span);
                    }
                }
                rows.add(row);
            }
            // Both counts must match: the adapter can already hold the new results while the
            // laid-out children still show the old ones, or the reverse.
            return rows.size() == count && notifications.mAdapter.getItemCount() == count;
        });
        return rows;
    }

    /** Chooses the day in the picker as a user would: its month, then the day. */
    private static void pick(Dialog picker, LocalDate date) {
        MaterialCalendarView calendar = picker.findViewById(R.id.calendarView);
        // Moving to the date's month first makes that month's day views exist before the search
        // for the day.
        calendar.setCurrentDate(day(date));
        // Idling lets the calendar lay out the new month before its day views are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View dayView = dayView(calendar, day(date));
        assertNotNull("day " + date, dayView);
        dayView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dayView(View view, CalendarDay date) {
        // Hidden subtrees are skipped, so a hidden view carrying the same date is never the one
        // clicked.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Day cells are recognised by class name and read through their getDate method by
        // reflection; any reflective failure fails the test as an AssertionError.
        if (view.getClass().getSimpleName().equals("DayView")) {
            try {
                java.lang.reflect.Method getDate = view.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                return date.equals(getDate.invoke(view)) ? view : null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // The search is depth-first in child order and returns the first visible day view whose
        // date matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = dayView(((ViewGroup) view).getChildAt(i), date);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static CalendarDay day(LocalDate date) {
        // The month is passed zero-based, so a March date gives month 2.
        return CalendarDay.from(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    }

    /** Whatever today's date: both trips run every day of a term around it, with no holidays or dated alerts. */
    private void schoolDaysAroundToday() {
        server.data.alerts.clear();
        // A 60-day window on each side covers today, yesterday and any day the tests pick.
        everyDayASchoolDay(LocalDate.now().minusDays(60), LocalDate.now().plusDays(60));
    }

    /** From the profile, the child's details, the edit button, the point: the point's map screen. */
    private static View editPointMap(MainActivity main, String child, String point) {
        tap(profile(main).requireView(), child);
        View details = await(main, R.id.navHostMainFragment, ChildrenDetailFragment.class).requireView();
        // The edit icon appears only after the child's trip has loaded, so tapping earlier would
        // find no view.
        waitUntil("trip", () -> details.findViewById(R.id.ivEditPoint) != null);
        tap(details, R.id.ivEditPoint);
        tap(await(main, R.id.navHostMainFragment, EditPointFragment.class).requireView(), point);
        return await(main, R.id.navHostMainFragment, EditPointMapFragment.class).requireView();
    }

    /** From the configuration's children list: the child, its trip Route 1 - Sola, the point, then Save on the map. */
    private static void savePoint(ConfigurationActivity configuration, View children, String child, String point) {
        int host = R.id.navHostConfigurationFragment;
        tap(children, child);
        tap(await(configuration, host, TripSelectionFragment.class).requireView(), "Route 1 - Sola");
        tap(await(configuration, host, PointListFragment.class).requireView(), point);
        View map = await(configuration, host, PointMapFragment.class).requireView();
        // The save button becomes visible only once the map is ready, and a save tapped before
        // that point would be missed.
        waitUntil("map ready", () -> map.findViewById(R.id.ivSave).getVisibility() == View.VISIBLE);
        tap(map, R.id.ivSave);
    }

    private static void tap(View root, int id) {
        // The view must exist under root; the click runs the listener, and idling then runs
        // whatever the listener posted.
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app for a logged-in parent and returns the main screen it opens. */
    private MainActivity main(String mobile) {
        loggedInAs(mobile);
        launch();
        return follow(MainActivity.class);
    }

    /** The fragment the navigation host shows, once it is of the given type. */
    private static <T extends Fragment> T await(FragmentActivity activity, int host, Class<T> type) {
        // A fragment can already be the primary one before its view exists, and callers call
        // requireView on the result, so the view must be non-null too.
        waitUntil(type.getSimpleName(), () -> type.isInstance(shown(activity, host)) && shown(activity, host).getView() != null);
        return type.cast(shown(activity, host));
    }

    private static Fragment shown(FragmentActivity activity, int host) {
        // The host id must belong to a NavHostFragment, because the cast depends on it.
        NavHostFragment nav = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(host);
        // The navigation host's primary fragment is the destination currently shown.
        return nav.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Taps the shown text as a user would: the click goes to the nearest clickable view holding it. */
    private static void tap(View root, String text) {
        // The text may arrive with loaded data, so the test waits for it to appear before
        // searching again.
        waitUntil("'" + text + "' shown", () -> find(root, text) != null);
        View view = find(root, text);
        // Climbs from the text to the nearest ancestor with a click listener, such as a list row
        // holding the label; if the label itself has a listener, it is clicked directly.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // GONE and INVISIBLE subtrees are skipped, so only text a user could see is matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match exactly, and the first match in depth-first child order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
