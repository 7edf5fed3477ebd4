package tools.soft.screenrecorder.screen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import tools.soft.screenrecorder.Host;
import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.flotingCamera.FloatingWindowService;
import tools.soft.screenrecorder.screen.gallery.MyCreationActivity;
import tools.soft.screenrecorder.screen.rec.BroadcastReceiverPauseRecord;
import tools.soft.screenrecorder.screen.rec.BroadcastReceiverStopRecord;
import tools.soft.screenrecorder.screen.service.ChatHeadService;
import utils.AppPrefs;

/** J8 recording, J9 pause/resume and J10 stop, from the bubble's record button on. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        RecordActivity.isRecording = false;
        RecordActivity.isAutoStart = true;
        RecordActivity.mediaRecorder = null;
        RecordActivity.mediaProjection = null;
        RecordActivity.virtualDisplay = null;
        Host.projectionStops = 0;
        ChatHeadService.windowManager = null;
        ChatHeadService.chatHeadView = null;
        // as ChatHeadService.loadResolution sets them for "example_list_resolution" "1280x720"
        ChatHeadService.videoWidth = 1280;
        ChatHeadService.videoHeight = 720;
        app.getSharedPreferences("settings", 0).edit().putBoolean("audio", true)
                .putString("example_list_frame_rate", "60").putInt("bitrate", 4).commit();
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 18, 1 << 18); // 1 GB free
        // the host's MediaStore fake refuses _data and "video/*": the resolver keeps the rows instead
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    /** With the bubble up, RecordActivity starts, asks for consent once and gets the answer. */
    private RecordActivity record(int result) {
        Robolectric.buildService(ChatHeadService.class).create().startCommand(0, 1);
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecordActivity.requestCode, consent.requestCode);
        assertNull("consent asked once", shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(consent.intent, result, result == Activity.RESULT_OK ? Host.consentGranted() : null);
        return activity;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The record notification as shown; a tap on a button hands its PendingIntent to clicked[0]. */
    private View notificationView(PendingIntent[] clicked) {
        Notification notification = notifications().getNotification(1005);
        assertEquals(R.layout.custom_notifcation_buttons_record, notification.contentView.getLayoutId());
        return notification.contentView.apply(app, new FrameLayout(app), (view, pending, response) -> (clicked[0] = pending) != null);
    }

    /** Taps a notification button: the broadcast its PendingIntent holds, for the receiver. */
    private Intent tap(int button, Class<?> receiver) {
        PendingIntent[] clicked = new PendingIntent[1];
        notificationView(clicked).findViewById(button).performClick();
        assertTrue(clicked[0].isBroadcast());
        Intent intent = shadowOf(clicked[0]).getSavedIntent();
        assertEquals(new ComponentName(app, receiver), intent.getComponent());
        return intent;
    }

    private int playIcon() {
        ImageView play = notificationView(new PendingIntent[1]).findViewById(R.id.noti_record_play);
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void grantedConsentRecordsTheScreenWithTheStoredSettings() {
        RecordActivity activity = record(Activity.RESULT_OK);

        assertFalse("bubble hidden", Host.windowViews().contains(ChatHeadService.chatHeadView));
        ShadowMediaRecorder recorder = shadowOf(RecordActivity.mediaRecorder);
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(60, recorder.getVideoFrameRate());
        assertEquals(4_000_000, recorder.getVideoEncodingBitRate());
        assertEquals(720, recorder.getVideoWidth());
        assertEquals(1280, recorder.getVideoHeight());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        File output = new File(recorder.getOutputPath());
        assertEquals(new File(storage, "GPcapture"), output.getParentFile());
        assertTrue(output.getName(), output.getName().matches("_\\d{4}(-\\d\\d){5}\\.mp4"));

        ShadowContentResolver.InsertStatement row = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertEquals(output.getPath(), row.getContentValues().getAsString(MediaStore.Video.Media.DATA));
        assertEquals(output.getPath(), row.getContentValues().getAsString(MediaStore.Video.Media.TITLE));

        assertNotNull(RecordActivity.virtualDisplay);
        Point size = new Point();
        RecordActivity.virtualDisplay.getDisplay().getRealSize(size);
        assertEquals(new Point(720, 1280), size);
        assertEquals(R.drawable.durec_pause, playIcon());
        assertEquals(new ComponentName(app, FloatingWindowService.class), shadowOf(app).getNextStartedService().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gifSettingNamesTheFileGif() {
        app.getSharedPreferences("settings", 0).edit().putBoolean("sw_gif_flag", true).commit();
        record(Activity.RESULT_OK);
        assertTrue(shadowOf(RecordActivity.mediaRecorder).getOutputPath().matches(".*/GPcapture/_\\d{4}(-\\d\\d){5}\\.gif"));
    }

    @Test
    public void refusedConsentFinishesAndPutsTheBubbleBack() {
        RecordActivity activity = record(Activity.RESULT_CANCELED);
        assertTrue(activity.isFinishing());
        assertTrue(Host.windowViews().contains(ChatHeadService.chatHeadView));
        assertNull(RecordActivity.mediaRecorder);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void storageMonitorStopsTheRecordingUnder350MbFree() {
        record(Activity.RESULT_OK);
        ShadowMediaRecorder recorder = shadowOf(RecordActivity.mediaRecorder);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofSeconds(10));
        assertTrue(RecordActivity.isRecording);

        ShadowStatFs.registerStats(storage, 1 << 20, 80_000, 80_000); // 312 MB free
        main.idleFor(Duration.ofSeconds(10));
        assertFalse(RecordActivity.isRecording);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(1, Host.projectionStops);
        assertEquals("inversion put back", 0, Settings.Secure.getInt(app.getContentResolver(), "accessibility_display_inversion_enabled", 0));
    }

    @Test
    public void unwritableFolderReleasesTheRecordingAndFinishes() throws IOException {
        File blocker = new File(storage, "blocker");
        assertTrue(blocker.createNewFile());
        ShadowEnvironment.setExternalStorageDirectory(new File(blocker, "sdcard").toPath()); // holds no folder
        RecordActivity activity = record(Activity.RESULT_OK);
        assertTrue(activity.isFinishing());
        assertFalse(RecordActivity.isRecording);
        assertEquals(1, Host.projectionStops);
    }

    @Test
    public void stopThatThrowsOnAnEarlyStopStillEndsTheRecording() {
        record(Activity.RESULT_OK);
        RecordActivity.mediaRecorder = new MediaRecorder() {
            @Override
            public void stop() {
                throw new RuntimeException("stop failed"); // a device's recorder with no frame yet
            }
        };
        RecordActivity.stopRecording();
        assertFalse(RecordActivity.isRecording);
        assertNull("not stopped twice", RecordActivity.mediaRecorder);
    }

    @Test
    public void playButtonPausesAndResumes() {
        record(Activity.RESULT_OK);
        new BroadcastReceiverPauseRecord().onReceive(app, tap(R.id.noti_record_play, BroadcastReceiverPauseRecord.class));
        assertFalse(RecordActivity.isRecording);
        assertEquals(R.drawable.durec_play, playIcon());
        assertEquals(app.getString(R.string.record_pause), ShadowToast.getTextOfLatestToast());

        new BroadcastReceiverPauseRecord().onReceive(app, tap(R.id.noti_record_play, BroadcastReceiverPauseRecord.class));
        assertTrue(RecordActivity.isRecording);
        assertEquals(R.drawable.durec_pause, playIcon());
        assertEquals(app.getString(R.string.record_play), ShadowToast.getTextOfLatestToast());
    }

    /** A device lets no ordinary app write secure settings such as show_touches. */
    @Implements(Settings.Secure.class)
    public static class SecureSettingsRefused extends ShadowSettings.ShadowSecure {
        @Implementation
        protected static boolean putInt(ContentResolver resolver, String name, int value) {
            throw new SecurityException("Permission denial: writing " + name + " requires WRITE_SECURE_SETTINGS");
        }
    }

    @Test
    @Config(shadows = SecureSettingsRefused.class)
    public void stopButtonEndsTheRecordingAndPutsTheBubbleBack() {
        app.getSharedPreferences("settings", 0).edit().putBoolean("touch", true).commit();
        AppPrefs.putInt(app, "Pendant_pref", 20);
        Robolectric.buildActivity(MyCreationActivity.class).setup();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ChatHeadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        record(Activity.RESULT_OK);
        ShadowMediaRecorder recorder = shadowOf(RecordActivity.mediaRecorder);
        new BroadcastReceiverStopRecord().onReceive(app, tap(R.id.noti_record_stop, BroadcastReceiverStopRecord.class));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(1, Host.projectionStops);
        assertFalse(RecordActivity.isRecording);
        assertEquals(app.getString(R.string.record_stop), ShadowToast.getTextOfLatestToast());
        assertEquals(0, notifications().size());
        assertTrue("bubble back", Host.windowViews().contains(ChatHeadService.chatHeadView));
        assertTrue(MyCreationActivity.swService.isChecked());
    }

    @Test
    public void withoutTheBubbleConsentIsStillAskedOnce() {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
