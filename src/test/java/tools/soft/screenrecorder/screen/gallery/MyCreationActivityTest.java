/*
 * Drives the gallery activity under Robolectric with native graphics, writing real PNG files into
 * a screenshots folder on external storage so the images page has something to list. Each test
 * starts with the recording flag cleared and the folder present. Most tests open the activity
 * through openedAfterTour, which presets the tour's preference so the main layout shows at once.
 * imagesPage then finds the images grid, whose adapter is queried for counts and cells. Clicks on
 * cell buttons are checked through the dialogs, started intents, wallpaper and toasts that
 * Robolectric records. openedAfterTour and imagesPage are public static, so other test classes can
 * call them.
 */
package tools.soft.screenrecorder.screen.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.SplashExit.S_TouchImageView;
import tools.soft.screenrecorder.screen.activities.MainActivityTest;
import tools.soft.screenrecorder.screen.activities.RecordActivity;
import utils.AppPrefs;

/** J3 gallery screen, J14 image grid and J16 ad card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCreationActivityTest {
    /**
     * The gallery lists the captures in this folder: files written here show up in the grid, and a
     * confirmed delete removes them from it.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "GPscreenshots");

    @Before
    public void freshState() {
        // isRecording is static and outlives each test; left true, the gallery's start stops the
        // recording and keeps its main layout hidden, as openingItWhileRecordingStopsTheRecording
        // shows.
        RecordActivity.isRecording = false;
        // The folder must exist before png opens a FileOutputStream in it; mkdirs just returns
        // false when it is already there.
        folder.mkdirs();
    }

    /**
     * Writes a 40x30 bitmap of one colour as a PNG and sets its modification time. The grid lists
     * the newest first: with times 1000 and 2000, cell 0 is the file dated 2000.
     */
    private File png(String name, int colour, long modified) throws Exception {
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This runs after the stream closes, so the write itself cannot overwrite the chosen time.
        file.setLastModified(modified);
        return file;
    }

    /**
     * Stores 20, the value the tour leaves (checked by the first test). It then builds and resumes
     * the activity and drains the main looper, so work posted during setup, such as the ad load's
     * answer, runs before any assertion.
     */
    public static MyCreationActivity openedAfterTour() {
        AppPrefs.putInt(RuntimeEnvironment.getApplication(), "Pendant_pref", 20);
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The images fragment's root view is the grid; the test fails when the pager has not attached
     * that fragment.
     */
    public static GridView imagesPage(MyCreationActivity activity) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments())
            if (page instanceof ImagesFragment) return (GridView) page.getView();
        throw new AssertionError("no images page");
    }

    @Test
    public void firstOpenShowsTheTourThenTheMainLayout() {
        // With no preference stored, the activity opens on the tour layout.
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        assertFalse(activity.findViewById(R.id.rl_main).isShown());
        assertTrue(activity.findViewById(R.id.rl_dm).isShown());

        // After stepping to the end of the tour, the preference holds 20, the same value
        // openedAfterTour presets.
        MainActivityTest.stepThroughTour(activity);

        assertTrue(activity.findViewById(R.id.rl_main).isShown());
        assertFalse(activity.findViewById(R.id.rl_dm).isShown());
        assertEquals(20, AppPrefs.getInt(activity, "Pendant_pref"));
    }

    @Test
    public void laterOpenShowsImagesAndSettingsTabsAndRefreshReadsNewCaptures() throws Exception {
        MyCreationActivity activity = openedAfterTour();
        assertTrue(activity.findViewById(R.id.rl_main).isShown());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Images", tabs.getTabAt(0).getText());
        assertEquals("Settings", tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // Selecting the Settings page leaves the images fragment attached, and its grid is empty
        // because the folder holds no files yet.
        assertEquals(0, imagesPage(activity).getAdapter().getCount());

        // A file added after opening appears only once refresh rescans the folder; idle runs any
        // work the click posted before counting.
        png("_2026-12-16-10-00-00.png", Color.BLUE, 1000);
        activity.findViewById(R.id.refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, imagesPage(activity).getAdapter().getCount());
    }

    @Test
    public void openingItWhileRecordingStopsTheRecording() {
        AppPrefs.putInt(RuntimeEnvironment.getApplication(), "Pendant_pref", 20);
        // The flag is set before the build, so the gallery's start sees a running recording even
        // though the tour preference is set.
        RecordActivity.isRecording = true;
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        assertFalse(RecordActivity.isRecording);
        assertFalse(activity.findViewById(R.id.rl_main).isShown());
    }

    @Test
    public void adCardIsHiddenWhenTheAdServiceHasNoAd() {
        // The ad loader on the classpath posts a no-fill failure for every load, and
        // openedAfterTour idles so that callback has already hidden the card.
        assertEquals(View.GONE, openedAfterTour().findViewById(R.id.cv_native_ad).getVisibility());
    }

    @Test
    public void imageCellsOpenZoomShareAndSetAsWallpaper() throws Exception {
        File older = png("_2026-12-16-10-00-00.png", Color.RED, 1000);
        File newer = png("_2026-12-16-11-00-00.png", Color.GREEN, 2000);
        MyCreationActivity activity = openedAfterTour();
        GridView grid = imagesPage(activity);
        assertEquals(2, grid.getAdapter().getCount());
        // Builds the first cell straight from the adapter, outside any grid layout; position 0 is
        // the newer, green file, as the share and wallpaper checks confirm.
        View cell = grid.getAdapter().getView(0, null, grid);

        cell.findViewById(R.id.imgIcon).performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        S_TouchImageView image = zoom.findViewById(R.id.iv_creationzoom);
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        long t = SystemClock.uptimeMillis();
        // A fresh PointerProperties has id 0, so the second finger gets id 1 to keep the two
        // pointers apart.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        image.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // The action carries pointer index 1 in its index bits; the finger spread then grows from
        // 200 to 400 to 600 pixels, and the view settles at zoom 1.5.
        image.onTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 200));
        image.onTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, fingers, 400));
        image.onTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, fingers, 600));
        assertEquals(1.5f, image.getZoom(), 0.01f);

        cell.findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share click starts a chooser whose EXTRA_INTENT wraps the send intent; its stream is
        // a content Uri from the app's file provider naming the newer file.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("tools.soft.screenrecorder.provider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith(newer.getName()));

        cell.findViewById(R.id.imgSetAs).performClick();
        // Set-as sends the newer file's bitmap to the system wallpaper; a green corner pixel shows
        // it was cell 0's image, and the older file is left in place.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(wallpaper);
        assertEquals(Color.GREEN, wallpaper.getPixel(0, 0));
        assertTrue(older.exists());
    }

    /**
     * Builds a two-pointer event 50 ms after t: pointer 0 sits at (100, 300) and pointer 1 lies
     * spread pixels to its right, with precision 1 and every flag zero.
     */
    private static MotionEvent pinch(long t, int action, MotionEvent.PointerProperties[] fingers, float spread) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100;
        at[0].y = 300;
        at[1].x = 100 + spread;
        at[1].y = 300;
        return MotionEvent.obtain(t, t + 50, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndItsCell() throws Exception {
        File image = png("_2026-12-16-10-00-00.png", Color.RED, 1000);
        GridView grid = imagesPage(openedAfterTour());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imgDelete).performClick();
        // The delete button only asks; the file stays until the dialog's positive button is
        // pressed.
        assertTrue(image.exists());

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm's work is drained before checking that the file, its cell and the list are
        // gone, and that the empty-list toast shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(image.exists());
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals("No Image Found..", ShadowToast.getTextOfLatestToast());
    }
}
