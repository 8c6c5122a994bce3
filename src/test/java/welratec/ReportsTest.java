/*
 * Drives MainActivity's reports tab end to end against the stub server. Each test logs in as one
 * of two parents, waits for the dashboard, switches the bottom navigation to the summary screen
 * and reads views back as text. The helpers build on one another in a fixed order: every helper
 * reads main, so reports (or an equivalent setup) must run first, chooseNovember goes through
 * monthDialog, novemberCalendar through chooseNovember, and openDay needs a calendar already on
 * screen. Calendar cells are found by walking the view tree and calling their getDate method by
 * reflection, and dot colours are read from DotSpan's private field. Through server.forms and
 * server.data, tests inspect the requests sent and change the data served.
 */
package welratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;
import welratec.btrackparent.MainActivity;
import welratec.btrackparent.R;
import welratec.fragment.LiveTrackingFragment;

/**
 * Jobs 21-23: the reports tab of MainActivity, for a parent whose attendance is kept by child
 * (Asha) and one whose is kept by bus (Ravi). November 2026 is a past month of the term whatever
 * the real date; the clock is at 10:00, when no trip runs.
 */
@Config(shadows = MainScreenTest.NoGeocoding.class)
public class ReportsTest extends AppTest {

    /**
     * The activity under test, set by reports or by firstLoadOfflineOrEmpty's own setup; any
     * helper called before that throws a NullPointerException on main.findViewById.
     */
    MainActivity main;

    /** The reports tab, reached through the bottom navigation once the dashboard has loaded. */
    void reports(String mobile) {
        // The stub server's clock is set before launch, so the dashboard's first requests already
        // see 10:00 today.
        StubServer.setNow(LocalDate.now().atTime(10, 0));
        loggedInAs(mobile);
        launch();
        main = follow(MainActivity.class);
        // Waits for at least one student row, so the tab switch below happens only after the
        // dashboard has loaded.
        waitUntil("the dashboard", () -> main.findViewById(R.id.rvStudentList) != null
                && ((RecyclerView) main.findViewById(R.id.rvStudentList)).getChildCount() > 0);
        ((BottomNavigationView) main.findViewById(R.id.bottomView)).setSelectedItemId(R.id.summaryFragment);
        waitUntil("the month's rows", () -> main.findViewById(R.id.rvChildList) != null
                && ((RecyclerView) main.findViewById(R.id.rvChildList)).getChildCount() > 0);
    }

    Dialog monthDialog() {
        main.findViewById(R.id.ivCalendar).performClick();
        // getLatestDialog gives the most recently shown dialog, which here is the month picker the
        // click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The month list fills asynchronously, so the dialog is handed back only once it has rows
        // to click.
        waitUntil("the months", () -> ((RecyclerView) dialog.findViewById(R.id.rvChangeMonth)).getChildCount() > 0);
        return dialog;
    }

    void chooseNovember() {
        Dialog dialog = monthDialog();
        RecyclerView months = dialog.findViewById(R.id.rvChangeMonth);
        // Only laid-out rows are children of the RecyclerView, so November 2026 must be among the
        // visible months; otherwise nothing is clicked and the wait below fails.
        for (int i = 0; i < months.getChildCount(); i++) {
            TextView month = months.getChildAt(i).findViewById(R.id.rbMonthName);
            if (month.getText().toString().equals("November 2026")) {
                month.performClick();
            }
        }
        // The wait needs both the header's month name and a filled list before the choice counts
        // as applied.
        dialog.findViewById(R.id.btnApply).performClick();
        waitUntil("November's rows", () -> text(R.id.tvMonthNumber).equals("November") && rows().size() > 1);
    }

    String text(int id) {
        View view = main.findViewById(id);
        // A view absent from the current layout gives an empty string instead of throwing, so
        // waits can call equals or isEmpty on the result without a null check.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    List<String> rows() {
        // Gives several texts per row: in job21ChildrensMonthAndChangeMonth, Aarav Patel's row
        // alone yields seven (name, then count and label three times).
        return texts(main.findViewById(R.id.rvChildList));
    }

    /** November 2026 of the first row, on the calendar. */
    MaterialCalendarView novemberCalendar() {
        chooseNovember();
        ((RecyclerView) main.findViewById(R.id.rvChildList)).getChildAt(0).findViewById(R.id.layHistorySummary).performClick();
        waitUntil("the calendar", () -> main.findViewById(R.id.calendarView) != null && !text(R.id.tvName).isEmpty());
        return main.findViewById(R.id.calendarView);
    }

    /** The calendar's shown days of a month (0-based, as CalendarDay counts) that carry a dot: day -> kind. */
    TreeMap<Integer, String> dots(MaterialCalendarView calendar, int month) throws ReflectiveOperationException {
        // A TreeMap keeps the days sorted, so assertEquals compares the maps day by day and a
        // failure lists them in order.
        TreeMap<Integer, String> out = new TreeMap<>();
        List<View> days = new ArrayList<>();
        collectDays(calendar, days);
        // DotSpan keeps its colour in a private field named color; reading it by reflection is the
        // only way used here to tell the dot kinds apart.
        Field color = DotSpan.class.getDeclaredField("color");
        color.setAccessible(true);
        for (View day : days) {
            // getMethod finds only public methods; setAccessible lets invoke through even when the
            // cell's class itself is not accessible from this package.
            Method date = day.getClass().getMethod("getDate");
            date.setAccessible(true);
            CalendarDay d = (CalendarDay) date.invoke(day);
            CharSequence label = ((TextView) day).getText();
            // A cell counts only if it is in the wanted month (the grid may show neighbouring
            // months' days), is shown (the pager may keep other months' pages as views) and has a
            // spanned label.
            if (d.getMonth() == month && day.isShown() && label instanceof Spanned) {
                for (DotSpan dot : ((Spanned) label).getSpans(0, label.length(), DotSpan.class)) {
                    // A colour matching none of the three resources becomes "?", so an unexpected
                    // dot fails the comparison instead of vanishing; if a day had several dots,
                    // the last one read wins.
                    int c = color.getInt(dot);
                    out.put(d.getDay(), c == color(R.color.color_present) ? "present"
                            : c == color(R.color.color_absent) ? "absent" : c == color(R.color.color_holiday) ? "holiday" : "?");
                }
            }
        }
        return out;
    }

    static void collectDays(View view, List<View> out) {
        // Matches on the simple class name only; once a DayView is found, its own children are not
        // searched.
        if (view.getClass().getSimpleName().equals("DayView")) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectDays(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    int color(int id) {
        // Resolved through main, so it works only after main has been set.
        return ContextCompat.getColor(main, id);
    }

    /**
     * Inclusive at both ends: days(1, 30, "present") gives 30 entries, days 1 through 30.
     */
    static TreeMap<Integer, String> days(int from, int to, String kind) {
        TreeMap<Integer, String> out = new TreeMap<>();
        for (int d = from; d <= to; d++) {
            out.put(d, kind);
        }
        return out;
    }

    /** Taps a day of the calendar's shown month and waits for that day's route history. */
    LiveTrackingFragment openDay(MaterialCalendarView calendar, int day) throws ReflectiveOperationException {
        List<View> days = new ArrayList<>();
        collectDays(calendar, days);
        for (View view : days) {
            Method date = view.getClass().getMethod("getDate");
            date.setAccessible(true);
            CalendarDay d = (CalendarDay) date.invoke(view);
            // Month 10 is November in CalendarDay's 0-based counting, so openDay only works on a
            // calendar showing November; the first shown match is clicked and the loop stops.
            if (view.isShown() && d.getMonth() == 10 && d.getDay() == day) {
                view.performClick();
                break;
            }
        }
        // The day's detail is looked up by the tag from_attendance and returned only once its view
        // exists, so callers can read its map straight away.
        waitUntil("the day's detail", () -> tab(main, "from_attendance") != null && tab(main, "from_attendance").getView() != null);
        return (LiveTrackingFragment) tab(main, "from_attendance");
    }

    /** Titled markers and the number of path lines on the route history map. */
    static List<String> map(LiveTrackingFragment live) {
        // Each marker becomes "title lat,lon" in overlay order, for example "Start 23.03,72.56";
        // polylines are only counted, and the count is appended last, so a map with no overlays
        // gives just "0 lines".
        List<String> out = new ArrayList<>();
        int lines = 0;
        MapView map = live.requireView().findViewById(R.id.mapView);
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                Marker m = (Marker) overlay;
                out.add(m.getTitle() + " " + m.getPosition().getLatitude() + "," + m.getPosition().getLongitude());
            } else if (overlay instanceof Polyline) {
                lines++;
            }
        }
        out.add(lines + " lines");
        return out;
    }

    /**
     * Unlike tab(main, tag), which returns a fragment, this one clicks a radio button, waits until
     * the given list has rows and returns their texts.
     */
    List<String> tab(int radio, int list) {
        main.findViewById(radio).performClick();
        waitUntil("the tab's list", () -> main.findViewById(list) != null && ((RecyclerView) main.findViewById(list)).getChildCount() > 0);
        return texts(main.findViewById(list));
    }

    @Test
    public void job21ChildrensMonthAndChangeMonth() {
        reports(MainScreenTest.ASHA);
        // Before any change, the header shows today's month in English and the current year.
        assertEquals(Arrays.asList(LocalDate.now().format(DateTimeFormatter.ofPattern("MMMM", Locale.ENGLISH)),
                String.valueOf(LocalDate.now().getYear())), Arrays.asList(text(R.id.tvMonthNumber), text(R.id.tvYear)));
        chooseNovember();
        // Each row flattens to a name followed by count and label pairs: Present, Absent and
        // Holiday for one child, Visited, Missed and Holiday for the other.
        assertEquals(Arrays.asList("Aarav Patel", "28", "Present", "1", "Absent", "1", "Holiday",
                "Diya Patel", "24", "Visited", "0", "Missed", "1", "Holiday"), rows());
    }

    @Test
    public void job21BusesMonth() {
        reports(MainScreenTest.RAVI);
        chooseNovember();
        assertEquals(Arrays.asList("GJ01CD5678", "24", "Visited", "0", "Not visited", "1", "Holiday"), rows());
    }

    @Test
    public void job22ChildsCalendarDotsMonthSwipeAndBuses() throws ReflectiveOperationException {
        reports(MainScreenTest.ASHA);
        MaterialCalendarView calendar = novemberCalendar();
        assertEquals(Arrays.asList("Aarav Patel", "28", "1", "1"),
                Arrays.asList(text(R.id.tvName), text(R.id.tvPresent), text(R.id.tvAbsent), text(R.id.tvHoliday)));
        // Every day starts as present and the two exceptions are overwritten: November's 30 days
        // give 28 present, a holiday on the 9th and an absence on the 20th, which matches the
        // header counts.
        TreeMap<Integer, String> november = days(1, 30, "present");
        november.put(9, "holiday");
        november.put(20, "absent");
        assertEquals(november, dots(calendar, 10));

        // The bus count panel opens a dialog listing this child's buses.
        main.findViewById(R.id.panelBusCount).performClick();
        RecyclerView busList = ShadowDialog.getLatestDialog().findViewById(R.id.rvBusList);
        waitUntil("the buses", () -> busList.getChildCount() == 2);
        List<String> buses = texts(busList);
        // Each bus row gives two texts, so entries 0 and 2 hold the two bus numbers.
        assertEquals(Arrays.asList("GJ01AB1234", "GJ01EF9012"), Arrays.asList(buses.get(0), buses.get(2)));

        // Going back to October refetches the counts: 29 present is its 31 days minus the holidays
        // on the 20th and 21st.
        calendar.goToPrevious();
        waitUntil("October's counts", () -> text(R.id.tvPresent).equals("29"));
        TreeMap<Integer, String> october = days(1, 31, "present");
        october.put(20, "holiday");
        october.put(21, "holiday");
        assertEquals(october, dots(calendar, 9));
    }

    @Test
    public void job22BusCalendarDots() throws ReflectiveOperationException {
        reports(MainScreenTest.RAVI);
        MaterialCalendarView calendar = novemberCalendar();
        assertEquals(Arrays.asList("GJ01CD5678", "Visited", "Not visited"),
                Arrays.asList(text(R.id.tvName), text(R.id.tvPresentText), text(R.id.tvAbsentText)));
        TreeMap<Integer, String> november = days(1, 30, "present"); // visited, the same green
        // November 2026's Sundays carry no dot, so 30 days minus 5 Sundays minus the holiday on
        // the 9th leave 24, the visited count job21BusesMonth shows.
        for (int sunday : new int[]{1, 8, 15, 22, 29}) {
            november.remove(sunday);
        }
        november.put(9, "holiday");
        assertEquals(november, dots(calendar, 10));
    }

    @Test
    public void job23ChildsDayRouteTimelineAndGallery() throws ReflectiveOperationException {
        reports(MainScreenTest.ASHA);
        LiveTrackingFragment live = openDay(novemberCalendar(), 18);
        // The route draws after its data loads, so the wait is for more than the lone line-count
        // entry.
        waitUntil("the route", () -> map(live).size() > 1);
        assertEquals(Arrays.asList("Aarav Patel", "18 November"), Arrays.asList(text(R.id.tvTitle), text(R.id.tvDate)));
        // The drop trip first: from school back to the depot, past the stops.
        assertEquals(Arrays.asList("Start 23.03,72.56", "End 23.072,72.517", "Authorized 23.064,72.525",
                "Your Point 23.056,72.533", "Authorized 23.048,72.541", "10 lines"), map(live));
        // Choosing the pickup trip swaps Start and End and adds an Unauthorized marker; the map is
        // read right after the click, with no wait.
        main.findViewById(R.id.btnPickup).performClick();
        assertEquals(Arrays.asList("Start 23.072,72.517", "End 23.03,72.56", "Authorized 23.064,72.525",
                "Your Point 23.056,72.533", "Authorized 23.048,72.541", "Unauthorized 23.043200000000002,72.5458",
                "10 lines"), map(live));

        // The texts begin with the first entry's time, meridiem and event; the total of 24 counts
        // every text in the laid-out rows.
        List<String> timeline = tab(R.id.rbTimeline, R.id.rvTimeline);
        assertEquals(Arrays.asList("07:00", "AM", "Trip Start"), timeline.subList(0, 3));
        assertEquals(24, timeline.size());
        assertEquals(Arrays.asList("Channel 01", "Channel 03"), tab(R.id.rbGallery, R.id.rvChannelList));
    }

    @Test
    public void job23BusDayRouteTimelineAndGallery() throws ReflectiveOperationException {
        reports(MainScreenTest.RAVI);
        LiveTrackingFragment live = openDay(novemberCalendar(), 18);
        waitUntil("the route", () -> map(live).size() > 1);
        assertEquals(Arrays.asList("GJ01CD5678", "18 November"), Arrays.asList(text(R.id.tvTitle), text(R.id.tvDate)));
        assertEquals(Arrays.asList("Start 23.03,72.56", "End 23.025,72.62", "Authorized 23.027,72.604",
                "Authorized 23.0285,72.588", "Authorized 23.0295,72.572", "9 lines"), map(live));

        assertEquals(Arrays.asList("07:15", "AM", "Trip Start"), tab(R.id.rbTimeline, R.id.rvTimeline).subList(0, 3));
        // The drop trip's gallery has one channel; after switching to pickup, the list is waited
        // for until it shows two.
        assertEquals(Arrays.asList("Front"), tab(R.id.rbGallery, R.id.rvChannelList));
        main.findViewById(R.id.btnPickup).performClick();
        waitUntil("the pickup channels", () -> texts(main.findViewById(R.id.rvChannelList)).equals(Arrays.asList("Front", "Back")));
    }

    String lastAttendanceRequest() {
        // Keeps the last getRFIDStatus form the stub server received, URL-decoded; null if there
        // was none, which makes the callers' contains or endsWith throw.
        String last = null;
        for (String line : server.forms) {
            last = line.startsWith("method=getRFIDStatus&") ? URLDecoder.decode(line, StandardCharsets.UTF_8) : last;
        }
        return last;
    }

    @Test
    public void monthRangeSentAndMonthsLimitedToTheTerm() {
        reports(MainScreenTest.ASHA);
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        LocalDate today = LocalDate.now();
        String current = lastAttendanceRequest();
        // The current month is sent from the first of the month at 00:00:00 to today; the time
        // after ToDate's date is not checked.
        assertTrue(current, current.contains("&FromDate=" + today.withDayOfMonth(1).format(day) + " 00:00:00&ToDate="
                + today.format(day) + " "));

        YearMonth last = YearMonth.from(LocalDate.parse(server.data.school.termEnd));
        YearMonth first = YearMonth.from(LocalDate.parse(server.data.school.termStart));
        // The picker lists months newest first, from the earlier of today's month and the term's
        // last month back to its first; with a June 2026 to April 2027 term and today in March
        // 2027, that is March 2027 back to June 2026, ten months.
        last = YearMonth.now().isBefore(last) ? YearMonth.now() : last;
        List<String> months = new ArrayList<>();
        for (YearMonth m = last; !m.isBefore(first); m = m.minusMonths(1)) {
            months.add(m.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)));
        }
        Dialog dialog = monthDialog();
        RecyclerView shown = dialog.findViewById(R.id.rvChangeMonth);
        // The adapter's count checks the whole list, while only laid-out rows can be compared by
        // their text.
        assertEquals(months.size(), shown.getAdapter().getItemCount());
        assertEquals(months.subList(0, shown.getChildCount()), texts(shown));
        // Closing this picker lets chooseNovember open a fresh one.
        dialog.findViewById(R.id.btnCancel).performClick();

        chooseNovember();
        String past = lastAttendanceRequest();
        // A past month is sent whole: from the 1st at midnight to its last day at 23:59:00.
        assertTrue(past, past.endsWith("&FromDate=01-11-2026 00:00:00&ToDate=30-11-2026 23:59:00"));
    }

    @Test
    public void dayWithoutATripAndChildWithoutAPoint() throws ReflectiveOperationException {
        reports(MainScreenTest.ASHA);
        LiveTrackingFragment live = openDay(novemberCalendar(), 9); // a school holiday
        // The holiday has no trip, which the fragment answers with a toast and a map without
        // overlays.
        waitUntil("the answer", () -> "No trip found.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("0 lines"), map(live));
        main.findViewById(R.id.rbTimeline).performClick();
        // The empty-state text sits beside the timeline list and is found through the list's
        // parent.
        waitUntil("the empty timeline", () -> main.findViewById(R.id.rvTimeline) != null
                && ((View) main.findViewById(R.id.rvTimeline).getParent()).findViewById(R.id.tvNoData).isShown());
        main.findViewById(R.id.rbGallery).performClick();
        waitUntil("the empty gallery", () -> main.findViewById(R.id.tvChannelNoData) != null
                && main.findViewById(R.id.tvChannelNoData).isShown());

        // Two back presses leave the day's detail and the calendar; more than seven texts means a
        // second row has appeared, since the first child's row alone gives seven.
        main.onBackPressed();
        main.onBackPressed();
        waitUntil("the month's rows", () -> main.findViewById(R.id.rvChildList) != null && rows().size() > 7);
        ((RecyclerView) main.findViewById(R.id.rvChildList)).getChildAt(1).findViewById(R.id.layHistorySummary).performClick();
        waitUntil("Diya's calendar", () -> text(R.id.tvName).equals("Diya Patel"));
        // For the second child, the day shows tvNoData and hides the map container entirely,
        // unlike the holiday above, which keeps an empty map.
        LiveTrackingFragment diya = openDay(main.findViewById(R.id.calendarView), 18);
        waitUntil("no trip", () -> diya.requireView().findViewById(R.id.tvNoData).isShown());
        assertEquals(View.GONE, diya.requireView().findViewById(R.id.mapContainer).getVisibility());
    }

    /**
     * A first load that found nothing leaves nothing to pick: offline, the month picker's Apply
     * fetches the shown month again; a bus calendar whose month has no data says so, and a tapped
     * day opens nothing.
     */
    @Test
    public void firstLoadOfflineOrEmpty() throws ReflectiveOperationException {
        // The setup repeats reports by hand because the connection must be cut between the
        // dashboard and the tab switch.
        StubServer.setNow(LocalDate.now().atTime(10, 0));
        loggedInAs(MainScreenTest.RAVI);
        launch();
        main = follow(MainActivity.class);
        waitUntil("the dashboard", () -> main.findViewById(R.id.rvStudentList) != null
                && ((RecyclerView) main.findViewById(R.id.rvStudentList)).getChildCount() > 0);
        // The returned Runnable is run later to bring the connection back.
        Runnable online = offline();
        ((BottomNavigationView) main.findViewById(R.id.bottomView)).setSelectedItemId(R.id.summaryFragment);
        // Idling the main looper lets the failed load show its alert, which is then closed through
        // its negative button.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        online.run();
        main.findViewById(R.id.ivCalendar).performClick();
        // Apply is pressed without choosing a month, so the rows that follow come from the refetch
        // made now that the connection is back.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnApply).performClick();
        waitUntil("the month's rows", () -> rows().size() > 1);
        assertEquals("GJ01CD5678", rows().get(0));

        // The bus left the route before this month.
        for (stubserver.Data.Trip trip : server.data.trips) {
            for (stubserver.Data.BusAssignment bus : trip.buses) {
                // Every assignment now ends on the last day of the previous month (today in any
                // March gives the last day of February), leaving the current month without bus
                // data.
                bus.validTo = LocalDate.now().withDayOfMonth(1).minusDays(1).toString();
            }
        }
        ((RecyclerView) main.findViewById(R.id.rvChildList)).getChildAt(0).findViewById(R.id.layHistorySummary).performClick();
        // The profile's label turning to Visited marks the bus layout as bound; after that, the
        // panel is invisible and tvNoData is visible.
        waitUntil("the bus answer", () -> main.findViewById(R.id.panelProfile) != null && ((TextView) main
                .findViewById(R.id.panelProfile).findViewById(R.id.tvPresentText)).getText().toString().equals("Visited"));
        View profile = main.findViewById(R.id.panelProfile);
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), Arrays.asList(profile.getVisibility(),
                ((View) profile.getParent()).findViewById(R.id.tvNoData).getVisibility()));
        List<View> days = new ArrayList<>();
        collectDays(main.findViewById(R.id.calendarView), days);
        for (View view : days) {
            Method date = view.getClass().getMethod("getDate");
            date.setAccessible(true);
            CalendarDay d = (CalendarDay) date.invoke(view);
            // getMonthValue counts from 1 and CalendarDay from 0, hence the minus one; day 1 of
            // the current month is tapped.
            if (view.isShown() && d.getMonth() == LocalDate.now().getMonthValue() - 1 && d.getDay() == 1) {
                view.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, no from_attendance fragment exists, so the tapped day opened nothing.
        assertNull(tab(main, "from_attendance"));
    }
}
