/*
 * Shows the front camera preview in a small floating overlay window that the user can drag, pinch
 * to resize, single-tap to slide to the left edge, and double-tap to close. The constructor opens
 * the camera and builds the preview view and window parameters. show() must add the view before
 * any drag, snap or resize, because each of those passes the same view and the shared layoutParams
 * to updateViewLayout. Touches go from onTouch into the scale and tap detectors and into drag
 * handling. Snaps run through a ValueAnimator, and a delayed Handler message moves the window
 * back. close() releases the camera and removes the window.
 */
package tools.soft.screenrecorder.screen.flotingCamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import gestures.TapGestureDetector;
import utils.AppPrefs;

public class FloatingCameraController implements View.OnTouchListener {
    private final Point screenSize = new Point();
    /**
     * Message 0 carries a start x in arg1 and an end x in arg2 and replays a snap between them;
     * onSingleTapConfirmed posts it and onTouch cancels it.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                default:
                    return;
                case 0:
                    snapTo(message.arg1, message.arg2);
                    return;
            }
        }
    };
    private final PointF touchStart = new PointF();
    private final Point windowStart = new Point();
    private final WindowManager.LayoutParams layoutParams;
    private final ScaleGestureDetector scaleDetector;
    private final WindowManager windowManager;
    /**
     * Set to true in the constructor and never changed in the shown code, so a single tap always
     * slides the window to x 0.
     */
    private boolean snapLeft;
    private final TapGestureDetector gestures;
    private final Camera camera;
    private final View previewView;
    private final CameraPreview cameraPreview;
    /**
     * Zoom factor applied to the 200 by 267 base size, kept between 0.75 and 3.0 by ScaleListener.
     */
    private float scale = 1.0f;

    public FloatingCameraController(Context context) {
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // screenSize.x bounds the right-hand snap target; onConfigurationChanged refreshes it
        // after a rotation.
        this.windowManager.getDefaultDisplay().getSize(this.screenSize);
        this.layoutParams = createLayoutParams(200, 267);
        this.snapLeft = true;
        this.gestures = new TapGestureDetector(context, new GestureListener());
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraPreview.setCameraDisplayOrientation(context, Camera.CameraInfo.CAMERA_FACING_FRONT, this.camera);
        this.cameraPreview = new CameraPreview(context);
        this.cameraPreview.setCamera(this.camera);
        this.cameraPreview.setOnTouchListener(this);
        this.previewView = this.cameraPreview;
    }

    private static WindowManager.LayoutParams createLayoutParams(int width, int height) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        // From API 26 app overlays must use TYPE_APPLICATION_OVERLAY
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // NOT_FOCUSABLE keeps key input with the app underneath, and NOT_TOUCH_MODAL lets touches
        // outside the small window reach other windows.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // With left-top gravity, layoutParams.x and y are pixel offsets from the screen's top-left
        // corner, which the drag and snap arithmetic relies on.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        return layoutParams;
    }

    private ValueAnimator animator;
    private boolean isAnimating;

    /**
     * Each frame sets x to start plus the animated fraction of the distance; for start 300 and end
     * 0 at fraction 0.5 the window sits at 150. The y offset stays as it was.
     */
    private void snapTo(final int start, final int end) {
        AppPrefs.log("snap(" + start + ", " + end + ")");
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                previewView.setLayerType(View.LAYER_TYPE_NONE, null);
                isAnimating = false;
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // The hardware layer and isAnimating last for the whole slide; while isAnimating
                // is true, onTouch ignores every event so a drag cannot fight the animation.
                previewView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                isAnimating = true;
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int x = start + (int) (valueAnimator.getAnimatedFraction() * (end - start));
                updateWindowPosition(x, layoutParams.y);
            }
        });
        animator.start();
    }

    private void updateWindowPosition(final int x, final int y) {
        AppPrefs.log("updateWindowPosition(" + x + ", " + y + ")");
        layoutParams.x = x;
        layoutParams.y = y;
        // Requires the preview to have been added by show(); WindowManager rejects layout updates
        // for a view it does not hold.
        windowManager.updateViewLayout(previewView, layoutParams);
    }

    private void updateWindowSize(final int width, final int height) {
        AppPrefs.log("updateWindowSize(" + width + ", " + height + ")");
        layoutParams.width = width;
        layoutParams.height = height;
        windowManager.updateViewLayout(previewView, layoutParams);
    }

    public void onConfigurationChanged(Configuration configuration) {
        this.windowManager.getDefaultDisplay().getSize(this.screenSize);
    }

    public void close() {
        this.camera.release();
        this.windowManager.removeView(this.previewView);
    }

    public void show() {
        this.windowManager.addView(this.previewView, this.layoutParams);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Any touch cancels a pending snap-back message, so a tap or drag within five seconds
        // keeps the window where the user put it.
        if (!isAnimating) {
            handler.removeMessages(0);
            scaleDetector.onTouchEvent(motionEvent);
            gestures.onTouchEvent(motionEvent);
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    windowStart.set(layoutParams.x, layoutParams.y);
                    touchStart.set(motionEvent.getRawX(), motionEvent.getRawY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The new position is the window's position at ACTION_DOWN plus how far the
                    // finger has moved in raw screen pixels; a window at (100, 50), touched at
                    // (400, 600) and moved to (430, 580), goes to (130, 30).
                    int x = windowStart.x + (int) (motionEvent.getRawX() - touchStart.x);
                    int y = windowStart.y + (int) (motionEvent.getRawY() - touchStart.y);
                    updateWindowPosition(x, y);
                    break;
                default:
                    break;
            }
        }
        // Returning true claims the whole gesture so the detectors receive the later move and up
        // events they depend on.
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public boolean onDoubleTap(MotionEvent motionEvent) {
            // Releases the camera and removes the window; the camera is never reopened, so the
            // controller cannot be shown again afterwards.
            close();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            int x = layoutParams.x;
            // The width comes from the view's current width, so a pinched window still lines up
            // with the right edge when snapping right.
            int targetX = snapLeft ? 0 : screenSize.x - previewView.getWidth();
            snapTo(x, targetX);
            // Moves the window back to where it was after five seconds.
            handler.sendMessageDelayed(handler.obtainMessage(0, targetX, x), 5000);
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Factors multiply across pinch events and are then clamped; from 1.0, a factor of 4
            // gives 4, which is clamped to 3, so the window becomes 600 by 801.
            scale = scale * scaleGestureDetector.getScaleFactor();
            scale = Math.max(0.75f, Math.min(scale, 3.0f));
            updateWindowSize((int) (scale * 200.0f), (int) (scale * 267.0f));
            return true;
        }
    }
}
