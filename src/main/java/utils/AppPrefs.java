package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The app's own small preferences (such as the tour's "Pendant_pref" marker), kept in a file of
 * their own apart from the recorder's "settings", and the app's log tag.
 */
public final class AppPrefs {
    public static final String TAG = "ScreenRecorder";
    private static final String FILE_NAME = "app_prefs";

    private AppPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** The stored value, 0 when nothing is stored under the key. */
    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
