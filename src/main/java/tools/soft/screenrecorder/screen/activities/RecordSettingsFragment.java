/*
 * Shows and saves screen-recording settings, and can also start a recording. onCreateView binds
 * the views, attaches the switch listeners and fills the orientation and resolution spinners.
 * onResume then loads the switch and bitrate values from the "settings" preferences, and onPause
 * writes them back. The countdown, frame-rate and resolution dialogs and the pause switch write
 * their choices to the same preferences as soon as they are made. When a projection result
 * arrives, startRecording connects a MediaRecorder to a virtual display of that projection, using
 * the stored frame rate, the bitrate field and the video size held by ChatHeadService.
 */
package tools.soft.screenrecorder.screen.activities;

import adapters.OrientationAdapter;
import adapters.ResolutionAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import display.ScreenResolution;
import display.ScreenResolutions;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.service.ChatHeadService;

public class RecordSettingsFragment extends Fragment {
    /**
     * Static and set by restoreSettings and the gif switches here and in DialogActivity. The
     * extension follows the gif switch and startRecording relies on it, so restoreSettings must
     * have run before a recording starts.
     */
    public static DateFormat fileDateFormat;
    View rootView;
    Spinner resolutionSpinner;
    Spinner orientationSpinner;
    TextView selectedResolutionText;
    TextView orientationText;
    EditText fileNameEdit;
    EditText bitrateEdit;
    Switch audioSwitch;
    Switch showTouchSwitch, gifSwitch, cameraSwitch;
    private LinearLayout resolutionSettingsLayout;
    TextView resolutionValueText;
    private LinearLayout fpsLayout;
    private LinearLayout countdownLayout;
    TextView pathText;
    TextView fpsText, countdownText;
    Switch pauseRecordingSwitch;

    /**
     * Fetched in onCreateView; onActivityResult uses it to turn the permission result into
     * mediaProjection.
     */
    private MediaProjectionManager projectionManager;
    /**
     * Set only in onActivityResult on Lollipop and later; startRecording creates its virtual
     * display from it.
     */
    private MediaProjection mediaProjection;
    /**
     * A new recorder is created on each call to startRecording and replaces the previous
     * reference.
     */
    private MediaRecorder mediaRecorder;


    /**
     * Label of the chosen orientation spinner item; stays null until the spinner reports a
     * selection, and saveSettings stores it under "orientation".
     */
    String selectedOrientation;
    OrientationAdapter orientationAdapter;
    /**
     * Label of the chosen resolution spinner item; saveSettings stores it under "resolution", and
     * it is null before the first selection.
     */
    String selectedResolution;
    ResolutionAdapter resolutionAdapter;

    /**
     * Items of whichever dialog was opened last; each dialog's adapter and radio labels index into
     * it.
     */
    String[] dialogItems;
    /**
     * The "settings" preferences file, set in bindViews; every setup method and startRecording
     * reads it, so bindViews must run first.
     */
    SharedPreferences preferences;

    /**
     * Copied from the screen on the first setupOrientation call and rotated on later calls; the
     * resolution spinner preselects the entry that matches it.
     */
    private ScreenResolution displayInfo;
    /**
     * Shared by all three dialogs; if none of a dialog's titles matches the stored value, the
     * index left by the previously opened dialog stays in place.
     */
    private int selectedIndex = 0;

    public RecordSettingsFragment() {
    }


    /**
     * Empty body; callers get no effect from it.
     */
    public void notifyActivity(int position, Activity activity) {
    }

    @Override
    public void onPause() {
        // Saves while the views still hold the user's edits, so leaving the screen keeps switch
        // and bitrate changes.
        saveSettings();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs after onCreateView, so the switch listeners are already attached; setChecked here
        // triggers them only for switches whose state changes.
        restoreSettings();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be inflated before bindViews, which looks up every view in rootView.
        rootView = inflater.inflate(R.layout.record_settings_activity, container, false);

        projectionManager = (MediaProjectionManager) getActivity().getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);

        // Runs first because it assigns the preferences and the views that the listener setup and
        // setupOrientation use.
        bindViews();

        bindSwitchListeners();

        // Fills the orientation spinner and then the resolution spinner; displayInfo must exist
        // before the resolution adapter looks for its position.
        setupOrientation(getResources().getConfiguration());

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1234 with RESULT_OK starts a recording; a cancelled or different
        // request is ignored.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            }

            // Also reached below Lollipop, where mediaProjection stays unset.
            startRecording();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings and home items are consumed without any action; every other id goes to the
        // superclass.
        int id = item.getItemId();


        if (id == R.id.action_settings) {
            return true;
        }
        if (id == android.R.id.home) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }



    private void setupOrientation(Configuration config) {

        // Reads the current screen; the first call keeps a copy, and later calls rotate that copy
        // when the device orientation has changed since then.
        ScreenResolution info = ScreenResolutions.fromContext(getActivity());
        if (displayInfo == null)
            displayInfo = ScreenResolutions.copyOf(info);
        else if (info.getOrientation() != displayInfo.getOrientation())
            displayInfo.rotate();

        orientationAdapter = OrientationAdapter.create(getActivity(), config);
        orientationSpinner.setAdapter(orientationAdapter);

        // Preselects the entry labelled ORIENTATION_CURRENT, if the adapter holds one.
        int index = orientationAdapter.getPosition("ORIENTATION_CURRENT");
        orientationSpinner.setSelection(index);

        orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Keeps the item's text for saveSettings and shows it in orientationText.
                selectedOrientation = adapterView.getItemAtPosition(i).toString();
                orientationText.setText(selectedOrientation);
                Log.e("orientation", selectedOrientation);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // Rebuilds the resolution list for the same configuration orientation, so both spinners
        // stay in agreement.
        setupResolutionList(config.orientation);

    }


    private void bindViews() {

        // The same file that restoreSettings and saveSettings open by name.
        preferences =
                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

        bitrateEdit = (EditText) rootView.findViewById(R.id.videoBitrate);
        fileNameEdit = (EditText) rootView.findViewById(R.id.fileName);
        resolutionSpinner = (Spinner) rootView.findViewById(R.id.spinnerResolution);
        orientationSpinner = (Spinner) rootView.findViewById(R.id.spinnerOrientation);
        selectedResolutionText = (TextView) rootView.findViewById(R.id.tvResolution);
        orientationText = (TextView) rootView.findViewById(R.id.tvOrientation);
        audioSwitch = (Switch) rootView.findViewById(R.id.audio);
        showTouchSwitch = (Switch) rootView.findViewById(R.id.showTouch);

        gifSwitch = (Switch) rootView.findViewById(R.id.sw_gif);
        cameraSwitch = (Switch) rootView.findViewById(R.id.sw_camera);


        resolutionSettingsLayout = (LinearLayout) rootView.findViewById(R.id.lay_resolution_settings);
        resolutionValueText = (TextView) rootView.findViewById(R.id.txt_resolution);
        // Needs preferences and both resolution views, so it is called only after they are
        // assigned.
        setupResolution();

        pathText = (TextView) rootView.findViewById(R.id.text_path);
        // Used only to show the folder text; startRecording builds its own output path.
        File outputStorage = new File(Environment.getExternalStorageDirectory(), "/" + "GPscreenshots");
        pathText.setText(outputStorage.toString());


        fpsText = (TextView) rootView.findViewById(R.id.txt_fps);
        fpsLayout =  (LinearLayout)rootView.findViewById(R.id.lay_fps_settings);
        // Shows the stored frame-rate title and opens the chooser on tap.
        setupFrameRate();


        countdownText = (TextView) rootView.findViewById(R.id.tv_countdown);
        countdownLayout =  (LinearLayout)rootView.findViewById(R.id.ll_countdown);
        // Shows the stored countdown and opens the chooser on tap.
        setupCountdown();



        // Bound last; its listener and restoreSettings both use it.
        pauseRecordingSwitch = (Switch) rootView.findViewById(R.id.switch_pause_recording);

    }

    private void setupCountdown(){
        // The countdown is kept as a string with "3" as default. Zero shows the no-countdown text;
        // any other value n shows "ns", for example "5s".
        if (Integer.parseInt(preferences.getString("example_list_count_down", 3+"")) == 0) {
            countdownText.setText(getString(R.string.no_countdown));
        } else {
            countdownText.setText(Integer.parseInt(preferences.getString("example_list_count_down", 3+"")) + "s");
        }

        countdownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogItems = getResources().getStringArray(R.array.pref_count_down_list_titles);
                // Each tap builds a new translucent dialog, titleless and sized to the full
                // display reported by the window manager.
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                double height = displayMetrics.heightPixels;
                double width = displayMetrics.widthPixels;
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.setContentView(R.layout.dialog_countdown);
                dialog.getWindow().setLayout((int) (width * 1.0), (int) (height * 1.0));
                dialog.setCanceledOnTouchOutside(true);
                ImageView close_dialog = (ImageView) dialog.findViewById(R.id.close_dialog);
                ListView listView = (ListView) dialog.findViewById(R.id.list_items);
                // Read again on each tap, so the dialog reflects the latest choice.
                Integer count_down = Integer.parseInt(preferences.getString("example_list_count_down",
                        3 + ""));

                String[] items = getResources().getStringArray(R.array.pref_count_down_list_titles);

                // Selects the first title that is "No CountDown" (ignoring case) when the value is
                // 0, or the first title beginning with the stored number.
                for (int i = 0; i < items.length; i++) {

                    if (items[i].equalsIgnoreCase("No CountDown") && count_down == 0) {
                        selectedIndex = i;
                        break;
                    } else if (items[i].startsWith(String.valueOf(count_down))) {
                        selectedIndex = i;
                        break;
                    }
                }

                // Each row's radio is checked when its position equals selectedIndex; the tag
                // carries the position to the click handler.
                listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.settings_dialog_list_items, dialogItems) {
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = LayoutInflater.from(getContext()).inflate
                                    (R.layout.settings_dialog_list_items, null);
                        }

                        final RadioButton radioButton =
                                (RadioButton) convertView.findViewById(R.id.radio_list_item);
                        radioButton.setChecked(position == selectedIndex);

                        radioButton.setTag(position);
                        radioButton.setText(dialogItems[position]);
                        radioButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectedIndex = (Integer) view.getTag();
                                Log.i("jj", "onClick:1111 " + selectedIndex);
                                // The position indexes the parallel values array, so the titles
                                // and values arrays must keep the same order and length; the
                                // chosen int is stored as a string.
                                preferences.edit()
                                        .putString("example_list_count_down",
                                                String.valueOf(getResources().getIntArray(R.array.pref_count_down_list_values)[selectedIndex])).apply();
                                if (Integer.parseInt(preferences.getString("example_list_count_down",
                                        3 + "")) == 0) {
                                    countdownText.setText(getString(R.string.no_countdown));
                                } else {
                                    countdownText.setText(Integer.parseInt(
                                            preferences.getString("example_list_count_down", 3 + "")) + "s");
                                }
                                // Redraws the radios before the dialog closes.
                                notifyDataSetChanged();

                                dialog.dismiss();
                            }
                        });

                        return convertView;
                    }
                });
                close_dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    private void setupFrameRate(){

        // The frame rate is kept as a string, default "30"; the label shows the first title that
        // begins with it.
        String fps_value = preferences.getString("example_list_frame_rate", String.valueOf(30));
        String[] titles = getResources().getStringArray(R.array.pref_frame_rate_list_titles);
        for (String title : titles) {
            if (title.startsWith(fps_value)) {
                fpsText.setText(title);
                break;
            }
        }

        fpsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String fps_value =
                        preferences.getString("example_list_frame_rate", String.valueOf(30));
                dialogItems = getResources().getStringArray(R.array.pref_frame_rate_list_titles);

                String[] items = getResources().getStringArray(R.array.pref_frame_rate_list_titles);

                    // Finds the row to preselect by the same prefix match that is used for the
                    // label.
                    for (int i = 0; i < items.length; i++) {
                        Log.i("jj", "onViewCreated: "+fps_value);

                        if (items[i].startsWith(fps_value)) {
                            selectedIndex = i;
                            Log.i("jj", "onViewCreated: "+fps_value+" "+selectedIndex);
                            break;
                        }
                    }


                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                double height = displayMetrics.heightPixels;
                double width = displayMetrics.widthPixels;
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.setContentView(R.layout.dialog_fps);
                dialog.getWindow().setLayout((int) (width * 1.0), (int) (height * 1.0));
                dialog.setCanceledOnTouchOutside(true);
                ImageView close_dialog = (ImageView) dialog.findViewById(R.id.close_dialog);
                ListView listView = (ListView) dialog.findViewById(R.id.list_items);
                // Rows are built the same way as in the countdown dialog: checked by
                // selectedIndex, with the position in the tag.
                listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.settings_dialog_list_items, dialogItems) {
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = LayoutInflater.from(getContext()).inflate
                                    (R.layout.settings_dialog_list_items, null);
                        }

                        final RadioButton radioButton =
                                (RadioButton) convertView.findViewById(R.id.radio_list_item);
                        radioButton.setChecked(position == selectedIndex);

                        radioButton.setTag(position);
                        radioButton.setText(dialogItems[position]);
                        radioButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectedIndex = (Integer) view.getTag();
                                Log.i("jj", "onClick:1111 " + selectedIndex);
                                notifyDataSetChanged();
                                // Stores the value from the parallel int array at the tapped
                                // position, which is the value startRecording parses as fps.
                                preferences.edit()
                                        .putString("example_list_frame_rate",
                                                String.valueOf(getResources().getIntArray(R.array.pref_frame_rate_list_values)[selectedIndex])).apply();
                                // After a pick, the label shows the stored number itself (for
                                // example 60), not the title from the array.
                                fpsText.setText(preferences.getString("example_list_frame_rate",
                                        String.valueOf(30)));

                                dialog.dismiss();

                            }
                        });

                        return convertView;
                    }
                });
                close_dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    private void setupResolution(){
        // Shows the saved resolution title, or "1280x720" when none is stored.
        resolutionValueText.setText(preferences.getString("example_list_resolution", "1280x720"));
        resolutionSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                double height = displayMetrics.heightPixels;
                double width = displayMetrics.widthPixels;
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.setContentView(R.layout.dialog_resolution);
                dialog.getWindow().setLayout((int) (width * 1.0), (int) (height * 1.0));
                dialog.setCanceledOnTouchOutside(true);
                ImageView close_dialog = (ImageView) dialog.findViewById(R.id.close_dialog);
                close_dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                ListView listView = (ListView) dialog.findViewById(R.id.list_items);


                 dialogItems = getResources().getStringArray(R.array.pref_resolution_list_titles);


                Point realSize = new Point();
                // getRealSize gives the full physical screen, including areas taken by system
                // bars.
                getActivity().getWindowManager().getDefaultDisplay().getRealSize(realSize);
                int screenHeight = realSize.y;
                int screenWidth = realSize.x;
                // keep only the resolutions that fit on the physical screen
                ArrayList resolutionList = new ArrayList();
                // Each title must have the form WIDTHxHEIGHT. In portrait, an item is compared as
                // landscape: on a 1080x2340 screen, "1920x1080" is kept (1920≤2340, 1080≤1080) and
                // "2560x1440" is dropped (1440>1080). A square screen takes the else branch.
                for (String dialogItem : dialogItems) {
                    String itemWidth = dialogItem.split("x")[0];
                    String itemHeight = dialogItem.split("x")[1];
                    if (screenHeight > screenWidth) {
                        if (Integer.parseInt(itemWidth) > screenHeight || Integer.parseInt(itemHeight) > screenWidth) {
                            continue;
                        }
                        resolutionList.add(dialogItem);
                    } else {
                        if (Integer.parseInt(itemHeight) > screenHeight || Integer.parseInt(itemWidth) > screenWidth) {
                            continue;
                        }
                        resolutionList.add(dialogItem);
                    }
                }
                // Later taps index into this filtered array, not into the full resource array.
                dialogItems = (String[]) resolutionList.toArray(new String[resolutionList.size()]);
                // Without a stored value, selectedIndex keeps whatever the last dialog set.
                if (preferences.contains("example_list_resolution")) {
                    String savedResolution =
                            preferences.getString("example_list_resolution", "1280x720");
                    resolutionValueText.setText(preferences.getString("example_list_resolution",
                            "1280x720"));
                    // Matches the saved full title by prefix against the filtered list; a saved
                    // size that was filtered out finds no row.
                    for (int i = 0; i < dialogItems.length; i++) {
                        if (dialogItems[i].startsWith(savedResolution)) {
                            selectedIndex = i;
                            break;
                        }

                    }
                }

                listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.settings_dialog_list_items, dialogItems) {
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = LayoutInflater.from(getContext()).inflate
                                    (R.layout.settings_dialog_list_items, null);
                        }

                        final RadioButton radioButton =
                                (RadioButton) convertView.findViewById(R.id.radio_list_item);
                        radioButton.setChecked(position == selectedIndex);

                        radioButton.setTag(position);
                        radioButton.setText(dialogItems[position]);
                        radioButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectedIndex = (Integer) view.getTag();
                                Log.i("jj", "onClick:1111 " + selectedIndex);
                                notifyDataSetChanged();
                                // The whole title string is stored, and the label then shows it
                                // unchanged.
                                preferences.edit()
                                        .putString("example_list_resolution", dialogItems[selectedIndex]).apply();
                                resolutionValueText.setText(preferences.getString("example_list_resolution", "1280x720"));
                                dialog.dismiss();
                            }
                        });

                        return convertView;
                    }
                });
                dialog.show();
            }
        });
    }


    private void bindSwitchListeners() {

        // Empty; audio state is read only by saveSettings and startRecording.
        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


            }
        });

        showTouchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Writing Settings.Secure needs a system-level permission; any exception is
                // swallowed, so the switch can show a state that was never applied.
                try {
                    if (isChecked)
                        Settings.Secure.putInt(getActivity().getContentResolver(), "show_touches", 1);
                    else
                        Settings.Secure.putInt(getActivity().getContentResolver(), "show_touches", 0);
                } catch (Exception e) {
                }
            }
        });


        // Mirrors the switch into a Settings.Secure integer, 1 or 0, with failures ignored.
        cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (isChecked)
                        Settings.Secure.putInt(getActivity().getContentResolver(), "sw_camera_flag", 1);
                    else
                        Settings.Secure.putInt(getActivity().getContentResolver(), "sw_camera_flag", 0);
                } catch (Exception e) {
                }
            }
        });


        gifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {

                    // Chooses the extension that startRecording appends, and sets it before the
                    // Settings.Secure write so a failed write still changes the format.
                    fileDateFormat = new SimpleDateFormat(isChecked ? "'_'yyyy-MM-dd-HH-mm-ss'.gif'" : "'_'yyyy-MM-dd-HH-mm-ss'.mp4'", Locale.US);
                    if (isChecked){
                        Settings.Secure.putInt(getActivity().getContentResolver(), "sw_gif_flag", 1);

                    }
                    else
                        Settings.Secure.putInt(getActivity().getContentResolver(), "sw_gif_flag", 0);
                } catch (Exception e) {
                }
            }
        });


        pauseRecordingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the other switches, this one saves at once rather than in onPause.
                preferences.edit().putBoolean("notifications_bubble_recording_hide", isChecked).apply();
            }
        });
    }


    public void setupResolutionList(int orientation) {
        // The adapter's entries depend on the configuration orientation passed in.
        resolutionAdapter = ResolutionAdapter.create(getActivity(), orientation);
        resolutionSpinner.setAdapter(resolutionAdapter);
        // Preselects the entry matching displayInfo, which setupOrientation sets before calling
        // here.
        int index = resolutionAdapter.getPosition(displayInfo);
        resolutionSpinner.setSelection(index);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Keeps the item's text for saveSettings and shows it in selectedResolutionText.
                selectedResolution = adapterView.getItemAtPosition(i).toString();
                selectedResolutionText.setText(selectedResolution);
                Log.e("OnItemSelectedListener:", selectedResolution);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public void restoreSettings() {

        // Opens the same "settings" file as the preferences field.
        SharedPreferences preferences =
                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

        // The switch values default to off when nothing has been saved yet.
        boolean audio = preferences.getBoolean("audio", false);
        boolean showTouch = preferences.getBoolean("touch", false);
        boolean sw_gif_flag = preferences.getBoolean("sw_gif_flag", false);
        boolean sw_camera_flag = preferences.getBoolean("sw_camera_flag", false);


        if (audio)
            audioSwitch.setChecked(true);
        else
            audioSwitch.setChecked(false);


        if (showTouch)
            showTouchSwitch.setChecked(true);
        else
            showTouchSwitch.setChecked(false);


        if (sw_camera_flag)
            cameraSwitch.setChecked(true);
        else
            cameraSwitch.setChecked(false);

        // for gif
        if (sw_gif_flag) {
            // The switch's listener only fires on a change, so the format is also set here
            // directly to cover the case where the state stays the same.
            gifSwitch.setChecked(true);
            fileDateFormat = new SimpleDateFormat("'_'yyyy-MM-dd-HH-mm-ss'.gif'", Locale.US);
        } else {
            gifSwitch.setChecked(false);
            fileDateFormat = new SimpleDateFormat("'_'yyyy-MM-dd-HH-mm-ss'.mp4'", Locale.US);
        }


        // The bitrate is kept in megabits per second: the default 8 becomes 8,000,000 bits per
        // second in startRecording.
        int bitrate = preferences.getInt("bitrate", 8);
        bitrateEdit.setText(String.valueOf(bitrate));


        // Defaults to on, unlike the other switches.
        pauseRecordingSwitch.setChecked(preferences.getBoolean("notifications_bubble_recording_hide",
                true));
    }

    public void saveSettings() {

        SharedPreferences preferences =
                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);


        // Writes under keys separate from the dialog keys, which are stored when they are picked.
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("audio", audioSwitch.isChecked());

        editor.putBoolean("touch", showTouchSwitch.isChecked());
        editor.putBoolean("sw_camera_flag", cameraSwitch.isChecked());
        editor.putBoolean("sw_gif_flag", gifSwitch.isChecked());

        // An empty or non-numeric bitrate field keeps the bitrate saved before.
        try {
            editor.putInt("bitrate", Integer.parseInt(bitrateEdit.getText().toString()));
        } catch (NumberFormatException e) {
            Log.e("bitrate", e.toString());
        }

        // Relies on displayInfo having been set in setupOrientation during onCreateView.
        Log.e("resolution:", String.valueOf(displayInfo.width) + "x" + String.valueOf(displayInfo.height));
        // Both strings come from the spinner listeners.
        editor.putString("resolution", selectedResolution);
        editor.putString("orientation", selectedOrientation);

        // commit writes synchronously before onPause continues, unlike the apply calls used
        // elsewhere.
        editor.commit();
    }

    private void startRecording() {

        // MediaRecorder requires this call order: sources, then output format, then encoders,
        // size, rate and output file, then prepare, and then start.
        mediaRecorder = new MediaRecorder();

        if (audioSwitch.isChecked())
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // Parses the stored frame-rate string, default "30".
        int fps = Integer.parseInt(preferences.getString("example_list_frame_rate",
                String.valueOf(30)));

        mediaRecorder.setVideoFrameRate(fps);

        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        // The size comes from ChatHeadService's static fields and is passed in the same order to
        // createVirtualDisplay below, so the recorder and the display agree.
        mediaRecorder
                .setVideoSize(ChatHeadService.videoHeight, ChatHeadService.videoWidth);
        // The field is in megabits per second, for example "8" becomes 8 × 1000 × 1000 =
        // 8,000,000.
        int bitRate = Integer.parseInt(bitrateEdit.getText().toString()) * 1000 * 1000;
        mediaRecorder.setVideoEncodingBitRate(bitRate);


        if (audioSwitch.isChecked())
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);


        // The name is the field text followed by fileDateFormat's quoted "_", a timestamp and the
        // .mp4 or .gif extension, which requires restoreSettings to have set the format.
        String outFilename = "/sdcard/" + fileNameEdit.getText() + fileDateFormat.format(new Date());
        File outFile = new File(outFilename);
        String absPath = outFile.getAbsolutePath();
        mediaRecorder.setOutputFile(absPath);
        // 300 × 1000 ms caps each recording at five minutes.
        mediaRecorder.setMaxDuration(300 * 1000);

        try {
            mediaRecorder.prepare();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            int dpi = metrics.densityDpi;
            // Shows the display width, height and density as "width_height_dpi".
            Toast.makeText(getActivity().getApplicationContext(), width + "_" + height + "_" + dpi, Toast.LENGTH_SHORT).show();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The virtual display draws into the recorder's input surface, which exists only
                // after prepare.
                mediaProjection
                        .createVirtualDisplay("Recording Display", ChatHeadService.videoHeight, ChatHeadService.videoWidth
                                , dpi
                                , DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                                , mediaRecorder.getSurface()
                                , null
                                , null);
            }
            mediaRecorder.start();

        } catch (IOException e) {
            // A failed prepare is rethrown unchecked, so onActivityResult does not handle it.
            throw new RuntimeException("Unable to prepare MediaRecorder.", e);
        }
    }

}
