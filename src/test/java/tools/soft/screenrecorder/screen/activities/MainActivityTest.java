package tools.soft.screenrecorder.screen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.time.Duration;

import tools.soft.screenrecorder.Host;
import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.gallery.MyCreationActivity;
import tools.soft.screenrecorder.screen.service.ChatHeadService;
import utils.AppPrefs;

/** J1 first-run tour and J2 later launches of the entry screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshState() {
        RecordActivity.isRecording = false;
        RecordActivity.mediaRecorder = null;
    }

    /** The tour overlay the activity shows, found in its window. */
    public static ShowcaseView tourOf(View view) {
        if (view instanceof ShowcaseView) return (ShowcaseView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShowcaseView found = tourOf(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the tour's button once a step for each target and sees the showcase over it. */
    public static void stepThroughTour(android.app.Activity activity) {
        ShowcaseView tour = tourOf(activity.getWindow().getDecorView());
        View next = tour.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);
        for (int id : new int[]{R.id.main_icon, R.id.record_move, R.id.capture_move, R.id.review_move, R.id.setting_move}) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Rect target = new Rect();
            activity.findViewById(id).getGlobalVisibleRect(target);
            assertTrue("showcase over " + activity.getResources().getResourceEntryName(id),
                    target.contains(tour.getShowcaseX(), tour.getShowcaseY()));
        }
        assertEquals(0, AppPrefs.getInt(activity, "Pendant_pref"));
        next.performClick();
    }

    @Test
    public void firstRunShowsTheTourOverTheBubbleThenOpensTheGallery() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.linear).isShown());
        stepThroughTour(activity);

        assertEquals(20, AppPrefs.getInt(activity, "Pendant_pref"));
        assertEquals(MyCreationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchOpensTheGalleryAndFinishes() {
        AppPrefs.putInt(RuntimeEnvironment.getApplication(), "Pendant_pref", 20);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(tourOf(activity.getWindow().getDecorView()));
        assertEquals(MyCreationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchWhileRecordingStopsItAndPutsTheBubbleBack() throws Exception {
        AppPrefs.putInt(RuntimeEnvironment.getApplication(), "Pendant_pref", 20);
        Robolectric.buildService(ChatHeadService.class).create().startCommand(0, 1);
        ChatHeadService.windowManager.removeView(ChatHeadService.chatHeadView);
        MediaRecorder recorder = new MediaRecorder();
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.prepare();
        recorder.start();
        RecordActivity.mediaRecorder = recorder;
        RecordActivity.isRecording = true;

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(RecordActivity.isRecording);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(Host.windowViews().contains(ChatHeadService.chatHeadView));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
