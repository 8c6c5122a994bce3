package welratec;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.test.core.app.ApplicationProvider;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubserver.StubServer;
import welratec.btrackparent.MainActivity;
import welratec.btrackparent.R;
import welratec.btrackparent.SplashActivity;
import welratec.fragment.ProfileFragment;
import welratec.global.SessionHelper;
import welratec.remote.MyRetrofit;
import welratec.remote.TestMyRetrofit;

/**
 * Runs the app under Robolectric against the stand-in server of stubs/server: each test starts
 * from a fresh install with the server's data reloaded and its clock on today's morning trip.
 * Every test class keeps this configuration, so that all share one sandbox and one server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() {
        // On a device Retrofit hands enqueued calls' replies to the main thread; it decides so once,
        // from the VM's name, when it first loads.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        server = StubServer.start();
        server.reload();
        StubServer.setNow(LocalDate.now().atTime(7, 22));
        MyRetrofit.INSTANCE.setRetrofit(null);
        TestMyRetrofit.INSTANCE.setBASE_URL("http://stream.tracking-server.example/");
    }

    /**
     * The next test's application starts afresh: Firebase and the session singleton are process-wide.
     * Replies still on their way reach this test's main thread first, as the main looper is shared.
     */
    @After
    public void forgetApp() throws ReflectiveOperationException, InterruptedException {
        if (MyRetrofit.INSTANCE.getRetrofit() != null) {
            okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) MyRetrofit.INSTANCE.getRetrofit().callFactory()).dispatcher();
            waitUntil("replies in flight", () -> calls.runningCallsCount() == 0);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        java.lang.reflect.Field instance = SessionHelper.class.getDeclaredField("instanceSessionHelper");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, while the app's network threads work. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static SessionHelper session() {
        return SessionHelper.getInstance(ApplicationProvider.getApplicationContext());
    }

    /** The next activity that the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of the given class and launches it. */
    protected static <T extends Activity> T follow(Class<T> type) {
        Intent[] found = new Intent[1];
        waitUntil("start of " + type.getSimpleName(), () -> {
            Intent intent;
            while ((intent = nextStarted()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Takes the device off every network; the returned action puts the networks back. */
    protected static Runnable offline() {
        ConnectivityManager cm = (ConnectivityManager) ApplicationProvider.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        NetworkInfo[] infos = new NetworkInfo[networks.length];
        for (int i = 0; i < networks.length; i++) {
            infos[i] = cm.getNetworkInfo(networks[i]);
        }
        shadowOf(cm).clearAllNetworks();
        return () -> {
            for (int i = 0; i < networks.length; i++) {
                shadowOf(cm).addNetwork(networks[i], infos[i]);
            }
        };
    }

    /** Launches SplashActivity as the launcher does. */
    protected static ActivityController<SplashActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(ApplicationProvider.getApplicationContext(), SplashActivity.class.getName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    /** The saved state of a parent who activated with the school's key and registered. */
    protected void activated() {
        SessionHelper helper = session();
        helper.setPackageName(ApplicationProvider.getApplicationContext().getPackageName());
        helper.setBaseUrl("http://school.tracking-server.example/");
        stubserver.Data.School school = server.data.school;
        helper.addServerDetail(school.activationKey, school.name, school.ipaddress, school.senderid);
        helper.addActivation(true);
    }

    /** The saved state after the given parent registered and verified (LoginActivity, OtpActivity). */
    protected void loggedInAs(String mobile) {
        activated();
        for (stubserver.Data.Parent p : server.data.parents) {
            if (p.mobile.equals(mobile)) {
                p.password = "pw" + p.id;
                p.imei = "test-device";
                p.loggedIn = true;
                session().setIMEI(p.imei);
                session().setUserTimeZone(StubServer.clock.getZone().getId());
                session().createLoginSession(mobile, p.password, true, true, String.valueOf(p.id), p.name, p.image,
                        p.useVerificationPassword);
                return;
            }
        }
        throw new IllegalArgumentException("no parent " + mobile);
    }

    /** Both trips run on every day from..to, the term; no holidays, and every bus on duty. */
    protected void everyDayASchoolDay(LocalDate from, LocalDate to) {
        server.data.school.termStart = from.toString();
        server.data.school.termEnd = to.toString();
        server.data.school.holidays.clear();
        for (stubserver.Data.Trip trip : server.data.trips) {
            trip.scheduleDays = new ArrayList<>(java.util.Arrays.asList(1, 2, 3, 4, 5, 6, 7));
            for (stubserver.Data.BusAssignment bus : trip.buses) {
                if (!bus.isEmergency) {
                    bus.validFrom = from.toString();
                    bus.validTo = to.toString();
                }
            }
        }
        for (stubserver.Data.Bus bus : server.data.buses) {
            bus.offDays.clear();
        }
    }

    /** Opens the profile tab of the main screen. */
    protected static ProfileFragment profile(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottomView)).setSelectedItemId(R.id.profileFragment);
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.navHostMainFragment);
        waitUntil("profile", () -> host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof ProfileFragment
                && host.getChildFragmentManager().getPrimaryNavigationFragment().getView() != null);
        return (ProfileFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The fragment under the tag in the tab area of the main screen's current page, or null. */
    protected static Fragment tab(MainActivity main, String tag) {
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.navHostMainFragment);
        Fragment page = host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
        return page == null || !page.isAdded() ? null : page.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the profile's menu and chooses the item, through the popup's own list. */
    protected static void chooseProfileMenu(ProfileFragment profile, int itemId) {
        profile.requireView().findViewById(R.id.ivMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View content = shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).getLatestPopupWindow().getContentView();
        ListView list = findList(content);
        assertNotNull("menu list", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** The first list in the view tree, or null. */
    protected static ListView findList(View view) {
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

    /** Every text shown on the screen, in view order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
