/*
 * Robolectric tests of the screenshot path that starts from the floating bubble. A click on the
 * bubble's capture button is expected to take the bubble off the screen and start
 * ScreenCaptureImageActivity, which asks for screen-projection consent. With consent, a frame
 * drawn into the activity's ImageReader surface must end up as exactly one PNG in GPscreenshots,
 * and the projection is stopped. The activity then finishes, the bubble returns and the gallery
 * lists the image. With consent refused, no reader or folder is created, and the activity still
 * finishes and puts the bubble back.
 */
package tools.soft.screenrecorder.screen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import tools.soft.screenrecorder.Host;
import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.gallery.MyCreationActivityTest;
import tools.soft.screenrecorder.screen.service.ChatHeadService;

/** J11: a screenshot from the bubble's capture button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCaptureImageActivityTest {

    @Test
    public void grantedConsentSavesOneFrameAsPngAndPutsTheBubbleBack() throws Exception {
        // The counter is static and outlives earlier tests, so it is zeroed here; the later check
        // for exactly one stop then counts only this capture.
        Host.projectionStops = 0;
        ServiceController<ChatHeadService> service = Robolectric.buildService(ChatHeadService.class).create().startCommand(0, 1);
        File folder = new File(Environment.getExternalStorageDirectory(), "GPscreenshots");
        // "0" is the value the settings page stores for No CountDown. The click below can then
        // start the capture activity without the test advancing any clock first.
        service.get().getSharedPreferences("settings", 0).edit().putString("example_list_count_down", "0").commit();
        ChatHeadService.chatHeadView.findViewById(R.id.capture_move).performClick();
        assertFalse("bubble taken off", Host.windowViews().contains(ChatHeadService.chatHeadView));

        // The intent the click started is taken from the application and replayed into a built
        // activity, because Robolectric records started activities but does not launch them.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ScreenCaptureImageActivity activity = Robolectric.buildActivity(ScreenCaptureImageActivity.class, started).setup().get();
        // The activity asks for consent through startActivityForResult, and the granted result is
        // fed back to it by hand.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Host.consentGranted());

        // Drawing into the reader's own surface stands in for the projected screen, so the saved
        // file can be checked against known pixels.
        Surface surface = activity.imageReader.getSurface();
        // a frame of two colours (red equal to blue, as the host's buffers swap the two)
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.rgb(200, 30, 200));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(20, 160, 20));
        // The lower half is green and the upper half keeps the first colour. The checks below
        // sample rows at a quarter and at three quarters of the height, for a height h rows h/4
        // and 3h/4, each well inside one half.
        canvas.drawRect(0, canvas.getHeight() / 2f, canvas.getWidth(), canvas.getHeight(), paint);
        surface.unlockCanvasAndPost(canvas);
        // Idling the main looper lets the image-available callback run and write the file before
        // the folder is read.
        shadowOf(Looper.getMainLooper()).idle();

        File[] saved = folder.listFiles();
        // Exactly one file means one frame is saved even though the reader could deliver more.
        assertEquals(1, saved.length);
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(activity.imageReader.getWidth(), png.getWidth());
        assertEquals(activity.imageReader.getHeight(), png.getHeight());
        assertEquals(Color.rgb(200, 30, 200), png.getPixel(png.getWidth() / 2, png.getHeight() / 4));
        assertEquals(Color.rgb(20, 160, 20), png.getPixel(png.getWidth() / 2, png.getHeight() * 3 / 4));
        assertEquals(1, Host.projectionStops);
        assertTrue(activity.isFinishing());
        assertTrue("bubble back", Host.windowViews().contains(ChatHeadService.chatHeadView));
        // The image must also show up in the gallery's images page once the gallery is opened
        // after its tour.
        assertEquals("shown in the gallery", 1,
                MyCreationActivityTest.imagesPage(MyCreationActivityTest.openedAfterTour()).getAdapter().getCount());
    }

    @Test
    public void refusedConsentSavesNothingPutsTheBubbleBackAndFinishes() {
        Robolectric.buildService(ChatHeadService.class).create().startCommand(0, 1);
        // The bubble is removed by hand, as the capture button would do, without going through a
        // click that starts a capture.
        ChatHeadService.windowManager.removeView(ChatHeadService.chatHeadView);
        ScreenCaptureImageActivity activity = Robolectric.buildActivity(ScreenCaptureImageActivity.class).setup().get();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result carries null data, and the activity must cope with it.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);

        // The reader is created only after consent is granted, so it stays null here.
        assertNull(activity.imageReader);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "GPscreenshots").exists());
        assertTrue(activity.isFinishing());
        assertTrue("bubble back", Host.windowViews().contains(ChatHeadService.chatHeadView));
    }
}
