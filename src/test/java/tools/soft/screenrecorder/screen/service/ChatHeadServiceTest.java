/*
 * Exercises the floating bubble service under Robolectric: starting and stopping it from the
 * gallery switch, touch gestures on the bubble, the menu buttons with their count-down overlay,
 * and the buttons of its notification. Tests start the service through a controller, then reach it
 * through the static chatHeadView, windowManager and video size fields. Host.windowViews serves as
 * the list of views now on screen. A snap to an edge asks for a new start of the service, and
 * restart feeds that intent back into the same controller. reportRunning makes ActivityManager
 * list the service as running. Time moves on the paused main looper through idle, except where the
 * bubble times a tap by the wall clock.
 */
package tools.soft.screenrecorder.screen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tools.soft.screenrecorder.Host;
import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.activities.DialogActivity;
import tools.soft.screenrecorder.screen.activities.RecordActivity;
import tools.soft.screenrecorder.screen.activities.ScreenCaptureImageActivity;
import tools.soft.screenrecorder.screen.gallery.MyCreationActivity;
import utils.AppPrefs;

/** J4-J7: the floating bubble service, its gestures, its menu and its notification's buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp") // wider than the bubble with its menu, so either edge shows
public class ChatHeadServiceTest {
    /**
     * Shared by every helper; service holds the current test's controller, so restart and destroy
     * act on the same service instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private ServiceController<ChatHeadService> service;

    @Before
    public void notRecording() {
        // static, so a recording flagged by another test class would change the gallery's start
        RecordActivity.isRecording = false;
    }

    // J4
    @Test
    public void switchStartsBubbleWithNotificationAndStopsItAgain() {
        MyCreationActivity gallery = openGallery();
        Switch sw = gallery.findViewById(R.id.sw_service);
        sw.performClick();
        // The switch's start is only recorded by the shadow application; building the service with
        // that same intent runs its create and start commands.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(ChatHeadService.class, started).create().startCommand(0, 1);
        View bubble = ChatHeadService.chatHeadView;
        // The remove target is a window view of its own, added hidden next to the bubble.
        View remove = windowView(R.id.remove_img);
        assertTrue(Host.windowViews().contains(bubble));
        assertEquals(View.GONE, remove.getVisibility());
        // tapNotification reads the notification back under this same id.
        assertNotNull(shadowOf(notifications).getNotification(1005));

        while (shadowOf(app).getNextStoppedService() != null) ; // the stops before each start
        // The service is listed as running before the second click, which is the click that turns
        // the switch off.
        reportRunning();
        sw.performClick();
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A stop request is only recorded, so destroy runs the teardown, which takes both window
        // views off screen.
        service.destroy();
        assertFalse(Host.windowViews().contains(bubble));
        assertFalse(Host.windowViews().contains(remove));
    }

    // J5
    @Test
    public void quickTapTogglesTheMenuAndASlowPressSnapsLeft() throws InterruptedException {
        start();
        ViewGroup pressed = ChatHeadService.chatHeadView;
        touch(MotionEvent.ACTION_DOWN, 10, 150);
        Thread.sleep(400); // the bubble times a tap by the wall clock
        touch(MotionEvent.ACTION_UP, 10, 150);
        // A press held past the tap limit is treated as a release: the menu is untouched and the
        // bubble leaves the window to be re-added by a new start.
        assertEquals("a slow press is no tap", View.VISIBLE, pressed.findViewById(R.id.linear).getVisibility());
        assertFalse(Host.windowViews().contains(pressed));
        restart();
        // Near the left edge the new bubble is laid out icon first; after 600 ms of idling its
        // snap has brought x to 0.
        assertEquals("bubble first: chathead_bar3", R.id.main_icon, ChatHeadService.chatHeadView.getChildAt(0).getId());
        idle(600);
        assertEquals(0, params().x);

        // Down and up with no wait fall inside the tap limit, so each pair toggles the menu and
        // leaves the bubble on screen.
        View menu = ChatHeadService.chatHeadView.findViewById(R.id.linear);
        touch(MotionEvent.ACTION_DOWN, 10, 150);
        touch(MotionEvent.ACTION_UP, 10, 150);
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(Host.windowViews().contains(ChatHeadService.chatHeadView));
        touch(MotionEvent.ACTION_DOWN, 10, 150);
        touch(MotionEvent.ACTION_UP, 10, 150);
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void dragMovesBubbleAndSnapsItToTheNearerEdge() {
        start();
        touch(MotionEvent.ACTION_DOWN, 10, 150);
        touch(MotionEvent.ACTION_MOVE, 250, 300);
        // The finger moved 240 right and 150 down, so the asserted 240 and 250 mean the bubble
        // started at (0, 100).
        assertEquals(240, params().x);
        assertEquals(250, params().y);
        touch(MotionEvent.ACTION_UP, 250, 300);
        restart();
        // The restart after the drag must not add a second remove view.
        assertEquals("one remove view", 1, Host.windowViews().stream().filter(view -> view.findViewById(R.id.remove_img) != null).count());
        // At x 240 the bubble lies in the right half of the screen, so it is laid out menu first
        // and snaps flush to the right edge, keeping its y.
        assertEquals("menu first: chathead_bar4", R.id.linear, ChatHeadService.chatHeadView.getChildAt(0).getId());
        idle(600);
        assertEquals(screen().x - ChatHeadService.chatHeadView.getWidth(), params().x);
        assertEquals(250, params().y);
    }

    @Test
    public void longPressShowsRemoveViewAndReleaseThereStopsTheService() {
        start();
        View remove = windowView(R.id.remove_img);
        touch(MotionEvent.ACTION_DOWN, 10, 150);
        // Holding 600 ms without moving counts as a long press, which shows the remove target.
        idle(600);
        assertEquals(View.VISIBLE, remove.getVisibility());
        Point screen = screen();
        // Releasing 5 pixels above the bottom centre lands on the remove target, so the service
        // stops instead of snapping, and no new start is requested.
        touch(MotionEvent.ACTION_MOVE, screen.x / 2, screen.y - 5);
        touch(MotionEvent.ACTION_UP, screen.x / 2, screen.y - 5);
        assertEquals(View.GONE, remove.getVisibility());
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull("no snap restart", shadowOf(app).getNextStartedService());
    }

    // J6
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void recordPicksFirstFittingResolutionCountsDownThenRecords() {
        start();
        // The service reads its options from the settings preferences file; a count of 3 shows 3,
        // 2 and 1.
        settings().edit().putString("example_list_count_down", "3").commit();
        ChatHeadService.chatHeadView.findViewById(R.id.record_move).performClick();
        // 1080x1920 px: 1920x1080 is the first listed entry that fits, 426x240 fits too
        assertEquals("1920x1080", settings().getString("example_list_resolution", null));
        assertEquals(1920, ChatHeadService.videoWidth);
        assertEquals(1080, ChatHeadService.videoHeight);
        // A second click while the count runs must not begin another count; the final null check
        // proves only one start happened.
        ChatHeadService.chatHeadView.findViewById(R.id.record_move).performClick(); // again while counting
        countsDownThenStarts(RecordActivity.class);
        assertNull("started once", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void captureCountsDownThenCapturesWithoutTheBubble() {
        start();
        settings().edit().putString("example_list_count_down", "3").commit();
        ChatHeadService.chatHeadView.findViewById(R.id.capture_move).performClick();
        countsDownThenStarts(ScreenCaptureImageActivity.class);
        // After the count the bubble is off screen while the capture activity starts.
        assertFalse(Host.windowViews().contains(ChatHeadService.chatHeadView));
    }

    @Test
    public void zeroCountDownRecordsAtOnceAndOtherButtonsOpenTheirScreens() {
        start();
        settings().edit().putString("example_list_count_down", "0").commit();
        ChatHeadService.chatHeadView.findViewById(R.id.record_move).performClick();
        // A count of 0 skips the overlay altogether and starts the recording on the click itself.
        assertNull(windowView(R.id.txt_count_down));
        assertStarted(RecordActivity.class);
        ChatHeadService.chatHeadView.findViewById(R.id.review_move).performClick();
        assertStarted(MyCreationActivity.class);
        ChatHeadService.chatHeadView.findViewById(R.id.setting_move).performClick();
        assertStarted(DialogActivity.class);
    }

    // J7
    @Test
    public void notificationRecordCountsDownWhileTheServiceRuns() {
        start();
        // Without the running report, the record button only toasts, as the next test shows.
        reportRunning();
        tapNotification(R.id.noti_record_play);
        countsDownThenStarts(RecordActivity.class);
    }

    @Test
    public void notificationRecordWithoutRunningServiceOnlyToasts() {
        start();
        tapNotification(R.id.noti_record_play);
        // The toast's text ends in a space.
        assertEquals("Please Start Service ", ShadowToast.getTextOfLatestToast());
        assertNull(windowView(R.id.txt_count_down));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationCameraCountsDownThenCaptures() {
        start();
        // The camera button counts down even though the service was never reported as running.
        tapNotification(R.id.noti_record_camera);
        countsDownThenStarts(ScreenCaptureImageActivity.class);
    }

    @Test
    public void notificationOpensGalleryAndSettingsAndCloseClearsIt() {
        start();
        tapNotification(R.id.noti_record_preview);
        assertStarted(MyCreationActivity.class);
        tapNotification(R.id.noti_record_settings);
        assertStarted(DialogActivity.class);
        tapNotification(R.id.noti_record_close);
        // Close cancels the service notification, leaving none posted.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void notificationStopPutsTheBubbleBack() {
        // The gallery is opened first so its switch exists when the pause handling sets it
        // checked.
        MyCreationActivity gallery = openGallery();
        start();
        reportRunning();
        // With the bubble removed, pause must re-add it, toast, clear the notification and check
        // the gallery's switch.
        ChatHeadService.windowManager.removeView(ChatHeadService.chatHeadView); // as a recording does
        tapNotification(R.id.pause);
        assertEquals(app.getString(R.string.record_stop), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(((Switch) gallery.findViewById(R.id.sw_service)).isChecked());
        assertTrue(Host.windowViews().contains(ChatHeadService.chatHeadView));
    }

    private MyCreationActivity openGallery() {
        // Same preference as openedAfterTour, but the looper is not drained here.
        AppPrefs.putInt(app, "Pendant_pref", 20);
        return Robolectric.buildActivity(MyCreationActivity.class).setup().get();
    }

    private void start() {
        // Start id 1; restart uses 2 so the service sees a later start.
        service = Robolectric.buildService(ChatHeadService.class).create().startCommand(0, 1);
    }

    /** The start a snap asks for. */
    private void restart() {
        // Fails when the service asked for no new start since the last one was read.
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), again.getComponent().getClassName());
        service.withIntent(again).startCommand(0, 2);
    }

    private void reportRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ChatHeadService.class);
        // The shadow ActivityManager then reports exactly this one running service.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    private SharedPreferences settings() {
        // Mode 0 is MODE_PRIVATE; this is the file the service reads its count-down and resolution
        // from.
        return app.getSharedPreferences("settings", 0);
    }

    private static void idle(long ms) {
        // Advances the paused looper's clock by ms and runs the tasks that come due, such as
        // delayed long presses and snap animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) ChatHeadService.chatHeadView.getLayoutParams();
    }

    private static Point screen() {
        Point size = new Point();
        // In pixels, taken from the same display the service places its windows on.
        ChatHeadService.windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    private static void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now, so the view reads no elapsed time from the event
        // itself. The event goes to the bubble's root as a real touch would, then is recycled.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        ChatHeadService.chatHeadView.dispatchTouchEvent(event);
        event.recycle();
    }

    private static View windowView(int id) {
        // Searches each window root for the id; null means no such window, which the tests use to
        // prove the count-down overlay is absent.
        for (View view : Host.windowViews()) if (view.findViewById(id) != null) return view;
        return null;
    }

    /** Taps a button of the service notification as the shade would; runs the receiver, not its count-down. */
    private void tapNotification(int id) {
        // Applies the notification's content RemoteViews to a throwaway parent so its buttons
        // exist as views to click.
        View panel = shadowOf(notifications).getNotification(1005).contentView.apply(app, new FrameLayout(app));
        panel.findViewById(id).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (windowView(R.id.txt_count_down) == null && !looper.isIdle()) looper.runOneTask();
    }

    /** The overlay shows 3, then 2 and 1 as its animations run, then goes and target starts. */
    private void countsDownThenStarts(Class<?> target) {
        View overlay = windowView(R.id.txt_count_down);
        // The overlay is its own window of the application-overlay type.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
        TextView count = overlay.findViewById(R.id.txt_count_down);
        assertEquals("3", count.getText().toString());
        List<String> shown = new ArrayList<>();
        // Added once 3 is already shown, so the watcher records only the later numbers.
        count.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                shown.add(text.toString());
            }
        });
        // Peek consumes nothing, so the start after the count is still there for assertStarted.
        assertNull(shadowOf(app).peekNextStartedActivity());
        idle(3000); // three scale-ups and fade-outs of 500 ms
        assertEquals(Arrays.asList("2", "1"), shown);
        assertNull(windowView(R.id.txt_count_down));
        assertStarted(target);
    }

    private void assertStarted(Class<?> target) {
        // Each call consumes the next recorded start, so consecutive calls check the starts in
        // order.
        assertEquals(target.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
