/*
 * Tests the parent app's account flows end to end under Robolectric. Each test seeds the saved
 * session, the server's parent records or both through the helpers at the bottom. It then builds a
 * screen, clicks its real views and uses follow() to catch whichever activity the app starts next.
 * Assertions check both sides: the SessionHelper singleton from session() and the Data.Parent
 * record that parent() finds by mobile number. registered() and loggedIn() call activated() first,
 * because every account screen expects a saved school activation.
 */
package welratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import com.google.firebase.messaging.RemoteMessage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.Data;
import stubserver.StubServer;
import welratec.btrackparent.ActivationActivity;
import welratec.btrackparent.ConfigurationActivity;
import welratec.btrackparent.LoginActivity;
import welratec.btrackparent.MainActivity;
import welratec.btrackparent.OtpActivity;
import welratec.btrackparent.R;
import welratec.fcm.FirebaseMessegingReceiver;
import welratec.fragment.ChildrenFragment;
import welratec.fragment.DoneFragment;

/**
 * Jobs 1-9: start routing, activation, registration, verification, silent re-login, change of
 * school, logout, app language and push notifications, with their error paths.
 */
public class AccountTest extends AppTest {

    /**
     * Mobile numbers as they appear in the server's data. The tests rely on ASHA's record using a
     * text-message code, RAVI's a verification password, and NEHA's login opening configuration
     * rather than the main screen.
     */
    private static final String ASHA = "9876543210";
    private static final String RAVI = "9123456780";
    private static final String NEHA = "9988776655";

    /**
     * Locale.getDefault() is process-wide and every later test shares it, so the value seen at
     * setup is held for restoreLocale() to put back.
     */
    private Locale locale;

    @Before
    public void phoneStateGranted() {
        locale = Locale.getDefault();
        // Granted to the application before any screen is built, so no screen under test meets a
        // denied phone-state permission.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    // ------------------------------------------------------------------ jobs

    /** Job 2. */
    @Test
    public void activationWithSchoolKeyOpensLogin() {
        // setup() runs create, start and resume, so the views exist for type() and the click.
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        type(activation, R.id.edtServerName, "SCHOOL123");
        activation.findViewById(R.id.fabActivation).performClick();
        // The key is checked by the server on a network thread, so the session is only asserted
        // once follow() has seen LoginActivity start.
        LoginActivity login = follow(LoginActivity.class);
        assertTrue(session().isActivated());
        // The school's own server taken from the activation reply, not the general server that
        // changeSchoolReturnsToActivation expects after leaving the school.
        assertEquals("http://school.tracking-server.example/", session().getBaseUrl());
        assertEquals("Sunrise Public School", session().getServerName());
        assertTrue(texts(login.getWindow().getDecorView()).contains("Connected to Sunrise Public School"));
    }

    /** Job 3. */
    @Test
    public void registerWithMobileNumberOpensOtp() {
        activated();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edMobileNumber, ASHA);
        login.findViewById(R.id.fabLogin).performClick();
        OtpActivity otp = follow(OtpActivity.class);
        // Registration alone stores the parent's id, name and password id but is not yet a login;
        // that waits for the code.
        assertTrue(session().checkRegister());
        assertFalse(session().checkLogin());
        assertEquals("1", session().getParentId());
        assertEquals("Asha Patel", session().getParentName());
        // The session's password id must equal the one the register call set on the server record.
        assertEquals(parent(ASHA).password, session().getPasswordId());
        // ASHA's record uses a code, so the four code boxes show and the password field stays
        // hidden; RAVI's case in wrongCodesShowServerMessageAndPasswordLogsIn is the reverse.
        assertTrue(otp.findViewById(R.id.otp1).isShown());
        assertFalse(otp.findViewById(R.id.edPassword).isShown());
    }

    /** Job 4: the code sent by text message logs the parent in and opens the main screen. */
    @Test
    public void otpLogsInAndOpensMain() {
        OtpActivity otp = registered(ASHA);
        // The client's log names each request but holds no form field such as the code.
        java.util.logging.Logger http = java.util.logging.Logger.getLogger("okhttp3.OkHttpClient");
        // Copy-on-write because OkHttp logs from its own threads while the test thread reads the
        // list.
        List<String> logged = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.util.logging.Handler handler = new java.util.logging.Handler() {
            @Override public void publish(java.util.logging.LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Attached just before the code is typed so the verify request is caught, and removed
        // after follow(), since the logger is process-wide and later tests would keep feeding it.
        http.addHandler(handler);
        // No button is clicked: filling the four boxes is enough to send the code, as the start of
        // MainActivity shows.
        typeOtp(otp, parent(ASHA).otp);
        follow(MainActivity.class);
        http.removeHandler(handler);
        // At least one request line must be logged, so the next check cannot pass on an empty log.
        assertTrue(logged.toString(), logged.stream().anyMatch(line -> line.startsWith("--> POST")));
        assertTrue(logged.toString(), logged.stream().noneMatch(line -> line.contains("OTP=")));
        assertTrue(session().checkLogin());
        assertTrue(parent(ASHA).loggedIn);
        // Login also hands the push token to the server: the saved token and the record's fcmKey
        // must be the same string.
        assertNotNull(session().getFCMToken());
        assertEquals(session().getFCMToken(), parent(ASHA).fcmKey);
    }

    /** Job 5. */
    @Test
    public void startLogsInSilentlyAndOpensMain() {
        loggedIn(ASHA);
        // A zone unlike the server clock's, so the assertion below proves the silent login
        // replaced it with the zone of StubServer.clock.
        session().setUserTimeZone("Pacific/Kiritimati");
        launch();
        follow(MainActivity.class);
        assertEquals(StubServer.clock.getZone().getId(), session().getUserTimeZone());
        // Silent login also saves the map provider data; only the presence of a map_id key is
        // checked, not its value.
        assertTrue(session().getSelectedMapProviderData().contains("\"map_id\""));
        assertTrue(session().checkLogin());
    }

    /** Job 6. */
    @Test
    public void changeSchoolReturnsToActivation() {
        activated();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvChangeServer).performClick();
        // The change-server link asks for confirmation; Yes is what clears the activation.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
        ActivationActivity activation = follow(ActivationActivity.class);
        // The activation screen stays open here, unlike after logout, where it passes straight on
        // to login.
        assertFalse(activation.isFinishing());
        assertFalse(session().isActivated());
        // The base URL falls back to the general server once the school is dropped.
        assertEquals("http://www.tracking-server.example/", session().getBaseUrl());
    }

    /** Job 7: profile menu, Log out, Yes. */
    @Test
    public void logoutFromProfileMenu() {
        loggedIn(ASHA);
        // A non-null token on the server record, so the last assertion shows that logout cleared
        // it.
        parent(ASHA).fcmKey = "token";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // profile() waits for the profile tab's view; chooseProfileMenu() then clicks the item
        // through the popup's own list.
        chooseProfileMenu(profile(main), R.id.logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
        // The activation stays, so the activation screen hands on to the login screen.
        assertTrue(follow(ActivationActivity.class).isFinishing());
        follow(LoginActivity.class);
        // follow() consumed the queued intents up to the LoginActivity it built; null here means
        // nothing else, such as a second login screen, was queued behind it.
        assertNull("one login screen", nextStarted());
        assertTrue(main.isFinishing());
        assertFalse(session().checkLogin());
        assertFalse(parent(ASHA).loggedIn);
        assertNull(parent(ASHA).fcmKey);
    }

    /** Job 8: profile menu, language dialog, German, Apply. */
    @Test
    public void languageFromProfileMenuRecreatesScreen() {
        loggedIn(ASHA);
        // The controller is kept because the test detects the recreation by controller.get() no
        // longer returning the first activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        chooseProfileMenu(profile(main), R.id.change_language);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView languages = dialog.findViewById(R.id.rvLanguage);
        // Rows are bound only after layout on the main looper, so the third row's holder is
        // awaited before its radio button is clicked.
        waitUntil("language list", () -> languages.findViewHolderForAdapterPosition(2) != null);
        // Position 2 is the language whose code the assertions below expect, "de".
        languages.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rbLanguage).performClick();
        dialog.findViewById(R.id.btnApply).performClick();
        waitUntil("recreated main screen", () -> controller.get() != main);
        assertEquals("de", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The choice is saved twice, in the local session and on the server record.
        assertEquals("de", session().getAppLanguage());
        assertEquals("de", parent(ASHA).language);
        assertEquals("Language has been changed successfully.", ShadowToast.getTextOfLatestToast());
    }

    /** Job 8: scrolling the language list down and back up hides the same rows, those the phone lacks. */
    @Test
    public void languageRowsStayShownWhileScrolling() {
        loggedIn(ASHA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        chooseProfileMenu(profile(main), R.id.change_language);
        RecyclerView languages = ShadowDialog.getLatestDialog().findViewById(R.id.rvLanguage);
        waitUntil("language list", () -> languages.findViewHolderForAdapterPosition(2) != null);
        // The loop below visits positions 0 to count-1 and then back down to 0, taking 2 * count
        // steps.
        int count = languages.getAdapter().getItemCount();
        List<Integer> hiddenDown = new ArrayList<>();
        List<Integer> hiddenUp = new ArrayList<>();
        for (int i = 0; i < 2 * count; i++) {
            // On the way back, 2 * count - 1 - i maps i onto the reverse order: with count 5, i =
            // 5..9 gives positions 4, 3, 2, 1, 0.
            int position = i < count ? i : 2 * count - 1 - i;
            languages.scrollToPosition(position);
            // Idling lets the scroll lay out and bind the row before its holder is read; a row not
            // yet bound would give a null holder here.
            shadowOf(Looper.getMainLooper()).idle();
            if (languages.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rbLanguage).getVisibility() != View.VISIBLE) {
                if (i < count) {
                    hiddenDown.add(position);
                } else {
                    // Inserting at the front reverses the upward pass, so both lists end in
                    // ascending position order and are equal only if the same rows were hidden
                    // both ways.
                    hiddenUp.add(0, position);
                }
            }
        }
        assertEquals(hiddenDown, hiddenUp);
    }

    /** Job 9: a push message while logged in posts a notification that opens the main screen. */
    @Test
    public void pushMessagePostsNotification() {
        loggedIn(ASHA);
        // push() clears earlier notifications first, so the one returned belongs to this message.
        Notification n = push();
        assertNotNull(n);
        // The notification's custom RemoteViews is inflated into a throwaway FrameLayout so that
        // texts() can read what it shows.
        View view = n.contentView.apply(ApplicationProvider.getApplicationContext(), new FrameLayout(ApplicationProvider.getApplicationContext()));
        List<String> shown = texts(view);
        assertTrue(shown.toString(), shown.contains("Bus arrived") && shown.contains("Aarav reached school") && shown.contains("08:10 AM"));
        // The content intent is a PendingIntent; its saved intent names the screen a tap would
        // open.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ rules and error paths

    /** Job 1: saved state picks the first screen; offline, the retry dialog waits for the network. */
    @Test
    public void startRoutesBySavedStateAndOfflineRetries() {
        activated();
        launch();
        // Activated but not registered: the splash routes to login.
        follow(LoginActivity.class);
        // Unlike loggedIn(), the third argument is false: a parent who registered but has not
        // verified, so the next start routes to the code screen.
        session().createLoginSession(ASHA, "pw", false, true, "1", "Asha Patel", "0", false);
        launch();
        follow(OtpActivity.class);

        session().logout();
        // With both the login and the activation cleared, a start that gets online must route to
        // activation.
        session().addActivation(false);
        Runnable online = offline();
        launch();
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(retry.getWindow().getDecorView()).contains("Network connection"));
        // The networks are restored before the retry is tapped, so the retry finds a connection.
        online.run();
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Moves the looper clock 2 s on, so any routing the splash posted with a delay runs before
        // follow() looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        follow(ActivationActivity.class);
    }

    @Test
    public void activationRejectsEmptyAndUnknownKeys() {
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        // An empty key is refused without a request, so the toast is there at once.
        activation.findViewById(R.id.fabActivation).performClick();
        assertEquals("Please enter the activation key.", ShadowToast.getTextOfLatestToast());
        type(activation, R.id.edtServerName, "SCHOOL999");
        activation.findViewById(R.id.fabActivation).performClick();
        // An unknown key does go to the server, so its toast is awaited.
        waitUntil("toast", () -> "Invalid activation key.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(session().isActivated());
        // The screen stays open for another try.
        assertFalse(activation.isFinishing());
    }

    @Test
    public void registerRejectsEmptyShortAndUnknownNumbers() {
        activated();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.fabLogin).performClick();
        assertEquals("Please enter your mobile number.", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edMobileNumber, "98765");
        // Five digits fail the length check before any request; the toast is synchronous.
        login.findViewById(R.id.fabLogin).performClick();
        assertEquals("Please enter a valid mobile number.", ShadowToast.getTextOfLatestToast());
        // Ten digits pass that check, but the number is absent from the server's data, so the
        // message is the server's reply.
        type(login, R.id.edMobileNumber, "9000000000");
        login.findViewById(R.id.fabLogin).performClick();
        waitUntil("server message", () -> "This mobile number is not registered with the school".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(session().checkRegister());
    }

    /** Job 4: a wrong OTP or password shows the server's message; the right password logs in. */
    @Test
    public void wrongCodesShowServerMessageAndPasswordLogsIn() {
        OtpActivity otp = registered(ASHA);
        // registered() sets a code made from the id, "4171" for id 1, so "0000" never matches a
        // single-digit id.
        typeOtp(otp, "0000");
        waitUntil("server message", () -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(session().checkLogin());

        // RAVI's record uses a verification password, so registered() leaves its code null and the
        // password field shows instead of the code boxes.
        OtpActivity password = registered(RAVI);
        assertTrue(password.findViewById(R.id.edPassword).isShown());
        type(password, R.id.edPassword, "WRONG");
        password.findViewById(R.id.fabPassword).performClick();
        waitUntil("server message", () -> "Invalid verification password".equals(ShadowToast.getTextOfLatestToast()));
        // The verification password held in the server's data; registered() changes the record's
        // password id but not this one.
        type(password, R.id.edPassword, "PASS1234");
        password.findViewById(R.id.fabPassword).performClick();
        follow(MainActivity.class);
        assertTrue(session().checkLogin());
    }

    /** Job 4: after the 60 s timer the code is sent again, for the same mobile number. */
    @Test
    public void resendOtpAfterTimer() {
        OtpActivity otp = registered(ASHA);
        View resend = otp.findViewById(R.id.btnSendOtp);
        // Disabled while the 60 s countdown runs.
        assertFalse(resend.isEnabled());
        // Moving the main looper clock past 60 s finishes the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        // The register call sets a new password id on resend; the old one is kept so the wait
        // below can detect the change.
        String first = parent(ASHA).password;
        resend.performClick();
        waitUntil("new session", () -> !first.equals(session().getPasswordId()));
        // The resend restarts the countdown.
        assertFalse(resend.isEnabled());
        assertEquals(ASHA, session().getUserId());
        assertEquals(parent(ASHA).password, session().getPasswordId());
        // The code set by registered() still logs in after the resend.
        typeOtp(otp, parent(ASHA).otp);
        follow(MainActivity.class);
    }

    /** Job 4 STATUS "true" opens configuration, whose logout button (job 7) logs out. */
    @Test
    public void newParentOpensConfigurationWhichLogsOut() {
        OtpActivity otp = registered(NEHA);
        typeOtp(otp, parent(NEHA).otp);
        ConfigurationActivity configuration = follow(ConfigurationActivity.class);
        // The configuration screen shows its pages as the nav host's primary navigation fragment;
        // the children page is awaited before its logout button is used.
        waitUntil("children", () -> host(configuration).getChildFragmentManager().getPrimaryNavigationFragment() instanceof ChildrenFragment);
        Fragment shown = host(configuration).getChildFragmentManager().getPrimaryNavigationFragment();
        shown.requireView().findViewById(R.id.btnLogoutChild).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
        // Logging out here also ends on the activation screen.
        follow(ActivationActivity.class);
        assertFalse(session().checkLogin());
        assertFalse(parent(NEHA).loggedIn);
    }

    /** Job 5: with every child configured but Done not yet tapped, the start shows the done screen. */
    @Test
    public void startWithDoneFlagShowsDoneScreen() {
        loggedIn(ASHA);
        // With this saved flag set, the start opens configuration on the done page instead of
        // main.
        session().setIsDone(true);
        launch();
        ConfigurationActivity configuration = follow(ConfigurationActivity.class);
        waitUntil("done screen", () -> host(configuration).getChildFragmentManager().getPrimaryNavigationFragment() instanceof DoneFragment);
        View done = host(configuration).getChildFragmentManager().getPrimaryNavigationFragment().requireView();
        assertTrue(texts(done).contains("Asha Patel"));
        done.findViewById(R.id.btnDone).performClick();
        follow(MainActivity.class);
        assertTrue(configuration.isFinishing());
        // Tapping Done clears the flag, so a later start goes straight to main.
        assertFalse(session().getIsDone());
    }

    @Test
    public void startWithExpiredSessionLogsOut() {
        loggedIn(ASHA);
        // Clearing the server's password id makes the silent login reject the saved session.
        parent(ASHA).password = null;
        launch();
        follow(LoginActivity.class);
        assertEquals("Your session has expired, please register again", ShadowToast.getTextOfLatestToast());
        assertFalse(session().checkLogin());
    }

    /** Job 9 drops messages while logged out or with job 20's notification switch off. */
    @Test
    public void pushFollowsLoginAndNotificationSwitch() {
        activated();
        // Activated only, with nobody logged in, so the message is dropped.
        assertNull(push());
        loggedIn(ASHA);
        session().notificationSwitchState(false);
        assertNull(push());
        session().notificationSwitchState(true);
        assertNotNull(push());
    }

    // ------------------------------------------------------------------ helpers

    private Data.Parent parent(String mobile) {
        // findFirst().get() throws NoSuchElementException when the number is not in the data.
        return server.data.parents.stream().filter(p -> p.mobile.equals(mobile)).findFirst().get();
    }

    /** A parent who registered (server and saved session agree) and the OTP screen. */
    private OtpActivity registered(String mobile) {
        activated();
        Data.Parent p = parent(mobile);
        // Server record and session get the same password id, "pw" followed by the parent's id,
        // for example "pw1".
        p.password = "pw" + p.id;
        // Code "4", id, "7", id: "4171" for id 1. typeOtp() takes only the first four characters,
        // so this gives a four-digit code only for single-digit ids.
        p.otp = p.useVerificationPassword ? null : "4" + p.id + "7" + p.id;
        // Third argument false, fourth true: registered but not yet verified; the last argument
        // carries the record's choice between code and password.
        session().createLoginSession(mobile, p.password, false, true, String.valueOf(p.id), p.name, p.image, p.useVerificationPassword);
        // Built only after the session is saved, so the new screen starts from that saved state.
        return Robolectric.buildActivity(OtpActivity.class).setup().get();
    }

    /** A parent who logged in earlier. */
    private void loggedIn(String mobile) {
        activated();
        Data.Parent p = parent(mobile);
        p.password = "pw" + p.id;
        // Marked logged in on the server too, so the logout tests can see it turn false.
        p.loggedIn = true;
        session().createLoginSession(mobile, p.password, true, true, String.valueOf(p.id), p.name, p.image, p.useVerificationPassword);
    }

    /**
     * setText() replaces the whole field, so typing again into the same field starts afresh.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void typeOtp(OtpActivity otp, String code) {
        int[] ids = {R.id.otp1, R.id.otp2, R.id.otp3, R.id.otp4};
        for (int i = 0; i < 4; i++) {
            // One character per box; a code shorter than four characters makes substring() throw.
            type(otp, ids[i], code.substring(i, i + 1));
        }
    }

    private static NavHostFragment host(Activity activity) {
        // The cast holds only for ConfigurationActivity, whose nav host this id names.
        return (NavHostFragment) ((ConfigurationActivity) activity).getSupportFragmentManager().findFragmentById(R.id.navHostConfigurationFragment);
    }

    /** Opens the profile tab through the bottom navigation. */

    /** Hands a message to the push service as the push host would; the notification posted, or null. */
    private static Notification push() {
        NotificationManager manager = (NotificationManager) ApplicationProvider.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels everything first, so a notification from an earlier step cannot pass for this
        // message's.
        manager.cancelAll();
        RemoteMessage message = new RemoteMessage.Builder("x").addData("title", "Bus arrived")
                .addData("body", "Aarav reached school").addData("time", "08:10 AM").build();
        // The service is created through Robolectric and its handler is called directly on the
        // test thread, as the push host would call it.
        Robolectric.buildService(FirebaseMessegingReceiver.class).create().get().onMessageReceived(message);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Only the first notification is returned; null means the service posted nothing.
        return all.isEmpty() ? null : all.get(0);
    }
}
