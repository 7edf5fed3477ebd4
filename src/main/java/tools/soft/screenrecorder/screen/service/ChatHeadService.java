/*
 * Runs a floating bubble over other apps with a menu of record, capture, review and settings
 * buttons, and posts an ongoing notification with matching action buttons. onCreate posts the
 * notification, and each onStartCommand calls setupChatHead, which adds a hidden remove target and
 * a bubble for the current side to the window manager and wires the touch and click listeners.
 * Dragging moves the bubble. Holding it for 600 ms shows the remove target, and releasing over
 * that target stops the service. Any other release snaps the bubble to the nearest edge with a
 * damped spring and restarts the service to rebuild it. Record and capture taps first set the
 * static video size from preferences, then run an optional animated count-down before launching
 * their activity.
 */
package tools.soft.screenrecorder.screen.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.activities.DialogActivity;
import tools.soft.screenrecorder.screen.activities.RecordActivity;
import tools.soft.screenrecorder.screen.activities.ScreenCaptureImageActivity;
import tools.soft.screenrecorder.screen.gallery.MyCreationActivity;
import tools.soft.screenrecorder.screen.rec.BroadcastReceiverCameraCapture;
import tools.soft.screenrecorder.screen.rec.BroadcastReceiverRecordClick;
import tools.soft.screenrecorder.screen.rec.BroadcastReceiverStopRecord;
import tools.soft.screenrecorder.screen.rec.ClearNotification;

import utils.AppPrefs;

public class ChatHeadService extends Service {
    /**
     * Defaults until loadResolution matches a known width. A saved width missing from its switch
     * leaves the previous pair in place.
     */
    public static int videoWidth = 640;
    public static int videoHeight = 480;
    /**
     * Null until setupChatHead first runs, which is why onConfigurationChanged, positionRemoveView
     * and launchForButton check it.
     */
    public static WindowManager windowManager;
    public static WindowManager.LayoutParams chatHeadParams;
    public static ViewGroup chatHeadView;
    /**
     * Menu buttons looked up by findViews inside chatHeadView, so they are replaced each time a
     * new bubble is inflated.
     */
    RelativeLayout captureLayout;
    RelativeLayout recordLayout;
    RelativeLayout reviewLayout;
    RelativeLayout settingLayout;
    /**
     * Chosen by SDK level in setupChatHead and reused for the count-down overlay, so
     * startCountDown depends on setupChatHead having run first.
     */
    int windowType;
    /**
     * Set during a long-press drag while the finger is inside the remove zone. ACTION_UP reads it
     * to choose between stopping the service and snapping.
     */
    boolean overRemoveArea = false;
    /**
     * Set by the delayed longPress runnable and cleared on every ACTION_UP. Only while it is true
     * does ACTION_MOVE test the remove zone.
     */
    boolean longPressed = false;
    /**
     * Drag origin captured on ACTION_DOWN as the window position and the raw touch point. Each
     * move adds the raw touch delta to the start position.
     */
    private int startParamY;
    private int touchDownRawY;
    private int startParamX;
    private int touchDownRawX;
    private RelativeLayout removeLayout;
    private ImageView removeIcon;
    private LinearLayout menuLayout;
    /**
     * Picked by snapToEdge and read by setupChatHead to choose the bubble layout. It lives on the
     * service instance, so it carries over when startService re-enters onStartCommand.
     */
    private boolean onLeftSide = true;
    /**
     * Usable display size in pixels, refreshed in onConfigurationChanged. It bounds drag clamping,
     * edge choice and remove-zone placement.
     */
    private Point screenSize = new Point();
    private SharedPreferences prefs;
    /**
     * Seconds left in the count-down. It is reloaded from preferences on each startCountDown and
     * decremented by CountDownListener.
     */
    private int countDown;
    /**
     * Inflated once and reused. Whether it is attached to a window tells startCountDown whether a
     * count-down is still running.
     */
    private View countDownView;
    private TextView countDownText;
    private Animation scaleUpAnim;
    private Animation fadeOutAnim;
    private WindowManager.LayoutParams countDownParams;

    /**
     * On the first call with no saved choice, saves the first entry of the resolution array that
     * fits the real display. It then maps the saved width to a fixed width and height pair.
     * Example: a 1080x2340 portrait display takes the portrait branch, so "1920x1080" fits (1920
     * <= 2340, 1080 <= 1080) and "2560x1440" does not (1440 > 1080). Which fitting entry is saved
     * depends only on array order.
     */
    private void loadResolution() {

        // Runs only while the key is absent. Once a value is saved, it is not checked again
        // against the display.
        if (!prefs.contains("example_list_resolution")) {

            String[] resolutions = getResources().getStringArray(R.array.pref_resolution_list_titles);


            Point realSize = new Point();
            // Uses getRealSize, the full physical display, unlike the getSize bounds that drag and
            // snap use.
            windowManager.getDefaultDisplay().getRealSize(realSize);
            int height = realSize.y;
            int width = realSize.x;

            ArrayList<String> arrayAllowResolution = new ArrayList<>();
            for (String temp : resolutions) {

                // Entries must look like "WxH". An entry without an "x" throws at tempSplits[1].
                String[] tempSplits = temp.split("x");
                String tempWidth = tempSplits[0];
                String tempHeight = tempSplits[1];

                // The entry's width is always compared with the display's longer side and its
                // height with the shorter side, so the fit test gives the same answer in either
                // orientation. A square display takes the else branch.
                if (height > width) {

                    if (Integer.parseInt(tempWidth) <= height && Integer.parseInt(tempHeight) <= width)
                        arrayAllowResolution.add(temp);

                } else {

                    if (Integer.parseInt(tempHeight) <= height && Integer.parseInt(tempWidth) <= width)
                        arrayAllowResolution.add(temp);

                }

            }

            String[] allowArrays = arrayAllowResolution.toArray(new String[arrayAllowResolution.size()]);
            // If nothing fits, nothing is saved. The "1280x720" default below is used, and the
            // next call tries again.
            if (allowArrays.length > 0) {

                prefs.edit().putString("example_list_resolution", allowArrays[0]).apply();

            }

        }

        String videoResolution = prefs.getString("example_list_resolution", "1280x720");
        // A value without an "x" is parsed whole as the width. Non-numeric text throws
        // NumberFormatException.
        String videoWidthText = (videoResolution.contains("x")) ? videoResolution.split("x")[0] : videoResolution;
        // Only the width selects the case. The height comes from the switch, not from the saved
        // string, so "854x999" still gives 854x480.
        switch (Integer.parseInt(videoWidthText)) {
            case 426:
                videoWidth = 426;
                videoHeight = 240;
                break;
            case 640:
                videoWidth = 640;
                videoHeight = 360;
                break;
            case 854:
                videoWidth = 854;
                videoHeight = 480;
                break;
            case 1024:
                videoWidth = 1024;
                videoHeight = 600;
                break;
            case 1280:
                videoWidth = 1280;
                videoHeight = 720;
                break;
            case 1920:
                videoWidth = 1920;
                videoHeight = 1080;
                break;
            case 2048:
                videoWidth = 2048;
                videoHeight = 1536;
                break;
            case 2220:
                videoWidth = 2220;
                videoHeight = 1080;
                break;
            case 2560:
                videoWidth = 2560;
                videoHeight = 1440;
                break;
            case 2960:
                videoWidth = 2960;
                videoHeight = 1440;
                break;
        }

    }

    //Start count down timer
    private void startCountDown(int buttonId) {

        countDown = Integer.parseInt(prefs.getString("example_list_count_down", "3"));

        if (countDown == 0) {

            launchForButton(buttonId);

        } else {

            // Lazy inflation, so the parent check below always sees the same view.
            if (countDownView == null) {

                countDownView = LayoutInflater.from(ChatHeadService.this).
                        inflate(R.layout.layout_count_down_timer, null);

            }
            // A count-down already on screen runs on; a second tap starts no other.
            if (countDownView.getParent() != null) return;

            // Any exception while adding the overlay or starting the animation still launches the
            // action, just without a count-down.
            try {

                countDownParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        windowType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT); // transparent background
                countDownParams.gravity = Gravity.CENTER;
                windowManager.addView(countDownView, countDownParams);

                if (countDownText == null)
                    countDownText = countDownView.findViewById(R.id.txt_count_down);

                countDownText.setText(String.valueOf(countDown));

                // Reloaded on each start, and the fade listener carries the button id so the final
                // fade launches the action that was tapped.
                scaleUpAnim = AnimationUtils.loadAnimation(ChatHeadService.this, R.anim.scale_up);
                fadeOutAnim = AnimationUtils.loadAnimation(ChatHeadService.this, R.anim.fade_out);

                fadeOutAnim.setAnimationListener(new CountDownListener(buttonId));
                scaleUpAnim.setAnimationListener(new ScaleUpListener(buttonId));

                // Only scale-up is started here. ScaleUpListener starts the fade, and
                // CountDownListener restarts scale-up, which forms the loop.
                countDownText.startAnimation(scaleUpAnim);

            } catch (Exception e) {
                e.printStackTrace();
                launchForButton(buttonId);
            }

        }

    }

    /**
     * Must run after chatHeadView is inflated, because every lookup searches that view. It also
     * loads prefs, which loadResolution and startCountDown read.
     */
    private void findViews() {

        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        captureLayout = chatHeadView.findViewById(R.id.capture_move);
        recordLayout = chatHeadView.findViewById(R.id.record_move);

        reviewLayout = chatHeadView.findViewById(R.id.review_move);
        settingLayout = chatHeadView.findViewById(R.id.setting_move);
        menuLayout = chatHeadView.findViewById(R.id.linear);

        // Overwritten by startCountDown before any count-down is shown.
        countDown = Integer.parseInt(prefs.getString("example_list_count_down", "3"));

    }

    /**
     * Sets x each tick to finalX times a decaying cosine, over about 100 steps in 500 ms. Example
     * with finalX 300: step 0 gives 300, step 20 gives about -2, step 40 overshoots to about -33,
     * and by step 99 the amplitude is under 2 px. onFinish then forces x to 0.
     */
    private void snapToLeft(int finalX) {
        //Decrease the window's X coordinate until it gets to zero
        //Start a countdowntimer to animate this and update the view on every tick
        int duration = 500;//Duration of the animation in milliseconds
        int increment = 5;    //The time interval between animation steps in milliseconds
        CountDownTimer timer;

        // The first tick puts x near finalX, where the head was released. The spring then
        // settles it to 0.
        int distanceToTravel = finalX;

        timer = new CountDownTimer(duration, increment) {

            // Fetched once when the timer is built, then changed in place and reapplied on each
            // tick.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();

            @Override
            public void onTick(long l) {

                // Turns the remaining milliseconds into a step count that runs from 0 up to about
                // 99.
                long elapsed = (duration - l) / increment;

                params.x = (int) springOffset(elapsed, distanceToTravel);
                windowManager.updateViewLayout(chatHeadView, params);
            }

            @Override
            public void onFinish() {
                params.x = 0;
                windowManager.updateViewLayout(chatHeadView, params);
            }
        };
        timer.start();
    }

    /**
     * GONE rather than INVISIBLE, so the menu takes no space and the WRAP_CONTENT window shrinks
     * back to the bubble.
     */
    private void toggleMenu() {

        if (menuLayout.getVisibility() == View.VISIBLE) {

            menuLayout.setVisibility(View.GONE);

        } else {

            menuLayout.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Same spring as snapToLeft but mirrored onto the right edge. Example with a 1080 px screen, a
     * 100 px wide bubble and initialX 900: step 0 gives x = 1080 - 180 - 100 = 800, and the timer
     * settles at 980.
     */
    private void snapToRight(int initialX) {

        int duration = 500;//Duration of the animation in milliseconds
        int increment = 5;
        //Start a countdowntimer to animate this and update the view on every tick
        new CountDownTimer(duration, increment) {

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();

            @Override
            public void onTick(long l) {

                long elapsed = (duration - l) / increment;
                // The spring settles x to screenSize.x - width, so the head's right edge rests on
                // the screen edge. Step 0 starts it with its right edge at initialX.
                params.x = screenSize.x + (int) springOffset(elapsed, initialX - screenSize.x) - chatHeadView.getWidth();
                windowManager.updateViewLayout(chatHeadView, params);
            }

            @Override
            public void onFinish() {
                params.x = screenSize.x - chatHeadView.getWidth();
                windowManager.updateViewLayout(chatHeadView, params);
            }
        }.start();

    }

    /**
     * Centres the remove target horizontally and rests its bottom 25 dp above the screen bottom.
     * Example: a 1080x2160 screen, a 200x200 target and density 3 give a margin of 75, x = 440 and
     * y = 2160 - 275 = 1885. Sizes come from the last layout pass, so a target that has not been
     * measured yet reads 0.
     */
    private void positionRemoveView() {
        Log.d(AppPrefs.TAG, "Into ChatHeadService.chathead_longclick() ");
        WindowManager.LayoutParams removeParams = (WindowManager.LayoutParams) removeLayout.getLayoutParams();
        int removeTop = screenSize.y - (removeLayout.getHeight() + getBottomMarginPx());

        removeParams.x = (screenSize.x - removeLayout.getWidth()) / 2;
        removeParams.y = removeTop;

        if (windowManager != null) windowManager.updateViewLayout(removeLayout, removeParams);
    }

    //Returns the spring offset of a spring oscillation animation at a certain time step
    private double springOffset(long step, long distance) {
        double osc = Math.cos(.08 * step);
        double decay = Math.exp(-.055 * step);
        return distance * decay * osc;
    }

    private void snapToEdge(int initialX) {
        // Ties go left. Example: on a 1080 px wide screen, x 540 snaps left and x 541 snaps right.
        if (initialX <= screenSize.x / 2) {
            onLeftSide = true;
            snapToLeft(initialX);
        } else {
            onLeftSide = false;
            snapToRight(initialX);
        }
        // Removing both views and restarting the service makes onStartCommand run setupChatHead
        // again. It adds a new remove view and inflates a new chat head from chathead_bar3 or
        // chathead_bar4 to match the onLeftSide value set just above. The snap timers keep
        // updating whatever view chatHeadView holds when they tick.
        windowManager.removeView(chatHeadView);
        windowManager.removeView(removeLayout);
        startService(new Intent(ChatHeadService.this, ChatHeadService.class));

    }

    //Gets the bottom margin of this screen in pixels (25dp)
    private int getBottomMarginPx() {
        return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Record opens RecordActivity in a new, cleared task. Capture opens ScreenCaptureImageActivity
     * and takes the bubble off the screen. Any other id does nothing. NEW_TASK is needed because
     * the activity is started from a Service context.
     */
    @SuppressLint("WrongConstant")
    private void launchForButton(int id) {
        if (id == R.id.record_move) {
            Intent intent = new Intent(getBaseContext(), RecordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (id == R.id.capture_move) {
            Intent intent = new Intent(getBaseContext(), ScreenCaptureImageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // The reference stays in chatHeadView after removal. onDestroy wraps its own
            // removeView in a try, so a second removal is swallowed.
            if (windowManager != null)
                windowManager.removeView(chatHeadView);

        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setupChatHead() {

        // Each call adds two new windows, so callers that re-enter it, such as snapToEdge, remove
        // the old ones first.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        //Inflate the removing view and add it to the window
        removeLayout = (RelativeLayout) inflater.inflate(R.layout.remove, null);

        // Overlay windows must use TYPE_APPLICATION_OVERLAY from Android O, and TYPE_PHONE serves
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        } else {

            windowType = WindowManager.LayoutParams.TYPE_PHONE;

        }

        // NOT_FOCUSABLE leaves key input with the app underneath. LAYOUT_NO_LIMITS lets the window
        // sit past the screen edges, which the spring overshoot to negative x needs.
        chatHeadParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT); // transparent background
        chatHeadParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Hidden until the long-press runnable shows it, and hidden again on every ACTION_UP.
        removeLayout.setVisibility(View.GONE);

        removeIcon = removeLayout.findViewById(R.id.remove_img);
        windowManager.addView(removeLayout, chatHeadParams);

        //Inflate the chat head layout for the current side
        if (onLeftSide)
            chatHeadView = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.chathead_bar3, null);
        else
            chatHeadView = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.chathead_bar4, null);

        findViews();

        // getSize reports the app-usable area, which can be smaller than the real size used by
        // loadResolution.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            windowManager.getDefaultDisplay().getSize(screenSize);
        } else {
            screenSize.set(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
        }

        chatHeadParams.gravity = Gravity.TOP | Gravity.LEFT;
        chatHeadParams.x = 0;
        // Each rebuild starts the new bubble at x 0 and 100 px from the top.
        chatHeadParams.y = 100;
        windowManager.addView(chatHeadView, chatHeadParams);

        // touch listener of chat head bar
        chatHeadView.setOnTouchListener(new View.OnTouchListener() {

            // State kept across one touch sequence. The two times measure tap length, and the icon
            // size is saved on each DOWN so enlarging it during a move can be undone on UP. The
            // Handler is created on the main thread, where onStartCommand runs.
            long downTime = 0;
            long upTime = 0;
            Handler handler = new Handler();
            int initialWidth = 0, initialHeight = 0;
            Runnable longPress = new Runnable() {
                @Override
                public void run() {
                    Log.d(AppPrefs.TAG, "Into runnable_longClick");
                    longPressed = true;
                    removeLayout.setVisibility(View.VISIBLE);
                    positionRemoveView();
                }
            };

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The bubble's live params. Changes take effect only through updateViewLayout.
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();

                int x_cord = (int) event.getRawX();
                int y_cord = (int) event.getRawY();

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        downTime = System.currentTimeMillis();
                        // A hold of 600 ms fires longPress, which sets longPressed and shows the remove
                        // target. ACTION_UP cancels it if it has not run yet.
                        handler.postDelayed(longPress, 600);
                        // Saved before any enlargement in ACTION_MOVE. The 1.5x zone maths below
                        // all scales from these values.
                        initialWidth = removeIcon.getLayoutParams().width;
                        initialHeight = removeIcon.getLayoutParams().height;
                        touchDownRawX = x_cord;
                        touchDownRawY = y_cord;
                        startParamX = params.x;
                        startParamY = params.y;
                        break;
                    // Cancels the pending long press and hides the target first, then takes
                    // exactly one branch: stop the service, toggle the menu, or clamp and snap.
                    case MotionEvent.ACTION_UP:
                        longPressed = false;
                        removeLayout.setVisibility(View.GONE);
                        removeIcon.getLayoutParams().height = initialHeight;
                        removeIcon.getLayoutParams().width = initialWidth;
                        handler.removeCallbacks(longPress);
                        if (overRemoveArea) {
                            // stopService leads to onDestroy, which removes both overlay windows.
                            stopService(new Intent(ChatHeadService.this, ChatHeadService.class));
                            overRemoveArea = false;
                        } else {
                            int yDiff = y_cord - touchDownRawY;
                            //The check for Xdiff <5 && YDiff< 5 because sometime elements moves a little while clicking.
                            //So that is click event.
                            if (Math.abs(x_cord - touchDownRawX) < 5 && Math.abs(yDiff) < 5) {
                                upTime = System.currentTimeMillis();
                                // A tap must move less than 5 px on both axes and last under 300
                                // ms. A still press held longer falls through and snaps like a
                                // drag.
                                if ((upTime - downTime) < 300) {
                                    toggleMenu();
                                    // The snap below inflates a new bubble, which would undo the toggle.
                                    return true;
                                }

                            }

                            // Clamps the vertical position. Example: with a 2160 px screen, a 150
                            // px bubble and a 75 px margin, finalY 2000 gives 2225 > 2160, so it
                            // becomes 1935. Negative values become 0.
                            int finalY = startParamY + yDiff;
                            int bottomMargin = getBottomMarginPx();
                            if (finalY < 0) finalY = 0;
                            else if (finalY + bottomMargin + chatHeadView.getHeight() > screenSize.y) {
                                finalY = screenSize.y - (bottomMargin + chatHeadView.getHeight());
                            }
                            params.y = finalY;
                            overRemoveArea = false;
                            // The side is picked from the raw touch x, not from the bubble's left
                            // edge.
                            snapToEdge(x_cord);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:

                        // Example: DOWN at raw (300, 800) with params (0, 700), then a move to
                        // (350, 900), gives (50, 800).
                        int finalX = startParamX + (x_cord - touchDownRawX);
                        int finalY = startParamY + (y_cord - touchDownRawY);

                        if (longPressed) {
                            int destX = screenSize.x / 2;
                            int destY = screenSize.y;
                            int removeSize = 1;
                            // The zone spans 1.5 icon widths on each side of the screen centre and
                            // 1.5 icon heights up from the bottom. Example: a 1080x2160 screen
                            // with a 100x100 icon gives x 390 to 690 and y at least 2010.
                            // removeSize is 1, so it does not change any size.
                            if (x_cord >= (screenSize.x / 2) - (int) (initialWidth * 1.5) && x_cord <= destX + (int) (removeSize * initialWidth * 1.5) && y_cord >= destY - (int) (initialHeight * 1.5)) {
                                overRemoveArea = true;
                                int removeLeft = (int) ((screenSize.x - removeSize * initialWidth * 1.5) / 2);
                                int removeTop = (int) (screenSize.y - (removeSize * initialHeight * 1.5 + getBottomMarginPx()));
                                // The height check makes the enlargement happen once on entry, not
                                // on every move inside the zone.
                                if (removeIcon.getLayoutParams().height == initialHeight) {
                                    removeIcon.getLayoutParams().height = (int) (removeSize * initialHeight * 1.5);
                                    removeIcon.getLayoutParams().width = (int) (removeSize * initialWidth * 1.5);
                                    WindowManager.LayoutParams removeParams = (WindowManager.LayoutParams) removeLayout.getLayoutParams();
                                    removeParams.x = removeLeft;
                                    removeParams.y = removeTop;

                                    windowManager.updateViewLayout(removeLayout, removeParams);
                                }

                                // While inside the zone the bubble is centred over the target
                                // instead of following the finger.
                                params.x = removeLeft + Math.abs(removeLayout.getWidth() - chatHeadView.getWidth()) / 2;
                                params.y = removeTop + Math.abs(removeLayout.getHeight() - chatHeadView.getHeight()) / 2;

                            } else {
                                // On leaving the zone, the icon size is restored, the target is
                                // re-centred, and the bubble follows the finger again.
                                overRemoveArea = false;
                                removeIcon.getLayoutParams().height = initialHeight;
                                removeIcon.getLayoutParams().width = initialWidth;
                                WindowManager.LayoutParams removeParams = (WindowManager.LayoutParams) removeLayout.getLayoutParams();
                                int removeTop = screenSize.y - (removeLayout.getHeight() + getBottomMarginPx());

                                removeParams.x = (screenSize.x - removeLayout.getWidth()) / 2;
                                removeParams.y = removeTop;

                                windowManager.updateViewLayout(removeLayout, removeParams);
                                params.x = finalX;
                                params.y = finalY;
                            }

                        } else {
                            //Calculate X and Y coordinates of view.
                            params.x = finalX;
                            params.y = finalY;
                        }

                        //Update the layout with new X & Y coordinate
                        windowManager.updateViewLayout(chatHeadView, params);
                        break;
                    default:
                        Log.d(AppPrefs.TAG, "view.setOnTouchListener  -> event.getAction() : default");

                }
                // Returning true for every event, DOWN included, keeps MOVE and UP coming to this
                // listener.
                return true;
            }

        });

        WindowManager.LayoutParams removeParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT); // transparent background

        removeParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Record and capture call loadResolution first, so the video size is set before the
        // count-down starts the activity.
        recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadResolution();
                startCountDown(R.id.record_move);
            }
        });
        captureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadResolution();
                startCountDown(R.id.capture_move);
            }
        });
        // Review and settings open their activities at once, with no count-down.
        reviewLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MyCreationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), DialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });

    }

    /**
     * Builds an ongoing, high-priority notification whose custom view holds six buttons, each tied
     * to a receiver or an activity. All the PendingIntents share request code 1020, but their
     * intents name different components, so they stay separate. Every one except the camera intent
     * is ONE_SHOT, and a ONE_SHOT intent can be sent only once.
     */
    @SuppressLint("WrongConstant")
    private void createNotification() {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify_001");
        RemoteViews smallView = new RemoteViews(getPackageName(), R.layout.custom_notifcation_buttons_chatservice);

        Intent replayIntent = new Intent(this, BroadcastReceiverRecordClick.class);
        PendingIntent pendingIntentReplay = PendingIntent.getBroadcast(this, 1020, replayIntent, PendingIntent.FLAG_ONE_SHOT);

        Intent previewIntent = new Intent(this, MyCreationActivity.class);
        PendingIntent pendingIntentPreview = PendingIntent.getActivity(this, 1020, previewIntent, PendingIntent.FLAG_ONE_SHOT);

        Intent settingIntent = new Intent(this, DialogActivity.class);
        PendingIntent pendingIntentSettings = PendingIntent.getActivity(this, 1020, settingIntent, PendingIntent.FLAG_ONE_SHOT);

        Intent cameraIntent = new Intent(this, BroadcastReceiverCameraCapture.class);
        PendingIntent pendingIntentCamera = PendingIntent.getBroadcast(this, 1020, cameraIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent closeIntent = new Intent(this, ClearNotification.class);
        PendingIntent pendingIntentClose = PendingIntent.getBroadcast(this, 1020, closeIntent, PendingIntent.FLAG_ONE_SHOT);

        Intent stopIntent = new Intent(this, BroadcastReceiverStopRecord.class);
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(this, 1020, stopIntent, PendingIntent.FLAG_ONE_SHOT);

        smallView.setOnClickPendingIntent(R.id.noti_record_play, pendingIntentReplay);
        smallView.setOnClickPendingIntent(R.id.noti_record_preview, pendingIntentPreview);
        smallView.setOnClickPendingIntent(R.id.noti_record_settings, pendingIntentSettings);
        smallView.setOnClickPendingIntent(R.id.noti_record_camera, pendingIntentCamera);
        smallView.setOnClickPendingIntent(R.id.noti_record_close, pendingIntentClose);
        smallView.setOnClickPendingIntent(R.id.pause, pendingIntentStop);

        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // Ongoing and not auto-cancelled, so neither a swipe nor a tap dismisses it.
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.build().flags = android.app.Notification.FLAG_NO_CLEAR | android.app.Notification.FLAG_SHOW_LIGHTS;
        mBuilder.setContent(smallView);

        // From Android O a notification needs a channel. setChannelId replaces the id first given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "channel name";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("channel_id", name, importance);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder.setChannelId("channel_id");

        }

        // A fixed id, so a second post replaces the first notification rather than adding another.
        mNotificationManager.notify(1005, mBuilder.build());

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(AppPrefs.TAG, "ChatHeadService.onBind()");
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //Check if the windowManager exists to prevent bugs
        if (windowManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                windowManager.getDefaultDisplay().getSize(screenSize);
            } else {
                screenSize.set(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
            }
            //Update the positions of the chat head
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.d(AppPrefs.TAG, "ChatHeadService.onConfigurationChanged -> landscap");
                int yMargin = getBottomMarginPx();
                if (params.y + (yMargin + chatHeadView.getHeight()) > screenSize.y) {
                    params.y = screenSize.y - (yMargin + chatHeadView.getHeight());
                    windowManager.updateViewLayout(chatHeadView, params);
                }
                if (params.x == 0) {
                    return;
                } else if (params.x >= screenSize.x) {
                    return;
                }
                snapToEdge(screenSize.x);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                Log.d(AppPrefs.TAG, "ChatHeadService.onConfigurationChanged -> portrait");
                if (params.x <= screenSize.x) return;
                else {
                    snapToEdge(screenSize.x);
                    return;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before the first onStartCommand, so repeated restarts do
        // not re-post the notification.
        createNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each removal is wrapped because the view may already be detached, for example after a
        // capture launch.
        if (windowManager != null && chatHeadView != null) try {
            windowManager.removeView(chatHeadView);
        } catch (Exception e) {
        }
        if (removeLayout != null) try {
            windowManager.removeView(removeLayout);
        } catch (Exception e) {
        }

        try {
            // Resets the system show_touches setting to 0. Writing secure settings needs a system
            // permission, so the SecurityException that can follow is swallowed.
            Settings.Secure.putInt(getContentResolver(), "show_touches", 0);
        } catch (Exception ignore) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start rebuilds the overlay, including the self-restart from snapToEdge.
        setupChatHead();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Makes the number visible as it scales up and starts the fade when the scale-up ends. The id
     * passed in is not stored.
     */
    private class ScaleUpListener implements Animation.AnimationListener {

        private ScaleUpListener(int id) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            countDownText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            countDownText.startAnimation(fadeOutAnim);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Drives the count-down after each fade. Above 1 it decrements, shows the new number and
     * starts the scale-up again. At 1 it removes the overlay and launches the action for the
     * stored button id.
     */
    private class CountDownListener implements Animation.AnimationListener {

        int id;

        private CountDownListener(int i) {
            id = i;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            if (countDown > 1) {

                countDown -= 1;
                Log.i("jj", "onAnimationEnd: " + countDown);
                countDownText.setText(String.valueOf(countDown));
                countDownText.startAnimation(scaleUpAnim);

            } else {

                Log.i("jj", "onAnimationEnd:record " + countDown);
                // Removing the view clears its parent, which lets startCountDown begin a new
                // count-down.
                windowManager.removeView(countDownView);
                launchForButton(id);

            }

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

}
