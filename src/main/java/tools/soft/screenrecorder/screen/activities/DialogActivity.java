/*
 * Shows a settings dialog with four switches and keeps them in the private "settings" preferences.
 * onCreate inflates the layout, and initViews finds the views, runs loadSettings to set each
 * switch from the stored values, and only then attaches the listeners. Toggling the camera, GIF or
 * touch switch writes a system or secure setting at once, and the GIF switch also replaces the
 * shared file-name format. All four switch states go back to the preferences on every onPause.
 */
package tools.soft.screenrecorder.screen.activities;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

import tools.soft.screenrecorder.R;

public class DialogActivity extends AppCompatActivity {

    /**
     * Assigned in initViews. They are non-null only after onCreate, which loadSettings,
     * saveSettings and the listeners rely on.
     */
    private Switch touchSwitch;
    private Switch gifSwitch;
    private Switch cameraSwitch;
    private Switch audioSwitch;

    /**
     * Must run after loadSettings. The setChecked calls there then fire no listener, so opening
     * the dialog writes no system setting.
     */
    private void setupListeners() {

        cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Any exception, such as a missing write-settings permission, is dropped. The
                // switch stays toggled, and its state still reaches the preferences on pause.
                try {
                    if (isChecked) {
                        Settings.System.putInt(getContentResolver(), "sw_camera_flag", 1);
                    } else {
                        Settings.System.putInt(getContentResolver(), "sw_camera_flag", 0);
                    }

                } catch (final Exception ex) {
                }
            }
        });

        gifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Quoted parts are literal, so a name comes out as an underscore, the
                // hyphen-separated timestamp, then ".gif" or ".mp4". It is set before the settings
                // write, so it changes even if that write fails.
                RecordSettingsFragment.fileDateFormat = new SimpleDateFormat(isChecked ? "'_'yyyy-MM-dd-HH-mm-ss'.gif'" : "'_'yyyy-MM-dd-HH-mm-ss'.mp4'", Locale.US);
                try {
                    if(isChecked)
                        Settings.Secure.putInt(getContentResolver(), "sw_gif_flag", 1);
                    else
                        Settings.Secure.putInt(getContentResolver(), "sw_gif_flag", 0);
                } catch (final Exception ex) {

                }
            }
        });

        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        // Changes the device-wide touch indicator at once. The stored "touch" value is what
        // RecordActivity reads when a recording starts.
        touchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try
                {
                    if(isChecked)
                        Settings.Secure.putInt(getContentResolver(), "show_touches", 1);
                    else
                        Settings.Secure.putInt(getContentResolver(), "show_touches", 0);

                }
                catch (final Exception ex)
                {

                }
            }
        });
    }

    /**
     * The close button just finishes, which still triggers onPause and so saves the switches.
     */
    private void initViews() {
        final ImageView closeButton = findViewById(R.id.close_dialog);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        cameraSwitch = (Switch) findViewById(R.id.sw_camera);
        gifSwitch = (Switch) findViewById(R.id.sw_gif);
        touchSwitch = (Switch) findViewById(R.id.showTouch);
        audioSwitch= (Switch) findViewById(R.id.recordAudio);

        // Switch states are set before setupListeners so the initial values cause no settings
        // writes.
        loadSettings();

        setupListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_settings);

        initViews();
    }

    @Override
    protected void onPause() {
        // Saved before the superclass call, on every pause, so closing, leaving or rotating the
        // dialog all keep the current switches.
        saveSettings();

        super.onPause();
    }

    /**
     * Each missing key reads as false. Each switch is set to its stored boolean, and the GIF flag
     * also picks the matching file-name format.
     */
    public void loadSettings() {
        final SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);

        boolean audioOption = settings.getBoolean("audio", false);
        boolean touchOption = settings.getBoolean("touch", false);
        boolean gifOption   = settings.getBoolean("sw_gif_flag", false);
        boolean cameraOption = settings.getBoolean("sw_camera_flag", false);

        if (audioOption)
            audioSwitch.setChecked(true);
        else
            audioSwitch.setChecked(false);

        if (touchOption)
            touchSwitch.setChecked(true);
        else
            touchSwitch.setChecked(false);

        if (cameraOption)
            cameraSwitch.setChecked(true);
        else
            cameraSwitch.setChecked(false);

        final SimpleDateFormat format;

        if (gifOption) {
            gifSwitch.setChecked(true);

            format = new SimpleDateFormat("'_'yyyy-MM-dd-HH-mm-ss'.gif'", Locale.US);
        } else {
            gifSwitch.setChecked(false);

            format = new SimpleDateFormat("'_'yyyy-MM-dd-HH-mm-ss'.mp4'", Locale.US);
        }

        // This shared static follows the GIF switch: as loaded here, then on each toggle.
        RecordSettingsFragment.fileDateFormat = format;
    }

    /**
     * Writes under the same keys that loadSettings and RecordActivity.loadPreferences read.
     */
    public void saveSettings() {
        final SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("audio", audioSwitch.isChecked());
        editor.putBoolean("touch", touchSwitch.isChecked());
        editor.putBoolean("sw_camera_flag", cameraSwitch.isChecked());
        editor.putBoolean("sw_gif_flag", gifSwitch.isChecked());

        // commit writes synchronously before returning. A RecordActivity started right after the
        // pause therefore sees the new values; the returned success flag is ignored.
        editor.commit();
    }
}
