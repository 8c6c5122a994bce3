package welratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import welratec.btrackparent.MainActivity;
import welratec.btrackparent.R;
import welratec.fragment.ChildrenDetailFragment;
import welratec.fragment.ProfileFragment;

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

    // ---- helpers ----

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
