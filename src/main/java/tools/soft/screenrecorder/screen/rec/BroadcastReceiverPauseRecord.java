/*
 * Toggles the MediaRecorder held in RecordActivity's static fields between paused and running,
 * then rebuilds the recording notification so its play/pause button matches. onReceive flips
 * isRecording and isAutoStart together, reposts notification 1005 through showNotification, and
 * toasts the new state. Afterwards it writes 0 to the secure "show_touches" setting in its own
 * try, so a refusal is only logged.
 */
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

public class BroadcastReceiverPauseRecord extends BroadcastReceiver {


    /**
     * Builds the ongoing custom-layout notification. Its buttons send broadcasts back to this
     * receiver and to BroadcastReceiverStopRecord, or open the creations, dialog and capture
     * activities. It must run after the toggle, because the icon is chosen from the new
     * isRecording value.
     */
    private void showNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "notify_001");
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.custom_notifcation_buttons_record);

        int requestCode = 0;
        Intent pauseReceiverIntent = new Intent(context, BroadcastReceiverPauseRecord.class);
        // All these PendingIntents share request code 0 but target different components, so each
        // stays distinct. Pause uses FLAG_UPDATE_CURRENT and can be sent on every tap, while the
        // FLAG_ONE_SHOT ones can be sent only once.
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context, requestCode, pauseReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent stopButtonReceiverIntent = new Intent(context, BroadcastReceiverStopRecord.class);
        PendingIntent stopBtnPendingIntent = PendingIntent.getBroadcast(context, requestCode, stopButtonReceiverIntent, PendingIntent.FLAG_ONE_SHOT);
        Intent preview_intent = new Intent(context, MyCreationActivity.class);
        PendingIntent recordPreview = PendingIntent.getActivity(context, requestCode, preview_intent, PendingIntent.FLAG_ONE_SHOT);
        Intent setting_intent = new Intent(context, DialogActivity.class);
        PendingIntent recordSettings = PendingIntent.getActivity(context, requestCode, setting_intent, PendingIntent.FLAG_ONE_SHOT);
        Intent camera_intent = new Intent(context, ScreenCaptureImageActivity.class);
        PendingIntent recordCamera = PendingIntent.getActivity(context, requestCode, camera_intent, PendingIntent.FLAG_ONE_SHOT);

        // While recording the button shows the pause icon; while paused it shows play.
        int imageid = RecordActivity.isRecording ? R.drawable.durec_pause : R.drawable.durec_play;
        notificationLayout.setImageViewResource(R.id.noti_record_play, imageid);

        notificationLayout.setOnClickPendingIntent(R.id.noti_record_play, pausePendingIntent);
        notificationLayout.setOnClickPendingIntent(R.id.noti_record_stop, stopBtnPendingIntent);
        notificationLayout.setOnClickPendingIntent(R.id.noti_record_preview, recordPreview);
        notificationLayout.setOnClickPendingIntent(R.id.noti_record_settings, recordSettings);
        notificationLayout.setOnClickPendingIntent(R.id.noti_record_camera, recordCamera);

        builder.setSmallIcon(R.mipmap.ic_launcher);
        // Ongoing and not auto-cancelled, together with FLAG_NO_CLEAR below, so a swipe does not
        // remove it. setOnlyAlertOnce keeps each rebuild under the same id from alerting again.
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setOnlyAlertOnce(true);
        builder.setContent(notificationLayout);

        // From API 26 a channel is required, and "channel_id" replaces the "notify_001" id given
        // to the builder. Creating the same channel again on later toggles is permitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "channel_id";
            CharSequence name = "channel name";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);

            builder.setChannelId(CHANNEL_ID);
        }

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_SHOW_LIGHTS;
        // Id 1005; each later notify with this id replaces the shown notification.
        notificationManager.notify(
                1005,
                notification);


    }
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // Without a recorder nothing is toggled and no notification is posted, but the toast
            // below still shows.
            if (RecordActivity.mediaRecorder != null) {
                if (RecordActivity.isRecording) {
                    // pause and resume exist on MediaRecorder from API 24. If either throws, the
                    // flags stay unchanged, the toast is skipped and control goes to the catch.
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
            // The message follows isAutoStart, which the toggle keeps equal to isRecording.
            Toast toast = RecordActivity.isAutoStart ? Toast.makeText(context, context.getString(R.string.record_play), Toast.LENGTH_LONG) : Toast.makeText(context, context.getString(R.string.record_pause), Toast.LENGTH_LONG);
            toast.show();


        } catch (Exception e) {
            // Only a failure while printing the trace returns early and skips the show_touches
            // reset.
            try {
                e.printStackTrace();
            } catch (Exception p) {
                Log.e( "error", p.toString() );
                return;
            }
        }
        try {
            // Writing a secure setting needs WRITE_SECURE_SETTINGS; without it the write throws
            // and is logged.
            Settings.Secure.putInt(context.getContentResolver(), "show_touches", 0);
        } catch (Exception e) {
            Log.e( "error", e.toString() );
        }


    }
}
