/*
 * Removes notification 123 and then every other notification this app posted, logging any failure
 * instead of letting it escape the receiver.
 */
package tools.soft.screenrecorder.screen.rec;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public  class ClearNotification extends  BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

            try {
                NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(123);
                // This also removes the ongoing recording notification, id 1005.
                notificationManager.cancelAll();
            } catch (Exception e) {
                Log.e( "error", e.toString() );
            }

    }
}
