/*
 * Starts a screen recording: onCreate marks a recording as starting, loads preferences, starts a
 * free-space monitor, hides the chat head and asks the user for screen-capture consent. On
 * consent, onActivityResult obtains the MediaProjection and startRecording sets up a MediaRecorder
 * and output file. It then makes a virtual display drawing into the recorder's surface, posts a
 * control notification and finishes. The projection, recorder, display and flags are static, so
 * stopRecording can end the recording from elsewhere after this activity is gone. A refusal clears
 * the flag, restores the chat head and finishes.
 */
package tools.soft.screenrecorder.screen.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import display.ScreenResolution;
import display.ScreenResolutions;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import orientation.OrientationHelper;
import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.flotingCamera.FloatingWindowService;
import tools.soft.screenrecorder.screen.gallery.MyCreationActivity;
import tools.soft.screenrecorder.screen.rec.BroadcastReceiverPauseRecord;
import tools.soft.screenrecorder.screen.rec.BroadcastReceiverStopRecord;
import tools.soft.screenrecorder.screen.rec.ClearNotification;
import tools.soft.screenrecorder.screen.service.ChatHeadService;

public class RecordActivity extends Activity {


    /**
     * Request code for the consent intent, matched in onActivityResult.
     */
    public static int requestCode = 1234;
    public static VirtualDisplay virtualDisplay;
    public static MediaProjection mediaProjection;
    public static MediaProjectionManager projectionManager;
    /**
     * True from onCreate, before consent is given, until stopRecording or a refusal. It therefore
     * means "starting or running".
     */
    public static boolean isRecording = false;
    public static boolean isAutoStart = true;
    /**
     * Megabits per second from the preferences, 8 by default. startRecording turns 8 into
     * 8,000,000 bits per second.
     */
    int bitrate;
    private DateFormat fileNameFormat;

    private static String outputDirectory;
    public static MediaRecorder mediaRecorder;

    boolean audioEnabled, showTouches;
    SharedPreferences settings;

    boolean gifMode;

    /**
     * Null until the first handleConfigChange, which stores a copy of the current resolution.
     */
    private ScreenResolution displayInfo;

    /** Where startRecording toggled the colour inversion and its value before, for stopRecording. */
    private static ContentResolver toggledSettings;
    private static int inversionBefore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the consent dialog, so the memory monitor keeps rescheduling while the user
        // decides.
        isRecording =true;

        loadPreferences();

        // Only the file extension follows the GIF flag; the name pattern is the same as in
        // DialogActivity.
        if (gifMode)
            fileNameFormat = new SimpleDateFormat("'_'yyyy-MM-dd-HH-mm-ss'.gif'", Locale.US);
        else
            fileNameFormat = new SimpleDateFormat("'_'yyyy-MM-dd-HH-mm-ss'.mp4'", Locale.US);

        startMemoryMonitor();

        // The key defaults to true, so the chat head is hidden unless that preference is false.
        // removeView throws if the view is not attached, which is logged.
        if (settings.getBoolean("notifications_bubble_recording_hide", true)) {
            try {
                ChatHeadService.windowManager.removeView(ChatHeadService.chatHeadView);
            } catch (RuntimeException e) {
                Log.e("error", e.toString());
            }
        }

        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The answer arrives in onActivityResult under the same request code.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCode);
        handleConfigChange(getResources().getConfiguration());
    }

    /**
     * Sets show_touches when enabled, keeps displayInfo's orientation in step with the screen,
     * then applies the configuration's orientation.
     */
    private void handleConfigChange(Configuration newConfig) {
        // Writing a secure setting needs WRITE_SECURE_SETTINGS; without it the touches stay hidden.
        if (showTouches) {
            try {
                Settings.Secure.putInt(getContentResolver(), "show_touches", 1);
            } catch (SecurityException e) {
                Log.e("error", e.toString());
            }
        }

        ScreenResolution current = ScreenResolutions.fromContext(this);
        // A later call rotates the stored resolution only when the orientation differs from the
        // current one.
        if (displayInfo == null)
            displayInfo = ScreenResolutions.copyOf(current);
        else if (current.getOrientation() != displayInfo.getOrientation())
            displayInfo.rotate();

        // Configuration.orientation holds the portrait or landscape constant, not a rotation in
        // degrees.
        final int rotation = newConfig.orientation;
        Log.e("orientation", String.valueOf(rotation));
        applyOrientation(rotation);

    }

    // free space on external storage in MB, 1000 if it cannot be read
    public static long getAvailableMemoryMb() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            // The cast to long before multiplying keeps large volumes from overflowing int. For
            // example, 4096-byte blocks × 262144 free blocks = 1073741824 bytes, / 1048576 = 1024
            // MB.
            return (long) stat.getBlockSize() * stat.getAvailableBlocks() / 1048576L;
        } catch (Exception e) {
            e.printStackTrace();
            // 1000 is above the 350 MB stop threshold, so unreadable stats never end a recording.
            return 1000L;
        }
    }

    private void startMemoryMonitor() {
        try {
            // new Handler() binds to the looper of the calling thread, which is the main thread
            // here in onCreate.
            final Handler h = new Handler();
            // Every 10 s the free space is checked. Below 350 MB the recording is stopped and the
            // loop ends; otherwise the runnable posts itself again while consent is pending or the
            // recording goes on, even after this activity finishes.
            final int delay = 10000; //milliseconds

            h.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (getAvailableMemoryMb() < 350) {

                        Toast.makeText(getBaseContext(), "Memory Finished, Saving Recording", Toast.LENGTH_SHORT).show();
                        stopRecording();
                        h.removeCallbacks(this);
                    } else if (isRecording || mediaProjection != null) {
                        h.postDelayed(this, delay);
                    }
                }
            }, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so the notification receivers and MainActivity can stop a recording. The projection
     * is stopped first, then the recorder is stopped, reset and released, then the display is
     * released and the colour inversion put back.
     */
    public static void stopRecording() {
        try {
            // The projection and recorder are nulled after release, so a repeated call skips them.
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }

            if (mediaRecorder != null) {
                // stop throws when nothing was recorded yet; the recorder is released all the same
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }

            if (virtualDisplay != null) {
                virtualDisplay.release();
            }

            // Set only by startRecording, so inversion is restored only when a recording changed
            // it. Nulling it makes the restore happen once.
            if (toggledSettings != null) {
                try {
                    Settings.Secure.putInt(toggledSettings, "accessibility_display_inversion_enabled", inversionBefore);
                } catch (Exception e) {
                    try {
                        Settings.Secure.putInt(toggledSettings, "high_contrast", inversionBefore);
                    } catch (Exception ee) {
                    }
                }
                toggledSettings = null;
            }

            // An exception earlier in the block jumps to the outer catch and leaves this flag
            // true.
            isRecording = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs mediaProjection set and preferences loaded. The MediaRecorder calls follow its
     * required order: sources, output format, encoder settings, output file, prepare, start.
     */
    private void startRecording() {

        mediaRecorder = new MediaRecorder();

        if (audioEnabled)
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        // toggle display colour inversion, falling back to high contrast; stopRecording puts it back
        toggledSettings = getApplicationContext().getContentResolver();
        // The inversion state is stored as 0 or 1 and then flipped. For example, inversion off
        // gives 0, which is saved, inversion is turned on, and stopRecording writes 0 back.
        inversionBefore = isColorInverted() ? 1 : 0;
        if (inversionBefore == 0) {
            try {
                Settings.Secure.putInt(getContentResolver(), "accessibility_display_inversion_enabled", 1);
            } catch (Exception e) {
                try {
                    Settings.Secure.putInt(getContentResolver(), "high_contrast", 1);
                } catch (Exception ee) {
                }
            }
        } else {
            try {
                Settings.Secure.putInt(getContentResolver(), "accessibility_display_inversion_enabled", 0);
            } catch (Exception e) {
                try {
                    Settings.Secure.putInt(getContentResolver(), "high_contrast", 0);
                } catch (Exception ee) {
                }
            }
        }

        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // Stored as a string; a missing key gives "30". A non-numeric value throws
        // NumberFormatException.
        int frameRate = Integer.parseInt(settings.getString("example_list_frame_rate", String.valueOf(30)));
        mediaRecorder.setVideoFrameRate(frameRate);

        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);


        // The same two values are passed in the same order to createVirtualDisplay, so the display
        // and the encoder frame match.
        mediaRecorder.setVideoSize(ChatHeadService.videoHeight, ChatHeadService.videoWidth);

        // An int product, so 8 becomes 8,000,000 bits per second.
        mediaRecorder.setVideoEncodingBitRate(bitrate * 1000 * 1000);

        if (audioEnabled)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);


        // If the folder cannot be created, recording never starts: the recorder and projection
        // are released and the activity finishes.
        outputDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GPcapture/";
        File file = new File(outputDirectory);
        if (!file.exists() && !file.mkdirs()) {
            Log.e("error", "failed to create file storage directory.");
            stopRecording();
            finish();
            return;
        }

        // The name is the directory followed by the formatted time, such as ".../GPcapture/_" plus
        // the hyphenated timestamp and ".mp4".
        File outputFile = new File(outputDirectory + fileNameFormat.format(new Date()));
        String path = outputFile.getAbsolutePath();
        // The gallery row is inserted before recording starts. It may be null, which the failure
        // path checks before deleting it.
        Uri videoUri = insertVideoIntoGallery(outputFile, path);

        mediaRecorder.setOutputFile(path);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;

        try {
            // prepare must come before getSurface. The display then renders into the recorder's
            // input surface before start. An IOException skips the display and start; the row,
            // recorder and projection go and no notification is posted.
            mediaRecorder.prepare();
            // Android 14 on refuses a capture whose projection has no callback
            mediaProjection.registerCallback(new MediaProjection.Callback() {
            }, null);
            // The display takes the screen's density so content is laid out at device scale inside
            // the recorded frame.
            virtualDisplay = mediaProjection.createVirtualDisplay("Recording Display", ChatHeadService.videoHeight,
                    ChatHeadService.videoWidth, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                    mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();

        } catch (IOException e) {
            e.printStackTrace();
            if (videoUri != null) getContentResolver().delete(videoUri, null, null);
            stopRecording();
            finish();
            return;
        }
        // Reached only after start succeeded.
        showNotification(RecordActivity.this);


        // Recording goes on after finish, because every resource it needs is static.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        // Any resume that finds a projection in the static field stops that recording.
        if (mediaProjection != null) {
            stopRecording();
        }
        super.onResume();
    }
    /**
     * The title is the full path passed in, and DATA is the file path. Returns the new row's Uri,
     * or null if the insert fails.
     */
    public Uri insertVideoIntoGallery(File videoFile, String videoName) {
        ContentValues videoDetail = new ContentValues(3);
        videoDetail.put(MediaStore.Video.Media.TITLE, videoName);
        videoDetail.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        videoDetail.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoDetail);
    }

    public void loadPreferences() {
        // The same file and keys that DialogActivity writes.
        settings = getSharedPreferences("settings", MODE_PRIVATE);

        audioEnabled = settings.getBoolean("audio", false);
        showTouches = settings.getBoolean("touch", false);
        bitrate = settings.getInt("bitrate", 8);

        gifMode = settings.getBoolean("sw_gif_flag", false);
    }

    public void applyOrientation(int rotation) {
        OrientationHelper.apply(this, rotation);
    }
    /**
     * Builds an ongoing notification from a custom layout with pause, stop, preview, settings,
     * capture and close buttons. Each button fires its own PendingIntent.
     */
    public void showNotification(Context context) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify_001");
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notifcation_buttons_record);

        // Several intents share request code 0, but their target components differ, so each
        // PendingIntent stays separate.
        PendingIntent pauseIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, BroadcastReceiverPauseRecord.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // FLAG_ONE_SHOT lets each of these intents fire only once.
        PendingIntent stopIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, BroadcastReceiverStopRecord.class),
                PendingIntent.FLAG_ONE_SHOT);

        PendingIntent preview = PendingIntent.getActivity(context, 0, new Intent(context, MyCreationActivity.class),
                PendingIntent.FLAG_ONE_SHOT);

        PendingIntent settingsIntent = PendingIntent.getActivity(context, 0, new Intent(context, DialogActivity.class),
                PendingIntent.FLAG_ONE_SHOT);

        PendingIntent captureIntent = PendingIntent.getActivity(context, 0, new Intent(context, ScreenCaptureImageActivity.class),
                PendingIntent.FLAG_ONE_SHOT);


        PendingIntent closeIntent = PendingIntent.getBroadcast(this, 1020, new Intent(this, ClearNotification.class),
                PendingIntent.FLAG_ONE_SHOT );


        // Shows the pause icon while isRecording is true, otherwise the play icon.
        remoteViews.setImageViewResource(R.id.noti_record_play, isRecording ? R.drawable.durec_pause : R.drawable.durec_play);
        remoteViews.setOnClickPendingIntent(R.id.noti_record_play, pauseIntent);
        remoteViews.setOnClickPendingIntent(R.id.noti_record_stop, stopIntent);
        remoteViews.setOnClickPendingIntent(R.id.noti_record_preview, preview);
        remoteViews.setOnClickPendingIntent(R.id.noti_record_settings, settingsIntent);
        remoteViews.setOnClickPendingIntent(R.id.noti_record_camera, captureIntent);
        remoteViews.setOnClickPendingIntent(R.id.noti_record_close, closeIntent);



        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setContent(remoteViews);


        // Channels exist from Android O on; setChannelId replaces the id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel_id", "channel name", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            mNotificationManager.createNotificationChannel(notificationChannel);
            mBuilder.setChannelId("channel_id");
        }

        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_SHOW_LIGHTS;
        // A fixed id, so posting again replaces this notification rather than adding another.
        mNotificationManager.notify(1005, notification);
    }

    /**
     * Reads the secure inversion setting. If it does not exist, it reads the system
     * "high_contrast" value, which defaults to 0. Only a value of 1 counts as inverted.
     */
    public boolean isColorInverted() {
        boolean enabled = false;
        int value;

        try {
            value = Settings.Secure.getInt(getContentResolver(), "accessibility_display_inversion_enabled");
            Log.d("invertColor", "IN");
        } catch (Settings.SettingNotFoundException e) {
            Log.d("invertColor", "Error finding setting ACCESSIBILITY_DISPLAY_INVERSION_ENABLED: " + e.getMessage());

            Log.d("invertColor", "Checking negative color enabled status");
            value = Settings.System.getInt(getContentResolver(), "high_contrast", 0);
        }

        if (value == 1) {
            enabled = true;
        }

        if (enabled) {
            Log.d("invertColor", "inversion  or negative colour is enabled");
            return true;
        } else {
            Log.d("invertColor", "inversion  or negative colour is disabled");
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RecordActivity.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Consent granted; the projection must be set before startRecording, which uses
                // it.
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
               startRecording();
                // Started after startRecording returns, whether recording began or not.
                startService(new Intent(this, FloatingWindowService.class));
                return;
            }

            // Consent refused or cancelled: the flag is cleared and the chat head put back, so no
            // recording is left marked as running.
            isRecording = false;
            try {
                ChatHeadService.windowManager.addView(ChatHeadService.chatHeadView, ChatHeadService.chatHeadParams);
            } catch (RuntimeException e) {
                Log.e("error", e.toString());
                finish();
            }
            finish();

        }
    }
}
