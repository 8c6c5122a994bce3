/*
 * Tests the bus camera screens for two cameras, a four-channel MDVR and a two-channel dash cam.
 * Assertions cover the screens and what the server recorded: started streams in server.streams,
 * the dash cam's side in server.dashCamSide and captures in server.cameraFiles. Job tests reach
 * each screen the user's way through cameraDialog(); rule tests open a screen directly with the
 * intent from cameraIntent(). Rx computation timers run on rx, so app time moves only through
 * advance(), while await() fires due actions on every poll. The teardown fails any test whose Rx
 * errors reached no observer.
 */
package welratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubserver.StubServer;
import welratec.btrackparent.MainActivity;
import welratec.btrackparent.R;
import welratec.btrackparent.livecamera.dashcam.DashCamLandscapeActivity;
import welratec.btrackparent.livecamera.dashcam.DashCamRecordActivity;
import welratec.btrackparent.livecamera.dashcam.DashCamSnapshotActivity;
import welratec.btrackparent.livecamera.dashcam.DashCamVideoActivity;
import welratec.btrackparent.livecamera.mdvr.LiveImageActivity;
import welratec.btrackparent.livecamera.mdvr.LiveVideoChannelListActivity;
import welratec.btrackparent.livecamera.mdvr.LiveVideoLandscapeActivity;
import welratec.btrackparent.livecamera.mdvr.LiveVideoPortraitActivity;
import welratec.btrackparent.livecamera.mdvr.LiveVideoSnapshotActivity;
import welratec.model.VideoData;

/**
 * Jobs 24-28: the bus cameras, opened from live tracking's camera button. Asha's child Aarav
 * rides the bus with the MDVR (4 channels), Ravi's child Kabir the bus with the dash cam. The
 * app's Rx timers (status polls every 10 s, the one-minute wait) run on a test scheduler.
 */
public class CamerasTest extends AppTest {

    /**
     * Mobile numbers of the two parents, and the IMEIs of the two cameras. The server keys the
     * dash cam's stream and side by DASH_IMEI itself, while MDVR_IMEI is part of each channel's
     * stream name.
     */
    private static final String ASHA = "9876543210", RAVI = "9123456780";
    private static final String MDVR_IMEI = "358735071234567", DASH_IMEI = "358735079876543";

    /**
     * Installed as the computation scheduler; the app's timers on it fire only when
     * triggerActions() or advanceTimeBy() runs.
     */
    private final TestScheduler rx = new TestScheduler();
    /** Errors no observer took: on a device each one ends the app. */
    private final List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Before
    public void tripsRunToday() {
        // Set before any screen starts, so every timer the app schedules on the computation
        // scheduler lands on rx.
        RxJavaPlugins.setComputationSchedulerHandler(s -> rx);
        // Errors with no observer are collected here instead of reaching the default handler.
        RxJavaPlugins.setErrorHandler(crashes::add);
        // Term, trips and buses are made valid for today only, the date the server clock is set
        // to.
        everyDayASchoolDay(LocalDate.now(), LocalDate.now());
    }

    @After
    public void realTimers() {
        // Both handlers are reset before the check, so a failing assertion still leaves real
        // timers for the next test.
        RxJavaPlugins.setComputationSchedulerHandler(null);
        RxJavaPlugins.setErrorHandler(null);
        // List.equals() compares element by element, so any collected throwable fails the test and
        // appears in the message.
        assertEquals("the app crashed", new ArrayList<>(), crashes);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void job24_mdvrLiveVideoFromCameraButton() {
        Dialog features = cameraDialog(ASHA, "Aarav Patel");
        // For the MDVR bus: live video and snapshot offered, recording not.
        assertEquals(Arrays.asList(true, false, true), options(features));
        features.findViewById(R.id.tvLiveVideo).performClick();
        LiveVideoPortraitActivity live = follow(LiveVideoPortraitActivity.class);
        assertEquals("Live video", title(live));
        RecyclerView players = live.findViewById(R.id.rvPlayer);
        // The adapter is set only after the server's reply, so both the adapter and its four items
        // are awaited.
        await("four players", () -> players.getAdapter() != null && players.getAdapter().getItemCount() == 4);
        // One stream per channel was started on the server, and no others.
        assertEquals(new java.util.HashSet<>(streamNames(1, 2, 3, 4)), server.streams.keySet());
        GridLayoutManager grid = (GridLayoutManager) players.getLayoutManager();
        // Two players per row in the grid; the list/grid menu item switches to one column.
        assertEquals(2, grid.getSpanCount());
        live.onOptionsItemSelected(menuItem(live, R.id.menu_list_grid));
        assertEquals(1, grid.getSpanCount());

        // The second row must be laid out again after the switch before its full-screen view is
        // tapped.
        await("rows laid out", () -> players.getChildCount() > 1);
        // The second row opens the landscape player for channel 02.
        players.getChildAt(1).findViewById(R.id.viewFullScreen).performClick();
        LiveVideoLandscapeActivity full = follow(LiveVideoLandscapeActivity.class);
        assertEquals("Channel 02", ((TextView) full.findViewById(R.id.tvChannelTitle)).getText().toString());
        // The progress bar disappears once the player has buffered.
        await("player buffered", () -> full.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void job25_mdvrSnapshotFromCameraButton() throws Exception {
        Dialog features = cameraDialog(ASHA, "Aarav Patel");
        features.findViewById(R.id.tvSnapshot).performClick();
        LiveVideoSnapshotActivity channels = follow(LiveVideoSnapshotActivity.class);
        assertEquals("Snapshot", title(channels));
        RecyclerView list = channels.findViewById(R.id.rvSnapshotChannelList);
        await("channel rows", () -> list.getChildCount() == 4);
        // One row per channel, in channel order.
        assertEquals(Arrays.asList("Channel 01", "Channel 02", "Channel 03", "Channel 04"), texts(list));
        // The third row asks for channel 03's picture.
        list.getChildAt(2).findViewById(R.id.tvChannelTitle).performClick();

        LiveImageActivity image = follow(LiveImageActivity.class);
        assertEquals("", title(image));
        // The tap asks the camera for exactly one snapshot; the file name ends with the two-digit
        // channel.
        await("snapshot requested", () -> server.cameraFiles.size() == 1);
        assertTrue(server.cameraFiles.get(0).path.endsWith("_03.jpg"));
        // The app's timers are moved 10 s on before the picture can appear.
        advance(10);
        ImageView shown = image.findViewById(R.id.ivMdvrSnapshot);
        await("picture shown", () -> shown.getDrawable() instanceof BitmapDrawable);
        assertSamePicture("mdvr_ch3.jpg", shown.getDrawable());
    }

    @Test
    public void job26_dashCamLiveFromCameraButton() throws Exception {
        Dialog features = cameraDialog(RAVI, "Kabir Kumar");
        // The dash cam bus offers all three options.
        assertEquals(Arrays.asList(true, true, true), options(features));
        features.findViewById(R.id.tvLiveVideo).performClick();
        DashCamVideoActivity live = follow(DashCamVideoActivity.class);
        assertEquals("Live video", title(live));
        // The dash cam's stream is keyed by the IMEI itself, not by per-channel names as on the
        // MDVR.
        await("stream started", () -> server.streams.containsKey(DASH_IMEI));
        assertEquals("front", server.dashCamSide.get(DASH_IMEI));

        // The playing player is read from the screen's private nodePlayer field before the switch,
        // so the test can later check that this same player stopped.
        cn.nodemedia.NodePlayer front = (cn.nodemedia.NodePlayer) field(live, "nodePlayer");
        live.findViewById(R.id.btnSwitchCam).performClick();
        await("switched to the back camera", () -> "back".equals(server.dashCamSide.get(DASH_IMEI)));
        // Switching must stop the old player, not only start the other side.
        await("front camera's player stopped", () -> !front.isPlaying());
        live.findViewById(R.id.btnMaxCam).performClick();
        DashCamLandscapeActivity full = follow(DashCamLandscapeActivity.class);
        // The landscape screen is given the back camera as channel "02".
        assertEquals("02", full.getIntent().getStringExtra("channelNumber"));
        await("player buffered", () -> full.findViewById(R.id.loadingNodePlayer).getVisibility() == View.GONE);
        // Opening full screen leaves the camera on the back side.
        assertEquals("back", server.dashCamSide.get(DASH_IMEI));
    }

    @Test
    public void job27_dashCamSnapshotsFromCameraButton() throws Exception {
        Dialog features = cameraDialog(RAVI, "Kabir Kumar");
        features.findViewById(R.id.tvSnapshot).performClick();
        DashCamSnapshotActivity snapshots = follow(DashCamSnapshotActivity.class);
        assertEquals("Snapshot", title(snapshots));
        // No snapshots yet, so the empty view shows.
        await("empty list", () -> snapshots.findViewById(R.id.no_data_view_white).getVisibility() == View.VISIBLE);

        snapshots.onOptionsItemSelected(menuItem(snapshots, R.id.menu_snap_shot));
        // The menu item opens a popup naming the sides; Back takes the picture, saved with the
        // suffix _02.
        clickPopupItem("Back");
        await("snapshot taken", () -> server.cameraFiles.size() == 1);
        assertTrue(server.cameraFiles.get(0).path.endsWith("_02.jpg"));

        // Reopened with the same intent so the list is loaded again and includes the new file.
        DashCamSnapshotActivity again = reopen(snapshots);
        RecyclerView list = again.findViewById(R.id.rvDashCamSnapshotList);
        // Waits for both the single row and its decoded thumbnail.
        await("thumbnail", () -> list.getChildCount() == 1
                && ((ImageView) list.getChildAt(0).findViewById(R.id.ivDashCamSnapshot)).getDrawable() instanceof BitmapDrawable);
        list.getChildAt(0).findViewById(R.id.ivDashCamSnapshot).performClick();
        // The tap opens a dialog; it is awaited until it holds the full-size image view.
        await("full screen", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ivFullSnapshot) != null);
        ImageView full = ShadowDialog.getLatestDialog().findViewById(R.id.ivFullSnapshot);
        assertSamePicture("dash_back.jpg", full.getDrawable());
        // The screen is recreated while the dialog still shows; idle() lets the old activity's
        // teardown run, so any error it raises reaches the crash list checked after the test.
        again.recreate();
        idle();
    }

    @Test
    public void job28_dashCamRecordingsFromCameraButton() {
        Dialog features = cameraDialog(RAVI, "Kabir Kumar");
        features.findViewById(R.id.tvRecording).performClick();
        DashCamRecordActivity record = follow(DashCamRecordActivity.class);
        assertEquals("Recording", title(record));
        await("empty list", () -> record.findViewById(R.id.no_data_view_white).getVisibility() == View.VISIBLE);

        Dialog dialog = recordDialog(record);
        // Dragging five values to the left leaves the ruler at 15 seconds.
        drag(dialog.findViewById(R.id.secondSelector), 5);
        assertEquals("15", ((TextView) dialog.findViewById(R.id.tvSeconds)).getText().toString());
        // The second camera button picks the camera whose files end in _02.
        dialog.findViewById(R.id.btnCameraSelection2).performClick();
        dialog.findViewById(R.id.btnRecord).performClick();
        await("clip recorded", () -> server.cameraFiles.size() == 1);
        StubServer.CameraFile clip = server.cameraFiles.get(0);
        assertTrue(clip.path.endsWith("_02.mp4"));
        // The server stored the length chosen on the ruler.
        assertEquals(15, clip.duration);

        // Lets the media framework report each clip's length, so the row can show 15 s as 00:15.
        clipsLastAsRecorded();
        DashCamRecordActivity again = reopen(record);
        RecyclerView list = again.findViewById(R.id.rvDashCamVideoList);
        await("clip row", () -> list.getChildCount() == 1);
        // Each row's texts: the server's inserted time, then the length as mm:ss.
        assertEquals(Arrays.asList(clip.insertedTime, "00:15"), texts(list));
        list.getChildAt(0).findViewById(R.id.layPlaybackVideo).performClick();
        DashCamLandscapeActivity player = follow(DashCamLandscapeActivity.class);
        // The app's timers are moved 20 s on before the player reports buffered.
        advance(20);
        await("clip playing", () -> player.findViewById(R.id.loadingNodePlayer).getVisibility() == View.GONE);
        // Playing a recorded clip must not start a live stream for that camera.
        assertFalse("a recorded clip starts no live stream", server.streams.containsKey(DASH_IMEI));
    }

    // ---------------------------------------------------------------- rules

    /** An option shows only when the bus's camera has its feature id. */
    @Test
    public void featureIdsChooseTheOptions() {
        // Compared with job 24's list, only live video changes once feature 4109 is removed.
        server.data.buses.get(0).video.cameraFeature.removeIf(f -> f.featureId == 4109);
        Dialog features = cameraDialog(ASHA, "Aarav Patel");
        assertEquals(Arrays.asList(false, false, true), options(features));
    }

    /** Each poll of the stat page restarts exactly the channels it lists without <active/>. */
    @Test
    public void pollRestartsInactiveStreams() {
        Robolectric.buildActivity(LiveVideoPortraitActivity.class, cameraIntent(LiveVideoPortraitActivity.class, "mdvr")).setup();
        await("four streams", () -> server.streams.size() == 4);
        // Lets the first poll settle before the start times are recorded.
        idle();
        List<String> names = streamNames(1, 2, 3, 4);
        // Channel 02's start time is moved 11 minutes behind the server clock, which the test
        // relies on to make that stream report inactive.
        long stale = StubServer.clock.millis() - 11 * 60 * 1000;
        server.streams.put(names.get(1), stale);
        // Copy of every start time, to prove later that the other channels were never restarted.
        Map<String, Long> before = new HashMap<>(server.streams);
        // One 10 s poll period.
        advance(10);
        // A restart records a newer start time than the stale one.
        await("channel 02 restarted", () -> server.streams.get(names.get(1)) > stale);
        // A second poll; channels that stayed active keep their earlier start times.
        advance(10);
        for (String other : Arrays.asList(names.get(0), names.get(2), names.get(3))) {
            assertEquals(other, before.get(other), server.streams.get(other));
        }
    }

    /** After a snapshot or a recording, the next one is refused for one minute. */
    @Test
    public void oneMinuteBetweenCaptures() {
        DashCamSnapshotActivity snapshots = Robolectric.buildActivity(DashCamSnapshotActivity.class,
                cameraIntent(DashCamSnapshotActivity.class, "dashcam")).setup().get();
        snapshots.onOptionsItemSelected(menuItem(snapshots, R.id.menu_snap_shot));
        clickPopupItem("Front");
        await("snapshot taken", () -> server.cameraFiles.size() == 1);
        // 59 s later the minute is not over.
        advance(59);
        snapshots.onOptionsItemSelected(menuItem(snapshots, R.id.menu_snap_shot));
        clickPopupItem("Back");
        idle();
        // The refused request never reaches the server: still one file, and the wait toast shows.
        assertEquals(1, server.cameraFiles.size());
        assertEquals(snapshots.getString(R.string.wait_for_one_min_over), ShadowToast.getTextOfLatestToast());
        // At 60 s the wait is over and the next snapshot is taken.
        advance(1);
        snapshots.onOptionsItemSelected(menuItem(snapshots, R.id.menu_snap_shot));
        clickPopupItem("Back");
        await("second snapshot", () -> server.cameraFiles.size() == 2);

        DashCamRecordActivity record = Robolectric.buildActivity(DashCamRecordActivity.class,
                cameraIntent(DashCamRecordActivity.class, "dashcam")).setup().get();
        // The recording is taken at once, with no wait after the snapshot just taken; its file is
        // the third.
        recordDialog(record).findViewById(R.id.btnRecord).performClick();
        await("clip recorded", () -> server.cameraFiles.size() == 3);
        Dialog refused = recordDialog(record);
        refused.findViewById(R.id.btnRecord).performClick();
        idle();
        // A refusal leaves the dialog open, so its own button is tapped again after the wait.
        assertTrue(refused.isShowing());
        assertEquals(record.getString(R.string.wait_for_one_min_over), ShadowToast.getTextOfLatestToast());
        advance(60);
        refused.findViewById(R.id.btnRecord).performClick();
        await("second clip", () -> server.cameraFiles.size() == 4);
    }

    /** A capture the camera refuses shows the server's reason. */
    @Test
    public void refusedCapturesShowTheReason() {
        for (stubserver.Data.Bus bus : server.data.buses) {
            if (DASH_IMEI.equals(bus.imei)) {
                // Features are removed only on the dash cam's bus record. cameraIntent() still
                // lists these ids, so both captures stay offered and the refusal comes from the
                // server.
                bus.video.cameraFeature.removeIf(f -> f.featureId == 4111 || f.featureId == 4113);
            }
        }
        DashCamSnapshotActivity snapshots = Robolectric.buildActivity(DashCamSnapshotActivity.class,
                cameraIntent(DashCamSnapshotActivity.class, "dashcam")).setup().get();
        snapshots.onOptionsItemSelected(menuItem(snapshots, R.id.menu_snap_shot));
        clickPopupItem("Front");
        await("snapshot refused", () -> "Snapshots are not available on this device".equals(ShadowToast.getTextOfLatestToast()));

        DashCamRecordActivity record = Robolectric.buildActivity(DashCamRecordActivity.class,
                cameraIntent(DashCamRecordActivity.class, "dashcam")).setup().get();
        recordDialog(record).findViewById(R.id.btnRecord).performClick();
        await("recording refused", () -> "Recording is not available on this device".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A clip whose length the media framework cannot read is listed without a length. */
    @Test
    public void unreadableClipIsListed() {
        DashCamRecordActivity record = Robolectric.buildActivity(DashCamRecordActivity.class,
                cameraIntent(DashCamRecordActivity.class, "dashcam")).setup().get();
        recordDialog(record).findViewById(R.id.btnRecord).performClick();
        await("clip recorded", () -> server.cameraFiles.size() == 1);
        StubServer.CameraFile clip = server.cameraFiles.get(0);
        // Registering an IOException for the clip's URL makes the media framework fail to read it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://school.tracking-server.example/" + clip.path),
                new java.io.IOException("unreadable"));
        RecyclerView list = reopen(record).findViewById(R.id.rvDashCamVideoList);
        await("clip row", () -> list.getChildCount() == 1);
        // The row then holds only the inserted time, with no length.
        assertEquals(Arrays.asList(clip.insertedTime), texts(list));
    }

    /** Each row of the players plays its own channel, after a switch to the list and scrolling too. */
    @Test
    public void rowsPlayTheirOwnChannel() throws Exception {
        LiveVideoPortraitActivity live = Robolectric.buildActivity(LiveVideoPortraitActivity.class,
                cameraIntent(LiveVideoPortraitActivity.class, "mdvr")).setup().get();
        RecyclerView players = live.findViewById(R.id.rvPlayer);
        // Four rows laid out before switching to the list.
        await("four rows", () -> players.getAdapter() != null && players.getChildCount() == 4);
        live.onOptionsItemSelected(menuItem(live, R.id.menu_list_grid));
        // Scrolling to the last row rebinds recycled holders; a row left on another channel's
        // player would show up here.
        players.scrollToPosition(3);
        await("last row", () -> players.findViewHolderForAdapterPosition(3) != null);
        for (int i = 0; i < players.getChildCount(); i++) {
            View row = players.getChildAt(i);
            List<Object> shown = new ArrayList<>();
            // readyPlayerList is the adapter's private list of NodePlayer objects; each one's
            // private playerView and inputUrl are read by reflection.
            for (Object player : (List<?>) field(players.getAdapter(), "readyPlayerList")) {
                // A player counts for a row only if it draws into that row's playerView and is
                // playing.
                if (field(player, "playerView") == row.findViewById(R.id.playerView) && ((cn.nodemedia.NodePlayer) player).isPlaying()) {
                    shown.add(field(player, "inputUrl"));
                }
            }
            // Adapter position 0 is channel 01; each row must have exactly one playing player, on
            // its own channel's stream.
            String channel = streamNames(players.getChildAdapterPosition(row) + 1).get(0);
            assertEquals(Arrays.asList("rtmp://stream.tracking-server.example/live/" + channel), shown);
        }
    }

    /** The filter's All row: checked only while every channel is, and toggling it sets them all. */
    @Test
    public void channelFilterAllRow() {
        LiveVideoPortraitActivity live = Robolectric.buildActivity(LiveVideoPortraitActivity.class,
                cameraIntent(LiveVideoPortraitActivity.class, "mdvr")).setup().get();
        RecyclerView players = live.findViewById(R.id.rvPlayer);
        await("four players", () -> players.getAdapter() != null && players.getAdapter().getItemCount() == 4);
        live.onOptionsItemSelected(menuItem(live, R.id.menu_live_streaming_filter));
        LiveVideoChannelListActivity filter = follow(LiveVideoChannelListActivity.class);
        assertEquals("Channels", title(filter));
        RecyclerView rows = filter.findViewById(R.id.rvChannelList);
        // Five rows: All first, then the four channels.
        await("five rows", () -> rows.getChildCount() == 5);
        assertEquals("All", texts(rows).get(0));
        assertEquals(Arrays.asList(true, true, true, true, true), checks(rows));

        // Unchecking channel 02 (row 2) also unchecks All.
        tapRow(rows, 2);
        assertEquals(Arrays.asList(false, true, false, true, true), checks(rows));
        // All, tapped while some channel is unchecked, checks every row.
        tapRow(rows, 0);
        assertEquals(Arrays.asList(true, true, true, true, true), checks(rows));
        // All, tapped while every row is checked, unchecks them all.
        tapRow(rows, 0);
        assertEquals(Arrays.asList(false, false, false, false, false), checks(rows));
        filter.onOptionsItemSelected(menuItem(filter, R.id.menu_channel_filter_save));
        // Saving with no channel is refused, and the screen stays open.
        assertEquals(filter.getString(R.string.please_select_channel), ShadowToast.getTextOfLatestToast());
        assertFalse(filter.isFinishing());

        tapRow(rows, 1);
        tapRow(rows, 3);
        // Channels 01 and 03 are checked.
        assertEquals(Arrays.asList(false, true, false, true, false), checks(rows));
        filter.onOptionsItemSelected(menuItem(filter, R.id.menu_channel_filter_save));
        assertTrue(filter.isFinishing());
        // The filter's result code and intent are handed to the live screen through
        // receiveResult(), as the system would on return.
        shadowOf(live).receiveResult(new Intent(live, LiveVideoChannelListActivity.class),
                shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // Two players remain; the second is channel 03.
        await("two players", () -> players.getAdapter().getItemCount() == 2 && players.getChildCount() == 2);
        players.getChildAt(1).findViewById(R.id.viewFullScreen).performClick();
        Intent full = nextOf(LiveVideoLandscapeActivity.class);
        assertEquals("Channel 03", full.getStringExtra("channelName"));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in, opens the child's live tracking from the dashboard and taps the camera button. */
    private Dialog cameraDialog(String mobile, String child) {
        loggedInAs(mobile);
        launch();
        MainActivity main = follow(MainActivity.class);
        // The dashboard may open live tracking at once or show the student list; whichever comes
        // first decides whether a row must be tapped.
        await("dashboard", () -> tracking(main) != null || row(main.findViewById(R.id.rvStudentList), child) != null);
        if (tracking(main) == null) {
            // Tapping the child's row opens live tracking.
            row(main.findViewById(R.id.rvStudentList), child).findViewById(R.id.layMain).performClick();
        }
        await("camera button", () -> tracking(main) != null && tracking(main).getView() != null
                && tracking(main).requireView().findViewById(R.id.btnLiveVideo).getVisibility() == View.VISIBLE);
        tracking(main).requireView().findViewById(R.id.btnLiveVideo).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the feature dialog has the live video option, so this confirms the right dialog is
        // the latest.
        assertNotNull(dialog.findViewById(R.id.tvLiveVideo));
        return dialog;
    }

    private static Fragment tracking(MainActivity main) {
        // Live tracking lives in the current page's tab area under the text of the from_dashboard
        // string.
        return tab(main, main.getString(R.string.from_dashboard));
    }

    private static View row(RecyclerView list, String text) {
        // Returns null while the list is missing or detached. A row matches when its first text
        // starts with the child's name followed by " - "; a row with no text would make get(0)
        // throw.
        for (int i = 0; list != null && list.isAttachedToWindow() && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).get(0).startsWith(text + " - ")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Live video, recording and snapshot: which the feature dialog shows. */
    private static List<Boolean> options(Dialog dialog) {
        // Always in this order: live video, recording, snapshot.
        List<Boolean> shown = new ArrayList<>();
        for (int id : new int[] {R.id.tvLiveVideo, R.id.tvRecording, R.id.tvSnapshot}) {
            shown.add(dialog.findViewById(id).getVisibility() == View.VISIBLE);
        }
        return shown;
    }

    /** The intent the live tracking screen gives a camera screen for Aarav's or Kabir's bus. */
    private Intent cameraIntent(Class<? extends Activity> screen, String type) {
        boolean mdvr = type.equals("mdvr");
        VideoData video = new VideoData();
        video.setCameraTypeName(type);
        // Channel count and feature ids differ by type; the screens read them from the videoData
        // extra.
        video.setTotalChannel(mdvr ? 4 : 2);
        video.setStreamingServer("stream.tracking-server.example");
        video.setStorageServer("stream.tracking-server.example");
        video.setCameraFeatureIds(mdvr ? "4109,4110" : "4112,4111,4113");
        // Logs in the parent whose child rides that bus.
        loggedInAs(mdvr ? ASHA : RAVI);
        return new Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), screen)
                .putExtra("videoData", video).putExtra("studentId", mdvr ? "201" : "203")
                .putExtra("vehicleId", mdvr ? 11 : 12).putExtra("imeiNo", mdvr ? MDVR_IMEI : DASH_IMEI);
    }

    private static List<String> streamNames(int... channels) {
        List<String> names = new ArrayList<>();
        for (int ch : channels) {
            // For channel 3 this gives live_358735071234567_03_00.
            names.add(String.format("live_%s_%02d_00", MDVR_IMEI, ch));
        }
        return names;
    }

    /** waitUntil, with the app's timers run when due and frames drawn. */
    private void await(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            // Each poll first fires due Rx actions, then runs 20 ms of main-looper time so posted
            // work and frames run; waitUntil() still sleeps 25 ms between polls.
            rx.triggerActions();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** The app's timers moved on by this many seconds. */
    private void advance(long seconds) {
        // advanceTimeBy() runs every rx action due in that span, in time order; idle() then lets
        // the main thread handle the results.
        rx.advanceTimeBy(seconds, TimeUnit.SECONDS);
        idle();
    }

    private void idle() {
        long end = System.currentTimeMillis() + 1000;
        // The condition can only hold after a full second of real time, so replies from the server
        // on network threads arrive and are handled during the polling.
        await("a second", () -> System.currentTimeMillis() > end);
    }

    /** The title that the screen's toolbar shows. */
    private static String title(Activity activity) {
        // String.valueOf() turns a null title into the text "null" rather than throwing.
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField() finds only fields declared on the object's own class, not inherited
        // ones.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static MenuItem menuItem(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Idles first, so a menu that is inflated by posted work is in place.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = toolbar.getMenu().findItem(id);
        assertNotNull("menu item", item);
        return item;
    }

    /** Taps the item with this title in the popup menu on screen, as the user would. */
    private void clickPopupItem(String title) {
        idle();
        ListView menu = null;
        // The popup sits in its own window, outside the activity's views, so every root view in
        // WindowManagerGlobal's private mViews list is searched.
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (Object root : (List<?>) views.get(global)) {
                ListView found = findList((View) root);
                if (found != null && found.isShown()) {
                    // The last visible list found wins, the root added most recently.
                    menu = found;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        assertNotNull("popup menu", menu);
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A menu item's toString() gives its title.
            if (adapter.getItem(i).toString().equals(title)) {
                // No item view is passed; the position and id pick the item.
                menu.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }


    private Dialog recordDialog(DashCamRecordActivity record) {
        record.onOptionsItemSelected(menuItem(record, R.id.menu_record));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Drags the seconds ruler to the left by this many values. */
    private void drag(View ruler, int values) {
        // Ruler values are taken to be 12 dp apart: at density 2 that is 24 px, so five values
        // move 120 px.
        float step = 12 * ruler.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // Down, move and up at a fixed height of 20 px, starting from x = 300.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300 - values * step, 20, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300 - values * step, 20, 0));
    }

    /** The media framework reads each recorded clip's length as the camera recorded it. */
    private void clipsLastAsRecorded() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (StubServer.CameraFile f : server.cameraFiles) {
                // Files are matched by their URL under the school's base URL; other sources get no
                // info.
                if (source.equals(DataSource.toDataSource("http://school.tracking-server.example/" + f.path))) {
                    // Duration in seconds times 1000 gives milliseconds; for a 15 s clip, 15000.
                    return new ShadowMediaPlayer.MediaInfo((int) f.duration * 1000, 0);
                }
            }
            return null;
        });
    }

    /** The same screen opened again, as from the camera button. */
    private static <T extends Activity> T reopen(T screen) {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) screen.getClass();
        // Copying the intent keeps its extras; the new activity goes through setup from the start.
        return Robolectric.buildActivity(type, new Intent(screen.getIntent())).setup().get();
    }

    private static Intent nextOf(Class<? extends Activity> type) {
        Intent intent;
        // Unlike follow(), takes only intents already queued, drops those before the match and
        // does not wait.
        while ((intent = nextStarted()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    private static List<Boolean> checks(RecyclerView rows) {
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // One checkbox per child, in layout order, which matches the adapter order while every
            // row is on screen.
            checked.add(((CheckBox) rows.getChildAt(i).findViewById(R.id.cbChannel)).isChecked());
        }
        return checked;
    }

    private void tapRow(RecyclerView rows, int position) {
        rows.getChildAt(position).findViewById(R.id.viewChannelSelection).performClick();
        // 50 ms of looper time for the adapter to rebind the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The picture on screen is the stand-in camera's file (same colour at the centre). */
    private void assertSamePicture(String file, Drawable shown) throws java.io.IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(server.dir.resolve("files").resolve(file));
        Bitmap expected = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Bitmap actual = ((BitmapDrawable) shown).getBitmap();
        // Each centre comes from the bitmap's own width and height, so pictures of different sizes
        // can still be compared.
        assertEquals(expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2),
                actual.getPixel(actual.getWidth() / 2, actual.getHeight() / 2));
    }
}
