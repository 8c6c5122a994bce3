package welratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubserver.Data;
import welratec.base.MapProvider;
import welratec.btrackparent.ConfigurationActivity;
import welratec.btrackparent.MainActivity;
import welratec.btrackparent.R;
import welratec.extra.VTSApplication;
import welratec.fragment.ChildrenDetailFragment;
import welratec.fragment.ChildrenFragment;
import welratec.fragment.DoneFragment;
import welratec.fragment.EditPointFragment;
import welratec.fragment.EditPointMapFragment;
import welratec.fragment.PointListFragment;
import welratec.fragment.PointMapFragment;
import welratec.fragment.TripSelectionFragment;
import welratec.fragment.ProfileFragment;
import welratec.widget.map.BaseGoogleMapFragment;

/** Jobs 14 to 20: notifications, profile, a child's details and point, configuration, map and notification settings. */
public class ProfileTest extends AppTest {

    @Test
    public void profileShowsParentVersionAndChildren() {
        ProfileFragment profile = profile(main("9876543210"));
        View root = profile.requireView();
        waitUntil("children", () -> texts(root).contains("Diya Patel"));
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.contains("Asha Patel") && shown.contains("Version 2.2") && shown.contains("Aarav Patel"));
    }

    @Test
    public void childDetailsShowTripPointScheduleAndDriver() {
        MainActivity main = main("9876543210");
        tap(profile(main).requireView(), "Aarav Patel");
        View root = await(main, R.id.navHostMainFragment, ChildrenDetailFragment.class).requireView();
        waitUntil("trip", () -> texts(root).contains("GJ01AB1234"));
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.containsAll(List.of("Route 1 - Sola", "Lake View Society",
                "Lake View Society, Science City Road", "Remind 2 km before", "07:00 AM", "02:45 PM")));
        tap(root, "GJ01AB1234");
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.tvDriverNum).getRootView();
        assertTrue(texts(dialog).containsAll(List.of("Suresh Yadav", "GJ01AB1234", "07923456789")));
        tap(dialog, "9811122233");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9811122233", dial.getDataString());
    }


    @Test
    public void changedPointAndDistanceShowInChildDetails() {
        MainActivity main = main("9876543210");
        View edit = editPointMap(main, "Aarav Patel", "Green Park");
        tap(edit, R.id.btnPlus);
        tap(edit, R.id.btnPlus);
        tap(edit, R.id.ivSave);
        View details = await(main, R.id.navHostMainFragment, ChildrenDetailFragment.class).requireView();
        waitUntil("changed details", () -> texts(details).contains("Remind 4 km before"));
        assertTrue(texts(details).toString(), texts(details).contains("Green Park, Gurukul Road"));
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
        for (int i = 0; i < 3; i++) {
            tap(edit, R.id.btnMinus);
        }
        assertEquals("1", km.getText().toString());
        for (int i = 0; i < 12; i++) {
            tap(edit, R.id.btnPlus);
        }
        assertEquals("10", km.getText().toString());
        tap(edit, R.id.ivSave);
        waitUntil("saved", () -> server.data.students.get(0).allocations.get(0).reminderDistance == 10);
    }

    @Test
    public void firstRunConfigurationEndsOnDoneThenMain() {
        loggedInAs("9988776655");
        launch();
        ConfigurationActivity configuration = follow(ConfigurationActivity.class);
        int host = R.id.navHostConfigurationFragment;
        View children = await(configuration, host, ChildrenFragment.class).requireView();
        tap(children, "Meera Shah");
        tap(await(configuration, host, TripSelectionFragment.class).requireView(), "Route 1 - Sola");
        tap(await(configuration, host, PointListFragment.class).requireView(), "Maple Street");
        View map = await(configuration, host, PointMapFragment.class).requireView();
        waitUntil("map ready", () -> map.findViewById(R.id.ivSave).getVisibility() == View.VISIBLE);
        tap(map, R.id.ivSave);
        View done = await(configuration, host, DoneFragment.class).requireView();
        assertTrue(texts(done).contains("Neha Shah"));
        Data.Allocation saved = server.data.students.get(3).allocations.get(0);
        assertEquals(1012, saved.pointId);
        assertEquals(2, saved.reminderDistance);
        tap(done, R.id.btnDone);
        follow(MainActivity.class);
        assertFalse(session().getIsDone());
    }

    @Test
    public void skipIsOfferedOnceAChildIsConfigured() {
        server.data.students.get(0).allocations.get(0).pointId = 0;
        loggedInAs("9876543210");
        launch();
        ConfigurationActivity configuration = follow(ConfigurationActivity.class);
        int host = R.id.navHostConfigurationFragment;
        View children = await(configuration, host, ChildrenFragment.class).requireView();
        waitUntil("children", () -> texts(children).contains("Diya Patel"));
        assertEquals(View.GONE, children.findViewById(R.id.btnSkipConfiguration).getVisibility());
        tap(children, "Aarav Patel");
        tap(await(configuration, host, TripSelectionFragment.class).requireView(), "Route 1 - Sola");
        tap(await(configuration, host, PointListFragment.class).requireView(), "Green Park");
        View map = await(configuration, host, PointMapFragment.class).requireView();
        waitUntil("map ready", () -> map.findViewById(R.id.ivSave).getVisibility() == View.VISIBLE);
        tap(map, R.id.ivSave);
        waitUntil("back to the children", () -> shown(configuration, host) instanceof ChildrenFragment
                && shown(configuration, host).getView() != null && shown(configuration, host).getView() != children);
        View again = shown(configuration, host).requireView();
        waitUntil("configured child", () -> texts(again).contains("Route 1 - Sola : Green Park, Gurukul Road\n"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnSkipConfiguration).getVisibility());
        tap(again, R.id.btnSkipConfiguration);
        follow(MainActivity.class);
    }

    @Test
    public void chosenMapProviderIsUsedByMapScreens() {
        MainActivity main = main("9876543210");
        assertEquals(MapProvider.MAP_PROVIDER_OSM, VTSApplication.Companion.getMapProvider());
        menu(profile(main), R.id.menu_select_map);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.rvMap).getRootView();
        assertEquals(View.GONE, dialog.findViewById(R.id.swTraffic).getVisibility());
        tap(dialog, "Google Maps");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.swTraffic).getVisibility());
        tap(dialog, R.id.swTraffic);
        tap(dialog, R.id.btnApply);
        assertEquals(MapProvider.MAP_PROVIDER_GOOGLE, VTSApplication.Companion.getMapProvider());
        assertTrue(session().isTrafficLayer());
        assertTrue(session().getSelectedMapProviderData().contains("\"map_id\":1"));
        View edit = editPointMap(main, "Aarav Patel", "Green Park");
        Fragment map = shown(main, R.id.navHostMainFragment).getChildFragmentManager().findFragmentById(R.id.mapContainer);
        assertTrue(String.valueOf(map), map instanceof BaseGoogleMapFragment);
        assertNotNull(edit);
    }

    @Test
    public void notificationSwitchesAreSaved() {
        MainActivity main = main("9876543210");
        menu(profile(main), R.id.notification);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.sw_notification).getRootView();
        CompoundButton all = dialog.findViewById(R.id.sw_notification);
        CompoundButton sound = dialog.findViewById(R.id.sw_sound);
        CompoundButton vibrate = dialog.findViewById(R.id.sw_vibrate);
        assertTrue(all.isChecked() && sound.isChecked() && vibrate.isChecked());
        tap(dialog, R.id.sw_sound);
        assertFalse(session().isSound());
        assertTrue(session().isVibrate());
        tap(dialog, R.id.sw_notification);
        assertFalse(session().getSwitchState() || session().isVibrate() || sound.isEnabled() || vibrate.isEnabled());
        tap(dialog, R.id.btn_close);
        menu(profile(main), R.id.notification);
        assertFalse(all.isChecked() || sound.isChecked() || vibrate.isChecked() || sound.isEnabled());
        tap(dialog, R.id.sw_notification);
        assertTrue(session().getSwitchState() && session().isSound() && session().isVibrate() && sound.isEnabled());
    }

    // ---- helpers ----

    /** From the profile, the child's details, the edit button, the point: the point's map screen. */
    private static View editPointMap(MainActivity main, String child, String point) {
        tap(profile(main).requireView(), child);
        View details = await(main, R.id.navHostMainFragment, ChildrenDetailFragment.class).requireView();
        waitUntil("trip", () -> details.findViewById(R.id.ivEditPoint) != null);
        tap(details, R.id.ivEditPoint);
        tap(await(main, R.id.navHostMainFragment, EditPointFragment.class).requireView(), point);
        return await(main, R.id.navHostMainFragment, EditPointMapFragment.class).requireView();
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app for a logged-in parent and returns the main screen it opens. */
    private MainActivity main(String mobile) {
        loggedInAs(mobile);
        launch();
        return follow(MainActivity.class);
    }

    private static ProfileFragment profile(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottomView)).setSelectedItemId(R.id.profileFragment);
        return await(main, R.id.navHostMainFragment, ProfileFragment.class);
    }

    /** The fragment the navigation host shows, once it is of the given type. */
    private static <T extends Fragment> T await(FragmentActivity activity, int host, Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(shown(activity, host)) && shown(activity, host).getView() != null);
        return type.cast(shown(activity, host));
    }

    private static Fragment shown(FragmentActivity activity, int host) {
        NavHostFragment nav = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(host);
        return nav.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Taps the shown text as a user would: the click goes to the nearest clickable view holding it. */
    private static void tap(View root, String text) {
        waitUntil("'" + text + "' shown", () -> find(root, text) != null);
        View view = find(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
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

    /** Opens the profile's menu and chooses the item, through the popup's own list. */
    private static void menu(ProfileFragment profile, int itemId) {
        profile.requireView().findViewById(R.id.ivMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = content instanceof ListView ? (ListView) content : findList(content);
        assertNotNull("menu list", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
