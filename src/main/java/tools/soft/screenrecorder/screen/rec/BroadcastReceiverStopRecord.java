/*
 * Ends a recording on broadcast. It calls RecordActivity.stopRecording, toasts, resets the
 * "show_touches" secure setting and clears this app's notifications. When ChatHeadService is
 * running it also turns the service switch back on and re-adds the chat head overlay. All steps
 * share one outer try, so any failure other than a refused settings write ends the handler with a
 * log entry.
 */
package tools.soft.screenrecorder.screen.rec;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.activities.RecordActivity;
import tools.soft.screenrecorder.screen.gallery.MyCreationActivity;
import tools.soft.screenrecorder.screen.service.ChatHeadService;

public  class BroadcastReceiverStopRecord extends  BroadcastReceiver {

    /**
     * Same scan as in BroadcastReceiverRecordClick: returns true if a running service has this
     * class name.
     */
    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            RecordActivity.stopRecording();
            Toast.makeText(context, context.getString(R.string.record_stop), Toast.LENGTH_SHORT).show();
            // Writing a secure setting needs WRITE_SECURE_SETTINGS; a refusal must not keep the
            // notifications and the chat head from coming back.
            try {
                Settings.Secure.putInt(context.getContentResolver(), "show_touches", 0);
            } catch (SecurityException e) {
                Log.e("error", e.toString());
            }
            NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(123);
            // cancelAll clears every notification this app posted, including the recording
            // notification 1005 from BroadcastReceiverPauseRecord.
            notificationManager.cancelAll();
            if (isServiceRunning(context, ChatHeadService.class)) {
                // MyCreationActivity.swService must be non-null here. Otherwise the exception
                // is caught and logged, and the chat head is not re-added.
                MyCreationActivity.swService.setChecked(true);
                // Uses the view and params kept static in ChatHeadService. addView throws if the
                // view is already attached, and the outer catch logs that.
                ChatHeadService.windowManager.addView(ChatHeadService.chatHeadView, ChatHeadService.chatHeadParams);
            }
        } catch (Exception e) {
            Log.e( "error", e.toString() );
        }
    }
}
