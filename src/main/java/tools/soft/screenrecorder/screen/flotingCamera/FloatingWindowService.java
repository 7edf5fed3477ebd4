package tools.soft.screenrecorder.screen.flotingCamera;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

/**
 * Started with a recording: floats the front camera's preview over the screen when the "settings"
 * preference "sw_camera_flag" is on; otherwise it stops itself.
 */
public class FloatingWindowService extends Service {
    private FloatingCameraController controller;

    @Override
    public void onCreate() {
        super.onCreate();
        if (getSharedPreferences("settings", 0).getBoolean("sw_camera_flag", false)) {
            controller = new FloatingCameraController(this);
            controller.show();
        } else {
            stopSelf();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (controller != null) controller.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (controller != null) {
            try {
                controller.close();
            } catch (IllegalArgumentException alreadyClosed) {
                // a double tap closed the window before
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
