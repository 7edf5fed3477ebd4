/*
 * Tests of the quick-settings dialog (DialogActivity) and of the record settings page that sits in
 * the gallery's pager. Both screens read and write the same "settings" preferences, so a change
 * stored by one must show in the other. The helpers open the gallery as a later launch, move the
 * pager to the settings page and find the RecordSettingsFragment view. Other helpers drive the
 * single-choice list dialogs through their rows and compute which resolution titles fit the
 * screen. The qualifiers give 360x640dp at xxhdpi, a 1080x1920 pixel portrait screen.
 */
package tools.soft.screenrecorder.screen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import adapters.CreationPagerAdapter;
import adapters.OrientationAdapter;
import adapters.ResolutionAdapter;
import display.ScreenResolution;
import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.gallery.MyCreationActivity;
import utils.AppPrefs;

/** J12 quick settings and J13 the record settings page (a 1080x1920 portrait screen). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SettingsTest {
    /**
     * A fresh application is created for every Robolectric test, so preferences start empty in
     * each one.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same file, in mode 0, that the screens under test use, so values written here are the
     * ones they read.
     */
    private final SharedPreferences settings = app.getSharedPreferences("settings", 0);
    /**
     * The gallery controller is kept so that a test can pause and resume the activity that holds
     * the settings page.
     */
    private ActivityController<MyCreationActivity> gallery;

    private static boolean on(View root, int id) {
        // The cast covers switches, checkboxes and radio buttons alike; a view that is not
        // Checkable fails the test with a ClassCastException.
        return ((Checkable) root.findViewById(id)).isChecked();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The gallery as later launches open it, on its record settings page. */
    private View settingsPage() {
        // The value is stored before setup so that this launch takes the later-launch path
        // described above.
        AppPrefs.putInt(app, "Pendant_pref", 20);
        gallery = Robolectric.buildActivity(MyCreationActivity.class).setup();
        ViewPager pager = gallery.get().findViewById(R.id.pager);
        assertTrue(pager.getAdapter() instanceof CreationPagerAdapter);
        // Page 1 is the record settings page. Idling lets the pager attach its fragment and create
        // its view before the search below.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : gallery.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecordSettingsFragment) return fragment.getView();
        }
        throw new AssertionError("no record settings page");
    }

    private static ListView openList(View page, int row) {
        // A tap on the row is expected to open a list dialog, and the latest dialog shown is taken
        // to be it.
        page.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.list_items);
    }

    private static RadioButton item(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row on every call. Each read
        // therefore reflects the adapter's current checked state, and a click goes to that row's
        // own listener.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.radio_list_item);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(item(list, i).getText().toString());
        return titles;
    }

    private static int checked(ListView list) {
        // The result stays -1 when no row is checked, and the assertion fails on a second checked
        // row. Any other result is the single checked position.
        int found = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item(list, i).isChecked()) {
                assertEquals("one item checked", -1, found);
                found = i;
            }
        }
        return found;
    }

    /** Picks an item the way a tap does; the dialog closes. */
    private static void pick(ListView list, String title) {
        // The position is found by visible title, so tests name choices the way a user sees them.
        item(list, titles(list).indexOf(title)).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static Point realSize(View view) {
        Point size = new Point();
        // getRealSize includes the system bars, giving the full 1080x1920 here rather than the
        // area left for apps.
        view.getDisplay().getRealSize(size);
        return size;
    }

    /** The titles of pref_resolution_list_titles ("long x short") that fit the screen either way up. */
    private List<String> fitting(Point screen) {
        List<String> fitting = new ArrayList<>();
        for (String title : app.getResources().getStringArray(R.array.pref_resolution_list_titles)) {
            // Each side is compared with the matching side of the screen whatever its orientation.
            // On 1080x1920 the long limit is 1920 and the short limit 1080, so "1920x1080" fits
            // and "1280x720" fits too.
            String[] sides = title.split("x");
            if (Integer.parseInt(sides[0]) <= Math.max(screen.x, screen.y)
                    && Integer.parseInt(sides[1]) <= Math.min(screen.x, screen.y)) fitting.add(title);
        }
        return fitting;
    }

    @Test
    public void quickSettingsShowStoredSwitchesStoreFlipsOnLeavingAndCloseFinishes() {
        // Each pair of switches is stored with opposite values, so a switch that reads the wrong
        // key or ignores the stored value fails.
        settings.edit().putBoolean("sw_camera_flag", true).putBoolean("sw_gif_flag", false)
                .putBoolean("touch", true).putBoolean("audio", false).commit();
        ActivityController<DialogActivity> quick = Robolectric.buildActivity(DialogActivity.class).setup();
        View screen = quick.get().getWindow().getDecorView();
        assertTrue(on(screen, R.id.sw_camera));
        assertFalse(on(screen, R.id.sw_gif));
        assertTrue(on(screen, R.id.showTouch));
        assertFalse(on(screen, R.id.recordAudio));

        // The camera switch goes from on to off and the GIF switch from off to on.
        screen.findViewById(R.id.sw_camera).performClick();
        screen.findViewById(R.id.sw_gif).performClick();
        // The shared file-name format switches to .gif as soon as the switch is flipped, before
        // anything is stored.
        assertTrue(RecordSettingsFragment.fileDateFormat.format(new Date()).endsWith(".gif"));
        // The flips are written only when the dialog is paused, so the stored values are checked
        // after pause.
        quick.pause();
        assertFalse(settings.getBoolean("sw_camera_flag", true));
        assertTrue(settings.getBoolean("sw_gif_flag", false));
        assertTrue(settings.getBoolean("touch", false));
        assertFalse(settings.getBoolean("audio", true));

        // The dialog is resumed first so that the close click acts on a running activity; the
        // lifecycle is then wound down fully before a second instance is built.
        quick.resume();
        screen.findViewById(R.id.close_dialog).performClick();
        assertTrue(quick.get().isFinishing());
        quick.pause().stop().destroy();

        // A new instance must show the stored state: camera now off and GIF now on, while the two
        // untouched switches keep their values.
        View again = Robolectric.buildActivity(DialogActivity.class).setup().get().getWindow().getDecorView();
        assertFalse(on(again, R.id.sw_camera));
        assertTrue(on(again, R.id.sw_gif));
        assertTrue(on(again, R.id.showTouch));
        assertFalse(on(again, R.id.recordAudio));
    }

    @Test
    public void listDialogsCheckTheStoredPickAndStoreANewOneAtOnce() {
        settings.edit().putString("example_list_count_down", "5")
                .putString("example_list_resolution", "1920x1080").commit();
        View page = settingsPage();
        // A stored count of "5" is shown with an "s" suffix.
        assertEquals("5s", text(page, R.id.tv_countdown));

        ListView list = openList(page, R.id.ll_countdown);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.pref_count_down_list_titles)), titles(list));
        assertEquals(titles(list).indexOf("5 Seconds"), checked(list));
        // The pick is stored as "0" at once, with no pause, and the label switches to the
        // no-countdown string.
        pick(list, "No CountDown");
        assertEquals("0", settings.getString("example_list_count_down", null));
        assertEquals(app.getString(R.string.no_countdown), text(page, R.id.tv_countdown));

        list = openList(page, R.id.lay_fps_settings);
        // Nothing was stored for the frame rate, so the dialog falls back to 30 FPS.
        assertEquals(titles(list).indexOf("30 FPS"), checked(list));
        pick(list, "60 FPS");
        // The rate is stored as the string "60", and the label shows only the number.
        assertEquals("60", settings.getString("example_list_frame_rate", null));
        assertEquals("60", text(page, R.id.txt_fps));

        list = openList(page, R.id.lay_resolution_settings);
        List<String> fitting = fitting(realSize(page));
        // On this 1080x1920 screen the dialog offers only the titles that fit, in array order.
        assertEquals(Arrays.asList("1920x1080", "1280x720", "1024x600", "854x480", "640x360", "426x240"), fitting);
        assertEquals(fitting, titles(list));
        // The stored "1920x1080" is the first title that fits, so row 0 is the checked one.
        assertEquals(0, checked(list));
        pick(list, "1280x720");
        assertEquals("1280x720", settings.getString("example_list_resolution", null));
        assertEquals("1280x720", text(page, R.id.txt_resolution));
    }

    @Test
    public void spinnersFollowTheScreenAndFieldsAreStoredOnPauseAndShownOnResume() {
        View page = settingsPage();
        Spinner orientations = page.findViewById(R.id.spinnerOrientation);
        assertTrue(orientations.getAdapter() instanceof OrientationAdapter);
        // With nothing stored, the orientation spinner starts on the current orientation.
        assertEquals("ORIENTATION_CURRENT", orientations.getSelectedItem());
        Spinner resolutions = page.findViewById(R.id.spinnerResolution);
        assertTrue(resolutions.getAdapter() instanceof ResolutionAdapter);
        String[] titles = app.getResources().getStringArray(R.array.pref_resolution_list_titles);
        assertEquals(titles.length, resolutions.getCount());
        for (int i = 0; i < titles.length; i++) {
            ScreenResolution size = (ScreenResolution) resolutions.getItemAtPosition(i);
            // In portrait each spinner item holds the short side as width and the long side as
            // height. For the title "1920x1080", height plus "x" plus width rebuilds the title.
            assertEquals("long side down in portrait", titles[i], size.height + "x" + size.width);
        }
        Point screen = realSize(page);
        // The spinner preselects the real screen size as width x height, "1080x1920" here.
        assertEquals(screen.x + "x" + screen.y, resolutions.getSelectedItem().toString());

        // The bitrate field shows 8 when nothing is stored.
        assertEquals("8", text(page, R.id.videoBitrate));
        ((EditText) page.findViewById(R.id.videoBitrate)).setText("12");
        page.findViewById(R.id.audio).performClick();
        page.findViewById(R.id.sw_gif).performClick();
        assertTrue(RecordSettingsFragment.fileDateFormat.format(new Date()).endsWith(".gif"));
        // Pausing the gallery stores the field as the int 12, with audio and GIF on, while the
        // camera keeps its default of off.
        gallery.pause();
        assertEquals(12, settings.getInt("bitrate", 0));
        assertTrue(settings.getBoolean("audio", false));
        assertTrue(settings.getBoolean("sw_gif_flag", false));
        assertFalse(settings.getBoolean("sw_camera_flag", true));

        // while the gallery is paused the quick settings turn the floating camera on
        ActivityController<DialogActivity> quick = Robolectric.buildActivity(DialogActivity.class).setup();
        // The GIF flag stored by the page's pause is what the quick settings now show.
        assertTrue(on(quick.get().getWindow().getDecorView(), R.id.sw_gif));
        quick.get().findViewById(R.id.sw_camera).performClick();
        quick.pause();
        // Resuming the gallery reloads every field, so the camera switch turned on in the quick
        // settings appears on the page.
        gallery.resume();
        assertEquals("12", text(page, R.id.videoBitrate));
        assertTrue(on(page, R.id.audio));
        assertTrue(on(page, R.id.sw_gif));
        assertTrue(on(page, R.id.sw_camera));
        // Touch display was never set, so it stays off.
        assertFalse(on(page, R.id.showTouch));

        ((EditText) page.findViewById(R.id.videoBitrate)).setText("");
        page.findViewById(R.id.audio).performClick();
        gallery.pause();
        // An empty field is not parsed into a new value, so the stored 12 stays, while the audio
        // flip back to off is still stored.
        assertEquals("an empty field keeps the bitrate", 12, settings.getInt("bitrate", 0));
        assertFalse(settings.getBoolean("audio", true));
    }

    /** Rules the page rests on, away from the portrait path above: a turned screen, a landscape page. */
    @Test
    @Config(qualifiers = "+land")
    public void turnedScreenSwapsSidesAndLandscapePageListsLongSideAcross() {
        // rotate swaps the two sides and the orientation, so two turns bring back both the size
        // and portrait.
        ScreenResolution turned = new ScreenResolution(1080, 1920, Configuration.ORIENTATION_PORTRAIT);
        turned.rotate();
        assertEquals("1920x1080", turned.toString());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, turned.getOrientation());
        turned.rotate();
        assertEquals("1080x1920", turned.toString());
        assertEquals(Configuration.ORIENTATION_PORTRAIT, turned.getOrientation());

        View page = settingsPage();
        Point screen = realSize(page);
        assertTrue("landscape screen", screen.x > screen.y);
        Spinner resolutions = page.findViewById(R.id.spinnerResolution);
        String[] titles = app.getResources().getStringArray(R.array.pref_resolution_list_titles);
        for (int i = 0; i < titles.length; i++) {
            // In landscape the items keep the titles' long-side-first order, so toString matches
            // each title unchanged.
            assertEquals(titles[i], resolutions.getItemAtPosition(i).toString());
        }
        assertEquals(screen.x + "x" + screen.y, resolutions.getSelectedItem().toString());
        // The dialog list still matches fitting, which compares sides through max and min and so
        // is the same in either orientation.
        assertEquals(fitting(screen), titles(openList(page, R.id.lay_resolution_settings)));
    }
}
