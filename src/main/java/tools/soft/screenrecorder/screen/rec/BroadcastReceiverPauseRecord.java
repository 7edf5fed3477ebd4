package tools.soft.screenrecorder.screen.rec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.activities.DialogActivity;
import tools.soft.screenrecorder.screen.activities.RecordActivity;
import tools.soft.screenrecorder.screen.activities.ScreenCaptureImageActivity;
import tools.soft.screenrecorder.screen.gallery.MyCreationActivity;

/**
 * Toggles pause and resume on the shared RecordActivity.mediaRecorder, then reposts the record
 * notification so its play button matches the new state.
 */
public class BroadcastReceiverPauseRecord extends BroadcastReceiver {


    private void showNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder1 = new NotificationCompat.Builder(context.getApplicationContext(), "notify_001");
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.custom_notifcation_buttons_record);

        // Every PendingIntent uses request code 0. They stay distinct because each targets a
        // different component.
        int NOTIFICATION_ID6 = 0;
        Intent buttonReceiverIntent = new Intent(context, BroadcastReceiverPauseRecord.class);
        // The play button uses FLAG_UPDATE_CURRENT so it can fire on every toggle. The other
        // buttons are FLAG_ONE_SHOT and work once per posted notification.
        PendingIntent btnPendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID6, buttonReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent stopButtonReceiverIntent = new Intent(context, BroadcastReceiverStopRecord.class);
        PendingIntent stopBtnPendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID6, stopButtonReceiverIntent, PendingIntent.FLAG_ONE_SHOT);
        Intent preview_intent = new Intent(context, MyCreationActivity.class);
        PendingIntent recordPreview = PendingIntent.getActivity(context, NOTIFICATION_ID6, preview_intent, PendingIntent.FLAG_ONE_SHOT);
        Intent setting_intent = new Intent(context, DialogActivity.class);
        PendingIntent recordSettings = PendingIntent.getActivity(context, NOTIFICATION_ID6, setting_intent, PendingIntent.FLAG_ONE_SHOT);
        Intent camera_intent = new Intent(context, ScreenCaptureImageActivity.class);
        PendingIntent recordCamera = PendingIntent.getActivity(context, NOTIFICATION_ID6, camera_intent, PendingIntent.FLAG_ONE_SHOT);

        // Shows pause while recording and play while paused. It reads the state after onReceive
        // has toggled it.
        int imageid = RecordActivity.isRecording ? R.drawable.durec_pause : R.drawable.durec_play;
        notificationLayout.setImageViewResource(R.id.noti_record_play, imageid);

        notificationLayout.setOnClickPendingIntent(R.id.noti_record_play, btnPendingIntent);
        notificationLayout.setOnClickPendingIntent(R.id.noti_record_stop, stopBtnPendingIntent);
        notificationLayout.setOnClickPendingIntent(R.id.noti_record_preview, recordPreview);
        notificationLayout.setOnClickPendingIntent(R.id.noti_record_settings, recordSettings);
        notificationLayout.setOnClickPendingIntent(R.id.noti_record_camera, recordCamera);

        mBuilder1.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder1.setAutoCancel(false);
        mBuilder1.setOngoing(true);
        mBuilder1.setPriority(1);
        mBuilder1.setOnlyAlertOnce(true);
        mBuilder1.setContent(notificationLayout);

        // From API 26 a channel is required. Creating it again with the same id on each toggle
        // keeps the existing channel's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "channel_id";
            CharSequence name = "channel name";
            NotificationChannel notificationchannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            notificationchannel.enableVibration(true);
            notificationchannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationchannel);

            mBuilder1.setChannelId(CHANNEL_ID);
        }

        // The fixed id 1005 makes each toggle replace the previous notification instead of adding
        // another one.
        Notification notification = mBuilder1.build();
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_SHOW_LIGHTS;
        notificationManager.notify(
                1005,
                notification);


    }
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // With no recorder, nothing toggles, but the toast below still shows, based on
            // isAutoStart.
            if (RecordActivity.mediaRecorder != null) {
                if (RecordActivity.isRecording) {
                    // The flags change only after pause() returns, so if it throws they stay
                    // unchanged.
                    RecordActivity.mediaRecorder.pause();

                    RecordActivity.isAutoStart = false;
                    RecordActivity.isRecording = false;

                }
                else if (!RecordActivity.isRecording) {
                    RecordActivity.mediaRecorder.resume();
                    RecordActivity.isAutoStart = true;
                    RecordActivity.isRecording = true;
                }
                showNotification(context);
            }
            // Duration 1 is Toast.LENGTH_LONG. The message follows isAutoStart, which the toggle
            // keeps equal to isRecording.
            Toast toast = RecordActivity.isAutoStart ? Toast.makeText(context, context.getString(R.string.record_play), 1) : Toast.makeText(context, context.getString(R.string.record_pause), 1);
            toast.show();


        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception p) {
                Log.e( "error", p.toString() );
                return;
            }
        }
        try {
            // Turns the system show-touches setting off. Writing a secure setting needs
            // WRITE_SECURE_SETTINGS, and a failure is only logged.
            Settings.Secure.putInt(context.getContentResolver(), "show_touches", 0);
        } catch (Exception e) {
            Log.e( "error", e.toString() );
        }


    }
}
