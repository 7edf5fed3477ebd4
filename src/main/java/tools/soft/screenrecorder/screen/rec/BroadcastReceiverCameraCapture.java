/*
 * Runs a numbered overlay countdown and then starts the screenshot activity. onReceive loads the
 * preferences and calls startCountDown. That method adds the counter view through
 * ChatHeadService.windowManager and chains two animations: scale-up's listener starts fade-out,
 * and fade-out's listener either lowers the count and restarts scale-up, or removes the overlay
 * and launches the activity. The fields hold the state the listeners share across rounds. The chat
 * head view is removed only on the zero and failure paths.
 */
package tools.soft.screenrecorder.screen.rec;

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

import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.activities.ScreenCaptureImageActivity;
import tools.soft.screenrecorder.screen.service.ChatHeadService;

/**
 * On broadcast, shows an overlay countdown and then opens ScreenCaptureImageActivity. The length is read from
 * the "settings" key "example_list_count_down", stored as a string and defaulting to "3".
 */
public class BroadcastReceiverCameraCapture extends BroadcastReceiver {

    private WindowManager.LayoutParams params;
    private View countDownView;
    private TextView textView;
    private Animation animScaleUp;
    private Animation animFadeOut;
    /**
     * Number currently shown. It is set from preferences and lowered by
     * CameraCountdownEndListener, stopping once it reaches 1.
     */
    private int countDown;
    private SharedPreferences sharedPreference;

    private void startCountDown(final Context context) {

        // A value that is not an integer throws NumberFormatException here, outside the try, so
        // onReceive logs it and nothing starts. With "3" the overlay shows 3, then 2, then 1, and
        // then opens the activity.
        countDown = Integer.parseInt(sharedPreference.getString("example_list_count_down", "3"));
        // Zero skips the overlay entirely. A negative value such as -1 is displayed for one round,
        // because the end listener counts down only while the value is above 1.
        if (countDown == 0) {
            Intent intent = new Intent(context, ScreenCaptureImageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (ChatHeadService.windowManager != null) {
                ChatHeadService.windowManager.removeView(ChatHeadService.chatHeadView);
            }
            return;
        }
        // Inflated once per receiver instance and reused after that.
        if (countDownView == null) countDownView = LayoutInflater.from(context).inflate(R.layout.layout_count_down_timer, null);

        try {
            // Centered overlay that never takes focus, TYPE_APPLICATION_OVERLAY from API 26 and
            // TYPE_PHONE before. It is added through ChatHeadService.windowManager. If adding
            // fails, the catch below starts the capture without a countdown.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.CENTER;
            // A null ChatHeadService.windowManager throws NullPointerException here, which also
            // lands in the catch.
            ChatHeadService.windowManager.addView(countDownView, params);

            if (textView == null) textView = countDownView.findViewById(R.id.txt_count_down);
            textView.setText(String.valueOf(countDown));
            animScaleUp = AnimationUtils.loadAnimation(context, R.anim.scale_up);
            animFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            // Both listeners are attached before scale-up starts, so the first round's callbacks
            // are not missed.
            animFadeOut.setAnimationListener(new CameraCountdownEndListener(context));
            animScaleUp.setAnimationListener
                    (new CameraCountdownFadeListener(context));
            textView.startAnimation(animScaleUp);

        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(context, ScreenCaptureImageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (ChatHeadService.windowManager != null) {
                ChatHeadService.windowManager.removeView(ChatHeadService.chatHeadView);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Loaded first because startCountDown reads it. Any exception, including a bad count
            // value, is logged under the tag "error".
            sharedPreference = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            startCountDown(context);
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
    }

    /**
     * Second half of each round. When scale-up ends it starts fade-out on the same text, and it
     * makes the text visible as each scale-up begins. The context argument is not stored.
     */
    private class CameraCountdownFadeListener
            implements Animation.AnimationListener {

        private CameraCountdownFadeListener(Context context) {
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
     * Ends each round. Traced with 3: the end at 3 shows 2, the end at 2 shows 1, and the end at 1
     * removes the overlay and starts the activity, giving three scale-up and fade-out rounds.
     */
    private class CameraCountdownEndListener
            implements Animation.AnimationListener {

        Context context;

        private CameraCountdownEndListener(Context context) {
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
                // Removes only the counter overlay; unlike the zero and failure paths, the chat
                // head view is left in place.
                ChatHeadService.windowManager.removeView(countDownView);
                Intent intent = new Intent(context, ScreenCaptureImageActivity.class);
                // NEW_TASK is required because a receiver's context is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
