/*
 * Tests of the floating camera window that FloatingWindowService shows when the camera flag is on.
 * Creating the service adds a CameraPreview as an overlay window, opens the front camera and
 * starts the preview only once the preview's surface is created. Touches go straight to the
 * preview and are expected to drag the window, pinch-resize it within limits, snap it to the edge
 * and back on a single tap, and close it on a double tap. show() must run first: it registers two
 * cameras, sets the flag, creates the service and finds the preview among the added windows. With
 * the flag off, no window appears and the service stops itself.
 */
package tools.soft.screenrecorder.screen.flotingCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import tools.soft.screenrecorder.Host;

/** J15: the floating camera window started with a recording. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowServiceTest {
    /**
     * The controller is kept so that tests can reach the service instance and destroy it.
     */
    private ServiceController<FloatingWindowService> service;
    private CameraPreview preview;

    private void show() {
        // Both cameras are registered so that the service has a choice; the tests then expect it
        // to open id 1, the front one.
        for (int id : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id; // camera 0 at the back, 1 in front
            ShadowCamera.addCameraInfo(id, info);
        }
        // The flag must be stored before create, since creation alone decides whether a window
        // appears.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("sw_camera_flag", true).commit();
        service = Robolectric.buildService(FloatingWindowService.class).create();
        // If several previews were added, the last one found is used.
        for (View view : Host.windowViews()) {
            if (view instanceof CameraPreview) preview = (CameraPreview) view;
        }
        assertNotNull("camera window shown", preview);
    }

    private WindowManager.LayoutParams window() {
        return (WindowManager.LayoutParams) preview.getLayoutParams();
    }

    /** A touch now, at raw screen coordinates: pointer 0 at (x, y), the others at (more[i], y). */
    private void touch(int action, float x, float y, float... more) {
        // Pointer i gets id i and every pointer shares y, so the pinch span is the x distance. For
        // example, touch(action, 100, 100, 500) puts pointers at x 100 and 500, a span of 400.
        int count = more.length + 1;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = i == 0 ? x : more[i - 1];
            at[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state or buttons, unit precision and
        // device, edge flags, source and flags all zero.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void idle(long millis) {
        // idleFor advances the main looper's clock, running delayed work such as the double-tap
        // timeout and the snap animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void cameraWindowPreviewsOnceShownAndFollowsADrag() {
        show();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The camera is read by reflection through the private fields "controller" and "camera",
        // so those field names must stay as they are.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "controller"), "camera");
        assertFalse(shadowOf(camera).isPreviewing());
        // Robolectric's fake holder never creates a surface, so each callback is told by hand; the
        // preview must start only after this.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue(shadowOf(camera).isPreviewing());
        // The window starts at 200x267, the size the pinch limits below scale from.
        assertEquals(200, window().width);
        assertEquals(267, window().height);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window().type);

        touch(MotionEvent.ACTION_DOWN, 300, 400);
        touch(MotionEvent.ACTION_MOVE, 340, 380);
        // The window moves by the pointer's movement from its down point: (340 - 300, 380 - 400)
        // gives (40, -20).
        assertEquals(40, window().x);
        assertEquals(-20, window().y);
    }

    @Test
    public void pinchResizesWithinThreeQuartersAndThreeTimes() {
        show();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A second pointer going down is reported with index 1 in the action's pointer-index bits.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(pointerDown, 100, 100, 500);    // span 400
        touch(MotionEvent.ACTION_MOVE, 100, 100, 900);  // span 800: the pinch begins
        touch(MotionEvent.ACTION_MOVE, 100, 100, 1300); // x1.5
        // The span grows from 800 to 1200, a factor of 1.5, so 200x267 becomes 300x400, the height
        // cut down from 400.5.
        assertEquals(300, window().width);
        assertEquals(400, window().height);
        touch(MotionEvent.ACTION_MOVE, 100, 100, 5300); // x4, held at 3
        // The scale is capped at 3 times the start, 600x801.
        assertEquals(600, window().width);
        assertEquals(801, window().height);
        touch(MotionEvent.ACTION_MOVE, 100, 100, 900);  // /6, held at 0.75
        // The scale is floored at 0.75 of the start, 150x200, the height cut down from 200.25.
        assertEquals(150, window().width);
        assertEquals(200, window().height);
    }

    @Test
    public void singleTapSnapsToTheEdgeAndBackAfterFiveSeconds() {
        show();
        touch(MotionEvent.ACTION_DOWN, 300, 400);
        touch(MotionEvent.ACTION_MOVE, 420, 400);
        touch(MotionEvent.ACTION_UP, 420, 400);
        // A drag that ends with a lift leaves the window where it was dragged, 420 - 300 = 120,
        // and does not count as a tap.
        assertEquals(120, window().x);

        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        idle(1300); // the double-tap timeout, then the snap animation
        // A tap without movement waits out the double-tap timeout, then slides the window to x 0.
        assertEquals(0, window().x);
        idle(3500);
        assertEquals(0, window().x);
        idle(1500); // five seconds after the tap it snaps back
        // After about five seconds from the tap, the window returns to the x it had before the
        // snap.
        assertEquals(120, window().x);
    }

    @Test
    public void doubleTapClosesTheWindowAndReleasesTheCamera() {
        show();
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "controller"), "camera");
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        // The second tap comes 100 ms later, inside the double-tap window.
        idle(100);
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        // The double tap removes the window and releases the camera at once, with no idling
        // needed.
        assertFalse(Host.windowViews().contains(preview));
        assertTrue(shadowOf(camera).isReleased());
        // Destroy runs after the window is already gone, so the test fails if the service's
        // teardown cannot cope with that.
        service.destroy(); // the window is gone already
    }

    @Test
    public void withTheFlagOffNoWindowShowsAndTheServiceStops() {
        // The flag was never stored here, so it reads as off.
        service = Robolectric.buildService(FloatingWindowService.class).create();
        for (View view : Host.windowViews()) assertFalse(view instanceof CameraPreview);
        // The service calls stopSelf itself when it shows no window.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
