/*
 * Starts screen recording after an optional overlay countdown, but only while ChatHeadService is
 * running; otherwise it toasts a request to start the service. The length comes from the
 * "settings" key "example_list_count_down", stored as a string with default "3". startCountDown
 * adds a counter view through ChatHeadService.windowManager and alternates two animations. When
 * scale-up ends fade-out starts, and when fade-out ends the count drops and scale-up restarts.
 * After the last number the overlay is removed and RecordActivity opens in a cleared task.
 */
package tools.soft.screenrecorder.screen.rec;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.activities.RecordActivity;
import tools.soft.screenrecorder.screen.service.ChatHeadService;

public class BroadcastReceiverRecordClick extends BroadcastReceiver {

    private WindowManager.LayoutParams params;
    private View countDownView;
    private TextView textView;
    private Animation animScaleUp;
    private Animation animFadeOut;
    /**
     * Shared with both listeners and lowered after each round, stopping once it reaches 1.
     */
    private int countDown;
    private SharedPreferences sharedPreference;

    private void startCountDown(final Context context) {

        // A parse failure throws before the try and reaches onReceive's catch, so nothing starts.
        // With "3" the overlay shows 3, then 2, then 1.
        countDown = Integer.parseInt(sharedPreference.getString("example_list_count_down", "3"));
        // Zero launches at once. A negative value such as -1 is displayed for one round, because
        // the end listener decrements only above 1.
        if (countDown == 0) {
            Intent intent = new Intent(context, RecordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // CLEAR_TASK together with NEW_TASK clears the target task before RecordActivity
            // starts, so it becomes the only activity in that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            return;
        }
        // Inflated once per receiver instance and reused after that.
        if (countDownView == null) {
            countDownView = LayoutInflater.from(context).inflate(R.layout.layout_count_down_timer, null);
        }
        try {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    // From API 26 app overlays must use TYPE_APPLICATION_OVERLAY
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.CENTER;
            // If this fails, for example because the window manager is null or the overlay is
            // refused, the catch starts RecordActivity without a countdown.
            ChatHeadService.windowManager.addView(countDownView, params);

            // Looked up once; later rounds only change the number with setText.
            if (textView == null) textView = countDownView.findViewById(R.id.txt_count_down);
            textView.setText(String.valueOf(countDown));
            animScaleUp = AnimationUtils.loadAnimation(context, R.anim.scale_up);
            animFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            animFadeOut.setAnimationListener(new RecordCountdownEndListener(context));
            animScaleUp.setAnimationListener
                    (new RecordCountdownFadeListener(context));
            textView.startAnimation(animScaleUp);

        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(context, RecordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Scans running services for one whose class name matches. From API 26 getRunningServices
     * returns only the caller's own services, which still includes ChatHeadService from this app.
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
            // Loaded before startCountDown because that method reads it.
            sharedPreference = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            if (isServiceRunning(context, ChatHeadService.class)) {
                startCountDown(context);

            } else {
                Toast.makeText(context, "Please Start Service ", Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            Log.e("error", e.toString());
        }

    }

    /**
     * When the current number's scale-up ends, starts its fade-out; it also makes the text visible
     * as each scale-up begins. The context parameter is ignored.
     */
    private class RecordCountdownFadeListener
            implements Animation.AnimationListener {

        private RecordCountdownFadeListener(Context context) {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {

            textView.startAnimation(animFadeOut);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decides after each fade-out. Above 1 it shows the next lower number and reruns scale-up; at
     * 1 or below it removes the overlay and starts RecordActivity.
     */
    private class RecordCountdownEndListener
            implements Animation.AnimationListener {

        Context context;

        private RecordCountdownEndListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            if (countDown > 1) {
                countDown--;
                Log.i("jj", "onAnimationEnd: " + countDown);
                textView.setText(String.valueOf(countDown));
                textView.startAnimation(animScaleUp);
            } else {
                Log.i("jj", "onAnimationEnd:record " + countDown);
                // Undoes the single addView from startCountDown before the activity opens.
                ChatHeadService.windowManager.removeView(countDownView);
                Intent intent = new Intent(context, RecordActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);

            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

}
